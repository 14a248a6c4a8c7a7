/*
 * Accepts heap dump uploads for the same crash records as YCReceiverServlet, answering at once
 * with JSON true while the analysis goes on in a HeapReceiverAsynchPostProcessor. Before that
 * processor is started, an empty in-progress marker is written into the crash record directory, so
 * the marker exists by the time processing begins. The directory and the write both come from
 * YCReceiverServlet's static helpers, keeping heap files beside the thread dump and GC files.
 */
package com.renvalor.ycrash.api;

import com.google.gson.Gson;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.framework.entity.FileIdentifier;
import com.renvalor.heaphero.api.HeapHeroAPIServlet;
import com.renvalor.heaphero.entity.HDMetaData;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YCReceiverServletHeap extends HeapHeroAPIServlet  
{
    private static final Logger s_logger = LogManager.getLogger(YCReceiverServletHeap.class);
    
    /**
     * File name of the empty marker written beside the other crash record files when a heap dump
     * is received.
     */
    public static final String HD_ANALYSIS_IN_PROGRESS = "hd-analysis-in-progress.txt";
    
    @Override
    public String analyze(FileIdentifier fid, HttpServletRequest request, HttpServletResponse response, AuthData authData, HDMetaData metaData) throws Throwable
    {
        //send ack
        String json = buildAckResponse();
        
        //do analysis async
        this.asynchPostProcess(fid, request, response, authData, metaData);
        
        return json;
    }
	
    private void asynchPostProcess(FileIdentifier fid, HttpServletRequest request, HttpServletResponse response, AuthData authData, HDMetaData metaData) throws Throwable
    {
        // A failure writing the marker propagates out of analyze, so no acknowledgement is
        // returned and the processor is never started.
        createHDAnalysisInProgressFile(request);
    	
		HeapReceiverAsynchPostProcessor asynchPP = new HeapReceiverAsynchPostProcessor(fid, request, response, authData, metaData);
		asynchPP.start();
    }
    
    private static void createHDAnalysisInProgressFile(HttpServletRequest request)
    {
        StringBuilder storageDir = YCReceiverServlet.computeCrashRecordDir(request);
        String filePath = storageDir.append(HD_ANALYSIS_IN_PROGRESS).toString();
        
        YCReceiverServlet.writeToStorage(filePath, new ArrayList<>());
    }
    
    private static String buildAckResponse()
    {
        return new Gson().toJson(Boolean.TRUE);
    }
    
    /**
     * True when the request asks to wait for the analysis (waitFor=true).
     */
    public static boolean isSynchCall(HttpServletRequest request)
    {
        return Boolean.parseBoolean(request.getParameter("waitFor"));
    }
    
    @Override
    public String getXMLRootElement() 
    {
        return YCReceiverServlet.XML_ROOT_ELEMENT;
    }
}
