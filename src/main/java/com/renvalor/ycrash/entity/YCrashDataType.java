/*
 * Lists each kind of collected incident data with three names: a short text code, the file name
 * used when stored, and the file name in the agent's bundle. fromText and fromAgentFileName scan
 * the constants in declaration order and return the first exact match, or null. isDeviceLogs
 * instead tests whether a path contains one of a fixed subset of stored file names, or "logs".
 * NOTES uses the same name for both files.
 */
package com.renvalor.ycrash.entity;

import com.renvalor.util.StringUtil;

public enum YCrashDataType {
    GC ("gc", "gc-api-response.json", "gc.log"),
    THREAD_DUMP ("td", "td-api-response.json", "threaddump.out"),
    HEAP_DUMP ("hd","hd-api-response.json", "heap_dump.zip"),
    VMSTAT ("vmstat","vmstat.txt", "vmstat.out"),
    TOP ("top","top.txt", "top.out"),
    TOP_H ("toph","top-h.txt", "topdashH.out"),
    DF ("df", "df.txt", "disk.out"),
    CPU ("cpu", "cpu.txt", "cpu.out"),
    PS ("ps","ps.txt", "ps.out"),
    META_DATA ("meta", "metadata.txt", "meta-info.txt"),
    NETSTAT ("ns", "netstat.txt", "netstat.out"),
    PING ("ping", "ping.txt", "ping.out"),
    DMESG ("dmesg", "dmesg.txt", "dmesg.out"),
    KERNEL ("kernel", "kernel.txt", "kernel.out"),
    APP_LOG ("applog", "applog.txt", "applog.out"),
    AGENT_LOG ("agentlog", "agentlog.txt", "agentlog.out"),
    NOTES ("note", "notes.txt", "notes.txt");
    
    /**
     * Short code looked up by fromText.
     */
    private String text;
    /**
     * Stored file name, matched by isDeviceLogs as a substring.
     */
    private String fileName;
    /**
     * Bundle file name, matched exactly by fromAgentFileName.
     */
    private String agentFileName;
    
    private YCrashDataType(String text, String fileName, String agentFileName) {
        this.text = text;
        this.fileName = fileName;
        this.agentFileName = agentFileName;
    }
    
    /**
     * Case-sensitive exact match on the short code, so "gc" gives GC and "GC" gives null; invalid
     * input also gives null.
     */
    public static YCrashDataType fromText(String text ) {
        if(StringUtil.isValid(text) == false) {
            return null;
        }
        
        for(YCrashDataType dataType : YCrashDataType.values() ) {
            if(text.equals(dataType.text)) {
                return dataType;
            }
        }
        return null;
    }

    /**
     * The type of a file in the agent's bundle, by exact name; any name with ".appLogs." is an
     * application log. Null for other files.
     */
    public static YCrashDataType fromAgentFileName(String fileName) {
        if(StringUtil.isValid(fileName) == false) {
            return null;
        }
        // This test runs before the exact-name loop, so an application log file only needs
        // ".appLogs." somewhere in its name.
        if(fileName.contains(".appLogs.")) {
            return APP_LOG;
        }
        for(YCrashDataType dataType : YCrashDataType.values()) {
            if(fileName.equals(dataType.agentFileName)) {
                return dataType;
            }
        }
        return null;
    }

    /**
     * Substring test on the server-side file names of the device's outputs; any path containing
     * "logs" counts as well.
     */
    public static boolean isDeviceLogs(String file) {
        // The file must not be null; a path like "x/vmstat.txt" matches through VMSTAT, while the
        // GC, thread and heap response files are not in this set.
        for(YCrashDataType dataType : new YCrashDataType[] {TOP, DF, APP_LOG, NETSTAT, PING, VMSTAT, DMESG, KERNEL}) {
            if(file.contains(dataType.fileName)) {
                return true;
            }
        }
        // A fallback substring test, so any path with "logs" anywhere in it counts.
        return file.contains("logs");
    }

    public String agentFileName() {
        return agentFileName;
    }

    public String getText() {
        return text;
    }

    public String fileName() {
        return fileName;
    }
    
}
