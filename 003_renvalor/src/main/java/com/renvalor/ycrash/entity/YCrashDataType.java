package com.renvalor.ycrash.entity;

import com.renvalor.util.StringUtil;

/**
 * Each constant pairs a short text code with the file name its data is stored under.
 */
public enum YCrashDataType {
    GC ("gc", "gc-api-response.json"),
    THREAD_DUMP ("td", "td-api-response.json"),
    HEAP_DUMP ("hd","hd-api-response.json"),
    VMSTAT ("vmstat","vmstat.txt"),
    TOP ("top","top.txt"),
    TOP_H ("toph","top-h.txt"),
    DF ("df", "df.txt"),
    CPU ("cpu", "cpu.txt"),
    PS ("ps","ps.txt"),
    META_DATA ("meta", "metadata.txt"),
    NETSTAT ("ns", "netstat.txt"),
    AGENT_LOG ("agentlog", "agentlog.txt"),
    NOTES ("note", "notes.txt");
    
    private String text;
    private String fileName;
    
    private YCrashDataType(String text, String fileName) {
        this.text = text;
        this.fileName = fileName;
    }
    
    /**
     * Exact, case-sensitive match on the text code. Returns null for invalid input or an unknown
     * code.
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

    public String getText() {
        return text;
    }

    public String fileName() {
        return fileName;
    }
    
}
