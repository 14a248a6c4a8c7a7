package com.renvalor.heaphero.superpower.util;

/**
 * Reports the progress of a long step once a second on a daemon thread, from start() until
 * stopReporting().
 */
public abstract class ProgressMeter {
	private volatile boolean running;
	private Thread thread;

	public abstract int getProgressPercentage();

	public String getExtraInfo() {
		return null;
	}

	public void reportProgress(int percentage, String extraInfo) {
	}

	public void start() {
		running = true;
		thread = new Thread(() -> {
			while (running) {
				reportProgress(getProgressPercentage(), getExtraInfo());
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					return;
				}
			}
		}, "ProgressMeter");
		thread.setDaemon(true);
		thread.start();
	}

	public void stopReporting() {
		running = false;
		if (thread != null) {
			thread.interrupt();
		}
	}
}
