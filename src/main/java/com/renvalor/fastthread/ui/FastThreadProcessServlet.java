/*
 * Runs the thread dump analysis on files already loaded into the session. doPost reads the stored
 * file paths, original file names and dump contents and hands them to the inherited
 * doProcessFastThread. The dump contents are removed from the session afterwards whether or not
 * analysis succeeds, while the paths and names stay.
 */
package com.renvalor.fastthread.ui;

import com.renvalor.framework.servlet.CrossOverServlet;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FastThreadProcessServlet extends CrossOverServlet {
	
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		try {
			// getSession(TRUE) creates the session if it is absent, so the plain getSession()
			// calls that follow get the same one.
			@SuppressWarnings("unchecked")
			List<String> filePaths = (List<String>)request.getSession(Boolean.TRUE).getAttribute("filePaths");
			@SuppressWarnings("unchecked")
			List<String> fileNames = (List<String>)request.getSession().getAttribute("originalFileNames");
			@SuppressWarnings("unchecked")
			List<List<String>> threadDumpsContent = (List<List<String>>)request.getSession().getAttribute("threadDumpsContent");
			doProcessFastThread(request, response, filePaths, fileNames, threadDumpsContent);			
		} finally {
			request.getSession().removeAttribute("threadDumpsContent");
		}

	}
	

}
