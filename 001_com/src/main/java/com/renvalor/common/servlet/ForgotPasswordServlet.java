/*
 * Handles a forgot-password request by checking the submitted email and CAPTCHA, looking up the
 * user, storing a fresh random reset key for that user and app, emailing a reset link, and writing
 * a JSON Response back. doGet and doPost both hand off to doProcess. Once doProcess has the
 * writer, it serializes the Response in its finally block, so every early return still sends a
 * JSON body with a status and message. The link carries the base64-encoded user id, key and app
 * name. The YCC app gets an HTML template email through sendResetPasswordLinkForYcrash, while
 * other apps get an inline HTML body, and neither sender mails anything when TContext reports a
 * test run.
 */
package com.renvalor.common.servlet;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.dao.ResetPasswordKeyDAO;
import com.renvalor.dao.UserDAO;
import com.renvalor.entity.Response;
import com.renvalor.entity.User;
import com.renvalor.framework.notification.EmailSender;
import com.renvalor.lang.util.ContentProvider;
import com.renvalor.servlet.SignupServletInternal;
import com.renvalor.util.App;
import com.renvalor.util.CaptchaVerifier;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;
import com.renvalor.util.TextBuilder;
import com.renvalor.util.URLBuilder;
import com.renvalor.yccloud.servlet.YCCloudSignupServletInternal;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ForgotPasswordServlet extends HttpServlet {

    private static final Logger s_logger = LogManager.getLogger(ForgotPasswordServlet.class);
    /**
     * The @{color} and @{email} placeholders are filled by TextBuilder.buildText from inputMap in
     * doProcess, and the text actually used is whatever ContentProvider.getContent returns for
     * this string.
     */
    private static final String SUCCESS_MESSAGE = "Email has been sent to <strong class=\"@{color}\">@{email}</strong>. Please follow the instructions to reset your password.";
    public static final String FORGOT_PWD_URL = "./forgot-password";
    public static final String ENTER_FORGOT_PWD_MDG = "Please enter email address";
    public static final String ENTER_CAPTCHA_MDG = "Please enter the CAPTCHA code";

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        // Anything doProcess lets escape is logged here rather than passed to the container, such
        // as an IOException from getWriter before its own try block.
        try {
            doProcess(request, response);
        } catch (Exception e) {
            s_logger.error("Failed to send forgot password link: " + ExceptionUtil.getDetails(e));
        }
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        // Same handling as doGet, so GET and POST behave identically.
        try {
            doProcess(request, response);
        } catch (Exception e) {
            s_logger.error("Failed to send forgot password link: " + ExceptionUtil.getDetails(e));
        }
    }

    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Response res = new Response();
        response.setContentType("application/json; charset=UTF-8");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss:SSS").create();
        try {

            Map<String, Object> inputMap = new HashMap<>();
            String email = request.getParameter("emailid");
            String isAcademyParam = request.getParameter("isAcademy");
            // Boolean.valueOf is true only for "true" in any letter case, so a non-empty value
            // such as "yes" or "1" leaves the flag false.
            boolean isAcademy = StringUtil.isValid(isAcademyParam) ? Boolean.valueOf(isAcademyParam) : Boolean.FALSE;

            String isAcademyCheckoutParam = request.getParameter("isAcademyCheckout");
            boolean isAcademyCheckout = StringUtil.isValid(isAcademyCheckoutParam) ? Boolean.valueOf(isAcademyCheckoutParam) : Boolean.FALSE;

            // The checks run in order: email present, CAPTCHA present, CAPTCHA verified, account
            // exists. The first failure sets its message, and the finally block sends it with
            // status false.
            if (!StringUtil.isValid(email)) {
                res.setMessage(ENTER_FORGOT_PWD_MDG);
                res.setStatus(Boolean.FALSE);
                return;
            }

            String gRecaptchaResponse = request.getParameter("captcha");
            if (!StringUtil.isValid(gRecaptchaResponse)) {
                res.setMessage(ENTER_CAPTCHA_MDG);
                res.setStatus(Boolean.FALSE);
                return;
            }
            if (!CaptchaVerifier.verify(gRecaptchaResponse, request)) {
                res.setMessage("Captcha verification failed");
                res.setStatus(Boolean.FALSE);
                return;
            }
            User user = new UserDAO().selectByEmail(email);
            if (user == null) {
                res.setMessage("Sorry! Your account doesn't exist");
                res.setStatus(Boolean.FALSE);
                return;
            }

            App app = App.getApp(request);
            // The id is base64 of the decimal user id, so user 42 is sent as the base64 of "42".
            String id = CodecUtil.base64Encode(Integer.toString(user.getUserId()));
            // nextInt spans the whole int range, so the key may be negative. Its decimal string,
            // minus sign included, is what gets stored and base64-encoded into the link.
            int keyToken = new SecureRandom().nextInt();
            ResetPasswordKeyDAO resetDAO = new ResetPasswordKeyDAO();
            // A nonzero result from selectByUserId is taken to mean a row already exists for this
            // user and app, and that row is updated with the new key; otherwise a row is inserted.
            if (resetDAO.selectByUserId(user.getUserId(), app.toString()) != 0) {
                resetDAO.updateResetKey(user.getUserId(), keyToken, app.toString());
            } else {
                resetDAO.insertReset(user.getUserId(), keyToken, app.toString());
            }

            // The key is saved before the email is attempted, so if sending throws, the new key is
            // already stored and the client receives the generic error.
            if (app.equals(App.YCC)) {
                sendResetPasswordLinkForYcrash(id, keyToken, app, user, email, request, isAcademy, isAcademyCheckout);
            } else {
                sendResetPasswordEmailForOtherApps(id, keyToken, app, user, email, request);
            }

            // GC_EASY gives blue, FAST_THREAD gives orange and any other app gives green. The
            // value fills @{color} in the class attribute of the strong tag.
            String color = App.GC_EASY.equals(app) ? "blue" : App.FAST_THREAD.equals(app) ? "orange" : "green";
            inputMap.put("email", email);
            inputMap.put("color", color);
            ContentProvider cp = new ContentProvider("gc-forgot-password", request);
            String message = TextBuilder.buildText(cp.getContent(SUCCESS_MESSAGE), inputMap);
            res.setMessage(message);
            res.setStatus(Boolean.TRUE);
        } catch (IllegalArgumentException iae) {
            s_logger.error("Failed to send reset password email to the customer " + ExceptionUtil.getDetails(iae));
            res.setMessage(iae.getMessage());
            res.setStatus(Boolean.FALSE);
            // The finally block still runs after these returns, which is where the JSON is
            // actually written.
            return;
        } catch (Exception e) {
            s_logger.error("Failed to send reset password email to the customer " + ExceptionUtil.getDetails(e));
            res.setMessage(SignupServletInternal.GENERIC_ERROR);
            res.setStatus(Boolean.FALSE);
            return;
        } finally {

            out.print(gson.toJson(res));
            out.flush();
        }
    }

    public static void sendResetPasswordEmailForOtherApps(String id, int keyToken, App app, User user, String email, HttpServletRequest request) throws IOException, Exception {
        String host = URLBuilder.urlPrefix(request);
        StringBuilder resetURL = new StringBuilder();
        // The resulting form is prefix/reset-password-link?id=<b64 id>&key=<b64 key>&a=<b64 app>.
        // The app part encodes app.toString(), the same string used as the key's app value in
        // ResetPasswordKeyDAO.
        resetURL.append(host).append("/reset-password-link").append("?id=").append(id).append("&key=").append(CodecUtil.base64Encode(Integer.toString(keyToken))).append("&a=").append(CodecUtil.base64Encode(app.toString()));

        // In test context the URL is still built, but no email is composed or sent.
        if (!TContext.isTest()) {
            String subject = "Reset your " + app.toString() + " password";
            // A null name falls back to the greeting "Friend".
            String userName = user.getName() != null ? user.getName() : "Friend";

            StringBuilder body = new StringBuilder();

            body.append("Hello ").append(userName).append(",<br/><br/>")
                    .append("Someone recently requested a password change for your ").append(app.toString())
                    .append(" account. If this was you, you can set a ").append("<a href=").append(resetURL.toString()).append(">new password here</a>.<br/><br/>")
                    .append(EmailSender.buildEmailSignature("Example Team"));
            EmailSender.send(EmailSender.FROM, email, subject, body.toString(), null, null, null);
        }

    }

    /**
     * Any exception, including a missing template resource or a read failure, is logged with the
     * recipient address and rethrown wrapped in a RuntimeException, which doProcess reports as the
     * generic error.
     */
    public static void sendResetPasswordLinkForYcrash(String id, int keyToken, App app, User user, String email, HttpServletRequest request, boolean isAcademy, boolean isAcademyCheckout) {
        try {
            // Unlike the other sender, this one returns before even building the URL when running
            // in test context.
            if (TContext.isTest()) return;

            String host = URLBuilder.urlPrefix(request);
            StringBuilder resetURL = new StringBuilder();
            resetURL.append(host).append("/reset-password-link").append("?id=").append(id).append("&key=").append(CodecUtil.base64Encode(Integer.toString(keyToken))).append("&a=").append(CodecUtil.base64Encode(app.toString()));
            // Each flag adds its own lp parameter, so with both true the URL ends in
            // &lp=acd&lp=acdc.
            if (isAcademy) {
                resetURL.append("&lp=acd");
            }
            if (isAcademyCheckout) {
                resetURL.append("&lp=acdc");
            }

            String subject = "Reset your " + app.toString() + " password";
            String userName = user.getName() != null ? user.getName() : "Friend";
            StringBuilder emailSubject = new StringBuilder();
            StringBuilder emailContent = new StringBuilder();

            emailSubject.append(subject);
            emailContent.append("Someone recently requested a password change for your ").append(app.toString())
                    .append(" account. If this was you, you can set a new password using below link.");

            // The template is located through the class loader of YCCloudSignupServletInternal and
            // opened as a file. "%20" in the resolved path is turned back into spaces so
            // FileInputStream can open paths that contain spaces.
            ClassLoader classLoader = new YCCloudSignupServletInternal().getClass().getClassLoader();
            File file = new File(classLoader.getResource("yc-reset-password-email-template.html").getFile());
            String htmlTemplatePath = file.getAbsolutePath().replaceAll("%20", " ");
            InputStream is = new FileInputStream(htmlTemplatePath);
            BufferedReader buf = new BufferedReader(new InputStreamReader(is));
            // Lines are rejoined with "\n", keeping the template's line breaks and adding a
            // trailing newline.
            String line = buf.readLine();
            StringBuilder sb = new StringBuilder();
            while (line != null) {
                sb.append(line).append("\n");
                line = buf.readLine();
            }
            buf.close();
            is.close();

            // The template placeholders are resetURL, emailSubject, emailContent, customerName and
            // year. The first three are passed as StringBuilder objects and year as an Integer,
            // not as strings.
            Map<String, Object> inputMap = new HashMap<>();
            inputMap.put("resetURL", resetURL);
            inputMap.put("emailSubject", emailSubject);
            inputMap.put("emailContent", emailContent);
            inputMap.put("customerName", userName);
            // LocalDate.now() takes the year from the server's default time zone.
            inputMap.put("year", LocalDate.now().getYear());

            String body = TextBuilder.buildText(sb.toString(), inputMap);
            EmailSender.send(EmailSender.FROM, email, subject, body.toString(), null, null, null);
        } catch (Exception e) {
            s_logger.error("Failed to send reset password link to " + email + ", due to " + ExceptionUtil.getDetails(e));
            throw new RuntimeException(e);
        }

    }
}
