/*
 * Groups threads by the stack patterns they match. A thread matches a pattern when every search
 * line of the pattern equals some line of its stack trace, ignoring case, whatever the order or
 * position of those lines.
 */
package com.renvalor.fastthread.search;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.StackPattern;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StackSearcher {

    public static Map<StackPattern, List<FThread>> findMatchingThreads(List<FThread> threadList, List<StackPattern> stackPatterns) {
        Map<StackPattern, List<FThread>> finalMap = new HashMap<StackPattern, List<FThread>>();
        for(StackPattern pattern : stackPatterns) {
            List<FThread> listOfMatchingThreads = new ArrayList<FThread>();
            for(FThread t : threadList) {
                boolean match = true;
                for(String line : pattern.getSearchStackLines()) {
                    boolean found = false;
                    // Lines are compared whole, not as substrings. A pattern with no search lines
                    // matches every thread.
                    for(String threadLine : t.getStackTrace().getStackLines()) {
                        if (threadLine.equalsIgnoreCase(line)) {
                            found = true;
                            break;
                        }
                    }

                    if(!found) {
                        match = false;
                        break;
                    }
                }

                if(match) {
                    listOfMatchingThreads.add(t);
                }
            }

            // Patterns that match no thread are left out of the map. A thread can appear under
            // several patterns.
            if(!listOfMatchingThreads.isEmpty()) {
                finalMap.put(pattern, listOfMatchingThreads);
            }
        }
        return finalMap;
    }
}
