/*
 * Serves stored graph data for a GET request as JSON: GraphDataBuilder.readContents reads it using
 * the request and Gson serializes it. On any exception the error is logged, and the exception
 * message is written as the body instead.
 */
package com.renvalor.diamondgc.ui;

import com.google.gson.Gson;
import com.renvalor.diamondgc.reporter.GraphDataBuilder;
import com.renvalor.util.ExceptionUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The graph link of the GC API answer (BaseAPIServlet.IMAGE_SERVLET): the stored graph data of p,
 * as JSON.
 */
public class GraphImageServlet extends HttpServlet {
	private static final Logger s_logger = LogManager.getLogger(GraphImageServlet.class);

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			String content = new Gson().toJson(GraphDataBuilder.readContents(request));
			response.setContentType("application/json");
			response.getWriter().write(content);
		} catch (Exception e) {
			s_logger.error("Failed to process GraphImageServlet: " + ExceptionUtil.getDetails(e));
			// When readContents or serialization fails, the content type has not been set yet.
			response.getWriter().write(e.getMessage());
		}
	}
}
