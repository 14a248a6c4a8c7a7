/*
 * Recognises and parses the header line of a thread entry in a dump when the line carries "prio=",
 * "nid=" or "tid=" tokens, filling an FThread with name, priority, ids, state and daemon flag.
 * isFirstLine leaves lines matched by ThreadLineParser4 or ThreadLineParser5JRockit to those
 * parsers and rejects lines with no thread name. parseFirstLine splits the line on whitespace and
 * then each token on '=' to read the key/value pairs. It then cuts the state text out of the line
 * after the nid token, or after the prio token when there is no nid. Any exception is logged, and
 * the FThread is returned with whatever fields were set before the failure.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * Parses thread first lines that carry "prio=", "tid=" or "nid=" tokens, e.g.
 * "test1" prio=3 tid=0xB0d0abc nid=0xe0c3 in Object.wait() [f4ec0000..f4ec0d38]
 */
public class ThreadLineParser1 extends BaseFastThreadParser {

    public static final Logger s_logger = LogManager.getLogger(ThreadLineParser1.class);    

    public static final String  TID = "tid";    
    
    public static final String  NID = "nid";
    
    public static final String  PRIO = "prio";
    
    public static final String  IDX = "idx";
    
    public static final String  TID_EQUALS = TID + "=";
    public static final String  NID_EQUALS = NID + "=";
    public static final String  PRIO_EQUALS = PRIO + "=";

    @Override
    public boolean isFirstLine(String currentLine) {
        // A cheap substring pre-filter; any one of the three tokens is enough to go on to the
        // stricter checks below.
        boolean  basicCheck = currentLine.contains(PRIO_EQUALS) || currentLine.contains(NID_EQUALS)
                || currentLine.contains(TID_EQUALS); 
        if(!basicCheck){
            return Boolean.FALSE;
        }
        
        // A line such as one holding both "prio=" and "cpu=" plus "elapsed=" is left to the other
        // parser, so the formats never claim the same line twice.
        if(ThreadLineParser4.isTopLine(currentLine) || ThreadLineParser5JRockit.isTopLine(currentLine)){
            return Boolean.FALSE;
        }

        // if the thread name is not present then don't add
        String threadName  = ParserUtil.parseThreadName(currentLine);
        if(!StringUtil.isValid(threadName)){
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    @Override
    protected FThread parseFirstLine(String currentLine, PeekingIterator<String> threadDumpIter) {
        FThread fastThread = new FThread();

        try{
            fastThread.setName(ParserUtil.parseThreadName(currentLine));
        
            StringTokenizer tokenizer = new StringTokenizer(currentLine);
            String token =null;
            String[] tokenSplit = null;

            while(tokenizer.hasMoreTokens()){
                token = tokenizer.nextToken();
                // For "tid=0xB0d0abc" this gives ["tid", "0xB0d0abc"]; tokens without '=' give one
                // element whose key matches no case. A token like "prio=" with no value also gives
                // one element, so reading index 1 throws and the catch below ends parsing.
                tokenSplit = token.split("=");
                switch (tokenSplit[0]) {
                case PRIO:
                    fastThread.setPriority(tokenSplit[1]);
                    break;
                case TID:
                    fastThread.setThreadId(tokenSplit[1]);
                    break;
                case NID:
                    fastThread.setNativeId(tokenSplit[1]);
                    break;
                }
            }
            
            // if there is not "tid=" then use name handle any alien threads
            // e.g. VM and other
            if(!StringUtil.isValid(fastThread.getThreadId())){
                // Lines without "tid=" use the thread name as their id.
                fastThread.setThreadId(fastThread.getName());
            }
            // the thread state sits between the "nid" token and '[' (or the end of the line)
    
            String threadName = fastThread.getName();
            // Searching starts past the thread name so that a "nid=" written inside the name is
            // not taken as the token.
            int searchFrom = threadName == null ? 0
                    : Math.max(0, currentLine.indexOf(threadName) + threadName.length());
            int nIdIndex = currentLine.indexOf(NID_EQUALS, searchFrom);
            if(nIdIndex != -1){
                // The first space after "nid=" ends the nid value. For "... nid=0xe0c3 in
                // Object.wait() [f4ec0000..f4ec0d38]" the state text becomes "in Object.wait() ".
                int startIndex = currentLine.indexOf(" ",nIdIndex);
                if(startIndex == -1){
                    // nothing follows the nid token, so the state text is empty
                    startIndex = currentLine.length() - 1;
                }
                String endToken1 = "[";
                int endIndex = currentLine.indexOf(endToken1);
                
                // '[' is searched from the line start, so a '[' that sits before the state, such
                // as one inside the name, is ignored and the state runs to the line end.
                if(endIndex == -1 || endIndex < startIndex){
                    endIndex = currentLine.length();
                }
                
                String state= currentLine.substring(startIndex+1, endIndex);
                ThreadState threadState = ThreadState.fromString(state);
                fastThread.setState(threadState);
            }else{
                // Without a nid the state runs from the first space after "prio=" to the line end;
                // the substring keeps that leading space because it starts at startIndex itself.
                int prioIndex = currentLine.indexOf(PRIO_EQUALS);
                if(prioIndex != -1){
                    int startIndex = currentLine.indexOf(" ",prioIndex);
                    if(startIndex == -1){
                        startIndex = currentLine.length();
                    }
                    int endIndex = currentLine.length();
                    String state= currentLine.substring(startIndex, endIndex);
                    ThreadState threadState = ThreadState.fromString(state);
                    fastThread.setState(threadState);
                }
            }
            
            // The daemon flag is read from the whole header line.
            fastThread.setDaemon(ParserUtil.parseIsDaemon(currentLine));
        
        }catch (Exception e) {
            // The error is only logged; the caller still receives the partly filled FThread.
            s_logger.error("Failed to parserFirstLine: " + currentLine + ", because: "
                    + ExceptionUtil.getDetails(e));
        }
        return fastThread;
    }
}
