/*
 * Holds the results of one request as a mutable bean: a troubleshooting report, an optimization
 * report, two independent status and message pairs, and three plain strings for graph and report
 * locations. Each field has a plain getter and setter with no validation or derived state, so
 * callers may fill it in any order and readers must handle fields left unset.
 */
package com.renvalor.heaphero.api.pojo;

import com.renvalor.heaphero.entity.eat.EATResponse;
import com.renvalor.heaphero.entity.superpower.SuperPowerResponse;

public class HeapHeroResponse {
    private EATResponse troubleshootReport;
    private SuperPowerResponse optimizationReport;
    /**
     * Both messages start null and both booleans start false, so a pair that was never set reads
     * as failure with no message.
     */
    private String eatMessage = null;
    /**
     * Kept apart from status; nothing here keeps the two flags in agreement.
     */
    private boolean eatStatus;
    private String message = null;
    private boolean status;
    /**
     * Stored exactly as given; no URL format is checked.
     */
    private String graphURL;
    private String webReport;
    private String pdfReport;
    
    public EATResponse getTroubleshootReport() {
        return troubleshootReport;
    }
    
    public void setTroubleshootReport(
            EATResponse troubleshootReport) {
        this.troubleshootReport = troubleshootReport;
    }
    
    public SuperPowerResponse getOptimizationReport() {
        return optimizationReport;
    }
    
    public void setOptimizationReport(
            SuperPowerResponse optimizationReport) {
        this.optimizationReport = optimizationReport;
    }
    
    public String getMessage() {
        return message;
    }
    
    public void setMessage(String message) {
        this.message = message;
    }
    
    /**
     * Returns the primitive, so a status that was never set comes back false, not null.
     */
    public boolean getStatus() {
        return status;
    }
    
    
    public void setStatus(boolean status) {
        this.status = status;
    }
    
    public String getGraphURL() {
        return graphURL;
    }
    
    public void setGraphURL(String graphURL) {
        this.graphURL = graphURL;
    }
    
    public String getEatMessage() {
        return eatMessage;
    }
    
    public void setEatMessage(String eatMessage) {
        this.eatMessage = eatMessage;
    }
    
    public boolean getEatStatus() {
        return eatStatus;
    }
    
    public void setEatStatus(boolean eatStatus) {
        this.eatStatus = eatStatus;
    }
    
    public String getWebReport() {
        return webReport;
    }
    
    public void setWebReport(String webReport) {
        this.webReport = webReport;
    }
    
    public String getPdfReport() {
        return pdfReport;
    }
    
    public void setPdfReport(String pdfReport) {
        this.pdfReport = pdfReport;
    }
}
