/*
 * Sets a new password for a user arriving from a reset link; GET and POST both run doProcess.
 * doProcess checks that the password, confirmation and user id are present and equal,
 * Base64-decodes the user id to an integer, and consumes the reset key. The password is stored
 * only when ResetPasswordKeyDAO.deleteResetKey returns true, in the same Base64-of-MD5-hex form
 * registration uses. The outcome is written straight to the response body: "true" on success or a
 * message otherwise.
 */
package com.renvalor.common.servlet;

import com.renvalor.common.dao.ResetPasswordKeyDAO;
import com.renvalor.common.dao.UserDAO;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResetPasswordServlet extends HttpServlet {

    private static final Logger s_logger        = LogManager.getLogger(ResetPasswordServlet.class);

    public static final String GC_CONFORMATION_URL  = "/gc-signup-confirmation.jsp";

    /** Status Messages */
    public static final String UP_STATUS                = "UP_STATUS";
    public static final String SUCCESS                  = "SUCCESS";
    public static final String FAILED_RESET_PASSWORD  	= "Sorry! Failed to reset your password.";
    public static final String INVALID_RESET_LINK     	= "Sorry! This reset link is not valid or has expired. Please request a new one.";

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // doProcess catches its own exceptions, so this catch only logs what escapes from printing
        // the error message itself.
        try{
            doProcess(request, response);
        }catch(Exception e){
            s_logger.error("Failed to reset password: " + ExceptionUtil.getDetails(e));
        }
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        try{
            doProcess(request, response);
        }catch(Exception e){
            s_logger.error("Failed to reset password: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Each validation failure throws IllegalArgumentException with a user-facing message; the
     * outer catch prints that message and logs it.
     */
    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        try{
            String password                 	= request.getParameter("password");
            String confirmPassword              = request.getParameter("confirm_password");
            String userID                 		= request.getParameter("userId");

            if(!StringUtil.isValid(password)){
            	throw new IllegalArgumentException ("Please enter new password.");
            }
            if(!StringUtil.isValid(confirmPassword)){
            	throw new IllegalArgumentException ("Please enter confirm password.");
            }
            if(!StringUtil.isValid(userID)){
            	throw new IllegalArgumentException ("User Id is missing.");
            }
            // Compared only after both are known non-blank, so equals is never called on null.
            if(!password.equals(confirmPassword)){
            	throw new IllegalArgumentException ("Your new password and confirm password doesn't match.");
            }

            try{
            	// The userId parameter is the Base64 of the decimal id, e.g. "NDI=" decodes to
            	// "42" and parses to 42. A bad encoding or a non-number throws and is turned into
            	// the generic message below.
            	int userId = (userID != null) ? Integer.parseInt(new String(CodecUtil.base64Decode(userID))) : 0;
            	// A false result means no matching key was removed, and the password is left
            	// unchanged.
            	if(new ResetPasswordKeyDAO().deleteResetKey(userId, request.getParameter("key")) == false){
            		response.getWriter().print(INVALID_RESET_LINK);
            		return;
            	}
                String md5Pwd = CodecUtil.md5Hex(password);
            	String base64Pwd = CodecUtil.base64Encode(md5Pwd);
                int updatedRow = new UserDAO().updatePasswordByUserId(base64Pwd, userId);
                // Only exactly one updated row counts as success; zero rows, as for an unknown id,
                // gives the failure text.
                if(updatedRow == 1){
                	response.getWriter().print(Boolean.TRUE);
                }else{
                	response.getWriter().print(FAILED_RESET_PASSWORD);
                }
            }catch(Exception e){
                // Any error in decoding, key removal or update is replaced by this generic
                // message, which the outer catch prints.
                throw new IllegalArgumentException ("Failed to process the request. Please reach to team@support.example");
            }

        }catch(Exception e){
        	response.getWriter().print(e.getMessage());
        	s_logger.error("Failed to reset password: " + ExceptionUtil.getDetails(e));
        }
    }
}
