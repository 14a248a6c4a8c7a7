/*
 * Handles a sign-up request. doProcess reads the name, email, password, company and terms
 * parameters, checks that each is present, then calls register, and prints either true or an error
 * text as the response body. register repeats the presence checks one field at a time and
 * validates the email format. It rejects an email that already has a user, stores a new BASIC user
 * with an encoded password, then logs that user in through the inherited loginInit. Any
 * IllegalArgumentException raised along the way reaches the catch in doProcess, and its message
 * becomes the body.
 */
package com.renvalor.common.servlet;

import com.renvalor.common.dao.UserDAO;
import com.renvalor.common.entity.User;
import com.renvalor.common.entity.UserType;
import com.renvalor.framework.notification.EmailConfig;
import com.renvalor.util.App;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SignupServletInternal extends SignupServlet {
    private static final Logger log = LogManager.getLogger(SignupServletInternal.class);
    public static final String SIGNIN_TYPE = "signinType";
    public static final String PARAM_TERMS = "terms";
    public static final String RS_STATUS = "RS_STATUS";
    public static final String EMAIL_REGEX =
            "^[\\w-\\+]+(\\.[\\w]+)*@[\\w-]+(\\.[\\w]+)*(\\.[a-z]{2,4})$";
    public static final String CROSS_ICON =
            "<i class=\"fa fa-times\" aria-hidden=\"true\" style=\"color:red;\"></i>";
    /**
     * Six to twenty characters holding at least one digit, one lowercase letter, one uppercase
     * letter and one of @ # $ %; for example Abc1@x (six characters) matches and abc1@x does not.
     */
    private static final String PASSWORD_PATTERN =
            "((?=.*\\d)(?=.*[a-z])(?=.*[A-Z])(?=.*[@#$%]).{6,20})";

    @Override
    public void doProcess(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        try {
            App.getApp(request);
            String userName = request.getParameter("name");
            String emailId = request.getParameter("emailId");
            String password = request.getParameter("password");
            String companyName = request.getParameter("companyName");
            String terms = request.getParameter(PARAM_TERMS);
            // A missing field makes isInputValid throw, so the joined message is printed by the
            // catch below rather than returning here.
            if (!isInputValid(userName, emailId, password, companyName, terms, request)) {
                return;
            }

            boolean msg = register(userName, emailId, password, companyName, terms, request);
            if (msg) {
                response.getWriter().print(Boolean.TRUE);
            } else {
                response.getWriter().print(GENERIC_ERROR);
            }
        } catch (Exception e) {
            // The exception message is sent to the client as is, so the texts thrown by
            // isInputValid and register are what the user sees.
            response.getWriter().print(e.getMessage());
            log.error("Failed to create the user: " + ExceptionUtil.getDetails(e));
        }
    }

    public static boolean isInputValid(
            String userName,
            String emailId,
            String password,
            String companyName,
            String terms,
            HttpServletRequest request) {
        // Collects one message per empty field, comma-joined; with name and terms empty the result
        // is "Please enter name., Please accept terms & conditions."
        StringBuilder builder = new StringBuilder();
        if (!StringUtil.isValid(userName)) {
            builder.append("Please enter name.");
        }

        if (!StringUtil.isValid(emailId)) {
            builder.append(builder.length() > 0 ? ", Please enter email." : "Please enter email.");
        }
        if (!StringUtil.isValid(password)) {
            builder.append(
                    builder.length() > 0 ? ", Please enter password." : "Please enter password.");
        }
        if (!StringUtil.isValid(companyName)) {
            builder.append(builder.length() > 0 ? ", Please enter company." : "Please enter company.");
        }
        if (!StringUtil.isValid(terms)) {
            builder.append(
                    builder.length() > 0
                            ? ", Please accept terms & conditions."
                            : "Please accept terms & conditions.");
        }
        String errText = builder.toString();
        // Any collected text means at least one field was empty; the whole list is thrown at once
        // instead of stopping at the first gap.
        if (StringUtil.isValid(errText)) {
            throw new IllegalArgumentException(errText);
        }
        return Boolean.TRUE;
    }

    /**
     * Built once when the class is initialised, so the support address is read from EmailConfig at
     * that moment.
     */
    public static final String GENERIC_ERROR =
            "Failed to process the request. Please reach to "
                    + EmailConfig.supportEmail()
                    + "";
    public boolean register(
            String userName,
            String email,
            String password,
            String companyName,
            String terms,
            HttpServletRequest request) {
        return register(
                userName, email, password, companyName, terms, Boolean.FALSE, request);
    }

    public boolean register(
            String userName,
            String email,
            String password,
            String companyName,
            String terms,
            boolean isTest,
            HttpServletRequest request) {
        // Unlike isInputValid, these checks stop at the first failure and also verify the email
        // format, so register can be called on its own with unchecked input.
        if (!StringUtil.isValid(userName)) {
            throw new IllegalArgumentException("Name is missing");
        }
        if (!StringUtil.isValid(email)) {
            throw new IllegalArgumentException("Email is missing");
        }
        if (!validateEmail(email)) {
            throw new IllegalArgumentException("Email is not valid");
        }
        if (!StringUtil.isValid(password)) {
            throw new IllegalArgumentException("Password is missing");
        }
        if (!StringUtil.isValid(companyName)) {
            throw new IllegalArgumentException("Company is missing");
        }
        if (!StringUtil.isValid(terms)) {
            throw new IllegalArgumentException("Terms & conditions is missing");
        }

        App.getApp(request);
        UserDAO userDAO = new UserDAO();
        User user = userDAO.selectByEmail(email);

        // The stored form is the Base64 encoding of the MD5 hex string, not of the raw digest
        // bytes; UpdatePersonnelDetailsServlet encodes changed passwords the same way, so the two
        // must match.
        String md5Pwd = CodecUtil.md5Hex(password);
        String base64Pwd = CodecUtil.base64Encode(md5Pwd);
        if (user != null) {
            // An existing user, with or without a password, cannot be taken over through sign-up
            throw new IllegalArgumentException("Email Id is already registered.");
        }
        User addUser = new User();
        addUser.setName(userName);
        addUser.setEmail(email);
        addUser.setPassword(base64Pwd);
        addUser.setEnterprise(companyName);
        addUser.setUserType(UserType.BASIC);
        addUser.setFtUserType(UserType.BASIC);

        try {
            userDAO.insert(addUser);

        } catch (Exception e) {
            // The insert's own exception is replaced by the generic support message, so the client
            // never sees the database error.
            throw new IllegalArgumentException(GENERIC_ERROR);
        }
        // The user is read back from the store after the insert so loginInit receives the
        // persisted record rather than the object built above.
        user = userDAO.selectByEmail(email);
        loginInit(user, request);
        return Boolean.TRUE;
    }

    public static boolean validateEmail(String email) {
        Pattern pattern = Pattern.compile(EMAIL_REGEX, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * Returns false both for a non-matching password and on any exception, such as a null password
     * rejected by Pattern.matcher.
     */
    public static boolean passwordValidator(String password) {
        try {
            Pattern pattern = Pattern.compile(PASSWORD_PATTERN);
            Matcher matcher = pattern.matcher(password);
            return matcher.matches();
        } catch (Exception e) {
            log.error("Failed to validate password pattern: " + ExceptionUtil.getDetails(e));
            return Boolean.FALSE;
        }
    }
}
