/*
 * Builds the HTML for an org's application settings page from threshold rows and per-app settings.
 * getGlobalThresholds and buildAppTableRows both load every YCThreshold of the request's org: rows
 * whose app name fails StringUtil.isValid supply the global limits, and the rest each become one
 * settings panel through buildTable, which calls buildTableRows for the metric rows. appSettings
 * separately writes a fixed table of feature switches from a YCAppsettings. Five parallel constant
 * arrays, in the order GC pause time, GC throughput, disk, memory, CPU, tie each limit to its
 * label, ids and tooltip, and values taken from data pass through escapeHtml before entering the
 * markup.
 */
package com.renvalor.ycrash.report;

import com.renvalor.dao.YCThresholdDAO;
import com.renvalor.entity.Org;
import com.renvalor.entity.YCThreshold;
import com.renvalor.entity.threshold.ThresholdValues;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.yccloud.entity.YCAppsettings;
import com.renvalor.ycrash.ui.helptext.HelpTextAppSettings;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AppSettingsHTMLBuilder {
    private static final Logger s_logger = LogManager.getLogger(AppSettingsHTMLBuilder.class);
    /**
     * These fragments are joined in order by buildTable and buildTableRows. T_START leaves the id
     * attribute open, so the caller appends the id, its closing quote and then T_START_END.
     */
    public static final String BOX_START = "<div class=\"box\">";
    public static final String T_START = "<table class=\"table table-on-mobile black-header table-settings\" id=\"";
    public static final String T_START_END = ">";
    public static final String T_END = "</table>";
    public static final String T_HEAD_START = "<thead>";
    public static final String T_HEAD_END = "</thead>";
    public static final String TH_START = "<th class=\"heading\">";
    public static final String TH1_START = "<th class=\"heading\">";
    public static final String TH_END = "</th>";
    public static final String T_BODY_START = "<tbody id=\"tableBody\">";
    public static final String T_BODY_END = "</tbody>";
    public static final String R_START = "<tr>";
    public static final String R_END = "</tr>";
    public static final String C_START = "<td>";
    public static final String C_END = "</td>";
    /**
     * DIV_START leaves data-setting-name open; buildTableRows appends a THRESHOLD_ID entry, then
     * DIV_CLASS closes the attribute and adds the class.
     */
    public static final String DIV_START = "<div data-setting-name=\"";
    public static final String DIV_CLASS = "\" class=\"input-and-actions\">";
    public static final String DIV_END = "</div>";
    /**
     * INPUT_START leaves the class attribute open; buildTableRows closes it with QUOTATION, then
     * appends the id, data-setting-id and value attributes, and INPUT_END closes the value and the
     * tag.
     */
    public static final String INPUT_START = "<input type='tel' readonly class=\"form-input setting-value";
    public static final String INPUT_ID = "id=\"";
    public static final String QUOTATION = "\"";
    public static final String VALUE_START = "value=\"";
    public static final String INPUT_END = "\">";
    public static final String ACTION_DIV_START = "<div class=\"actions\">";
    public static final String BTN_EDIT = "<button class=\"btn-action btn-edit\"></button>";
    public static final String BTN_DELETE = "<button class=\"btn-action btn-delete\"></button>";
    public static final String I_CLASS_START = "<i class=\"fa fa-pencil\" aria-hidden=\"true\" style='margin-left: 70%;' " + "onclick=\"editable('";
    public static final String I_TAG_END = ")\" >";
    public static final String I_END = "</i>";
    public static final String COMMA = ",";
    public static final String SINGLE_QUOTES = "'";
    /**
     * Returned by buildTableRows in place of its rows when building them throws; it spans both
     * columns of the two-column table.
     */
    public static final String NO_DATA_FOUND_ROW = "<tr><td colspan=\"2\">No Threshold Settings</td></tr>";
    public static final String DELETE_APP_ICON = "<span class=\"icon-container\"><svg width=\"15\" height=\"15\">" +
            "<use xlink:href=\"assets/yc-images/svg-sprite.svg#svg-icon-delete\"></use></svg></span>";
    public static final String DELETE_APP_SETTINGS =
            "<div class=\"action-container\"><button class=\"btn-text btn-color-red btn-action btn-delete-app-settings" +
                    "\"><span class=\"icon-container\"><svg width=\"15\" height=\"15\">" +
                    "<use xlink:href=\"assets/yc-images/svg-sprite.svg#svg-icon-delete\"></use></svg></span>" +
                    "<span>Delete Settings</button></div>";
    public static final String ADD_METRIC_BUTTON =
            "<div class=\"action-container\"><button class=\"btn-app btn-fill-primary btn-action btn-add-metric\"" +
                    ">Add Metric</button></div>";
    public static final String DELETE_APP_I_TAG = ")\"> Delete Settings</i></a>";
    /**
     * THRESHOLD_DATA, THRESHOLD_ID, INPUT_IDS, DATA_SETTING_ID and TOOL_TIPS are read with the
     * same index in buildTableRows, so each must keep five entries in the order GC pause time, GC
     * throughput, disk, memory, CPU, matching the order of the limits buildTable passes. Index 2,
     * for example, gives the label "Disk Percentage", setting name "DISK_PERCENTAGE", id suffix
     * "disk" and the disk help text. THRESHOLD_DATA entries are also written into the
     * data-metric-type attribute.
     */
    public static final String[] THRESHOLD_DATA = new String[]{"GC Max PauseTime", "GC Throughput Percentage", "Disk Percentage", "Memory Percentage", "CPU Percentage"};
    public static final String[] THRESHOLD_ID = new String[]{"GC_MAX_PAUSE_TIME", "GC_THROUGHPUT_PERCENTAGE",
            "DISK_PERCENTAGE", "MEMORY_PERCENTAGE", "CPU_PERCENTAGE"};
    public static final String[] INPUT_IDS = new String[]{"gcmax", "throughput", "disk", "memory", "cpu"};
    public static final String[] DATA_SETTING_ID = {"gcMaxPauseTime", "gcthroughput", "disk", "memory", "cpu"};
    /**
     * appSettings writes one of these as a bare token inside an input tag. Only the presence of
     * the HTML checked attribute turns a checkbox on, so UNCHECKED leaves it off.
     */
    public static final String CHECKED = "checked";
    public static final String UNCHECKED = "unchecked";
    public static final String SPAN_START = "<span class=\"info-tooltip\" style=\"position:absolute;\"> <span " +
            "class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>  " +
            "<span class=\"tooltip\" role=\"tooltip\"  data-int=\"true\">";
    /**
     * The help texts are read once, when the class is initialised, and inserted into the tooltip
     * span as they are.
     */
    public static final String[] TOOL_TIPS = new String[]{HelpTextAppSettings.GC_MAX_PAUSE_APP.getHelpText(),
            HelpTextAppSettings.GC_THROUGHPUT_APP.getHelpText(), HelpTextAppSettings.DISK_PERCENTAGE_APP.getHelpText(),
            HelpTextAppSettings.MEMORY_PERCENTAGE_APP.getHelpText(), HelpTextAppSettings.CPU_PERCENTAGE_APP.getHelpText()};
    public static final String SPAN_END = "</span></span>";

    /**
     * Loads every threshold row of the request's org and fills the result from the rows whose app
     * name fails StringUtil.isValid. If several such rows exist, each overwrites all five limits,
     * so the last in DAO order wins. With no such row, a ThresholdValues with no setter called is
     * returned. Any failure is logged and null is returned rather than a partly filled object.
     */
    public static ThresholdValues getGlobalThresholds(HttpServletRequest request) {
        try {
            // If getOrg yields null, the getOrgId call throws and the method ends in the catch
            // with null.
            Org org = CloudUtil.getOrg(request);
            YCThresholdDAO ycthresholdDao = new YCThresholdDAO();
            List<YCThreshold> values = ycthresholdDao.select(org.getOrgId());
            ThresholdValues thresholdValues = new ThresholdValues();
            for (YCThreshold ycThreshold : values) {

                String app_name = ycThreshold.getAppName();
                if (!StringUtil.isValid(app_name)) {
                    // Float.parseFloat accepts strings like "85" or "2.5"; a null or non-numeric
                    // limit throws and aborts the whole method through the catch.
                    thresholdValues.setCpuPercentage(Float.parseFloat(ycThreshold.getCpuPercentageLimit()));
                    thresholdValues.setGcMaxPauseTime(Float.parseFloat(ycThreshold.getGcPauseTimeLimit()));
                    thresholdValues.setGcThroughputPercentage(Float.parseFloat(ycThreshold.getGcThroughputLimit()));
                    thresholdValues.setDiskPercentage(Float.parseFloat(ycThreshold.getDiskPercentageLimit()));
                    thresholdValues.setMemoryPercentage(Float.parseFloat(ycThreshold.getMemoryPercentageLimit()));
                }
            }
            return thresholdValues;
        } catch (Exception e) {
            s_logger.error("Failed to get global Threshold values: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * Emits one panel per row with a valid app name, in the order the DAO returns them, all into
     * one shared builder. Rows without a valid app name hold the global limits and are skipped
     * here. If anything throws, panels already built are discarded and an empty string is
     * returned; an org with no app rows also gives an empty string.
     */
    public static String buildAppTableRows(HttpServletRequest request) {
        try {
            Org org = CloudUtil.getOrg(request);
            YCThresholdDAO ycthresholdDao = new YCThresholdDAO();
            List<YCThreshold> values = ycthresholdDao.select(org.getOrgId());
            StringBuilder builder = new StringBuilder();
            for (YCThreshold ycThreshold : values) {
                String app_name = ycThreshold.getAppName();
                if (!StringUtil.isValid(app_name)) {
                    continue;
                }
                // buildTable appends to builder directly, so its return value is not needed here.
                buildTable(builder, ycThreshold, app_name);
            }
            return builder.toString();

        } catch (Exception e) {
            s_logger.error("Failed to get app Threshold values: " + ExceptionUtil.getDetails(e));
        }
        return "";
    }

    /**
     * Appends one app's panel to builder and returns the builder's whole content, which includes
     * anything appended before this call, not just this panel. The five limits are read in the
     * fixed order that buildTableRows and the constant arrays expect.
     */
    public static String buildTable(StringBuilder builder, YCThreshold ycThreshold, String app_name) {

        // Counts the limits that are not null; when fewer than all five are present the panel
        // offers an Add Metric button. With the disk and CPU limits null, list.size() is 3 and the
        // button is written.
        List<String> list = new ArrayList<>();
        String[] values = new String[]{ycThreshold.getGcPauseTimeLimit(), ycThreshold.getGcThroughputLimit(),
                ycThreshold.getDiskPercentageLimit(), ycThreshold.getMemoryPercentageLimit(), ycThreshold.getCpuPercentageLimit()};
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                list.add(values[i]);
            }
        }
        // The table id is the app name with each whitespace character replaced by an underscore,
        // escaped, plus "table", so "order service" gives "order_servicetable". The three closing
        // divs after the buttons close actions, right and outer-heading-container; the final four
        // close form-table, box, app-settings-container and row.
        builder.append("<div class=\"row\">")
                .append("<div class=\"app-settings-container\" data-app-name='" + escapeHtml(app_name) + "'>")
                .append("<div class=\"outer-heading-container\">")
                .append("<h3 class=\"outer-heading\">" + escapeHtml(app_name) + " Settings</h3>")
                .append("<div class=\"right\">")
                .append("<div class=\"actions\">")
                .append("<div class=\"action-container\"><button class=\"btn-text btn-color-red btn-action btn-delete-app-settings\"><span class=\"icon-container\"><svg width=\"15\" height=\"15\"><use xlink:href=\"assets/yc-images/svg-sprite.svg#svg-icon-delete\"></use></svg></span><span>Delete Settings</button></div>")
                .append(list.size() != 5 ? "<div class=\"action-container\"><button class=\"btn-app btn-fill-primary btn-action btn-add-metric\">Add Metric</button></div>" : "")
                .append("</div>")
                .append("</div>")
                .append("</div>")
                .append(BOX_START)
                .append("<div class=\"form form-table\">")
                .append(T_START + escapeHtml(app_name.replaceAll("\\s", "_")) + "table\"" + T_START_END)
                .append(T_HEAD_START)
                .append(R_START)
                .append(TH_START)
                .append("Metric")
                .append(TH_END)
                .append(TH1_START)
                .append("Values")
                .append(TH_END)
                .append(R_END)
                .append(T_HEAD_END)
                .append(T_BODY_START)
                .append(buildTableRows(new String[]{ycThreshold.getGcPauseTimeLimit(), ycThreshold.getGcThroughputLimit(),
                                ycThreshold.getDiskPercentageLimit(), ycThreshold.getMemoryPercentageLimit(), ycThreshold.getCpuPercentageLimit()},
                        app_name))
                .append(T_BODY_END)
                .append(T_END)
                .append("</div></div></div></div>");
        return builder.toString();
    }

    /**
     * Writes one table row per limit that passes StringUtil.isValid, for positions 0 to 4, using
     * the same index into the constant arrays. The array must hold at least five entries in
     * buildTable's order; a shorter one throws ArrayIndexOutOfBoundsException, which the catch
     * turns into NO_DATA_FOUND_ROW. When no limit is valid the result is an empty string, not
     * NO_DATA_FOUND_ROW.
     */
    public static String buildTableRows(String thresholdValues[], String appName) {

        StringBuilder builder = new StringBuilder();
        try {
            // The bound is fixed at 5 rather than thresholdValues.length, matching the five
            // constant arrays.
            for (int count = 0; count < 5; count++) {
                if (!StringUtil.isValid(thresholdValues[count])) {
                    continue;
                }

                // The input id joins the app name, with whitespace replaced by underscores, and
                // the INPUT_IDS suffix, so app "order service" at index 4 gets id
                // "order_servicecpu". data-setting-name carries the THRESHOLD_ID entry and
                // data-setting-id the DATA_SETTING_ID entry for the same index.
                builder.append(R_START)
                        .append(C_START)
                        .append("<div class=\"metric-type\" data-metric-type=\"" + THRESHOLD_DATA[count] + "\">")
                        .append(THRESHOLD_DATA[count])
                        .append(AppSettingsHTMLBuilder.SPAN_START)
                        .append(TOOL_TIPS[count])
                        .append(AppSettingsHTMLBuilder.SPAN_END)
                        .append("</div>")
                        .append(C_END)
                        .append(C_START)
                        .append("<div class=\"cell-content\">")
                        .append(DIV_START + THRESHOLD_ID[count] + DIV_CLASS)
                        .append(INPUT_START + QUOTATION)
                        .append(INPUT_ID + escapeHtml(appName.replaceAll("\\s", "_")) + INPUT_IDS[count] + QUOTATION)
                        .append("data-setting-id=\"" + DATA_SETTING_ID[count] + "\"")
                        .append(VALUE_START + escapeHtml(thresholdValues[count]) + INPUT_END)
                        .append(ACTION_DIV_START)
                        .append(BTN_EDIT)
                        .append(BTN_DELETE)
                        .append(DIV_END)
                        .append(DIV_END)
                        .append(C_END)
                        .append(R_END);
            }
            return builder.toString();
        } catch (Exception e) {
            s_logger.error("Failed to load the threshold html builder " + ExceptionUtil.getDetails(e));
            // Any exception drops the rows already built and returns the single placeholder row
            // instead.
            return NO_DATA_FOUND_ROW;
        }
    }


    /**
     * Appends the feature-switch table for one app to builder and returns the builder's whole
     * content. A null appSettings renders every switch off, the mask value as "All Values" and an
     * empty headline. The four rows appear in the order mask heap data, headline, download dumps
     * and delete report access, and the one Save Changes button, id btn-settings-save, sits in the
     * last row. If building the markup throws, the error is logged and null is returned.
     */
    public static String appSettings(StringBuilder builder, HttpServletRequest request, YCAppsettings appSettings) {
        // getMaskHeapDataStatus is called only after the null check, so a null appSettings never
        // reaches it; the other status flags below follow the same pattern.
        String maskHeapData = (appSettings != null && appSettings.getMaskHeapDataStatus()) ? CHECKED : UNCHECKED;
        // When settings exist their text is used both as data-selected-value and as the visible
        // label, escaped in each place.
        String maskHeapDataText = appSettings == null ? "All Values" : appSettings.getMaskHeapDataText();
        String headLineStatus = (appSettings != null && appSettings.getHeadLineStatus()) ? CHECKED : UNCHECKED;
        // Every space is removed from a valid headline text before display, so "Server down at
        // noon" becomes "Serverdownatnoon". Null settings or a text failing StringUtil.isValid
        // give an empty string.
        String headLineStatusText = appSettings == null ? "" : StringUtil.isValid(appSettings.getHeadLineStatusText()) ? appSettings.getHeadLineStatusText().replaceAll(" ", "") : "";
        String downloadDump = (appSettings != null && appSettings.getDownloadDumpStatus()) ? CHECKED : UNCHECKED;
        String deleteReportAccess = null;
        // CHECKED only when settings exist and the delete report status is true.
        deleteReportAccess = (appSettings != null && appSettings.getDeleteReportStatus()==true) ? CHECKED : UNCHECKED;
        String adminDeleteAccess = null;
        // UNCHECKED when the settings or their admin/member access value is null; CHECKED when
        // that value contains "All" or "Admin". "All" therefore turns on both this box and the
        // member box below.
        if ((appSettings != null && appSettings.getAdminMemberAccess() != null)) {
            if ((appSettings != null && appSettings.getAdminMemberAccess().contains("All")) || (appSettings != null && appSettings.getAdminMemberAccess().contains("Admin"))) {
                adminDeleteAccess = CHECKED;
            }
        } else {
            adminDeleteAccess = UNCHECKED;
        }
        String memberDeleteAccess = null;
        // Same rule as the admin box but keyed on "All" or "Member"; a value holding only "Admin"
        // does not make this box CHECKED.
        if ((appSettings != null && appSettings.getAdminMemberAccess() != null)) {
            if ((appSettings != null && appSettings.getAdminMemberAccess().contains("All")) || (appSettings != null && appSettings.getAdminMemberAccess().contains("Member"))) {
                memberDeleteAccess = CHECKED;
            }
        } else {
            memberDeleteAccess = UNCHECKED;
        }
        try {
            // The whole markup is concatenated into one string before the single append, so if any
            // part throws, builder is left unchanged. Switch states go in as bare attribute
            // tokens, while the mask and headline texts go through escapeHtml. The Admin and
            // Member checkboxes share the name appSettingDeleteAccess with the main delete switch
            // but keep distinct ids.
            builder.append("<table class=\"table table-features first-column-black\">" +
                    "     <tbody>" +
                    "     <tr>" +
                    "         <td class=\"heading\">" +
                    "             <div class=\"cell-content\">" +
                    "                 <p>" +
                    "                     Mask sensitive heap data" +
                    "                     <span class=\"info-tooltip\">" +
                    "                     <span class=\"tooltip-marker large tooltip-trigger\" " +
                    "                           aria-describedby=\"tooltip\"></span>" +
                    "                     <span class=\"tooltip\" role=\"tooltip\">" + HelpTextAppSettings.MASK_SENSITIVE.getHelpText() +
                    "                    </span>" +
                    "                 </span>" +
                    "                 </p>" +
                    "             </div>" +
                    "         </td>" +
                    "         <td>" +
                    "             <div class=\"cell-content\">" +
                    "                 <div class=\"form form-status\">" +
                    "                     <div class=\"form-line\">" +
                    "                         <div class=\"form-element\">" +
                    "                             <div class=\"form-input-container\">" +
                    "                                 <input id=\"appSettingMaskHeap\" " +
                    "                                        class=\"form-checkbox-switch form-item\" type=\"checkbox\" " +
                    "                                        name=\"appSettingMaskHeap\" " + maskHeapData + "/>" +
                    "                                 <label class=\"form-input-label-inline\" for=\"appSettingMaskHeap\">" +
                    "                                     <span class=\"text\">Status</span>" +
                    "                                 </label>" +
                    "                             </div>" +
                    "                         </div>" +
                    "                     </div>" +
                    "                 </div>" +
                    "                 <div class=\"form form-feature\" id=\"form-mask-heap\">" +
                    "                     <div class=\"form-line\">" +
                    "                         <div class=\"form-element\">" +
                    "                             <label class=\"form-input-label small\" for=\"appSettingMaskHeapValue\">" +
                    "                                 When you set '80%' then, 80% of value will be masked and printed on" +
                    "                                 the \"System Properties\" section of your heap report" +
                    "                             </label>" +
                    "                             <div class=\"form-input-container has-side-button\">" +
                    "                                 <div class=\"form-infinity-select\" id=\"appSettingMaskHeapValue\" data-disabled=true disabled data-selected-value=\"" + escapeHtml(maskHeapDataText) + "\">" +
                    "                                     <span class=\"selected-value-text\">" + escapeHtml(maskHeapDataText) + "</span>" +
                    "                                     <div class=\"splide options-list\" role=\"group\" " +
                    "                                          aria-label=\"Heap Data\">" +
                    "                                         <div class=\"splide__track\">" +
                    "                                             <ul class=\"splide__list\">" +
                    "                                             </ul>" +
                    "                                         </div>" +
                    "                                     </div>" +
                    "                                 </div>" +
                    "                                 <div class=\"buttons-container\">" +
                    "                                     <button class=\"form-btn btn-edit\"></button>" +
                    "                                 </div>" +
                    "                             </div>" +
                    "                         </div>" +
                    "                     </div>" +
                    "                 </div>" +
                    "             </div>" +
                    "         </td>" +
                    "     </tr>" +
                    "     <tr>" +
                    "         <td class=\"heading\">" +
                    "             <div class=\"cell-content\">" +
                    "                 <p>" +
                    "                     Headline Feature" +
                    "                     <span class=\"info-tooltip\">" +
                    "                     <span class=\"tooltip-marker large tooltip-trigger\" " +
                    "                           aria-describedby=\"tooltip\"></span>" +
                    "                     <span class=\"tooltip\" role=\"tooltip\"> " + HelpTextAppSettings.HEAD_lINE.getHelpText() +
                    "                    </span>" +
                    "                 </span>" +
                    "                 </p>" +
                    "             </div>" +
                    "         </td>" +
                    "         <td>" +
                    "             <div class=\"cell-content\">" +
                    "                 <div class=\"form form-status\">" +
                    "                     <div class=\"form-line\">" +
                    "                         <div class=\"form-element\">" +
                    "                             <div class=\"form-input-container\">" +
                    "                                 <input id=\"appSettingHeadline\" " +
                    "                                        class=\"form-checkbox-switch form-item\" type=\"checkbox\" " +
                    "                                        name=\"appSettingHeadline\"/ " + headLineStatus + ">" +
                    "                                 <label class=\"form-input-label-inline\" for=\"appSettingHeadline\">" +
                    "                                     <span class=\"text\">Status</span>" +
                    "                                 </label>" +
                    "                             </div>" +
                    "                         </div>" +
                    "                     </div>" +
                    "                 </div>" +
                    "                 <div class=\"form form-feature\">" +
                    "                     <div class=\"form-line\">" +
                    "                         <div class=\"form-element\">" +
                    "                             <label class=\"form-input-label small\" for=\"appSettingHeadlineValue\">" +
                    "                                 Enter the News/Announcement to be flashed" +
                    "                             </label>" +
                    "                             <div class=\"form-input-container has-side-button\">" +
                    "                                 <input id=\"appSettingHeadlineValue\" type=\"text\" class=\"form-input\" " +
                    "                                       placeholder=\"Enter your News/Announcement\"  disabled value=\"" + escapeHtml(headLineStatusText) + "\"  >" +
                    "                                 <div class=\"buttons-container\">" +
                    "                                     <button class=\"form-btn btn-edit\"></button>" +
                    "                                 </div>" +
                    "                             </div>" +
                    "                         </div>" +
                    "                     </div>" +
                    "                 </div>" +
                    "             </div>" +
                    "         </td>" +
                    "     </tr>" +
                    "     <tr>" +
                    "         <td class=\"heading\">" +
                    "             <div class=\"cell-content\">" +
                    "                 <p>" +
                    "                     Download Dumps" +
                    "                     <span class=\"info-tooltip\">" +
                    "                     <span class=\"tooltip-marker large tooltip-trigger\" " +
                    "                           aria-describedby=\"tooltip\"></span>" +
                    "                     <span class=\"tooltip\" role=\"tooltip\"> " + HelpTextAppSettings.DOWNLOAD_DUMPS.getHelpText() +
                    "                    </span>" +
                    "                 </span>" +
                    "                 </p>" +
                    "             </div>" +
                    "         </td>" +
                    "         <td>" +
                    "             <div class=\"cell-content\">" +
                    "                 <div class=\"form form-status\">" +
                    "                     <div class=\"form-line\">" +
                    "                         <div class=\"form-element\">" +
                    "                             <div class=\"form-input-container\">" +
                    "                                 <input id=\"appSettingDownload\" " +
                    "                                        class=\"form-checkbox-switch form-item\" type=\"checkbox\" " +
                    "                                        name=\"appSettingDownload\"/ " + downloadDump + ">" +
                    "                                 <label class=\"form-input-label-inline\" for=\"appSettingDownload\">" +
                    "                                     <span class=\"text\">Status</span>" +
                    "                                 </label>" +
                    "                             </div>" +
                    "                         </div>" +
                    "                     </div>" +
                    "                 </div>" +
                    "             </div>" +
                    "         </td>" +
                    "     </tr>" +
                    "     <tr>" +
                    "         <td class=\"heading\">" +
                    "             <div class=\"cell-content\">" +
                    "                 <p>" +
                    "                     Delete report access " +
                    "                      <span class=\"info-tooltip\">" +
                    "                     <span class=\"tooltip-marker large tooltip-trigger\" " +
                    "                           aria-describedby=\"tooltip\"></span>" +
                    "                     <span class=\"tooltip\" role=\"tooltip\"> " + HelpTextAppSettings.DELETE_REPORT.getHelpText() +
                    "                    </span>" +
                    "                 </span>" +
                    "                 </p>" +
                    "             </div>" +
                    "         </td>" +
                    "         <td>" +
                    "             <div class=\"cell-content\">" +
                    "                 <div class=\"form form-status\">" +
                    "                     <div class=\"form-line\">" +
                    "                         <div class=\"form-element\">" +
                    "                             <div class=\"form-input-container\">" +
                    "                                 <input id=\"appSettingDeleteAccess\" " +
                    "                                        class=\"form-checkbox-switch form-item\" type=\"checkbox\" " +
                    "                                        name=\"appSettingDeleteAccess\"/ " + deleteReportAccess + ">" +
                    "                                 <label class=\"form-input-label-inline\" for=\"appSettingDeleteAccess\">" +
                    "                                     <span class=\"text\">Status</span>" +
                    "                                 </label>" +
                    "                             </div>" +
                    "                         </div>" +
                    "                     </div>" +
                    "                 </div>" +
                    "                 <div class=\"form form-feature\">" +
                    "                     <div class=\"form-line\">" +
                    "                         <div class=\"form-element\">" +
                    "                             <label class=\"form-input-label small\">" +
                    "                                 Who can delete the incident reports?" +
                    "                             </label>" +
                    "                             <div class=\"form-input-container\">" +
                    "                                 <input id=\"appSettingDeleteAccessAdmin\" name=\"appSettingDeleteAccess\" " +
                    "                                        class=\"form-checkbox medium form-item\" type=\"checkbox\"/ " + adminDeleteAccess + ">" +
                    "                                 <label class=\"form-input-label-inline medium\" " +
                    "                                        for=\"appSettingDeleteAccessAdmin\">" +
                    "                                     Admin" +
                    "                                 </label>" +
                    "                             </div>" +
                    "                             <div class=\"form-input-container\">" +
                    "                                 <input id=\"appSettingDeleteAccessMember\" name=\"appSettingDeleteAccess\" " +
                    "                                        class=\"form-checkbox medium form-item\" type=\"checkbox\"/ " + memberDeleteAccess + ">" +
                    "                                 <label class=\"form-input-label-inline medium\" " +
                    "                                        for=\"appSettingDeleteAccessMember\">" +
                    "                                     Member" +
                    "                                 </label>" +
                    "                             </div>" +
                    "                         </div>" +
                    "                     </div>" +
                    "                 </div>" +
                    "             </div>" +
                    "                     <div class=\"form-btn-line\">" +
                    "                         <button id=\"btn-settings-save\" " +
                    "                                 class=\"btn-app btn-app-large btn-fill-primary has-loader btn-full-width\">Save Changes</button>" +
                    "                     </div>" +
                    "         </td>" +
                    "     </tr>" +
                    "     </tbody>" +
                    " </table>");

            return builder.toString();
        } catch (Exception e) {
            s_logger.error("Failed to build the app settings table,because of: " + ExceptionUtil.getDetails(e));
            return null;

        }
    }

    /**
     * Escapes &, <, >, double and single quotes, so a value can sit in element text or in either
     * kind of quoted attribute. The data-app-name attribute above uses single quotes. For example,
     * a"b becomes a&quot;b. A null input returns null, which string concatenation then writes as
     * the text "null".
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        // Sized to the input length; each entity makes the output longer, and StringBuilder grows
        // as needed.
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }


}
