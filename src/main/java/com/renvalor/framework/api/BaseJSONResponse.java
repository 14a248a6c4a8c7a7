/*
 * Mutable bean holding the fields of an API response: a response id, a fault, and links to the
 * graph, the web report and the PDF report. Each setter only assigns its field; nothing is
 * validated or derived.
 */
package com.renvalor.framework.api;

import com.renvalor.diamondgc.api.pojo.Fault;

public class BaseJSONResponse {
    private String responseId;
    /**
     * Stays null until setFault is called.
     */
    private Fault fault;
    private String graphURL;
    private String webReport;
    private String pdfReport;

    public Fault getFault() {
        return fault;
    }

    public void setFault(Fault fault) {
        this.fault = fault;
    }

    public String getGraphURL() {
        return graphURL;
    }

    public void setGraphURL(String sharedURL) {
        this.graphURL = sharedURL;
    }

    public String getWebReport() {
        return webReport;
    }

    public void setWebReport(String sharedURL) {
        this.webReport = sharedURL;
    }

    public String getPdfReport() {
        return pdfReport;
    }

    public void setPDFReport(String sharedURL) {
        this.pdfReport = sharedURL;
    }

    public String getResponseId() {
        return responseId;
    }

    public void setResponseId(String responseId) {
        this.responseId = responseId;
    }
}
