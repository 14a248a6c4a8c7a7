/*
 * Buckets threads into groups keyed by a name prefix and wraps each bucket in a SameTypeThreads.
 * It then sorts the buckets and gives each one its own breakdown by thread state through
 * ThreadStatesAnalyzer. groupThreads and populateThreadStates are static, so they work on any
 * thread list, not only a dump's.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.MathUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This analyzer groups threads based on their names.
 */
public class ThreadGroupAnalyzer extends BaseFastThreadAnalyzer 
{
	private static final Logger s_logger = LogManager.getLogger(ThreadGroupAnalyzer.class);
    @Override
    public Object doAnalyze(ThreadDump threadDump) 
    {
        // A null dump throws here, and the base analyze logs the exception and returns null.
        return groupThreads(threadDump.getThreads());
    }

    public static List<SameTypeThreads> groupThreads(List<FThread> threads)
    {
    	// A null list yields null rather than an empty list.
    	if(threads == null) return null;
    	Map<String, List<FThread>> threadGroups = new HashMap<String, List<FThread>>();

        for (FThread fThread : threads) 
        {
        	try
            {
        		String currentThreadName = fThread.getName();
        		
        		// The prefix ends at the first dash, e.g. pool-1-thread-3 groups as pool; with no
        		// dash it ends at the last #, e.g. Worker#7 gives Worker.
        		int endIndex = currentThreadName.indexOf("-");
        		if(endIndex == -1)
        		{
            		endIndex = currentThreadName.lastIndexOf("#");
        		}
        		if(endIndex == -1)
        		{
            		endIndex = currentThreadName.lastIndexOf(" ");
            		if(endIndex != -1)
            		{
	            		// The suffix starts at the space itself, e.g. Timer 12 gives " 12"; unless
	            		// MathUtil.isNumeric accepts it, the name is not cut and forms its own
	            		// group.
	            		String threadSuffix = currentThreadName.substring(endIndex);
	            		if(! MathUtil.isNumeric(threadSuffix))
	            		{
	            			endIndex = -1;
	            		}
            		}
        		}
        		String threadGroupName = endIndex !=-1 ? currentThreadName.substring(0, endIndex) : currentThreadName;
        		
        		List<FThread> matchingThreadNames = threadGroups.get(threadGroupName);
                if (matchingThreadNames == null) 
                {
                	matchingThreadNames = new ArrayList<FThread>();
                	threadGroups.put(threadGroupName, matchingThreadNames);
                }
                matchingThreadNames.add(fThread);
            }
            catch(Exception e)
            {
            	// A thread whose name lookup or split throws, such as one with a null name, is
            	// logged and left out of every group.
            	s_logger.error("Failed to group thread: " + ExceptionUtil.getDetails(e));
            }
        }
        List<SameTypeThreads> sortedThreadGroups = sort(threadGroups);
        populateThreadStates(sortedThreadGroups);
        
        return sortedThreadGroups;
    }
    
	private static List<SameTypeThreads> sort(Map<String, List<FThread>> threadGroup)
    {
    	List<SameTypeThreads> sameStateThreads = new ArrayList<SameTypeThreads>();
    	Iterator<String> iterator = threadGroup.keySet().iterator();
    	int counter = 0;
    	while(iterator.hasNext())
    	{ 
    		try
            {
		    	String threadGroupName = iterator.next();
				List<FThread> threads = threadGroup.get(threadGroupName);
				// The counter numbers groups 1 to n in HashMap iteration order; the final order
				// comes from the ordering SameTypeThreads defines, applied by Collections.sort.
				sameStateThreads.add(new SameTypeThreads(threadGroupName, threads, ++counter));
            }
            catch(Exception e)
            {
            	s_logger.error("Failed to sort" + ExceptionUtil.getDetails(e));
            }
    	}
    	Collections.sort(sameStateThreads); 
    	return sameStateThreads;
    }
    
    public static void populateThreadStates(List<SameTypeThreads> sortedThreadGroups)
    {
    	if(sortedThreadGroups == null || sortedThreadGroups.size() == 0)
    	{
    		return;
    	}
    	
    	for(SameTypeThreads aThreadGroup : sortedThreadGroups)
    	{
    		try
            {
    			Map<ThreadState, List<FThread>> threadStates = ThreadStatesAnalyzer.categorizeThreadStates(aThreadGroup.getThreads());
                aThreadGroup.setThreadStates(ThreadStatesAnalyzer.sort(threadStates));
            }
            catch(Exception e)
            {
            	// On failure only the group type is logged, and that group's thread states are
            	// left as they were.
            	s_logger.error("Failed to categorize thread states in thread group: " + aThreadGroup.getType());
            }
    	}
    }
}
