/*
 * Answers yes/no questions that decide which features, menu items, upload limits and page scripts
 * a deployment offers. It combines the offering kind from AppOfferingEnum, instance roles from
 * CloudUtil, license state from LCFilter and its license classes, and values read from the current
 * HttpServletRequest. Request checks read a query parameter, header or servlet path and compare it
 * to a constant or to a fixed path set built once at class load. Two answers, remote storage and
 * dashboard activation, are cached in static fields and stay fixed until their reset methods clear
 * them. Many methods catch exceptions, log them and fall back to a fixed answer, so page code gets
 * a boolean rather than an error.
 */
package com.renvalor.util;

import com.renvalor.common.entity.User;
import com.renvalor.common.entity.UserType;
import com.renvalor.framework.license.ConcurrentLicense;
import com.renvalor.framework.license.UserLicenseLimit;
import com.renvalor.framework.servlet.LCFilter;
import com.renvalor.lang.util.ChinaUtil;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.report.ReportURL;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AppOffering
{
    private static final Logger s_logger = LogManager.getLogger(AppOffering.class);

    public static String OFFERING = "AppOffering";

    public static String FEATURE_1 = "Feature_1";

    public static String FEATURE_2 = "Feature_2";

    public static String USERr_NO = "User No";

    /**
     * isSecure treats the request as secure only when parameter s carries this value, compared
     * ignoring case.
     */
    public static String S_PARAM_KEY = "s";
    public static String S_PARAM_VALUE = "t";

    public static final String EXPERT_SYSTEM_PROPERTY = "disableExpertButton";
    public static String ENTERPRISE_PROPERTY = "enterprise";

    public static final String YCRASH_PARAM_KEY = "y";
    public static final String YCRASH_PARAM_VALUE = "t";
    /**
     * The bare y=t pair, for a URL where it is the only or first query parameter.
     */
    public static final String YCRASH_URL_PARAM_ONLY = YCRASH_PARAM_KEY + "=" + YCRASH_PARAM_VALUE;

    /**
     * The same pair with a leading ampersand. isYCrashReport searches the Referer for this exact
     * text, so it only matches when y=t follows another query parameter.
     */
    public static final String YCRASH_URL_PARAM = "&" + YCRASH_PARAM_KEY + "=" + YCRASH_PARAM_VALUE;
    public static final String REFERER = "Referer";

    public static final String YC = "YC";
    public static final String ALL = "ALL";

    public static final String COOL_TOOLS = "LP=COOL_TOOLS";
    /**
     * isCoolToolsRequest needs isCT=true exactly; case matters here, unlike the comparison in
     * isSecure.
     */
    public static final String ISCOOLTOOLS_PARAM = "isCT";
    public static final String ISCOOLTOOLS_VALUE = "true";

    /**
     * The five offering checks below delegate to AppOfferingEnum, and the rest of this class
     * builds on them.
     */
    public static boolean isEnterpriseHosted()
    {
        return AppOfferingEnum.isEnterpriseHosted();
    }

    public static String getEnterpriseHostClient()
    {
        return AppOfferingEnum.getEnterpriseHostClient();
    }

    public static boolean isEnterprise()
    {
        return AppOfferingEnum.isEnterprise();
    }

    public static boolean isFree()
    {
        return AppOfferingEnum.isFree();
    }

    public static boolean isTrial()
    {
        return AppOfferingEnum.isTrial();
    }

    /**
     * Returns true for s=t or s=T. An absent s or any other value gives false, because
     * StringUtil.isValid is tested before the comparison.
     */
    public static boolean isSecure(HttpServletRequest request)
    {
        String param = request.getParameter(S_PARAM_KEY);
        if(StringUtil.isValid(param) && param.equalsIgnoreCase(S_PARAM_VALUE))
        {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Tests run in a fixed order and the first match decides. A null request or a cool-tools
     * request is never a report. Then y=t, or any valid ou or de parameter, makes it one.
     * Otherwise the Referer header decides. Any exception is logged and gives false.
     */
    public static boolean isYCrashReport(HttpServletRequest request)
    {
        try
        {
            if(request == null)
            {
                return Boolean.FALSE;
            }
            // This runs before the y check, so isCT=true wins even when y=t is also sent.
            if(AppOffering.isCoolToolsRequest(request))
            {
                return Boolean.FALSE;
            }
            String value = request.getParameter(AppOffering.YCRASH_PARAM_KEY);
            if(AppOffering.YCRASH_PARAM_VALUE.equals(value))
            {
                return Boolean.TRUE;
            }
            String ouValue = request.getParameter("ou");
            if(StringUtil.isValid(ouValue))
            {
                return Boolean.TRUE;
            }
            String deValue = request.getParameter("de");
            if(StringUtil.isValid(deValue))
            {
                return Boolean.TRUE;
            }

            // Worked case: a referer ending in ?x=1&y=t counts unless the current request URL
            // contains index.jsp. A referer containing the overview report prefix or
            // yc-load-report counts whatever the current URL is. A referer ending in ?y=t has no
            // ampersand before y, so that clause fails for it.
            String URL = request.getHeader(AppOffering.REFERER);
            if(StringUtil.isValid(URL))
            {
                return URL.contains(ReportURL.overview.getUrlPrefix())
                       || URL.contains("yc-load-report")
                       || (URL.contains(AppOffering.YCRASH_URL_PARAM)
                           && !request.getRequestURL().toString().contains("index.jsp"));
            }
        }
        catch(Exception e)
        {
            s_logger.error("Failed in isYCrashReport(): " + ExceptionUtil.getDetails(e));
        }
        // Also reached when no Referer header is sent and no parameter matched.
        return Boolean.FALSE;
    }

    /**
     * Needs a non-null request; isYCrashReport checks for null before calling it.
     */
    public static boolean isCoolToolsRequest(HttpServletRequest request)
    {
        String isCoolTools = request.getParameter(AppOffering.ISCOOLTOOLS_PARAM);
        if(AppOffering.ISCOOLTOOLS_VALUE.equals(isCoolTools))
        {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Looks for the agent log file under the RCA storage directory computed for this request. The
     * file name is joined by plain string concatenation, so the directory text must already end
     * with a separator for the path to fall inside it. Any exception is logged and reported as
     * false.
     */
    public static boolean isYCrashAgent(HttpServletRequest request)
    {
        try
        {
            StoreMan storeMan = StoreMan.getInstance(request);
            String storagePath = storeMan.computeStorageDir(request, Workflow.RCA).toString();
            return storeMan.doesFileExist(storagePath.concat(YCrashDataType.AGENT_LOG.fileName()));
        }
        catch(Exception e)
        {
            s_logger.error("Failed in isYCrashAgent(): " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * Enterprise, enterprise hosted or dashboard instance. The overload that takes a request
     * answers a different question: it only checks for a location parameter.
     */
    public static boolean isRemoteLocation()
    {
        if(!(isEnterprise() || isEnterpriseHosted() || CloudUtil.isDashboardInstance()))
        {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Dashboard instances always allow it. Otherwise the install must be enterprise or enterprise
     * hosted and also have storage configured. A free install with storage configured therefore
     * still gets false.
     */
    public static boolean isRemoteDownloadHeapdump()
    {                       
        if(CloudUtil.isDashboardInstance())
        {
            return Boolean.TRUE;
        }
        if(!(isEnterprise() || isEnterpriseHosted()))
        {
            return Boolean.FALSE;
        }
        if(!isRemoteStorage())
        {
            return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }

    /**
     * Any valid location parameter counts; its value is not inspected.
     */
    public static boolean isRemoteLocation(HttpServletRequest request)
    {
        String remoteLocation = request.getParameter("location");
        return StringUtil.isValid(remoteLocation);
    }

    /**
     * Enterprise installs show them unless LCFilter reports an FT license.
     */
    public static boolean showThreadStackTraces()
    {
        return isEnterprise() && !LCFilter.isFTLicense();
    }

    /**
     * Enterprise, dashboard or receiver counts. Enterprise hosted alone does not, unlike in
     * isRemoteLocation.
     */
    public static boolean isYCDeployment()
    {
        if(!(isEnterprise() || CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance()))
        {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Lazy cache for isRemoteStorage, where null means not computed yet. It is static, so one
     * answer holds per class loader until resetIsRemoteStorage clears it.
     */
    private static Boolean isRemoteStorage = null;
    /**
     * Cache for isDashboardActivated with the same null-means-unknown rule. It is public, so other
     * code can also set it directly.
     */
    public static Boolean s_isDashboardActivated;

    /**
     * Call this after the storage configuration changes, so the next isRemoteStorage reads
     * StorageConfigurations again.
     */
    public static void resetIsRemoteStorage()
    {
        isRemoteStorage = null;
    }

    public static boolean isRemoteStorage()
    {
        // Once computed, the value is returned without consulting StorageConfigurations again.
        if(isRemoteStorage != null)
        {
            return isRemoteStorage;
        }
        isRemoteStorage = (StorageConfigurations.isStorageConfigured() ? Boolean.TRUE : Boolean.FALSE);
        return isRemoteStorage;
    }

    /**
     * Free installs that are neither a dashboard instance nor enterprise hosted always show
     * sign-in. Every other install shows it only when the dashboard product is activated. The
     * request itself is not read.
     */
    public static boolean displaySignInMenuItem(HttpServletRequest request)
    {
        try
        {
            if(isFree() && !CloudUtil.isDashboardInstance() && !isEnterpriseHosted())
            {
                return Boolean.TRUE;
            }
            return isDashboardActivated();
        }
        catch(Exception e)
        {
            s_logger.error("Failed to compute displaySignInMenuItem: " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    public static boolean devOpsChampion()
    {
        return (isFree() ? Boolean.TRUE : Boolean.FALSE);
    }

    /**
     * Caches true when the configured products include ALL or GC_DASHBOARD, and false otherwise. A
     * failure while reading them also caches false, which then holds until
     * resetIsDashboardActivated runs.
     */
    public static boolean isDashboardActivated()
    {
        if(s_isDashboardActivated != null)
        {
            return s_isDashboardActivated;
        }

        try
        {
            List<Product> products = LCFilter.getConfiguredProducts();
            // ALL already covers the dashboard, so it settles the answer before the GC_DASHBOARD
            // test.
            if(products.contains(Product.ALL))
            {
                s_isDashboardActivated = Boolean.TRUE;
                return s_isDashboardActivated;
            }
            s_isDashboardActivated = LCFilter.getConfiguredProducts().contains(Product.GC_DASHBOARD);
        }
        catch(Exception e)
        {
            s_logger.error("Failed to do isDashboardActivated(): " + ExceptionUtil.getDetails(e));
            s_isDashboardActivated = Boolean.FALSE;
        }
        
        return s_isDashboardActivated;
    }

    /**
     * Being protected, it can be called only from subclasses or from classes in this package.
     */
    protected static void resetIsDashboardActivated()
    {
        s_isDashboardActivated = null;
    }

    /**
     * The item shows only under a concurrent user license, and only when ConcurrentLicense says
     * this session is within the limit. IllegalAccessError is an Error, not an Exception, so it is
     * named separately in the catch; other errors still propagate.
     */
    public static boolean displayCloseSessionInMenuItem(HttpServletRequest request)
    {
        try
        {
            if(UserLicenseLimit.getUserLicenseType() == UserLicenseLimit.CONCURRENT && ConcurrentLicense.isSessionWithInLimit(request))
            {
                return Boolean.TRUE;
            }
        }
        catch(Exception | IllegalAccessError e)
        {
            s_logger.error("Failed to compute displayCloseSessionMenuItem: " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * Each app keeps its own user type on User, so one user can be premium in one app and not in
     * another. An app outside the three cases gives null. For the listed apps a null user throws
     * NullPointerException, and a null app throws in the switch; isPro and isProPlusPlus absorb
     * these.
     */
    public static UserType getUserType(App app, User user)
    {
      switch (app)
      {
        case GC_EASY:
          return user.getUserType();
        case FAST_THREAD:
          return user.getFtUserType();
        case HEAP_HERO:
          return user.getHhUserType();
        default:
          return null;
        }
    }

    /**
     * A missing session user, an unknown app or any exception leaves the result false.
     * request.getSession() creates a session if none exists yet.
     */
    public static boolean isPro(HttpServletRequest request)
    {
        try
        {
            HttpSession session = request.getSession();
            User user = (User) session.getAttribute("user");
            App product = App.getApp(request);
            UserType userType = getUserType(product, user);
            if(userType == UserType.PREMIUM)
            {
                return Boolean.TRUE;
            }
        }
        catch(Exception e)
        {
        }
        return Boolean.FALSE;
    }

    /**
     * Same lookup as isPro, but only PREMIUM_PP passes, so a PREMIUM user gets false here.
     * permittedUploadSize accepts either type.
     */
    public static boolean isProPlusPlus(HttpServletRequest request)
    {
        try
        {
            HttpSession session = request.getSession();
            User user = (User) session.getAttribute("user");
            App product = App.getApp(request);
            UserType userType = getUserType(product, user);
            if(userType == UserType.PREMIUM_PP)
            {
                return Boolean.TRUE;
            }
        }
        catch(Exception e)
        {
        }
        return Boolean.FALSE;
    }

    public static boolean displayFTPremiumFeature(HttpServletRequest request)
    {
        try
        {
            return Boolean.TRUE;
        }
        catch(Exception e)
        {
            s_logger.error("Failed to compute displayFTPremiumFeature: " + ExceptionUtil.getDetails(e));
        }
        return Boolean.TRUE;
    }

    /**
     * Downloads are allowed on free dashboard instances and on enterprise, enterprise hosted or
     * trial installs. A plain free install may not download. An exception here is logged and gives
     * true.
     */
    public static boolean isDownloadAllowed(HttpServletRequest request)
    {
        try
        {
          if(isFree() && CloudUtil.isDashboardInstance())
          {
            return Boolean.TRUE;
          }
          if(isEnterprise() || isEnterpriseHosted() || isTrial())
          {
            return Boolean.TRUE;
          }
          return Boolean.FALSE;
        }
        catch(Exception e)
        {
          s_logger.error("Failed to compute displayFTPremiumFeature: " + ExceptionUtil.getDetails(e));
        }
        return Boolean.TRUE;
    }

    public static boolean isHHProblemAllowed(HttpServletRequest request) {
        return Boolean.TRUE;
    }

    public static boolean displayPremiumFeature(HttpServletRequest request)
    {
        try
        {
            return Boolean.TRUE;
        }
        catch(Exception e)
        {
            s_logger.error("Failed to compute displayPremiumFeature: " + ExceptionUtil.getDetails(e));
        }
        return Boolean.TRUE;
    }

    /**
     * Install kind is checked before user type. For example, a trial install gets
     * ENTERPRISE_CONTENT_SIZE even for a non-premium user, while a free install with a PREMIUM_PP
     * user gets PRO_CONTENT_SIZE. Errors fall back to the public size.
     */
    public static long permittedUploadSize(HttpServletRequest request)
    {
        try
        {
            if(isEnterprise() || isEnterpriseHosted() || isTrial())
            {
                return S3FormBuilder.ENTERPRISE_CONTENT_SIZE;
            }
            if(isPro(request) || isProPlusPlus(request))
            {
                return S3FormBuilder.PRO_CONTENT_SIZE;
            }
            return S3FormBuilder.PUBLIC_CONTENT_SIZE;
        }
        catch(Exception e)
        {
            s_logger.error("Failed to compute displayPremiumFeature: " + ExceptionUtil.getDetails(e));
        }
        return S3FormBuilder.PUBLIC_CONTENT_SIZE;
    }

    /**
     * Terms are hidden for enterprise, enterprise hosted and trial installs. They are shown
     * everywhere else, and also when an exception occurs.
     */
    public static boolean displayTerms(HttpServletRequest request)
    {
        try
        {
            if(isEnterprise()
               || isEnterpriseHosted() || isTrial())
            {
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        }
        catch(Exception e)
        {
            s_logger.error("Failed to compute displayAcceptTerms: " + ExceptionUtil.getDetails(e));
        }
        return Boolean.TRUE;
    }

    /**
     * Shares the rule of displayUserReviewMenuItem, so payments show on the same installs as the
     * review item.
     */
    public static boolean displayPayments(HttpServletRequest request)
    {
        return displayUserReviewMenuItem(request);
    }

    /**
     * Same rule as displayUserReviewMenuItem.
     */
    public static boolean displayReportTags(HttpServletRequest request)
    {
        return displayUserReviewMenuItem(request);
    }

    /**
     * Follows the newsletter rule, which also hides on receiver instances.
     */
    public static boolean displayHomePageSignUp(HttpServletRequest request)
    {
        return displayNewsletterSubscription(request);
    }

    public static boolean displayAcademyAd(HttpServletRequest request)
    {
        return displayNewsletterSubscription(request);
    }

    /**
     * Hidden on enterprise, enterprise hosted, trial, dashboard and receiver installs. Unlike
     * displayUserReviewMenuItem, this list also excludes receiver instances.
     */
    public static boolean displayNewsletterSubscription(HttpServletRequest request)
    {
        try
        {
            if(isEnterprise() || isEnterpriseHosted() || isTrial() || CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance())
            {
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        }
        catch(Exception e)
        {
            s_logger.error("Failed to compute displayNewsletterSubscription: " + ExceptionUtil.getDetails(e));
        }
        return Boolean.TRUE;
    }

    /**
     * Receiver instances still show this item, unlike under the newsletter rule. An exception
     * gives true.
     */
    public static boolean displayUserReviewMenuItem(HttpServletRequest request)
    {
        try
        {
            if(isEnterprise() || isEnterpriseHosted() || isTrial() || CloudUtil.isDashboardInstance())
            {
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        }
        catch(Exception e)
        {
            s_logger.error("Failed to compute displayUserReviewMenuItem: " + ExceptionUtil.getDetails(e));
        }
        return Boolean.TRUE;
    }

    /**
     * Checks run in order: dashboard instance, printer-friendly output, a report request per
     * isYCrashReport, then install kind. An exception gives false, so the form stays hidden on
     * error, whereas the menu item defaults to shown.
     */
    public static boolean displayUserReviewForm(boolean isPrinterFriendly, HttpServletRequest request)
    {
        try
        {
            if(CloudUtil.isDashboardInstance())
            {
                return Boolean.FALSE;
            }
            if(isPrinterFriendly)
            {
                return Boolean.FALSE;
            }
            if(AppOffering.isYCrashReport(request))
            {
                return Boolean.FALSE;
            }
            if(isEnterprise() || isEnterpriseHosted() || isTrial())
            {
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        }
        catch(Exception e)
        {
            s_logger.error("Failed to compute displayUserReviewMenuItem: " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * Each condition hides the button. It shows only on an install that is not a dashboard
     * instance, not Chinese, not a report request and not enterprise or enterprise hosted, and
     * only when disableExpertButton is not true. Trial installs are not excluded here.
     */
    public static boolean showExpertButton(HttpServletRequest request)
    {
        try
        {
            if(CloudUtil.isDashboardInstance())
            {
                return Boolean.FALSE;
            }
            if(ChinaUtil.isChinese())
            {
                return Boolean.FALSE;
            }
            if(AppOffering.isYCrashReport(request))
            {
                return Boolean.FALSE;
            }
            if(isEnterprise() || isEnterpriseHosted())
            {
                return Boolean.FALSE;
            }
            // The property is read on every call, so setting it at runtime takes effect at once;
            // TRUE or True also count.
            String isDisableExpertButton = System.getProperty(AppOffering.EXPERT_SYSTEM_PROPERTY);
            if(String.valueOf(true).equalsIgnoreCase(isDisableExpertButton))
            {
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        }
        catch(Exception e)
        {
            s_logger.error("Failed to show Expert Button: " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * Inverts displayFTPremiumFeature: the button shows only when premium features are not
     * displayed.
     */
    public static boolean showSubscribeButton(HttpServletRequest request)
    {
        try
        {
            if(displayFTPremiumFeature(request))
            {
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        }
        catch(Exception e)
        {
            s_logger.error("Failed to show Subscribe Button: " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * Hidden on enterprise hosted or dashboard instances, and whenever the app system property
     * holds a valid value. Otherwise it shows only for enterprise or trial installs, so a plain
     * free install falls through to false.
     */
    public static boolean displayToolsMenuItem(HttpServletRequest request)
    {
        try
        {
            if(isEnterpriseHosted() || CloudUtil.isDashboardInstance())
            {
                return Boolean.FALSE;
            }

            String appProperty = System.getProperty("app");
            if(StringUtil.isValid(appProperty))
            {
                return Boolean.FALSE;
            }
            if(isEnterprise() || isTrial())
            {
                return Boolean.TRUE;
            }
        }
        catch(Exception e)
        {
            s_logger.error("Failed to display Tool menu: " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * Accepts isWCReport=true in any letter case. The isValid test only rules out a missing value
     * before the comparison.
     */
    public static boolean isWorldClassReportRequest(HttpServletRequest request)
    {
        try
        {
            String isWorldClassReport = request.getParameter("isWCReport");
            if(StringUtil.isValid(isWorldClassReport) && String.valueOf(true).equalsIgnoreCase(isWorldClassReport))
            {
                return Boolean.TRUE;
            }
        }
        catch(Exception e)
        {
            s_logger.error("Failed to check whether request is world class report request - " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * True for dashboard or receiver instances; isYCDeployment adds enterprise installs on top of
     * this.
     */
    public static boolean isYCPE()
    {
        if(CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance())
        {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Compares the exact servlet path, which carries neither the query string nor the path info.
     */
    public static boolean isAcademyAppHomePage(HttpServletRequest request)
    {
        String path = request.getServletPath();
        if("/java-performance-training.jsp".equals(path))
        {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Exact servlet path match, as in isAcademyAppHomePage.
     */
    public static boolean isAcademyAppCoursePage(HttpServletRequest request)
    {
        String path = request.getServletPath();
        if("/ac-course-java-performance.jsp".equals(path))
        {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Built once at class load. Only the keys are used; the Boolean values are never read.
     */
    private static final Map<String, Boolean> academyPages = buildAcademyPages();

    /**
     * Any valid lp parameter marks a request as academy, whatever its path.
     */
    public static boolean isAcademyAppPages(HttpServletRequest request)
    {
        String path = request.getServletPath();
        String lpParam = request.getParameter("lp");
        if(academyPages.containsKey(path) || StringUtil.isValid(lpParam))
        {
            return Boolean.TRUE;
        }

        return Boolean.FALSE;
    }

    private static Map<String, Boolean> buildAcademyPages()
    {
        Map<String, Boolean> map = new HashMap<String, Boolean>();
        map.put("/java-performance-training.jsp", Boolean.TRUE);
        map.put("/ac-course-java-performance.jsp", Boolean.TRUE);
        map.put("/ac-checkout.jsp", Boolean.TRUE);
        return map;
    }

    /**
     * Endpoint paths without the .jsp suffix. /java-performance-training appears here as an
     * endpoint, while its .jsp form is in the page set.
     */
    private static Map<String, Boolean> buildAcademyAPIURLs()
    {
        Map<String, Boolean> map = new HashMap<String, Boolean>();
        map.put("/ac-save-account-info", Boolean.TRUE);
        map.put("/ac-payment-intent", Boolean.TRUE);
        map.put("/ac-payment-webhook", Boolean.TRUE);
        map.put("/ac-get-course-price", Boolean.TRUE);
        map.put("/java-performance-training", Boolean.TRUE);
        map.put("/ac-user-course", Boolean.TRUE);
        map.put("/ac-get-certificate", Boolean.TRUE);
        map.put("/ac-get-video", Boolean.TRUE);
        map.put("/ac-video-tracker", Boolean.TRUE);
        map.put("/get-user", Boolean.TRUE);
        return map;
    }

    /**
     * Built at class load like academyPages and used only for key lookups.
     */
    private static final Map<String, Boolean> academyAPIUrls = buildAcademyAPIURLs();

    /**
     * A path in the endpoint set matches directly. Otherwise only /logout matches, and only when
     * parameter a, base64-decoded, equals the string form of App.ACADEMY. If decoding throws, the
     * exception is logged and the answer is false.
     */
    public static boolean isAcademyAppAPIURLs(HttpServletRequest request)
    {
        try
        {
            String path = request.getServletPath();
            if(academyAPIUrls.containsKey(path))
            {
                return Boolean.TRUE;
            }
            // a logout from the academy app carries the app name base64 encoded
            String appName = request.getParameter("a");
            if("/logout".equals(path) && App.ACADEMY.toString().equals(CodecUtil.base64Decode(appName)))
            {
                return Boolean.TRUE;
            }
        }
        catch(Exception e)
        {
            s_logger.error("Failed to check whether its Academy servlet URL - " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    public static final String GC_INDEX_PAGE = "/gc-index.jsp";
    public static final String INDEX_PAGE = "/index.jsp";
    public static final String FT_INDEX_PAGE = "/ft-index.jsp";
    public static final String GC_REPORT_PAGE = "/diamondgc-report.jsp";
    public static final String FT_REPORT_PAGE = "/ft-thread-report.jsp";
    public static final String FT_REPORT_MULTI_PAGE = "/ft-thread-report-multi.jsp";
    public static final String HEAP_REPORT_PAGE = "/heap-report-wc.jsp";
    public static final String HEAP_INDEX_PAGE = "/heap-index.jsp";
    public static final String FT_THREAD_REPORT_PAGE = "/threads.jsp";
    public static final String FT_SAME_STATE_REPORT_PAGE = "/same-state-threads.jsp";
    public static final String FT_CALL_TREE_REPORT_PAGE = "/ft-full-call-tree.jsp";
    public static final String YC_INDEX_PAGE = "/yc-index.jsp";
    public static final String YC_CALENDAR_PAGE = "/yc-dashboard-calendar.jsp";
    public static final String GC_PRICING_PAGE = "/pricing.jsp";
    public static final String FT_PRICING_PAGE = "/ft-pricing.jsp";
    /**
     * Its builder reads the page constants above. They are compile-time constants and are inlined,
     * so static initialization order does not affect the set.
     */
    private static final Map<String, Boolean> hotJarPagesPages = buildHotJarTrackingPages();

    /**
     * Install kind is checked before the path, so enterprise, enterprise hosted and trial installs
     * never get the script, even on listed pages.
     */
    public static boolean displayHotJarScript(HttpServletRequest request)
    {
        try
        {
            String path = request.getServletPath();
            if(isEnterprise() || isEnterpriseHosted() || isTrial())
            {
                return Boolean.FALSE;
            }

            if(hotJarPagesPages.containsKey(path))
            {
                return Boolean.TRUE;
            }
        }
        catch(Exception e)
        {
            s_logger.error("Failed to display hot jar script: " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * Some pages are listed by literal path rather than by constant. The academy course page is
     * absent here, although it is in the academy page set.
     */
    private static Map<String, Boolean> buildHotJarTrackingPages()
    {
        Map<String, Boolean> map = new HashMap<String, Boolean>();
        map.put(INDEX_PAGE, Boolean.TRUE);
        map.put(GC_INDEX_PAGE, Boolean.TRUE);
        map.put(GC_REPORT_PAGE, Boolean.TRUE);
        map.put(FT_INDEX_PAGE, Boolean.TRUE);
        map.put(FT_REPORT_PAGE, Boolean.TRUE);
        map.put(FT_REPORT_MULTI_PAGE, Boolean.TRUE);
        map.put(FT_THREAD_REPORT_PAGE, Boolean.TRUE);
        map.put(FT_SAME_STATE_REPORT_PAGE, Boolean.TRUE);
        map.put(FT_CALL_TREE_REPORT_PAGE, Boolean.TRUE);
        map.put(HEAP_INDEX_PAGE, Boolean.TRUE);
        map.put(HEAP_REPORT_PAGE, Boolean.TRUE);
        map.put(YC_INDEX_PAGE, Boolean.TRUE);
        map.put(YC_CALENDAR_PAGE, Boolean.TRUE);
        map.put("/java-performance-training.jsp", Boolean.TRUE);
        map.put("/ac-checkout.jsp", Boolean.TRUE);
        map.put(GC_PRICING_PAGE, Boolean.TRUE);
        map.put(FT_PRICING_PAGE, Boolean.TRUE);
        return map;
    }
}
