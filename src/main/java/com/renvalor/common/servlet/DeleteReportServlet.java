package com.renvalor.common.servlet;

import com.renvalor.common.entity.User;
import com.renvalor.diamondgc.dao.GCReportDAO;
import com.renvalor.fastthread.dao.FTReportDAO;
import com.renvalor.util.App;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * DeleteReportServlet : Servlet implementation class DeleteReportServlet. The class
 * will delete one or multiple GC/FT reports
 */
public class DeleteReportServlet extends HttpServlet {
	private static final Logger s_logger = LogManager.getLogger(DeleteReportServlet.class);
	public static String USER_ID = "userId";
	public static String REPORT_ID = "reportId";
	public static final String FAILED_MSG = "Failed to delete report(s)";
	public static final String EMPTY_REPORT_ID_MSG = "Sorry failed to delete report(s). Please select atleast one report to delete.";
	
	/**
	 * @see HttpServlet#HttpServlet()
	 */
	public DeleteReportServlet() {
		super();
	}

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			doProcess(request, response);
		}catch(Exception e) {
			s_logger.error("Failed to delete report: "+ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			doProcess(request, response);
		}catch(Exception e) {
			s_logger.error("Failed to delete report: "+ExceptionUtil.getDetails(e));
		}
	}
	
	/**
	 * This method handle request and response for both doGet() and doPost()
	 */
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			// get input parameters
			Integer userId = StringUtil.isValid(request.getParameter(USER_ID)) ?Integer.valueOf(CodecUtil.base64Decode(request.getParameter(USER_ID))):null;
			String app = StringUtil.isValid(request.getParameter("application")) ? CodecUtil.base64Decode(request.getParameter("application")):null;
			List<Integer> reportIds = StringUtil.isValid(request.getParameter(REPORT_ID)) ?toList(request.getParameter(REPORT_ID)):new ArrayList<Integer>();
			
			String inputValidationMsg = validateInputs(reportIds, userId, app);
			if(StringUtil.isValid(inputValidationMsg)) {
				response.getWriter().write(inputValidationMsg);
				return;
			}
			
			//only the signed-in user's own reports are deleted
			User user = (User) request.getSession().getAttribute("user");
			if(user == null || user.getUserId() != userId) {
				response.getWriter().write(FAILED_MSG);
				return;
			}
			
			//call DAO method to delete report(s)
			switch(App.lineantValueOf(app)) {
				case GC_EASY:
					GCReportDAO gcReportDAO = new GCReportDAO();
					gcReportDAO.deleteReports(userId, reportIds);
					break;
				case FAST_THREAD:
					FTReportDAO ftReportDAO = new FTReportDAO();
					ftReportDAO.deleteReports(userId, reportIds);
					break;
				default:
					break;
			}
			
			//write success message
			response.setContentType("application/text");
			response.getWriter().write("SUCCESS");
		}catch(Exception e) {
			s_logger.error("Failed to delete report: "+ExceptionUtil.getDetails(e));
			response.getWriter().write(FAILED_MSG);
		}
	}
	
	
	/**
	 * Function to convert a comma separated list of reportIds to List<Integer>
	 * @param reportIdStr
	 * @return List<Integer>
	 */
	public static List<Integer> toList(String reportIdStr) {
		//Split the comma separated reportIds
		String[] reportIdArr = reportIdStr.split(",");
		//Converting reportIds in String to List
		List<String> reportIdsStrList = Arrays.asList(reportIdArr);
		//Converting reportIds from List<String> to List<Integer>
		List<Integer> reportIdsIntList = reportIdsStrList.stream().map(s -> Integer.parseInt(s)).collect(Collectors.toList());
		return reportIdsIntList;
	}
	
	/* Function to validate inputs of the request
	 * @param reportIds, userId, app
	 * if reportIds is empty (not Selected)
	 * if userId <=0 (invalid values)
	 * if app is empty
	 * @return string
	 */
	public static String validateInputs(List<Integer> reportIds, int userId, String app) {
		//Case1-Check if no reportIds are selected
		if(reportIds.size() == 0) {return EMPTY_REPORT_ID_MSG;}
		//Case2-Check if user Id is valid and app is given
		if((userId >= 1) && StringUtil.isValid(app)) {return null;}
		
		return FAILED_MSG;
	}
}
