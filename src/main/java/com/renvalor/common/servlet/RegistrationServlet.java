/*
 * Handles a sign-up form post. doPost reads the form fields and checks that each is present. It
 * then rejects email domains that match a stored block list, optionally verifies the captcha, and
 * calls register to create or reuse the user and issue an API key. Every outcome is reported
 * through the RS_STATUS request attribute, and the finally block forwards to the app's
 * registration confirmation page unless running under test. register finds the user by email or
 * inserts a BASIC user, fills in a missing password or phone number, stores a new API key with the
 * default quota, and emails that key. isNotBlackListedDomain loads the block list and, on a match,
 * mails an alert before returning false.
 */
package com.renvalor.common.servlet;

import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.common.dao.BlockListDAO;
import com.renvalor.common.dao.UserDAO;
import com.renvalor.common.entity.BlockListData;
import com.renvalor.common.entity.User;
import com.renvalor.common.entity.UserType;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.framework.acl.KeyGenerator;
import com.renvalor.framework.notification.EmailSender;
import com.renvalor.util.App;
import com.renvalor.util.CaptchaVerifier;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RegistrationServlet extends HttpServlet {

    public static final String RQ_PARAM_NAME        = "name";
    public static final String RQ_PARAM_EMAILID     = "emailId";
    public static final String RQ_PARAM_PASSWORD    = "password";
    public static final String RQ_PARAM_COMPANY_NAME = "companyName";
    public static final String RQ_PARAM_PHONE_NUM   = "phoneNum";
    /**
     * Form field posted by the captcha widget; its value is passed to CaptchaVerifier.verify.
     */
    public static final String RQ_PARAM_CAPTCHA     = "g-recaptcha-response";

    /**
     * Request attribute that carries the result text: SUCCESS, a validation message, the
     * block-list message or an exception message.
     */
    public static final String RS_STATUS            = "RS_STATUS";


    /** Status Messages */
    public static final String SUCCESS                  = "SUCCESS";
    public static final String USER_BLACKLISTED         = "We suspect this registration to as a spam activity. Please contact team@support.example if it isn't the case.";
    public static final String CAPTCHA_MISSING          = "Captcha is missing";
    /**
     * Suffix put after the comma-joined list of absent fields, giving text such as "Name, Email Id
     * is missing".
     */
    public static final String MISSING                  = "is missing";

    public static final String STRIPE_EMAIL_ID          = null;
    public static final String TEST_EMAIL               = "team@support.example";

    /**
     * When false, doPost skips CaptchaVerifier; the captcha field still has to be present for
     * isInputValid to pass.
     */
    private boolean isCaptchaRequired = Boolean.TRUE;

    public RegistrationServlet(){
        /** Default constructor */
    }

    /**
     * Builds a servlet with captcha verification switched on or off.
     */
    public RegistrationServlet(boolean isCaptchaRequired){
        this.isCaptchaRequired = isCaptchaRequired;
    }

    /**
     * Collects the label of each blank field in form order. If any were collected, it stores
     * "<labels> is missing" under RS_STATUS and returns false. With every field valid, the builder
     * stays empty and it returns true.
     */
    public static boolean isInputValid(String name, String emailId , String password, String companyName, String phoneNum, String ipAddress, HttpServletRequest request, String gRecaptchaResponse){

        StringBuilder builder = new StringBuilder();
        if (! StringUtil.isValid(name)){
            builder.append("Name, ");
        }
        if (! StringUtil.isValid(emailId)){
            builder.append("Email Id, ");
        }
        if (! StringUtil.isValid(password)){
            builder.append("Password, ");
        }
        if (! StringUtil.isValid(companyName)){
            builder.append("Company Name, ");
        }
        if (! StringUtil.isValid(phoneNum)){
            builder.append("Phone Number, ");
        }
        if (!StringUtil.isValid(gRecaptchaResponse)){
            builder.append("Captcha, ");
        }


        String errText = builder.toString();
    	// A non-empty builder means at least one field failed. Each label ends with ", ", so
    	// cutting two characters turns "Name, Captcha, " into "Name, Captcha".
    	if (StringUtil.isValid(errText)){
            errText = errText.substring(0, errText.length() - 2);    //Remove the last comma from the text
            request.setAttribute(RS_STATUS, (errText + " " + MISSING));
            return Boolean.FALSE;
    	}
        return Boolean.TRUE;
    }

    @Override
    public void doPost(HttpServletRequest request , HttpServletResponse response) throws IOException, ServletException {
        try{
            // Resolved from the request; only used here to build the block-list alert text.
            App app = App.getApp(request);
            String  ipAddress       = request.getRemoteAddr();
            String  name            = request.getParameter(RQ_PARAM_NAME);
            String  emailId         = request.getParameter(RQ_PARAM_EMAILID);
            String  gRecaptchaResponse      = request.getParameter(RQ_PARAM_CAPTCHA);
            String  password        = request.getParameter(RQ_PARAM_PASSWORD);
            String  companyName     = request.getParameter(RQ_PARAM_COMPANY_NAME);
            String  phoneNum        = request.getParameter(RQ_PARAM_PHONE_NUM);

            // isInputValid has already set RS_STATUS. The return still runs the finally block, so
            // the request is forwarded with that message.
            if (!isInputValid(name, emailId, password, companyName, phoneNum, ipAddress, request, gRecaptchaResponse)){
                return;
            }

            /** Validate blacklisted domain */
            boolean isNotBlackListed    = isNotBlackListedDomain(emailId, ipAddress, app);
            // The block-list check runs before CaptchaVerifier, so a blocked domain is rejected
            // without a captcha check.
            if(!isNotBlackListed){
                request.setAttribute(RS_STATUS, USER_BLACKLISTED);
                return;
            }

            if(isCaptchaRequired){
                boolean captchaCertified    = CaptchaVerifier.verify(gRecaptchaResponse, request);
                if(!captchaCertified){
                    request.setAttribute(RS_STATUS, "Sorry Captcha verification failed");
                    return;
                }
            }
            // register throws IllegalArgumentException or IllegalStateException on failure. The
            // catch below turns the message into the status, so SUCCESS is set only after register
            // returns.
            register(name, emailId, password, companyName, phoneNum, ipAddress, request);
            request.setAttribute(RS_STATUS, SUCCESS);
        }catch(Exception e){
            request.setAttribute(RS_STATUS, e.getMessage());
            return;
        }finally{
            // Runs on every path, including the early returns and the catch, so each non-test
            // request ends with a forward to this page.
            String confirmationURL = App.getApp(request).registrationConfirmationPage();
            // Under test nothing is forwarded and RS_STATUS is simply left on the request.
            if(!TContext.isTest()){ // Stub the jsp call in Test environment
                getServletConfig().getServletContext().getRequestDispatcher(confirmationURL).forward(request, response);
            }
        }

    }

    /**
     * Quota stored with each new API key: DEFAULT_MAX_COUNT requests per DEFAULT_TIME_PERIOD. Both
     * are public and non-final, so other code can change them before register runs.
     */
    public static int DEFAULT_MAX_COUNT     = 20;
    public static int DEFAULT_TIME_PERIOD   = 24;

    /**
     * The mail body is BODY_PREFIX + key + BODY_SUFFIX followed by a signature, as HTML.
     */
    static final String BODY_PREFIX = "Hello Friend,<br/><br/>Congratulations, your API Key is: ";
    static final String BODY_SUFFIX =  "<br/><br/> Thanks for using our service.<br/><br/>Cheers,<br/>Support Team<br/><br/>";
    static final String SUBJECT_SUFFIX = "  API Key";
    public static final String AT = "@";

    /**
     * Calls TContext.getTContext() before reading isTest, then delegates to the overload with that
     * flag.
     */
    public static String register(String name, String email, String password, String enterprise, String phoneNum, String ipAddress, HttpServletRequest request){
        TContext.getTContext();
        boolean isTest = TContext.isTest();
        return register(name, email, password, enterprise, phoneNum, ipAddress, isTest, request);
    }

    /**
     * Requires email, password and enterprise; name and phone are not checked here. A fresh key is
     * generated and stored on every call, even for an existing email, so registering twice gives
     * that user two keys. Returns the key.
     */
    public static String register(String name, String email, String password, String enterprise, String phoneNum, String ipAddress, boolean isTest, HttpServletRequest request){
        if(!StringUtil.isValid(email)){
            throw new IllegalArgumentException("Email Id is not present");
        }

        if(!StringUtil.isValid(password)){
            throw new IllegalArgumentException("Password is not present");
        }

        if(!StringUtil.isValid(enterprise)){
            throw new IllegalArgumentException("Enterprise is not present");
        }

        UserDAO userDAO = new UserDAO();
        // An existing user with this email is reused, not duplicated; their stored name and
        // enterprise are left as they are.
        User user = userDAO.selectByEmail(email);
        // The stored form is the Base64 encoding of the MD5 hex string. The sign-in and
        // reset-password servlets compare and write the same form.
        String md5Pwd = CodecUtil.md5Hex(password);
        String base64Pwd = CodecUtil.base64Encode(md5Pwd);
        boolean isNewUser = false;
        if(user == null){
            isNewUser = true;
            user = new User();
            user.setName(name);
            user.setEmail(email);
            user.setPassword(base64Pwd);
            user.setEnterprise(enterprise);
            user.setPhoneNum(phoneNum);
            user.setUserType(UserType.BASIC);
            user.setFtUserType(UserType.BASIC);
            userDAO.insert(user);
            // Re-read after the insert so that user carries the id the database assigned, which
            // the later updates and the key insert use.
            user = userDAO.selectByEmail(email);
        }
        // Only for a user created in this call: if the re-read row has no password, it is written
        // by id.
        if(isNewUser && user.getPassword() == null){
            userDAO.updatePasswordByUserId(base64Pwd,user.getUserId());
        }
        // Applies to new and existing users alike: an absent phone number is filled from this
        // form.
        if(user.getPhoneNum()==null){
            userDAO.updatePhoneNumberByUserId(phoneNum,user.getUserId());
        }
        String apiKey = KeyGenerator.generateKey();

        APIAccessDAO apiAccessDAO = new APIAccessDAO();
        // The key is stored before the email is sent, so a mail failure leaves the key in place
        // while the caller gets an exception.
        apiAccessDAO.insert(user.getUserId(), apiKey, DEFAULT_MAX_COUNT, DEFAULT_TIME_PERIOD, ipAddress);
        try{
            String  body = BODY_PREFIX + apiKey + BODY_SUFFIX + EmailSender.buildEmailSignature("Support Team");

            // Under test the body is still built, but no mail is sent and request is not used.
            if(!isTest){
                App app = App.getApp(request);
                String subject = app.toString() + SUBJECT_SUFFIX;
                EmailSender.send("Support Team<team@support.example>", email, subject,  body, null, null);
            }
        }catch(Exception e){
            // Any mail error becomes IllegalStateException, and doPost shows its message as the
            // status.
            throw new IllegalStateException("Failed to send email: " + ExceptionUtil.getDetails(e));
        }

        return apiKey;
    }

    /**
     * Compares the text ParserUtil.plough takes from the email around "@" with each block-list
     * entry using contains. An entry counts as a match when it is a substring of that text, e.g.
     * the text "myspam.test" matches the entry "spam".
     */
    private static boolean isNotBlackListedDomain(String emailId, String ipAddress, App app) throws Exception{
        BlockListDAO blockListDAO = new BlockListDAO();
        List<BlockListData> blacklist = new ArrayList<BlockListData>();
        String domainName = ParserUtil.plough(emailId,AT);
        blacklist = blockListDAO.selectAll();

        boolean check = Boolean.TRUE;
        // Stops at the first matching entry; an empty block list leaves check true.
        for(int i=0 ; i<blacklist.size(); i++){
            if(domainName.contains(blacklist.get(i).getBadDomainName())){
                check = Boolean.FALSE;
                break;
            }
        }

        if (check){
            return Boolean.TRUE;
        }

        String product = app.toString();
        String subject = "User Blocked From "+ product +" trial";
        String body = "Hello Team\n\n" + "A black listed user has attempted to register for " + product + " API.\n\n"
                        + "E-mail: " + emailId + "\n"
                        + "IP Address: " + ipAddress + "\n\n"
                        + "Cheers,\nSupport Robot";

        // If this send throws, the exception reaches doPost's catch, and its message rather than
        // USER_BLACKLISTED becomes the status.
        EmailSender.send("Support Team<team@support.example>", "team@support.example",subject,body);
        return Boolean.FALSE;
    }

}
