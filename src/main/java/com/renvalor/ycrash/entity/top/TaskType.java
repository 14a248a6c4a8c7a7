/*
 * Names the task states with a one-letter code and a readable text, and looks a state up from
 * either form. Both lookups are exact and case-sensitive, and they return null for invalid or
 * unknown input.
 */
package com.renvalor.ycrash.entity.top;

import com.renvalor.util.StringUtil;

public enum TaskType {
    UNINTERRUPTIBLE_SLEEP ("D", "uninterruptible sleep"),
    RUNNING ("R", "running"),
    SLEEPING ("S","sleeping"),
    STOPPED ("T","stopped"),
    ZOMBIE ("Z", "zombie");
    
    private String code;
    private String text;
    
    private TaskType(String code, String text) {
        this.code = code;
        this.text = text;
    }
    
    /**
     * The parameter is matched against the code, not the text: "Z" gives ZOMBIE, "z" gives null.
     */
    public static TaskType fromCode(String text ) {
        if(StringUtil.isValid(text) == false) {
            return null;
        }
        
        for(TaskType taskType : TaskType.values() ) {
            if(taskType.code.equals(text)) {
                return taskType;
            }
        }
        return null;
    }
    
    /**
     * Matches the full text, so "sleeping" gives SLEEPING and "Sleeping" gives null.
     */
    public static TaskType fromText(String text ) {
        if(StringUtil.isValid(text) == false) {
            return null;
        }
        
        for(TaskType taskType : TaskType.values() ) {
            if(taskType.text.equals(text)) {
                return taskType;
            }
        }
        return null;
    }

    public String code() {
        return code;
    }
    
    public String text() {
        return text;
    }
    
}
