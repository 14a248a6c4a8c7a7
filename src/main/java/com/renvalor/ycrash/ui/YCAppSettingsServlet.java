/*
 * Saves an organisation's app settings from request parameters and replies with a JSON Response.
 * doProcess reads the flags and requires a logged-in user and an org in the session. It then calls
 * insertUpdateAppSettings, which inserts a settings row if the org has none or updates the
 * existing one, writes a matching history record, and puts a rendered HTML settings table into the
 * Response. When that call returns without throwing, the same values are cached in the session
 * under YCAPPSETTINGS_SESSION. An exception anywhere in the save path becomes a failure Response
 * carrying FAILED_MSG.
 */
package com.renvalor.ycrash.ui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.entity.Org;
import com.renvalor.entity.Response;
import com.renvalor.common.entity.User;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.yccloud.dao.YCAppSettingsDAO;
import com.renvalor.yccloud.dao.YCAppSettingsHistoryDAO;
import com.renvalor.yccloud.entity.YCAppsettings;
import com.renvalor.ycrash.report.AppSettingsHTMLBuilder;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YCAppSettingsServlet extends HttpServlet {
    private static final Logger s_logger = LogManager.getLogger(YCAppSettingsServlet.class);

    public static final String FAILED_MSG = "Sorry! Failed to insert App Settings data";

    /**
     * Request parameter names that doProcess reads.
     */
    public static final String MASK_HEAP_DATA = "maskStatus";
    public static final String MASK_HEAP_TEXT = "maskText";
    public static final String HEADLINE_STATUS = "headlineStatus";
    public static final String HEADLINE_STATUS_TEXT = "headlineText";
    public static final String DOWNLOAD_DUMP = "dumpStatus";
    public static final String DELETE_REPORT_STATUS = "deleteStatus";
    public static final String DELETE_ADMIN_ACCESS = "deleteAdmin";
    public static final String DELETE_MEMBER_ACCESS = "deleteMember";
    /**
     * Values stored for delete access; doProcess derives Admin, Member or All from the two delete
     * flags.
     */
    public static final String DELETE_ADMIN = "Admin";
    public static final String DELETE_MEMBER = "Member";
    public static final String ALL = "All";
    public static final String YCAPPSETTINGS_SESSION = "ycappSettings";

    /**
     * GET and POST are handled the same way; exceptions escaping doProcess are logged rather than
     * propagated.
     */
    public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException {
        try {
            doProcess(request, response);
        } catch (Exception e) {
            s_logger.error("Failed authentication: " + ExceptionUtil.getDetails(e));
        }
    }

    public void doPost(final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException {
        try {
            doProcess(request, response);
        } catch (Exception e) {
            s_logger.error("Failed authentication: " + ExceptionUtil.getDetails(e));
        }
    }

    public void doProcess(final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException {
        final Response res = new Response();
        response.setContentType("application/json; charset=UTF-8");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        // Dates in the JSON reply use this pattern, with milliseconds after a colon.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss:SSS").create();
        //Access the data as per the request parameter names
        Boolean maskHeapData = Boolean.parseBoolean(request.getParameter(MASK_HEAP_DATA));
        String maskHeapText = request.getParameter(MASK_HEAP_TEXT);
        // Boolean.parseBoolean yields true only for "true" in any letter case, so a missing
        // parameter or any other value reads as false.
        Boolean headlineStatus = Boolean.parseBoolean(request.getParameter(HEADLINE_STATUS));
        String headlineStatusText = request.getParameter(HEADLINE_STATUS_TEXT);
        Boolean downloadDump = Boolean.parseBoolean(request.getParameter(DOWNLOAD_DUMP));
        Boolean deleteReportStatus = Boolean.parseBoolean(request.getParameter(DELETE_REPORT_STATUS));
        Boolean adminDelete = Boolean.parseBoolean(request.getParameter(DELETE_ADMIN_ACCESS));
        // The two delete flags are then combined into one value: both true gives "All", admin only
        // gives "Admin", member only gives "Member", and neither gives null.
        Boolean memberDelete = Boolean.parseBoolean(request.getParameter(DELETE_MEMBER_ACCESS));

        //Assigning Value for Admin, Member and All as per the input from front end
        String adminMemberAcess = adminDelete && memberDelete ? ALL : adminDelete ? DELETE_ADMIN
                : memberDelete ? DELETE_MEMBER : null;

        //reading the logged-in user and org from the session
        HttpSession session = request.getSession();
        // Both session checks must pass before anything is stored; a missing user or org yields a
        // failure reply and no database call.
        User loggedInUser = (User) session.getAttribute("user");
        if (loggedInUser == null) {
            res.setStatus(Boolean.FALSE);
            res.setMessage(FAILED_MSG);
            out.print(gson.toJson(res));
            out.flush();
            return;
        }
        Org orgData = (Org) session.getAttribute("org");
        if (orgData == null) {
            res.setStatus(Boolean.FALSE);
            res.setMessage(FAILED_MSG);
            out.print(gson.toJson(res));
            out.flush();
            return;
        }

        // insertUpdateAppSettings sets the status and HTML table on res and throws on failure, in
        // which case the session cache below is skipped.
        try {

            //insert or update the App Settings values in yc_app_settings; res status will be updated
            insertUpdateAppSettings(orgData,
                    maskHeapData,
                    maskHeapText,
                    headlineStatus,
                    headlineStatusText,
                    downloadDump,
                    deleteReportStatus,
                    adminMemberAcess,
                    res,
                    request);


            // The session copy is built from the request values, not read back from the database.
            YCAppsettings ycAppsettings = new YCAppsettings(orgData.getOrgId(),
                    maskHeapData,
                    maskHeapText,
                    headlineStatus,
                    headlineStatusText,
                    downloadDump,
                    deleteReportStatus,
                    adminMemberAcess);
            //setting the session values
            session.setAttribute(YCAPPSETTINGS_SESSION, ycAppsettings);

        } catch (Exception e) {
            s_logger.error("Failed authentication: " + ExceptionUtil.getDetails(e));
            res.setStatus(Boolean.FALSE);
            res.setMessage(FAILED_MSG);
            return;
        } finally {
            // Runs both on success and after the catch block's return, so exactly one JSON reply
            // is printed either way.
            out.print(gson.toJson(res));
            out.flush();
        }
    }


    /**
     * Chooses insert or update by the org's existing settings id, where 0 means no row. It records
     * history, fills res, and logs every exception before rethrowing it as a RuntimeException.
     */
    public void insertUpdateAppSettings(Org orgData,
                                        Boolean maskHeapDataStatus,
                                        String maskHeapPercentage,
                                        Boolean headlineStatus,
                                        String headlineStatusText,
                                        Boolean downloadDump,
                                        Boolean deleteReportStatus,
                                        String deleteAccess,
                                        Response res,
                                        HttpServletRequest request) {
        try {
            User user = (User) request.getSession().getAttribute("user");
            int ycAppSettings = new YCAppSettingsDAO().getAppSettingsId(orgData.getOrgId());
            if (ycAppSettings == 0) {
                try {
                    int insert = new YCAppSettingsDAO().insert(orgData.getOrgId(),
                            maskHeapDataStatus,
                            maskHeapPercentage,
                            headlineStatus,
                            headlineStatusText,
                            downloadDump,
                            deleteReportStatus,
                            deleteAccess);
                    // Status becomes true only when exactly one row was inserted and the history
                    // insert also reported one row. The id is read again after the insert because
                    // the history row is keyed by it.
                    if (insert != 0) {
                        if (insert == 1) {
                            int appSettingsId = new YCAppSettingsDAO().getAppSettingsId(orgData.getOrgId());
                            int appSettingsHistoryInsert = new YCAppSettingsHistoryDAO().insert(appSettingsId, user);
                            if (appSettingsHistoryInsert == 1)
                                res.setStatus(Boolean.TRUE);
                        }
                        //Table HTML creation and updating res
                        StringBuilder builder = new StringBuilder();
                        // The HTML table is built for any non-zero insert count, even if status
                        // was not set true.
                        YCAppsettings ycAppsettings = new YCAppsettings(orgData.getOrgId(),
                                maskHeapDataStatus,
                                maskHeapPercentage,
                                headlineStatus,
                                headlineStatusText,
                                downloadDump,
                                deleteReportStatus,
                                deleteAccess);
                        String table = AppSettingsHTMLBuilder.appSettings(builder, request, ycAppsettings);
                        res.setResults(table);
                    } else {
                        // A zero insert count is treated as a failure.
                        res.setStatus(Boolean.FALSE);
                        res.setMessage(FAILED_MSG);
                    }
                } catch (Exception e) {
                    s_logger.error("Failed to insert the yc_app_settings record: " + ExceptionUtil.getDetails(e));
                    throw new RuntimeException(e);
                }
            } else {

                try {
                    int update = new YCAppSettingsDAO().updateByOrgId(maskHeapDataStatus,
                            maskHeapPercentage,
                            headlineStatus,
                            headlineStatusText,
                            downloadDump,
                            deleteReportStatus,
                            deleteAccess,
                            orgData.getOrgId());
                    // On the update path, status becomes true only when the update and the history
                    // update each affect exactly one row. The history update uses the id found
                    // before the update.
                    if (update == 1) {
                        int appSettingsHistoryUpdate = new YCAppSettingsHistoryDAO().update(user, ycAppSettings);
                        if (appSettingsHistoryUpdate == 1)
                            res.setStatus(Boolean.TRUE);
                    }
                    //Table HTML creation and updating res
                    StringBuilder builder = new StringBuilder();
                    // The table is built whatever the update count was, so res can carry a table
                    // even when status was not set true.
                    YCAppsettings ycAppsettings = new YCAppsettings(orgData.getOrgId(),
                            maskHeapDataStatus,
                            maskHeapPercentage,
                            headlineStatus,
                            headlineStatusText,
                            downloadDump,
                            deleteReportStatus,
                            deleteAccess);
                    String table = AppSettingsHTMLBuilder.appSettings(builder, request, ycAppsettings);
                    res.setResults(table);
                } catch (Exception e) {
                    s_logger.error("Failed to update the yc_app_settings record: " + ExceptionUtil.getDetails(e));
                    throw new RuntimeException(e);
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed at insertAppSettings() " + ExceptionUtil.getDetails(e));
            // Exceptions from the inner blocks are logged again here and rewrapped, then reach the
            // catch in doProcess.
            throw new RuntimeException(e);
        }
    }
}
