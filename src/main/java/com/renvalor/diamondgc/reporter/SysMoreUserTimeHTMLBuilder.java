/*
 * Reports GC events whose sys time exceeds user time. It supplies the shared time-check base class
 * with a value from the result, the sentence prefix and suffix wrapped around it, and its business
 * opportunity. The inherited two-argument process does the rest, using the throughput builder
 * passed in.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.framework.BusinessOppurtunity;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SysMoreUserTimeHTMLBuilder extends BaseTimeHTMLBuilder
{
    
    private static final Logger s_logger = LogManager.getLogger(SysMoreUserTimeHTMLBuilder.class);
	
    public static final String TEXT_PREFIX = "In <b>";
	public static final String TEXT_SUFFIX = " GC event(s)</b>, 'sys' time is greater than 'usr' time. It's not a healthy sign.<br/>";
    
	public void process(GCAnalysisResult result, ThroughputHTMLBuilder throughputHTMLBuilder)
	{
		// A null result builds nothing.
		if(result == null) {
			return;
		}
		
		process(result.getSysTimeHigherThanUser(), throughputHTMLBuilder);
	}

	@Override
	public String getTextPrefix()
	{
		return TEXT_PREFIX;
	}

	@Override
	public String getTextSuffix()
	{
		return TEXT_SUFFIX;
	}

	@Override
	public BusinessOppurtunity getBusinessOppurtunity()
	{
		return BusinessOppurtunity.SYS_MORE_THAN_USER_TIME;
	}
}
