/*
 * Checks an email and password against the stored user. On success it starts a session through
 * SignupServlet.loginInit and prints "true"; on failure it prints a message. If the stored
 * password looks like Base64 it is decoded, and the result is compared with the MD5 hex of the
 * input. A stored value equal to the plain input is taken as a plaintext password: it is rehashed
 * into the Base64-of-MD5 form and accepted. With rememberMe set, a random UUID is saved both as
 * the REMEMBER_ME cookie and on the user row.
 */
package com.renvalor.common.servlet;

import com.renvalor.common.dao.UserDAO;
import com.renvalor.common.entity.User;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Perform sign-in request for Tool specific authentication system.
 */
public class SignInServletInternal extends SignupServlet {
    private static final Logger s_logger    = LogManager.getLogger(SignInServletInternal.class);

    public static final String EMAIL_NOT_FOUND      = "Sorry! Your account doesn't exist.";
    public static final String WRONG_PASSWORD       = "Sorry! Your password is incorrect.";
    public static final String COOKIE_NAME          = "REMEMBER_ME";
    /**
     * Passed to Cookie.setMaxAge, which counts seconds: 2592000 seconds is 30 days.
     */
    public static final int COOKIE_AGE_IN_DAYS        = 2592000;    //30 Days

    @Override
    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try{
            // Creates the session if absent, before any checks.
            request.getSession(Boolean.TRUE);
            String email            = request.getParameter("emailId");
            String password         = request.getParameter("password");
            boolean rememberMe      = "true".equals(request.getParameter("rememberMe"));
            // The return value is ignored; a blank field throws IllegalArgumentException, which
            // the first catch prints.
            isInputValid(email, password);

            UserDAO userDao     = new UserDAO();
            User userData       = userDao.selectByEmail(email);

            if (userData != null){
                String encryptedPassword    = userData.getPassword();
                // A user with no stored password cannot sign in and gets the same message as for a
                // wrong password.
                if(!StringUtil.isValid(encryptedPassword)){
                    throw new IllegalArgumentException (WRONG_PASSWORD);
                }
                //Decode the stored password
                boolean isBase64 = isBase64(encryptedPassword);
                String decodePassword   = encryptedPassword;
                // Values written by register are Base64 of the MD5 hex, so decoding yields the hex
                // to compare. A value that fails the pattern is compared as stored.
                if(isBase64){
                    decodePassword  = CodecUtil.base64Decode(encryptedPassword);
                }
                String inputPasswordMD5 = CodecUtil.md5Hex(password);
                if(inputPasswordMD5.equals(decodePassword)){
                    loginInit(userData, request);
                    response.setContentType("text/plain");
                    response.getWriter().print(Boolean.TRUE);
                }else{
                    if(password.equals(encryptedPassword)){ //Password stored in plain text format, store it hashed
                        String md5Pwd = CodecUtil.md5Hex(encryptedPassword);
                        String base64Pwd = CodecUtil.base64Encode(md5Pwd);
                        // Written by user id, so the next sign-in matches in the MD5 branch above.
                        userDao.updatePasswordByUserId(base64Pwd, userData.getUserId());
                        loginInit(userData, request);
                        response.setContentType("text/plain");
                        response.getWriter().print(Boolean.TRUE);
                    }else{
                        throw new IllegalArgumentException (WRONG_PASSWORD);
                    }
                }
                // Reached only after a successful login, since both failure branches throw before
                // this point.
                if (rememberMe){
                    String cookieId = UUID.randomUUID().toString();
                    addCookie(response, COOKIE_NAME, cookieId, COOKIE_AGE_IN_DAYS);
                    userDao.updateCookieId(userData.getUserId(), cookieId);
                }
            }else{
                throw new IllegalArgumentException (EMAIL_NOT_FOUND);
            }
        }catch(IllegalArgumentException ie){
            // Prints the message without setting a content type, unlike the success and
            // generic-failure paths.
            response.getWriter().print(ie.getMessage());
        }catch(Exception e){
            s_logger.error("Failed to authenticate the user: "+ ExceptionUtil.getDetails(e));
            response.setContentType("text/plain");
            response.getWriter().print("Failed to process the request. Please reach to team@support.example");
            return;
        }
    }

    /**
     * Throws instead of returning false: blank fields are listed, e.g. both blank gives "Email,
     * Password is missing". Otherwise it returns true.
     */
    public static boolean isInputValid(String emailId, String password) {
        StringBuilder builder = new StringBuilder();
        if (! StringUtil.isValid(emailId)){
            builder.append("Email, ");
        }
        if (! StringUtil.isValid(password)){
            builder.append("Password, ");
        }

        String errText = builder.toString();
        if (StringUtil.isValid(errText)){
            errText = errText.substring(0, errText.length() - 2);    //Remove the last comma from the text
            throw new IllegalArgumentException((errText + " " + MISSING));
        }
        return Boolean.TRUE;
    }

    public static boolean isBase64(String text){
        // Matches text made of whole 4-character Base64 groups, with optional "=" or "==" padding
        // in the last group. "QUJDREVG" (8 characters) matches and a 7-character string does not;
        // the empty string also matches.
        String regxPattern = "^([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)?$";
        Pattern pattern = Pattern.compile(regxPattern);
        Matcher matcher = pattern.matcher(text);
        return matcher.matches();
    }

    /**
     * Path "/" makes the browser send the cookie on every path of the site; age is in seconds.
     */
    public static void addCookie(HttpServletResponse response, String name, String value, int age) {
        Cookie cookie = new Cookie(name, value);
        cookie.setPath("/");
        cookie.setMaxAge(age);
        response.addCookie(cookie);
    }

    /**
     * Returns the value of the first cookie with this name, or null when none matches or the
     * request has no cookies.
     */
    public  static String getCookieValue(HttpServletRequest request, String name) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (name.equals(cookie.getName())) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }
}
