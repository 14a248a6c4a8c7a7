/*
 * Pairs a matched word with its MatchType; both are set only by the constructor, and there are no
 * setters.
 */
package com.renvalor.fastthread.entity;

public class Match {
    
    private String word;
    private MatchType matchType;
    
    public Match(String word, MatchType matchType) {
        this.word = word;
        this.matchType = matchType;
    }

    public String getWord() {
        return word;
    }

    public MatchType getMatchType() {
        return matchType;
    }
}
