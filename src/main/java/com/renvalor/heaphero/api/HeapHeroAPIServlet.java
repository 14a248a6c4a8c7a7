/*
 * Accepts a heap dump upload over HTTP, analyzes it and answers with a JSON or XML report. doPost
 * picks the format from the request, checks authorization, writes the payload to disk and hands it
 * to analyze(FileIdentifier, ...). That method runs the parser, attaches a share URL and
 * serializes the result. Analysis failures get an error response instead, and the upload is passed
 * to HDProcessServlet.uploadToS3AndCleanup once analysis returns or fails.
 */
package com.renvalor.heaphero.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.api.PayloadReaderOne;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.framework.entity.FileIdentifier;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.parser.PowerBroker;
import com.renvalor.heaphero.ui.HDProcessServlet;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.HttpResponseUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;
import org.json.XML;

public class HeapHeroAPIServlet extends HttpServlet {
	
	protected final static Logger s_logger = LogManager.getLogger(HeapHeroAPIServlet.class);
	public static String HEAP_DUMP_NOT_FOUND = "Heap Dump not sent in the request";
	public static final String CONTENT_TYPE_NOT_FOUND = "Content-Type parameter not found. Please pass Content-Type in HTTP URL or in a request header.";
	public static final String HH_XML_ROOT_ELEMENT = "heapheroResponse";

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		HDMetaData metadata = null;
		boolean isAnalysisComplete = Boolean.FALSE;
		try {
			 AcceptType acceptType = BaseAPIServlet.acceptType(request);
			 
			 s_logger.info("Accept Type: " + acceptType);
			 AuthData authData = BaseAPIServlet.isAuthorized(request, response,
					 acceptType, getXMLRootElement());
			 // When not authorized, doPost returns without writing anything itself.
			 if (!authData.isAuthorized()) {
				 return;
			 }
			 FileIdentifier fid = PayloadReaderOne.readPayload(request, PayloadReaderOne.Mode.WRITE_TO_DISK);
			 metadata = new HDMetaData(fid.getPath(), fid.getName());
			 // Null means analysis failed and an error response was already written, so nothing
			 // more is written below.
			 String json = analyze(fid, request, response, authData, metadata);
			 isAnalysisComplete = Boolean.TRUE;
			 s_logger.info("Response: " + json);
			 if (json != null) {
				 HttpResponseUtil.writeResponse(response, json, acceptType);
			 }
		} catch (Throwable e) {
			s_logger.error("Failed to handle API request: " + ExceptionUtil.getDetails(e));
			BaseAPIServlet.writeErrorResponse(response, e, "Failed to handle the request", 
					BaseAPIServlet.acceptType(request), HH_XML_ROOT_ELEMENT);
		} finally {
			// analyze(FileIdentifier, ...) already cleans up in its own finally, so this runs only
			// when that call never returned, e.g. a failure while reading the payload. In that
			// case metadata is still null if the failure came before it was built.
			if (!isAnalysisComplete) {
				HDProcessServlet.uploadToS3AndCleanup(metadata);
			}
		}
	}
 	
	public Object analyze(String filePath, HttpServletRequest request, HDMetaData metaData, AcceptType acceptType) 
	throws Throwable {
		return analyze(filePath, request, metaData, acceptType, null);
	}
	
	/**
	 * PowerBroker fills apiResponse in place. A missing or invalid total size counts as a failed
	 * analysis and is thrown to the caller.
	 */
	public Object analyze(String filePath, HttpServletRequest request, 
			HDMetaData metaData, AcceptType acceptType, 
			String shareURLPrefix) throws Throwable {
		try {
			ProblemPrinter rcaReport = new ProblemPrinter(
					AppOffering.displayFTPremiumFeature(request));
			WebResponse webResponse = new WebResponse();
			HeapHeroJSONResponse apiResponse = new HeapHeroJSONResponse();
			PowerBroker.webInvoke(filePath, metaData, rcaReport, request, webResponse, apiResponse);
			if (!StringUtil.isValid(apiResponse.getTotalSize())) {
				throw new IllegalStateException("Failed to handle request");
			}
			String graphURL = buildGraphURL(request, shareURLPrefix, metaData);
			apiResponse.setGraphURL(graphURL);
			// The same share URL serves as both the graph URL and the web report link.
			apiResponse.setWebReport(graphURL);
			return buildResponseObject(acceptType, apiResponse, request);
		} catch (Exception e) {
			s_logger.error("Failed to analyze heap dump: "  + ExceptionUtil.getDetails(e));
			throw e;
		}
	}
	
	/**
	 * On an Exception it writes the error response and returns null, and its finally uploads and
	 * cleans up on every path. The cast to String holds because buildResponseObject returns a
	 * String in both branches.
	 */
	public String analyze(FileIdentifier fid, HttpServletRequest request,
			HttpServletResponse response, AuthData authData,
			HDMetaData metaData) throws Throwable {
		AcceptType acceptType = BaseAPIServlet.acceptType(request);
		try {
			return (String)analyze(fid.getPath(), request, metaData, acceptType);
		 } catch(Exception e) {
			 s_logger.error("Failed to analyze heap dump:" + ExceptionUtil.getDetails(e));
			 BaseAPIServlet.writeErrorResponse(response, e, null,
					 acceptType, HH_XML_ROOT_ELEMENT);
		 } finally {
			HDProcessServlet.uploadToS3AndCleanup(metaData);
		 }
		return null;
	}
	
	public String getXMLRootElement() {
    	return HH_XML_ROOT_ELEMENT;
    }

	public static  String buildGraphURL(HttpServletRequest request, String shareURLPrefix, HDMetaData metaData) {
		 
		 try {
			 // S3 paths are computed first because the share URL is built from the metadata. On
			 // any failure the URL becomes an empty string and the report is still built.
			 metaData.computeS3Paths();
			 return ShareURLUtil.generateShareURL(request, shareURLPrefix, metaData);
		 } catch (Exception e) {
			 s_logger.error("Failed to buildGraphURL: " + ExceptionUtil.getDetails(e));
		 }
		 return "";
	}

	public static  Object buildResponseObject(AcceptType acceptType,
			HeapHeroJSONResponse response, HttpServletRequest request) {
		switch (acceptType) {
		case XML:
			JSONObject obj = new JSONObject(response);
			// org.json builds the object from the bean's public getters and nests it under the
			// heapheroResponse root element.
			return XML.toString(obj, HH_XML_ROOT_ELEMENT);
		default: //JSON
			Gson gson = new GsonBuilder().disableHtmlEscaping().create();
			return gson.toJson(response);
		}
	}
}
