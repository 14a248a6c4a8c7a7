/*
 * Holds one stored report: owner and record ids, the uploaded file's name and path, report type
 * and status, log type, detected problems, origin, dates, an active flag and three summary
 * metrics. It is a plain bean with no logic. The full constructor sets every field except
 * gcLogType, problems and origin, which stay null until their setters are called.
 */
package com.renvalor.diamondgc.entity;

import com.renvalor.framework.entity.ReportStatus;

import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GCReport{
 
    private static final Logger s_logger = LogManager.getLogger(GCReport.class);
     
    private int id;
    private int userId;
    private String oFileName;
    private String filePath;
    private ReportType reportType;
    private ReportStatus status;
    private GCLogType gcLogType;
    private List<GCProblemType> problems;
    /**
     * These three metrics are boxed Float rather than float, so they are null on a no-argument
     * instance instead of defaulting to 0.
     */
    private Float throughput;
    private Float avgPauseTime;
    private Float maxPauseTime;
    private String origin;
    private Date lastUpdated;
    private Date uploadedDate;
    /**
     * Boxed Boolean, so it can be null as well as true or false; callers unboxing it must handle
     * the null case.
     */
    private Boolean reportActive;
     
    /**
     * Leaves id and userId at 0 and every reference field null; the object is then filled entirely
     * through setters.
     */
    public GCReport() {
         
    }
     
    /**
     * Parameter order matters here. throughput, avgPauseTime and maxPauseTime are all Float, and
     * lastUpdated comes before uploadedDate with both typed Date, so swapped arguments still
     * compile but land in the wrong fields.
     */
    public GCReport (int id, int userId, String oFileName, String filePath, ReportType reportType, ReportStatus status, Float throughput, Float avgPauseTime, Float maxPauseTime, Date lastUpdated, Date uploadedDate, Boolean reportActive) {
        this.id = id;
        this.userId = userId;
        this.oFileName = oFileName;
        this.filePath = filePath;
        this.reportType = reportType;
        this.status = status;
        this.throughput = throughput;
        this.avgPauseTime = avgPauseTime;
        this.maxPauseTime = maxPauseTime;
        this.lastUpdated = lastUpdated;
        this.uploadedDate = uploadedDate;
        this.reportActive = reportActive;
    }
     
    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }
    public int getUserId() {
        return userId;
    }
    public void setUserId(int userId) {
        this.userId = userId;
    }
    public String getoFileName() {
        return oFileName;
    }
    public void setoFileName(String oFileName) {
        this.oFileName = oFileName;
    }
    public String getFilePath() {
        return filePath;
    }
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
    public ReportType getReportType() {
        return reportType;
    }
    public void setReportType(ReportType reportType) {
        this.reportType = reportType;
    }
    public ReportStatus getStatus() {
        return status;
    }
    public void setStatus(ReportStatus status) {
        this.status = status;
    }
    public Float getThroughput() {
        return throughput;
    }
    public void setThroughput(Float throughput) {
        this.throughput = throughput;
    }
    public Float getAvgPauseTime() {
        return avgPauseTime;
    }
    public void setAvgPauseTime(Float avgPauseTime) {
        this.avgPauseTime = avgPauseTime;
    }
    public Float getMaxPauseTime() {
        return maxPauseTime;
    }
    public void setMaxPauseTime(Float maxPauseTime) {
        this.maxPauseTime = maxPauseTime;
    }
    public Date getUploadedDate() {
        return uploadedDate;
    }
    public void setUploadedDate(Date uploadedDate) {
        this.uploadedDate = uploadedDate;
    }
    /**
     * Static accessor that hands out the class-wide logger; it is the same object for every
     * report, not per-instance state.
     */
    public static Logger getsLogger() {
        return s_logger;
    }
    public Date getLastUpdated() {
        return lastUpdated;
    }
    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }
     
    /**
     * gcLogType, problems and origin are set only through these setters, never by the full
     * constructor.
     */
    public GCLogType getGCLogType() {
        return gcLogType;
    }
 
    public void setGCLogType(GCLogType logType) {
        this.gcLogType = logType;
    }
 
    public List<GCProblemType> getProblems() {
        return problems;
    }
 
    public void setProblems(List<GCProblemType> problems) {
        this.problems = problems;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public Boolean getReportActive() {
        return reportActive;
    }

    public void setReportActive(Boolean reportActive) {
        this.reportActive = reportActive;
    }
}
