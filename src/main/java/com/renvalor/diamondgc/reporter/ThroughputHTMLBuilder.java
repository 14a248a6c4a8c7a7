/*
 * Measures how much of the JVM's run time went to GC and flags it: above 5 % is a warning and
 * above 10 % is danger, each with an icon, a severity and an explanatory HTML text. Other builders
 * read getSeverity afterwards, so process must run first. Until then, or when a check returns
 * early, the icon is empty, the severity is null and the text is "None.".
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCStats;
import com.renvalor.diamondgc.entity.JStatMetrics;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.framework.BusinessOppurtunity;
import com.renvalor.framework.entity.Severity;
import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThroughputHTMLBuilder
{
    private static final Logger s_logger = LogManager.getLogger(ThroughputHTMLBuilder.class);
    private String fireDrillIcon = "";
    private Severity severity;
    private String toThroughputContent = "None.";
    private float gcTimePercentage;
    /**
     * Percent thresholds. The suffix text below copies the warning value once at class
     * initialisation, so a later change to this field leaves the text at 5.
     */
    private static int WARNING_THROUGHPUT_THRESHOLD=5;
	private static int DANGER_THROUGHPUT_THRESHOLD=10;
	
	/*
	 * Below measurement threshold, we don't measure throughput.
	 */
	public static int MEASUREMENT_DURATION_THRESHOLD_MS = 300000;	

	public static final String THROUGHPUT_TEXT_PREFIX="Our analysis tells that your application is spending too much time on GC. <b>";
	public static final String THROUGHPUT_TEXT_SUFFIX ="% </b> of time is spent on GC. Too much GC activity degrades response time + consumes CPU. " +
														"It's ideal to keep GC time under <b>"+WARNING_THROUGHPUT_THRESHOLD+"%</b>.";
	public static final String DUMMY="______________"+HTMLGCReporter.newLine();
	public void process(GCAnalysisResult gcResult)
	{
        try{
        	long rawJVMDuration = GCUtil.rawJVMDuration(gcResult.getGcLog());
		    
        	// Without a run time no percentage can be formed, so nothing is computed.
        	if(rawJVMDuration == 0) {
		    	return;
		    }
        	
        	if (gcResult.getJVMHeapStats() == null || gcResult.getJVMHeapStats().getGCStats() == null)
            {
            	return;
            }
        	double gcTime = 0;
        	GCStats gcStats = gcResult.getJVMHeapStats().getGCStats();
        	JStatMetrics jstatMetrics = gcResult.getGcLog().getJstatMetrics();
        	
        	// GC time source, first match wins: jstat's total when it is positive, else the pause
        	// statistics when they have events, else the cumulative GC time. All three are in
        	// seconds and become milliseconds to match the run time.
        	if(jstatMetrics != null && jstatMetrics.computeTotalGCTime() > 0) {
        		gcTime = jstatMetrics.computeTotalGCTime() * 1000; // change it to milliseconds from seconds
        	} else if(gcStats.getPauseGCTimeStats() != null && gcStats.getPauseGCTimeStats().getCount() > 0) {
        		gcTime = gcStats.getPauseGCTimeStats().getTotalTime() * 1000; // change it to milliseconds from seconds
        	} else {
        		gcTime = gcStats.getGcCumulativeTime() * 1000; // change it to milliseconds from seconds
        	}
            // Example: 40 s of GC in a 600,000 ms run gives 40,000 / 600,000 × 100 ≈ 6.67 %, a
            // warning. 12 % would be danger, and exactly 10 % stays a warning.
            gcTimePercentage = 100 * ((float)gcTime / rawJVMDuration);
            
            // The percentage is stored before this check, so it is available even for runs under
            // five minutes, which are never flagged.
            if(rawJVMDuration < MEASUREMENT_DURATION_THRESHOLD_MS)
            {
        		return;
        	}
        	if(gcTimePercentage > WARNING_THROUGHPUT_THRESHOLD)
        	{	
        		// throughput is suffering
        		if(gcTimePercentage > DANGER_THROUGHPUT_THRESHOLD)
        		{
        			fireDrillIcon= HTMLGCReporter.danger();
        			severity=Severity.DANGER;
        		}
        		else
        		{
        			fireDrillIcon= HTMLGCReporter.warning();
        			severity=Severity.WARNING;
        		}
        		
        		toThroughputContent=THROUGHPUT_TEXT_PREFIX+DataFormatter.decimalFormat(gcTimePercentage)+THROUGHPUT_TEXT_SUFFIX+HTMLGCReporter.newLine()+
        				BusinessOppurtunity.POOR_THROUGHPUT.widget();
        		s_logger.error(BusinessOppurtunity.POOR_THROUGHPUT.logMessage());
        		
        	}
        }
        catch(Exception e)
        {
        	s_logger.error("Failed to compute throughput: "+ExceptionUtil.getDetails(e));
        }
	}
	
	public String fireDrillIcon()
	{
		return fireDrillIcon;
	}
	public String toThroughputContent()
	{
		return toThroughputContent;
	}
	
	public float getGCTimePercentage() {
		return gcTimePercentage;
	}

	public void setGcTimePercentage(float gcTimePercentage) {
		this.gcTimePercentage = gcTimePercentage;
	}

	public Severity getSeverity()
	{
		return severity;	
	}
	
	protected void setSeverity(Severity severity)	
	{
		this.severity = severity;
	}
}
