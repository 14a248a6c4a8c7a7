/*
 * Handles a forgotten-password request that carries the user's address in the "emailid" parameter.
 * GET and POST both run doProcess. It looks the user up, stores a new reset key for that user and
 * app, and builds a reset link from that key. Outside a test context it emails the link. Results
 * and errors are printed straight into the response body as text or HTML rather than forwarded to
 * a page.
 */
package com.renvalor.common.servlet;

import com.renvalor.common.dao.ResetPasswordKeyDAO;
import com.renvalor.common.dao.UserDAO;
import com.renvalor.common.entity.User;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.framework.notification.EmailSender;
import com.renvalor.framework.text.TextBuilder;
import com.renvalor.util.App;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ForgotPasswordServlet extends HttpServlet {	
	private static final Logger s_logger 			= LogManager.getLogger( ForgotPasswordServlet.class );
	/**
	 * The @{color} and @{email} placeholders are filled by TextBuilder.buildText from the inputMap
	 * entries with the same keys.
	 */
	private static final String SUCCESS_MESSAGE 	= "Email has been sent to <strong class=\"@{color}\">@{email}</strong>. Please follow the instructions to reset your password.";
	public  static final String FORGOT_PWD_URL		= "./forgot-password";
	
	public ForgotPasswordServlet() {
		
	}
	
	public void doGet( HttpServletRequest request, HttpServletResponse response ) throws IOException, ServletException {
		try {
			this.doProcess( request, response );
		} catch (Exception e) {
			s_logger.error( "Failed to send forgot password link: " + ExceptionUtil.getDetails(e) );
		}
	}

	public void doPost( HttpServletRequest request, HttpServletResponse response ) throws IOException, ServletException {
		try {
			this.doProcess( request, response );
		} catch (Exception e) {
			s_logger.error( "Failed to send forgot password link: " + ExceptionUtil.getDetails(e) );
		}
	}

	public void doProcess( HttpServletRequest request, HttpServletResponse response ) throws IOException{
		try {
			Map<String, Object> inputMap = new HashMap<>();
			String  		email 		 = request.getParameter( "emailid" );

			// A missing or blank address throws here, and the outer catch prints the exception
			// message, so the caller sees "Please enter email id.".
			if( !StringUtil.isValid(email) ){
				throw new IllegalArgumentException( "Please enter email id." );
			}
			
			// The inner try covers lookup, key creation and mailing, so those failures print the
			// generic signup error instead of raw exception text.
			try {
				User user = new UserDAO().selectByEmail( email );
				
				if( null != user ){
					App app = App.getApp( request );
					
					// The user id goes into the link as its decimal string, base64-encoded; for
					// example user 42 becomes base64 of "42".
					String id  			= CodecUtil.base64Encode( Integer.toString( user.getUserId() ) );
					String host			= ShareURLUtil.urlPrefix( request );
					StringBuilder 
					resetURL = new StringBuilder();
					resetURL.append( host ).append( app.resetPasswordPage() );
					// The reset key is inserted for this user and app while the link is built, so
					// it is stored before any email is sent; the value returned by insertResetKey
					// becomes the key parameter.
					resetURL.append( "?id=" ).append( id ).append( "&key=" ).append( new ResetPasswordKeyDAO().insertResetKey( user.getUserId(), app.toString() ) );
					
					// In a test context the key is still stored and the success message still
					// printed; only the email is skipped.
					if( !TContext.isTest() ){
						String subject  	= "Reset your " + app.toString() + " password";
						String userName 	= user.getName() == null ? "Friend" : user.getName();
						StringBuilder body 	= new StringBuilder();
						body.append( "Hello " ).append( userName ).append( ",<br/><br/>" );
						body.append( "Someone recently requested a password change for your " + app.toString() + " account. If this was you, you can set a " );
						body.append( "<a href=" ).append( resetURL.toString() ).append( ">new password here</a>." );
						body.append( "<br/><br/>" );
						body.append( EmailSender.buildEmailSignature("Example Team"));
						EmailSender.send( EmailSender.FROM, email, subject, body.toString(), null, null /*cc*/, null );
					}
					
					// The GC_EASY app gets blue for the highlighted address and every other app
					// gets orange.
					String color = App.GC_EASY.equals( app ) ? "blue" : "orange";
					
					inputMap.put( "email" , email );
					inputMap.put( "color" , color );	
					
					String message = TextBuilder.buildText( SUCCESS_MESSAGE, inputMap );
					response.getWriter().print( message );
				}else{
					// An unknown address gets a direct message; no key is created.
					response.getWriter().print( "Sorry! Your account doesn't exist." );
				}
			} catch (Exception e) {
				s_logger.error( "Failed to send forgot password link: " + ExceptionUtil.getDetails(e) );
				response.getWriter().print( SignupServletInternal.GENERIC_ERROR );
			}
		} catch (Exception e) {
			response.getWriter().print( e.getMessage() );
			s_logger.error( "Failed to send forgot password link: " + ExceptionUtil.getDetails(e) );
		}
	}
}
