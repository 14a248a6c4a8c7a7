/*
 * Base for servlets that each show one kind of stored analysis. doProcess finds the subclass's
 * JSON file in the request's data directory and parses it into the subclass's response class. It
 * then copies the query parameters of the file's graph URL into request attributes and lets the
 * subclass load the analysis into the session. The resulting ResultType picks the target page,
 * which is either stored in the session or forwarded to. Subclasses supply the data type, JSON
 * class, page prefix and loading step.
 */
package com.renvalor.ycrash.ui;

import com.google.gson.Gson;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.framework.api.BaseJSONResponse;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;
import com.renvalor.ycrash.entity.ResultType;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.orchestrator.ReportBuilder;
import com.renvalor.ycrash.report.ReportURL;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class ReportLoaderServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(ReportLoaderServlet.class);

	public static final String RETURN_URL = "returnURL";
	public static final String DETAILS = "\"details\": \"";

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	public void doProcess(HttpServletRequest request, HttpServletResponse response) {
		ResultType resultType = ResultType.NO_DATA;
		try {
			// Cleared first so that fault text from an earlier request is not shown with this one.
			request.getSession().removeAttribute("faultDetails");
			String dirPath = ReportBuilder.computeDirPath(request);
			// Plain concatenation, so the directory path has to end with a separator.
			String jsonFilePath = dirPath + dataType().fileName();

			resultType = FileUtil.exists(jsonFilePath) ? loadResultToSession(request, jsonFilePath) : ResultType.NO_DATA;
			String prefixURL = getPrefixURL(resultType);
			String url = ReportURL.suffixURL(prefixURL, request);
			// With a storage path configured, the URL is only kept in the session under returnURL;
			// otherwise the request is forwarded.
			if (StringUtil.isValid(TContext.storagePath())) {
				request.getSession().setAttribute(RETURN_URL, url);
			} else {
				getServletConfig().getServletContext().getRequestDispatcher("/" + url).forward(request, response);
			}
		} catch (Exception e) {
			s_logger.error("Failed to load doProcess: " + ExceptionUtil.getDetails(e));
			// The logged cause is replaced by a generic message for the caller.
			throw new IllegalArgumentException("Failed to handle your request");
		}
	}

	protected abstract String getPrefixURL(ResultType resultType);

	protected abstract YCrashDataType dataType();

	protected abstract ResultType loadAnalysisResultToSession(HttpServletRequest oRequest) throws Exception;

	/*
	 * Helpers
	 */
	protected ResultType loadResultToSession(HttpServletRequest oRequest, String filePath) {
		List<String> content = null;
		try {
			// Only the first line is parsed as JSON; the whole content is kept so that handleFault
			// can scan every line.
			content = FileUtil.readFileContents(filePath);
			Gson gson = new Gson();
			BaseJSONResponse jsonResponseObj = (BaseJSONResponse) gson.fromJson(content.get(0),
					getJSONResponseClass());
			// Must run before loadAnalysisResultToSession, which can read the copied attributes.
			populateORequest(oRequest, jsonResponseObj);

			return loadAnalysisResultToSession(oRequest);
		} catch (Exception e) {
			s_logger.error("Failed to load" + dataType() + " AnalysisResultToSession, because: " + ExceptionUtil.getDetails(e));
			// Any failure, including an empty file or an unparsable line, ends in FAULT. If the
			// read itself failed, content is null and handleFault does nothing.
			handleFault(oRequest, content);
			return ResultType.FAULT;
		}
	}
	
	/**
	 * Length of the DETAILS marker, passed together with it to ParserUtil.plough.
	 */
	public static final int DETAILS_LEN = DETAILS.length();
	public static final String END_TEXT = "\"";
	public static final String FAULT_DETAILS = "faultDetails";

	protected static void handleFault(HttpServletRequest request, List<String> content) {
		try {
			if (content == null || content.size() == 0) {
				return;
			}

			// Only the first line that gives valid fault text sets faultDetails.
			for (String line : content) {
				String fault = ParserUtil.plough(line, DETAILS, DETAILS_LEN, END_TEXT);
				if (StringUtil.isValid(fault)) {
					request.getSession().setAttribute(FAULT_DETAILS, fault);
					return;
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to handle Fault: " + ExceptionUtil.getDetails(e));
		}
	}

	public static void populateORequest(HttpServletRequest oRequest, BaseJSONResponse jsonResponse) {
		String webReportURL = jsonResponse.getGraphURL();
		String parameters = ParserUtil.plough(webReportURL, "?", 1);
		// "k1=v1&k2=v2" sets attribute k1 to v1 and attribute k2 to v2. Each pair needs an '=' or
		// the tokens[1] access throws, which loadResultToSession turns into FAULT; values are not
		// URL-decoded.
		String[] keyValues = parameters.split("&");

		for (String keyValue : keyValues) {
			String[] tokens = keyValue.split("=");
			oRequest.setAttribute(tokens[0], tokens[1]);
		}
	}

	/**
	 * The parsed object is cast to BaseJSONResponse, so the class returned must be one of its
	 * subtypes.
	 */
	protected abstract Class getJSONResponseClass();

}
