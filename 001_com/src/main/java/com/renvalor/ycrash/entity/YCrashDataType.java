/*
 * Defines each kind of collected diagnostic artifact with three names: a short text key, the
 * stored result file name, and the file name the agent uploads under. Callers resolve a type from
 * a key with fromText or from an upload name with fromAgentFileName. They then call
 * processDeviceArtifacts on it, which runs a device report analyzer for only some types.
 * isDeviceLogs tests a path against several stored file names.
 */
package com.renvalor.ycrash.entity;

import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.orchestrator.DeviceReportAnalyzer;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public enum YCrashDataType {

    GC("gc", "gc-api-response.json", "gc.log"),
    THREAD_DUMP("td", "td-api-response.json", "threaddump.out"),
    HEAP_DUMP("hd", "hd-api-response.json", "heap_dump.zip"),
    HDSUB("hdsub", "hdsub.txt","hdsub.out"),
    VMSTAT("vmstat", "vmstat.txt", "vmstat.out"),
    TOP("top", "top.txt", "top.out"),
    TOP_H("toph", "top-h.txt", "topdashH.out"),
    DF("df", "df.txt", "disk.out"),
    CPU("cpu", "cpu.txt", "cpu.out"),
    PS("ps", "ps.txt", "ps.out"),
    META_DATA("meta", "metadata.txt", "meta-info.txt"),
    NETSTAT("ns", "netstat.txt", "netstat.out"),
    PING("ping", "ping.txt", "ping.out"),
    DMESG("dmesg", "dmesg.txt", "dmesg.out"),
    KERNEL("kernel", "kernel.txt", "kernel.out"),
    APP_LOG("applog", "applog.txt","applog.out"),
    AGENT_LOG("agentlog", "agentlog.txt","agentlog.out"),
    ACCESS_LOG("accessLog","accesslog.txt","accesslog.out"),
    NOTES("note","notes.txt","notes.txt"),

    RCA("", "device-rca.txt", "");

    /**
     * text is the key matched by fromText, fileName is the stored name checked by isDeviceLogs,
     * and agentFileName is the upload name matched by fromAgentFileName.
     */
    private String text;
    private String fileName;
    private String agentFileName;

    YCrashDataType(String text, String fileName, String agentFileName) {
        this.text = text;
        this.fileName = fileName;
        this.agentFileName = agentFileName;
    }

    /**
     * Matches text exactly and case-sensitively, in declaration order, so "td" gives THREAD_DUMP
     * while "TD" does not resolve; returns null when text fails StringUtil.isValid or nothing
     * matches.
     */
    public static YCrashDataType fromText(String text) {

        if (!StringUtil.isValid(text)) {
            return null;
        }

        for (YCrashDataType dataType : YCrashDataType.values()) {
            if (text.equals(dataType.text)) {
                return dataType;
            }
        }
        return null;
    }

    public static YCrashDataType fromAgentFileName(String fileName) {

        if (!StringUtil.isValid(fileName)) {
            return null;
        }

        // Tested before the exact lookup so app log uploads whose names carry ".appLogs." map to
        // APP_LOG even though they never equal "applog.out"; for example "server.appLogs.1" gives
        // APP_LOG.
        if (fileName.contains(".appLogs.")) {
            return APP_LOG;
        }

        for (YCrashDataType dataType : YCrashDataType.values()) {
            if (fileName.equals(dataType.agentFileName)) {
                return dataType;
            }
        }
        return null;
    }

    /**
     * Only TOP, DF, PING and DMESG reach an analyzer and every other constant returns null, so
     * callers must treat null as no analysis, and a new analyzer needs its own case here.
     */
    public YCrashResult processDeviceArtifacts(List<String> rawDumpLines, HttpServletRequest request) {

        switch (this) {
            case GC:
                return null;
            case THREAD_DUMP:
                return null;
            case HEAP_DUMP:
                return null;
            case VMSTAT:
                return null;
            case TOP:
                return DeviceReportAnalyzer.analyzeTop(rawDumpLines, request);
            case DF:
                return DeviceReportAnalyzer.analyzeDF(rawDumpLines, request);
            case PS:
                return null;
            case TOP_H:
                return null;
            case CPU:
                return null;
            case META_DATA:
                return null;
            case NETSTAT:
                return null;
            case PING:
                return DeviceReportAnalyzer.analyzePing(rawDumpLines, request);
            case DMESG:
                return DeviceReportAnalyzer.analyzeDmesg(rawDumpLines, request);
            case KERNEL:
                return null;
            case APP_LOG:
                return null;
            case AGENT_LOG:
                return null;
            case ACCESS_LOG:
                return null;
            default:
                return null;
        }
    }

    /**
     * Uses substring tests against stored names, so "/data/top.txt" is true while "top-h.txt" is
     * false because it does not contain "top.txt".
     */
    public static boolean isDeviceLogs(String file) {
        if (file.contains(TOP.fileName())) {
            return Boolean.TRUE;
        }

        if (file.contains(DF.fileName())) {
            return Boolean.TRUE;
        }

        // The second test makes any path containing "logs" count as a device log, whatever else it
        // holds.
        if (file.contains(APP_LOG.fileName())||file.contains("logs")) {
            return Boolean.TRUE;
        }

        if (file.contains(NETSTAT.fileName())) {
            return Boolean.TRUE;
        }

        if (file.contains(PING.fileName())) {
            return Boolean.TRUE;
        }

        if (file.contains(VMSTAT.fileName())) {
            return Boolean.TRUE;
        }

        if (file.contains(DMESG.fileName())) {
            return Boolean.TRUE;
        }

        if (file.contains(KERNEL.fileName())) {
            return Boolean.TRUE;
        }

        return Boolean.FALSE;

    }

    public String getText() {
        return text;
    }

    public String fileName() {
        return fileName;
    }

    public String agentFileName() {
        return agentFileName;
    }

}
