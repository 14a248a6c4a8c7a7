/*
 * Runs jobs on a fixed pool and sheds load when a shared health detector reports trouble. Every
 * submitted job is wrapped with the same detector, and both queue overflow and job timeouts are
 * reported to it. Before each dispatch, the executor asks the detector whether it is in turbulence
 * and what share of jobs to accept. Jobs over that share are refused with JobAbortedException
 * before they reach the parent's queue, and the rest go on to the parent's dispatch.
 */
package com.renvalor.framework.executor;

import com.renvalor.util.ExceptionUtil;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SelfHealingExecutor extends FastThreadExecutor {

    protected static final Logger s_logger = LogManager.getLogger( SelfHealingExecutor.class);

    /**
     * Shared by the job wrappers, the rejection handler, the timeout hook and dispatch, so every
     * health signal and every admit decision works on one state.
     */
    final private SelfHealingHealthDetector healthDetector;
    /**
     * Counts the jobs seen and admitted since the accept percentage last changed. Both are floats
     * so that acceptCount / jobCount divides without truncation; as ints, 1/2 would be 0.
     */
    private float jobCount;
    private float acceptCount;

    /**
     * Delegates with a correction period of 120000, a threshold execution time of 60000, and
     * ramp-up, ramp-down and timeout percentages of 25, 50 and 5.
     */
    public SelfHealingExecutor(String poolName, int nThreads, int QCapacity, int minQCapacity) {
        this(poolName, nThreads, QCapacity, minQCapacity, 120000L, 
            60000L, 25f, 50f, 5f);
    }

    public SelfHealingExecutor(String poolName, int nThreads, int QCapacity, int minQCapacity, 
            long correctionPeriod, long thresholdExecutionTime) {
        this(poolName, nThreads, QCapacity, minQCapacity, correctionPeriod, thresholdExecutionTime, 25f, 50f, 5f);
    }
	/**
	 * Builds the parent pool with a reusable named thread factory, then builds a detector from the
	 * same pool name, thread count and queue capacity; minQCapacity goes only to the detector.
	 */
	public SelfHealingExecutor(String poolName, int nThreads, int QCapacity, int minQCapacity, long correctionPeriod, 
	        long thresholdExecutionTime, float rampUpPercentage, float rampDownPercentage, float timeOutPercentage) {
		super(poolName, nThreads, QCapacity, new ReUsableNamedThreadFactory(poolName, nThreads));
		healthDetector = new SelfHealingHealthDetector(poolName, nThreads, minQCapacity, QCapacity, 
		        correctionPeriod, thresholdExecutionTime, 
		        rampUpPercentage, rampDownPercentage, timeOutPercentage);
	}
	
	public float getAcceptPercentage() {
	    return healthDetector.acceptPercentage();
	}
	
	void setAcceptPercentage(float acceptPercentage) {
        healthDetector.setAcceptPercentage(acceptPercentage);
    }
	
	@Override
	public Job createWrapper(Job job) {
		return new SelfHealingJob(job, healthDetector);
	}
	
	@Override
	protected RejectedExecutionHandler getRejectionHandler(String poolName, int queueCapacity) {
		return new AbortTaskExecution(poolName, queueCapacity);
	}
	
	class AbortTaskExecution implements RejectedExecutionHandler {
    	
		private final String poolName;
    	private final int queueSize;
		
		public AbortTaskExecution(String poolName, int queueSize) {
			this.poolName = poolName;
			this.queueSize = queueSize;
		}

	    @Override
	    public void rejectedExecution(Runnable r, ThreadPoolExecutor tpe) {
	        
	    	healthDetector.queueBlocked();
	        String msg = new StringBuffer().
		        append("Executor-").append(poolName).append(" blocked. ").
		        append("ThreadCount-").append(tpe.getCorePoolSize()).append(", ").
		        append("ActiveThreadCount-").append(tpe.getActiveCount()).append(", ").
		        append("QueueCapacity-").append(queueSize).append(", ").
		        append("RemainingQCapacity-").append(tpe.getQueue().remainingCapacity()).
		        toString();
	        
	        throw new JobAbortedException(msg);
	    }
	}
	
	
	@Override
	protected void handleTimeOutException(TimeoutException exception) {
	    healthDetector.timedOut();
	    s_logger.error("Job Timed Out. Message: "+exception.getMessage()+", Stack Trace: "+ExceptionUtil.getDetails(exception));
	}
	
	/**
	 * Guards jobCount, acceptCount and prevAcceptPercentage, which dispatching threads update
	 * together.
	 */
	private Integer lock = new Integer(1);
    /**
     * Percentage in force at the last admitted job. It is updated only on admit, so a changed
     * percentage resets the counters on the next call.
     */
    private float prevAcceptPercentage;
	@Override
	protected void dropJobToExecutor( TimerFutureTask lFutureTask ) {
        try {
            // Outside turbulence no counting happens, and every job goes straight to the parent.
            if (healthDetector.isTurbulance()) {
                synchronized (lock) {
                    float currentAcceptPercentage = healthDetector.acceptPercentage();
                    if (s_logger.isDebugEnabled()) {
                        s_logger.debug("current Percentage: " + currentAcceptPercentage + ", previous Percentage"
                                + prevAcceptPercentage + ", Job Count: " + jobCount + ", accept Count: " + acceptCount);
                    }
                    
                    if (currentAcceptPercentage != prevAcceptPercentage) { //reset counters
                        jobCount = 0;
                        acceptCount = 0;
                    }

                    ++jobCount;

                    // Admits a job only while the admitted share is below the target. Trace at 25:
                    // job 1 gives 0/1 and is admitted. Jobs 2, 3 and 4 give 1/2, 1/3 and 1/4, all
                    // at least 0.25, and are refused. Job 5 gives 1/5 and is admitted, so about
                    // one job in four gets through. At 0 every job is refused; at 100 every job is
                    // admitted.
                    if ((acceptCount / jobCount) >= (currentAcceptPercentage / 100)) {
                        throw new JobAbortedException(
                                "resource is experiencing problem, failing fast the request. Currently only processing: "
                                        + currentAcceptPercentage + "% of transactions");
                    }

                    ++acceptCount;
                    prevAcceptPercentage = currentAcceptPercentage;
                }
            }
        } catch (JobAbortedException ate) {
            throw ate;
        } catch (Throwable t) {
            s_logger.error("Error in Circuit Breaker: " + ExceptionUtil.getDetails(t));
        }

        super.dropJobToExecutor(lFutureTask);
    }
	
	@Override
	protected void finalize() throws Throwable {
	    super.finalize();
	    healthDetector.destroy();
	}
	
}
