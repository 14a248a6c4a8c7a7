/*
 * Updates a signed-in user's profile from a form post. doPost validates the name, email, password
 * and company, looks up the user held in the session under "user", encodes the password if it
 * changed and writes the new values through UserDAO. Results are reported as request attributes
 * (RS_STATUS, message, gcMsg), and the session user is replaced by a fresh copy read from the
 * store. Outside test mode, every doPost path ends by forwarding to the app's profile page. The
 * two getUserFromSession helpers also reload the session user by id, and one of them forwards to
 * the error page when no user is found.
 */
package com.renvalor.common.servlet;

import com.renvalor.common.dao.UserDAO;
import com.renvalor.common.entity.User;
import com.renvalor.util.App;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;
import com.renvalor.util.UserErrorUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UpdatePersonnelDetailsServlet extends HttpServlet {
    private static final Logger log = LogManager.getLogger(UpdatePersonnelDetailsServlet.class);

    public static final String SUCCESS_MSG =
            "Congratulations! Your profile details has been saved.";
    public static final String FAILED_MSG =
            "Sorry! Failed to update your details. Please try again.";

    public static final String ENTER_NAME = "Please enter name.";
    public static final String ENTER_EMAIL = "Please enter email id.";
    public static final String ENTER_PASSWORD = "Please enter password.";
    public static final String ENTER_COMPANY = "Please enter company name.";
    public static final String COMMA = ",";
    public static final String GC_MSG = "gcMsg";

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        // getSession creates a session when none exists, so a missing user shows up below as a
        // null attribute rather than a null session.
        HttpSession session = request.getSession();
        try {
            String userName = request.getParameter("name");
            String email = request.getParameter("emailId");
            String password = request.getParameter("password");
            String company = request.getParameter("companyName");
            String phoneNumber = request.getParameter("phoneNum");
            // Returning here still runs the finally block, so the profile page is shown with the
            // attributes isInputValid set.
            if (!isInputValid(userName, email, password, company, request)) {
                return;
            }

            User user = (User) session.getAttribute("user");
            if (user == null) {
                UserErrorUtil.setErrorMsgInRequest(UserErrorUtil.sessionExpiredMsg(request), request);
                request.setAttribute("RS_STATUS", Boolean.FALSE);
                return;
            }
            String base64Pwd = null;
            // An unchanged password comes back already encoded
            if (user.getPassword().equals(password)) {
                base64Pwd = password;
            } else {
                String md5Pwd = CodecUtil.md5Hex(password);
                base64Pwd = CodecUtil.base64Encode(md5Pwd);
            }

            UserDAO dao = new UserDAO();
            int updateCount =
                    dao.updatePersonnelDetails(
                            userName, email, base64Pwd, phoneNumber, company, user.getUserId());
            // Any non-zero count is treated as success, and the same text is put in both message
            // and gcMsg; zero is reported as failure.
            if (updateCount != 0) {
                request.setAttribute("RS_STATUS", Boolean.TRUE);
                request.setAttribute("message", SUCCESS_MSG);
                request.setAttribute(GC_MSG, SUCCESS_MSG);
            } else {
                request.setAttribute("RS_STATUS", Boolean.FALSE);
                request.setAttribute("message", FAILED_MSG);
                request.setAttribute(GC_MSG, FAILED_MSG);
            }
            // The session copy is refreshed from the store by id so later pages show the saved
            // values; this runs after a failed update too.
            session.removeAttribute("user");
            user = new UserDAO().select(user.getUserId());
            session.setAttribute("user", user);
        } catch (Exception e) {
            log.error("Failed to update personnel details: " + ExceptionUtil.getDetails(e));
            request.setAttribute("message", FAILED_MSG);
            request.setAttribute("RS_STATUS", FAILED_MSG);
        } finally {
            // In test mode no forward happens, leaving only the request attributes as the result.
            if (!TContext.isTest()) {
                App app = App.getApp(request);
                String confirmationURL = app.myProfilePage();
                request.getRequestDispatcher(confirmationURL).forward(request, response);
            }
        }
    }

    /**
     * Phone number is not part of this check, so it may be empty.
     */
    public static boolean isInputValid(
            String name, String emailId, String password, String companyName, HttpServletRequest request) {
        StringBuilder builder = new StringBuilder();
        App app = App.getApp(request);
        // For GC_EASY the messages are joined by a bare comma and the text itself goes into
        // RS_STATUS, e.g. "Please enter name.,Please enter email id."
        if (App.GC_EASY.equals(app)) {
            if (!StringUtil.isValid(name)) {
                builder.append(ENTER_NAME);
            }

            if (!StringUtil.isValid(emailId)) {
                builder.append(builder.length() > 0 ? COMMA + ENTER_EMAIL : ENTER_EMAIL);
            }
            if (!StringUtil.isValid(password)) {
                builder.append(builder.length() > 0 ? COMMA + ENTER_PASSWORD : ENTER_PASSWORD);
            }
            if (!StringUtil.isValid(companyName)) {
                builder.append(builder.length() > 0 ? COMMA + ENTER_COMPANY : ENTER_COMPANY);
            }

            String errText = builder.toString();
            if (StringUtil.isValid(errText)) {
                request.setAttribute("RS_STATUS", errText);
                return Boolean.FALSE;
            }
        } else {
            // Other apps collect field names and put a boolean false in RS_STATUS; with name and
            // password empty the builder holds "Name, Password, ", trimmed below to give the
            // message "Name, Password is missing".
            if (!StringUtil.isValid(name)) {
                builder.append("Name, ");
            }

            if (!StringUtil.isValid(emailId)) {
                builder.append("Email Id, ");
            }
            if (!StringUtil.isValid(password)) {
                builder.append("Password, ");
            }
            if (!StringUtil.isValid(companyName)) {
                builder.append("Company Name, ");
            }
            String errText = builder.toString();
            if (StringUtil.isValid(errText)) {
                // Drop the trailing ", "
                errText = errText.substring(0, errText.length() - 2);
                request.setAttribute("RS_STATUS", Boolean.FALSE);
                request.setAttribute("message", errText + " " + "is missing");
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Returns null when the session has no user or when reloading fails; otherwise the user is
     * re-read by id so the data is current rather than the session copy.
     */
    public static User getUserFromSession(HttpServletRequest request) {
        try {
            HttpSession session = request.getSession();
            User user = (User) session.getAttribute("user");
            if (user == null) return user;
            user = new UserDAO().select(user.getUserId());
            return user;
        } catch (Exception e) {
            log.error("Failed to retrive user: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * When there is no session user, or the store returns none for its id, a session-expired
     * message is set and the request is forwarded to /error.jsp before null is returned, so the
     * response has already been handed off.
     */
    public static User getUserFromSession(HttpServletRequest request, HttpServletResponse response) {
        try {
            HttpSession session = request.getSession();
            User user = (User) session.getAttribute("user");
            if (user != null) {
                user = new UserDAO().select(user.getUserId());
            }
            if (user == null) {
                UserErrorUtil.setErrorMsgInRequest(UserErrorUtil.sessionExpiredMsg(request), request);
                request.getRequestDispatcher("/error.jsp").forward(request, response);
            }
            return user;
        } catch (Exception e) {
            // An exception, including one from the forward itself, is logged and turned into null.
            log.error("Failed to retrive user: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }
}
