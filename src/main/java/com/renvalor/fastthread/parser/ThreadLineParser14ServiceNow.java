/*
 * Parses comma-separated header lines of the form group,name,priority that start with "system," or
 * "main,". The group decides the daemon flag, the second and third fields give name and priority,
 * and the state is always set to UNABLE_DETERMINE because the line holds no state.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * First line format: <group>,<thread name>,<priority>
 * e.g. "system,Thread-25514,5" or "main,1,5"
 */
public class ThreadLineParser14ServiceNow extends BaseFastThreadParser{
 
    private static final Logger s_logger = LogManager.getLogger(ThreadLineParser14ServiceNow.class);
    
    public static final String SYSTEM = "system";
    public static final String MAIN = "main";
    public static final String SYSTEM_COMMA = SYSTEM + ",";
    public static final String MAIN_COMMA = MAIN + ",";

    
    @Override
    public boolean isFirstLine(String currentLine) {
        // Only the prefix is checked, so any line starting with "system," or "main," is treated as
        // a thread header.
        if(currentLine.startsWith(SYSTEM_COMMA) || currentLine.startsWith(MAIN_COMMA)){
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    @Override
    protected FThread parseFirstLine(String currentLine, PeekingIterator<String> threadDumpIter) {
        FThread fastThread = new FThread();
        try{
            // "system,Thread-25514,5" splits to ["system", "Thread-25514", "5"].
            String[] tokens = currentLine.split(",");
            if(tokens == null && tokens.length == 0){
                return null;
            }
            
            // Only the "system" group marks a daemon; "main" and any other group give a non-daemon
            // thread.
            if(SYSTEM.equals(tokens[0])){
                fastThread.setDaemon(Boolean.TRUE);
            }else{
                fastThread.setDaemon(Boolean.FALSE);
            }
            // A line with fewer than three fields throws here; the catch logs it and the FThread
            // is returned with the fields set so far.
            fastThread.setName(tokens[1]);
            fastThread.setPriority(tokens[2]);
            fastThread.setState(ThreadState.UNABLE_DETERMINE);        
        }catch (Exception e) {
            s_logger.error("Failed to parserFirstLine: " + currentLine + ", because: "
                    + ExceptionUtil.getDetails(e));
        }
        return fastThread;
    }


}
