/*
 * Resolves the per-request application settings that the UI needs: whether dumps can be
 * downloaded, the headline, heap-data masking and report deletion. On dashboard or receiver
 * instances, each getter first reads a YCAppsettings object from session attribute "ycappSettings"
 * and otherwise loads the organisation's row through YCAppSettingsDAO. The three property getters
 * also check, and usually fill, their own session cache in between. Enterprise or free offerings
 * use fixed values, system properties or HeadlineManager instead. Every getter catches exceptions,
 * logs them and returns a fallback rather than throwing.
 */
package com.renvalor.yccloud.util;

import com.renvalor.framework.headline.HeadlineManager;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TextUtil;
import com.renvalor.yccloud.dao.YCAppSettingsDAO;
import com.renvalor.yccloud.entity.AppSettingsProperty;
import com.renvalor.yccloud.entity.YCAppsettings;
import com.renvalor.yccloud.servlet.YCCloudAddTeamMemberServlet;
import com.renvalor.ycrash.orchestrator.DumpMan;
import com.renvalor.ycrash.storage.StoreMan;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AppSettingsUtil {
	
	private static final Logger s_logger = LogManager.getLogger(AppSettingsUtil.class);
	
	/**
	 * Session keys under which the property getters cache their resolved AppSettingsProperty. Once
	 * an entry is cached, later calls in the same session return it without a database read until
	 * the attribute is replaced or removed.
	 */
	public static final String HEADLINE_SESSION = "headline";
	public static final String DOWNLOAD_SESSION = "download";
	public static final String DELETE_SESSION = "delete";
	public static final String MASK_DATA_SESSION = "maskdata";
	
	/**
	 * Returns true only when downloading is enabled and the dump file for this request exists in
	 * the store. Any exception, including failure to build the StoreMan, yields false.
	 */
	public static Boolean getDownloadDumpStatus(HttpServletRequest request) {
		Boolean isdownloadDumpEnabled = Boolean.FALSE;
		HttpSession session = request.getSession();
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			if (CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance()) {
				YCAppsettings ycAppSettings = (YCAppsettings) session.getAttribute("ycappSettings");
				if (ycAppSettings != null) {
					isdownloadDumpEnabled = ycAppSettings.getDownloadDumpStatus();
				} else {
					// No session settings are present here, so the organisation row is read again
					// on every call; this method caches nothing.
					YCAppsettings selectByOrgId = new YCAppSettingsDAO().selectByOrgId(CloudUtil.getOrg(request).getOrgId());
					if (selectByOrgId != null) {
						isdownloadDumpEnabled = selectByOrgId.getDownloadDumpStatus();
					}
				}
			}
			// The "downloadDumps" system property enables dump download regardless of stored settings
			if (StringUtil.isValid(System.getProperty("downloadDumps")) && System.getProperty("downloadDumps").equalsIgnoreCase("true")) {
				isdownloadDumpEnabled = Boolean.TRUE;
			}

			// Unboxing a null status from the settings throws NullPointerException, which the
			// catch turns into false.
			if (isdownloadDumpEnabled) {
				String dumpsFilePath = DumpMan.dumpsFilePath(request);
				boolean doesFileExist = storeMan.doesFileExist(dumpsFilePath);
				return doesFileExist;
			}
		} catch (Exception e) {
			s_logger.error("Failed to compute isDownloadDumpsForCloud: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}
	
	/**
	 * Session settings win over the HEADLINE_SESSION cache, which wins over the database. A
	 * missing organisation row gives status false with a null value, and that result is cached
	 * too. When no branch applies, the caller gets an AppSettingsProperty whose fields were never
	 * set.
	 */
	public static AppSettingsProperty getHeadlineProperty(HttpServletRequest request) {
		AppSettingsProperty appSettingsProperty = null;		
		HttpSession session = request.getSession();
		try {
			appSettingsProperty = new AppSettingsProperty();
			if (CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance()) {
				YCAppsettings ycAppSettings = (YCAppsettings) session.getAttribute("ycappSettings");
				if (ycAppSettings != null) {
					appSettingsProperty.setStatus(ycAppSettings.getHeadLineStatus());
					appSettingsProperty.setValue(ycAppSettings.getHeadLineStatusText());
					return appSettingsProperty;
				}
				
				// This reassignment means that, if the database lookup below throws, the method
				// returns null instead of an empty property.
				appSettingsProperty = (AppSettingsProperty) session.getAttribute(HEADLINE_SESSION);
				if (appSettingsProperty != null) {
					return appSettingsProperty;
				}
				YCAppsettings selectByOrgId = new YCAppSettingsDAO().selectByOrgId(CloudUtil.getOrg(request).getOrgId());
				AppSettingsProperty appSettings = new AppSettingsProperty();
				if (selectByOrgId != null) {
					appSettings.setStatus(selectByOrgId.getHeadLineStatus());
					appSettings.setValue(selectByOrgId.getHeadLineStatusText());
				} else {
					appSettings.setStatus(Boolean.FALSE);
					appSettings.setValue(null);
				}
				session.setAttribute(HEADLINE_SESSION, appSettings);
				return appSettings;
			} else if (AppOffering.isEnterprise() || AppOffering.isFree()) {
				//Free or EE mode
				appSettingsProperty.setStatus(Boolean.TRUE);
				appSettingsProperty.setValue(HeadlineManager.headline(request));
				return appSettingsProperty;
			}
		} catch (Exception e) {
			s_logger.error("Failed to compute getHeadlineProperty: " + ExceptionUtil.getDetails(e));
		}
		return appSettingsProperty;
	}
	
	/**
	 * Follows the same lookup order as getHeadlineProperty, using MASK_DATA_SESSION. A missing
	 * organisation row means masking is on with value "0". Enterprise or free offerings take the
	 * value from the maskData system property when it is set, else "0".
	 */
	public static AppSettingsProperty getMaskProperty(HttpServletRequest request) {
		AppSettingsProperty appSettingsProperty = null;
		HttpSession session = request.getSession();
		try {
			appSettingsProperty = new AppSettingsProperty();
			if (CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance()) {
				YCAppsettings ycAppSettings = (YCAppsettings) session.getAttribute("ycappSettings");
				if (ycAppSettings != null) {
					appSettingsProperty.setStatus(ycAppSettings.getMaskHeapDataStatus());
					appSettingsProperty.setValue(ycAppSettings.getMaskHeapDataText());
					return appSettingsProperty;
				}
				// If the database call below throws after this assignment, the method returns
				// null.
				appSettingsProperty = (AppSettingsProperty) session.getAttribute(MASK_DATA_SESSION);
				if (appSettingsProperty != null) {
					return appSettingsProperty;
				}
				AppSettingsProperty appSettings = new AppSettingsProperty();	
				YCAppsettings selectByOrgId = new YCAppSettingsDAO().selectByOrgId(CloudUtil.getOrg(request).getOrgId());
				if (selectByOrgId != null) {
					appSettings.setStatus(selectByOrgId.getMaskHeapDataStatus());
					appSettings.setValue(selectByOrgId.getMaskHeapDataText());
				} else {
					appSettings.setStatus(Boolean.TRUE);
					appSettings.setValue("0");
				}
				session.setAttribute(MASK_DATA_SESSION, appSettings);
				return appSettings;
			} else if (AppOffering.isEnterprise() || AppOffering.isFree()) {
				if (StringUtil.isValid(System.getProperty("maskData"))) {
					appSettingsProperty.setStatus(Boolean.TRUE);
					appSettingsProperty.setValue(System.getProperty("maskData"));
				} else {
					appSettingsProperty.setStatus(Boolean.TRUE);
					appSettingsProperty.setValue("0");
				}
				return appSettingsProperty;
			}
		} catch(Exception e) {
			s_logger.error("Failed to compute getMaskPercentageStatus: " + ExceptionUtil.getDetails(e));
		}
		return appSettingsProperty;
	}
	
	/**
	 * The status mirrors the stored delete flag. The value is set to a modal identifier only when
	 * the caller's role is allowed by the admin/member access text. The checks are substring
	 * matches: admins need "Admin" or "All", non-admins need "Member" or "All". For example,
	 * access "Member" with an admin caller leaves status true and the value unset.
	 */
	public static AppSettingsProperty getDeleteReportProperty(HttpServletRequest request) {
		AppSettingsProperty appSettingsProperty = null;
		HttpSession session = request.getSession();
		try {
			appSettingsProperty = new AppSettingsProperty();
			if (CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance()) {
				YCAppsettings ycAppSettings = (YCAppsettings) session.getAttribute("ycappSettings");
				if (ycAppSettings != null) {
					// Unboxing a null flag throws NullPointerException; the catch then reports
					// status false.
					boolean isDeleteEnabled = ycAppSettings.getDeleteReportStatus();
					appSettingsProperty.setStatus(ycAppSettings.getDeleteReportStatus());
					if (!isDeleteEnabled) {
						appSettingsProperty.setValue(null);
						return appSettingsProperty;
					}
					String access = ycAppSettings.getAdminMemberAccess();
					boolean admin = YCCloudAddTeamMemberServlet.isAdmin(request);
					// Blank access text returns status true with no modal value, so no role may
					// delete.
					if (!StringUtil.isValid(access)) {
						return appSettingsProperty;
					}
					
					if ((admin && access.contains("Admin")) || (admin && access.contains("All")) 
							|| (access.contains("Member") && !admin) 
							|| (access.contains("All") && !admin)) {
						appSettingsProperty.setValue("yc-pe-modal-delete-report");
					}
					return appSettingsProperty;
				}
				// The session cache is consulted only after the "ycappSettings" branch, so that
				// object's access rules always take precedence.
				appSettingsProperty = (AppSettingsProperty) session.getAttribute(DELETE_SESSION);
				if (appSettingsProperty != null) {
					return appSettingsProperty;
				}
				YCAppsettings selectByOrgId = new YCAppSettingsDAO().selectByOrgId(CloudUtil.getOrg(request).getOrgId());
				AppSettingsProperty appSettings = new AppSettingsProperty();
				if (selectByOrgId != null) {
					boolean isDeleteEnabled = selectByOrgId.getDeleteReportStatus();
					appSettings.setStatus(selectByOrgId.getDeleteReportStatus());
					if (!isDeleteEnabled) {
						appSettings.setValue(null);
						return appSettings;
					}							
					String access = selectByOrgId.getAdminMemberAccess();
					boolean admin = YCCloudAddTeamMemberServlet.isAdmin(request);
					if (!StringUtil.isValid(access)) {
						return appSettings;
					}
					if ((admin && access.contains("Admin")) || (admin && access.contains("All")) 
							|| (access.contains("Member") && !admin) 
							|| (access.contains("All") && !admin)) {
						appSettings.setValue("yc-pe-modal-delete-report");
					}
					// Only a result built from an existing row reaches the session cache. The
					// early returns for a disabled flag or blank access, and the missing-row case,
					// are recomputed on each call.
					session.setAttribute(DELETE_SESSION, appSettings);
					return appSettings;
				} else {
					appSettings.setStatus(Boolean.FALSE);
					appSettings.setValue(null);
					return appSettings;
				}
			} else if (AppOffering.isEnterprise() || (AppOffering.isFree() && !CloudUtil.isDashboardInstance() 
					&& !AppOffering.isEnterprise())) {
				//Free or EE mode
				appSettingsProperty.setStatus(Boolean.TRUE);
				// Enterprise and free deployments get a different modal identifier and no role
				// check.
				appSettingsProperty.setValue("yc-ee-modal-delete-report");
				return appSettingsProperty;
			}
		} catch(Exception e) {
			s_logger.error("Failed to compute getDeleteReportStatus: " + ExceptionUtil.getDetails(e));
			// The null check covers a failure after the session-cache reassignment left the
			// variable null, so callers still receive an object with status false.
			if (appSettingsProperty == null) {
				appSettingsProperty = new AppSettingsProperty();
			}
			appSettingsProperty.setStatus(Boolean.FALSE);
		}
		return appSettingsProperty;
	}
	
	/**
	 * Takes the text before the first "%" and, if it is numeric, returns it as a percentage capped
	 * at 100. For example, "75%" gives 75.0, "150%" gives 100.0 and "abc%" gives null. A null
	 * value throws NullPointerException at the split.
	 */
	public static Double getMaskpercentageValue(String value, HttpServletRequest request) {
		Double maskPercentage = null;		
		String[] maskVal = value.split("%");
		if (StringUtil.isValid(maskVal[0]) && TextUtil.isNumeric(maskVal[0])) {
			maskPercentage = Double.parseDouble(maskVal[0]) > 100 ? 100 : Double.parseDouble(maskVal[0]);
			return maskPercentage;
		}
		return maskPercentage;			
	}
}
