/*
 * Runs heap dump analysis on its own thread, and which path run() takes depends on the
 * constructor. The five-argument constructor leaves acceptType null, so run() analyses through
 * HeapHeroAPIServlet, writes the JSON (or an error JSON) and a heap error count to the crash
 * record, then deletes the in-progress marker. The acceptType constructor makes run() invoke
 * call() instead, which combines EAT and SuperPower results into JSON that run() discards. Both
 * constructors build a child request from the parent, and all analysis reads that child.
 */
package com.renvalor.ycrash.api;

import com.google.gson.Gson;
import com.renvalor.diamondgc.api.APIResponseBuilder;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.framework.entity.FileIdentifier;
import com.renvalor.heaphero.api.HeapHeroAPIServlet;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.api.pojo.HeapHeroResponse;
import com.renvalor.heaphero.entity.eat.EATResponse;
import com.renvalor.heaphero.entity.superpower.SuperPowerResponse;
import com.renvalor.heaphero.parser.EATParser;
import com.renvalor.heaphero.parser.SuperPowerParser;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.TContext;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.util.NotesUtil;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HeapReceiverAsynchPostProcessor extends Thread {
    private static final Logger s_logger = LogManager.getLogger(HeapReceiverAsynchPostProcessor.class);

    /**
     * fid and authData are set only by the first constructor, and run() reads them only when
     * acceptType is null.
     */
    private FileIdentifier fid;
    private HttpServletRequest parentRequest;
    private HttpServletRequest childRequest;
    private HttpServletResponse response;
    private AuthData authData;
    private HDMetaData metaData;
    private AcceptType acceptType;// set only for a dump laid out by HDMetaData, analysed by call()

    public HeapReceiverAsynchPostProcessor(FileIdentifier fid, HttpServletRequest request, HttpServletResponse response, AuthData authData, HDMetaData metaData){
        this.fid = fid;
        this.parentRequest = request;
        this.childRequest = YCReceiverServlet.buildChildRequest(parentRequest);
        this.response = response;
        this.authData = authData;
        this.metaData = metaData;
    }

    public HeapReceiverAsynchPostProcessor(AcceptType acceptType, HDMetaData metaData, HttpServletRequest request, HttpServletResponse response) {
        this.acceptType = acceptType;
        this.metaData = metaData;
        this.parentRequest = request;
        this.childRequest = YCReceiverServlet.buildChildRequest(parentRequest);
        this.response = response;
    }

    /**
     * Analyses the dump for the troubleshooting report (EATParser) and then for the paged
     * optimization sections (SuperPowerParser, which may remove the dump afterwards); answers both
     * as JSON.
     */
    public Object call() {
        HeapHeroResponse hhResponse = new HeapHeroResponse();
        // The troubleshooting parse reads the dump at its local path and must run before the
        // optimization parse, since that one may remove the dump.
        EATResponse eatResponse = new EATParser().parse(metaData.getLocalFilePath(), metaData.isWebRequest(), metaData, childRequest);
        hhResponse.setTroubleshootReport(eatResponse);
        hhResponse.setEatStatus(eatResponse.getStatus());
        SuperPowerResponse spResponse = new SuperPowerParser().asyncParser(metaData, childRequest);
        hhResponse.setOptimizationReport(spResponse);
        // The overall status comes from the optimization result, while the troubleshooting status
        // is kept separately in eatStatus.
        hhResponse.setStatus(spResponse.getStatus());
        return new Gson().toJson(hhResponse);
    }

    /**
     * Stores the heap dump's API answer as its hd-api-response.json, on the request's storage.
     */
    public static void writeHDAPIResponseToStorage(HttpServletRequest request, HDMetaData metaData, String json) {
        StoreMan storeMan = StoreMan.getInstance(request);
        // With remote storage the JSON goes to the S3 JSON path, otherwise to the local JSON path,
        // and it is always written as a single line.
        storeMan.create(storeMan.isRemoteStorage() ? metaData.getS3JSONFilePath() : metaData.getLocalJSONFilePath(), Arrays.asList(json));
    }

    @Override
    public void run() {
        // A non-null acceptType marks the second constructor's path. call()'s JSON is not stored
        // here, and none of the record-writing steps below run.
        if (acceptType != null) {
            call();
            return;
        }
        String json = null;
        try {
            if(TContext.isSleep()){
                // An interruption during this pause is caught below like any analysis failure and
                // becomes the stored error JSON.
                Thread.sleep(5000);
            }
            json = new HeapHeroAPIServlet().analyze(fid, childRequest,  response,  authData,  metaData);
        } catch ( Throwable e) {
            s_logger.error("Failed to analyze Heap Dump: " + ExceptionUtil.getDetails(e));
            // Any Throwable, including Errors, becomes an error JSON, so the error count, record
            // and marker steps below still run.
            json = (String) APIResponseBuilder.buildErrorResponse(e, e.getMessage(), AcceptType.JSON, "ycrashReceiver");
        }

        StringBuilder storageDir = YCReceiverServlet.computeCrashRecordDir(childRequest);

        // record the heap error count for this crash record
        NotesUtil.writeHeapErrorCount(json, storageDir);

        String storageFilePath = YCReceiverServlet.computeCrashRecordFilePath(storageDir, YCrashDataType.HEAP_DUMP);
        YCReceiverServlet.writeToStorage(storageFilePath, Arrays.asList(new String[] {json}));

        // delete analysis-in-progress file
        String processedFilePath = storageFilePath.substring(0, storageFilePath.length() - YCrashDataType.HEAP_DUMP.fileName().length()) + "hd-analysis-in-progress.txt";
        FileUtil.delete(processedFilePath);
    }


}
