package com.renvalor.ycrash.entity.top;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** One value of a time series, labelled with the time it was taken. */
public class DataPoint<T> {
	private String time;
	private T data;
	private Calendar timeCalendar;

	public DataPoint(String time, T data) {
		this.time = time;
		this.data = data;
	}

	public DataPoint(Calendar time, T data) {
		this(time != null ? new SimpleDateFormat("HH:mm:ss").format(time.getTime()) : "", data);
		this.timeCalendar = time;
	}

	public String getTime() {
		return time;
	}

	public T getData() {
		return data;
	}

	/** The time it was taken, or the label as a date when it holds one ("yyyy-MM-dd HH:mm:ss"), else null. */
	public Calendar getTimeCalendar() {
		if (timeCalendar != null) {
			return timeCalendar;
		}
		try {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time));
			return calendar;
		} catch (Exception e) {
			return null;
		}
	}
}
