/*
 * Holds the stored data for one incident (storage path, URL, a WhereWhenWho record, metadata and
 * notes) and exposes the values used to group and sort incidents. appName and hostName read from
 * the metadata and fall back to NO_DATA, and getData picks a field of www for a stats type.
 * getTimeStampString builds a sort key from www once and caches it, and compareTo orders incidents
 * by that key. www must be set before the key, getData or a sort is used.
 */
package com.renvalor.ycrash.entity;

import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.metadata.MetaData;
import com.renvalor.ycrash.entity.notes.Notes;
import com.renvalor.ycrash.entity.storage.WhereWhenWho;

/**
 * This class holds meta data and stored data points about the tried Incident
 */
public class Incident  implements Comparable{
   
    private String storagePath;
  
    private String incidentURL;
  
    public WhereWhenWho www;
  

    /**
     * Filled lazily by getTimeStampString and returned as-is afterwards, so a later setwww does
     * not change the key.
     */
    public String timestampString;
  
    private MetaData metaData;

    private Notes notes;
  
    /**
     * Returned by appName and hostName when the metadata is missing, the value fails
     * StringUtil.isValid, or reading it throws.
     */
    public static final String NO_DATA="";
  
    public static final String HOST_NAME_NA="host name n/a";

    public Incident(){
        //default no-arg
    }

    public Incident(MetaData metaData) {
        this.metaData = metaData;
    }


    /**
     * Any exception from the metadata is swallowed, so callers always get a string and never null.
     */
    public String appName(){
        try {
            if(metaData == null){
                return NO_DATA;
            } 
            else if(StringUtil.isValid(this.metaData.getAppName()) == false){
                return NO_DATA;
            }
            return this.metaData.getAppName();
        } catch (Exception e) {
            return NO_DATA;
        }
    }


    public String hostName(){
        try{
            if(metaData == null){
                return NO_DATA;
            } 
            else if(StringUtil.isValid(this.metaData.getHostName()) == false){
                return NO_DATA;
            }
            return this.metaData.getHostName();
        } catch (Exception e) {
            return NO_DATA;
        }
    }

    /**
     * Returns null for a null type or any type other than HOST, APP and MONTH; MONTH joins yy and
     * mm with a dash.
     */
    public String getData(IncidentStatsType statType) {
        if(statType == null){
            return null;
        }

        switch (statType) {
            case HOST:
                return this.www.de;
            case APP :
                return this.www.app;
            case MONTH:
                return this.www.yy + "-" + this.www.mm;
            default:
                break;
        }
        return null;
    }


    public String getIncidentURL() {
        return incidentURL;
    }

    public void setIncidentURL(String incidentURL) {
        this.incidentURL = incidentURL;
    }

    public WhereWhenWho getwww() {
        return this.www;
    }

    public void setwww(WhereWhenWho www) {
        this.www = www;
    }
  

    public MetaData getMetaData() {
        return metaData;
    }

    public void setMetaData(MetaData metadata) {
        this.metaData = metadata;
    }
  
    /**
     * dd is padded to two characters, and the pieces are joined as yy, mm, dd, a dash, then ts;
     * with yy "24", mm "05", dd "7" and ts "1200" the key is "240507-1200".
     */
    public String getTimeStampString(){

        if(this.timestampString != null){
            return this.timestampString;
        }

        String dd = this.www.dd;
        if(dd.length() < 2){
            dd = "0" + dd;
        }

        this.timestampString = this.www.yy + this.www.mm + dd + "-" + this.www.ts;
        return this.timestampString;
    }


    /**
     * The other incident's key is compared against this one's, so sorting gives descending string
     * order of the key; a non-Incident argument fails on the cast.
     */
    @Override
    public int compareTo(Object incidentCompare) {
        Incident incident = (Incident) incidentCompare;
        return incident.getTimeStampString().compareTo(this.getTimeStampString());
    }

    public String getStoragePath() {
        return storagePath;
    }

    public void setStoragePath(String storagePath) {
        this.storagePath = storagePath;
    }

    public Notes getNotes() {
        return notes;
    }
    
    public void setNotes(Notes notes) {
        this.notes = notes;
    }

}
