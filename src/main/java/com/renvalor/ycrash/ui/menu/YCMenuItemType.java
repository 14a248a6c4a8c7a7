/*
 * Defines the top-level site menu, one constant per entry, in display order. buildMenu walks
 * values(), asks each constant to build itself for the current request, and keeps only entries
 * marked visible. build decides visibility, target URL, tab and CSS from the offering, the session
 * "user" attribute and the servlet path. Some entries attach child lists from YCCoolToolsMenuItem,
 * YCResourcesMenuItem or YCMyProfileMenuItem. The static helpers separately choose the avatar
 * image and right-side menu behaviour from the request.
 */
package com.renvalor.ycrash.ui.menu;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import com.renvalor.academy.util.AcademyUtil;
import com.renvalor.entity.MenuItem;
import com.renvalor.entity.MenuItemType;
import com.renvalor.common.entity.User;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.TextUtil;
import com.websina.license.LicenseManager;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>Parent UI menu data.
 * </p>
 * 
 * <p>On going to add new menu option in ycrash app ?
 * add menu type here
 * </p>
 */
public enum YCMenuItemType implements MenuItemType {

	//Dashboard is hidden when no user is logged in on the free offering
	Dashboard 		("Dashboard", 		FALSE, "dashboard"),
	/**
	 * Home, Blog and SignIn have no case in build, so they fall to default, stay hidden and are
	 * dropped by buildMenu.
	 */
	Home 			("Home", 			FALSE, "academyhome"),
	CoolTools 		("Cool Tools", 		FALSE, "cooltools"),
	/**
	 * The explicit fourth argument equals what the three-argument constructor would pass, so
	 * profileMenu is false.
	 */
	Resources 		("Resources", 		FALSE, "resources", FALSE),
	MyCourse 		("My Course", 		FALSE, "mycourse"),
	Training 		("Training", 		FALSE, "training"),	
	Blog 			("Blog", 			FALSE, "blog"),
	
	//Hidden in academy app, hidden when user session is valid
	Pricing			("Pricing", 		FALSE, "pricing"),
	
	SignIn 			("Sign In", 		TRUE,  ""),	

	//Visible only in academy app when user session is found but is not paid
	BuyCourse 		("Start Course", 	FALSE, "buycourse"),
	
	//Profile submenu accessible when user session is found
	UserAvatar		("My Account", 		FALSE, "dropdown",TRUE),

	/**
	 * The one-argument constructor gives a non-modal item with an empty menuId and profileMenu
	 * false.
	 */
	CloseSession	("Close Session"),

	;

	private String 	uiText; 
	private Boolean 	isModal;
	private String  	menuId;
	
	private Boolean profileMenu;

	private static final Logger s_logger = LogManager.getLogger(YCMenuItemType.class);

	/**
	 * Constructors chain down to the four-argument form, which is the only one that assigns
	 * fields.
	 */
	YCMenuItemType(String uiText) {
		this(uiText, FALSE, "");
	}

	YCMenuItemType(String _uiText, Boolean _isModal, String menuId) {
		this(_uiText,_isModal,menuId,false);

	}

	YCMenuItemType(String _uiText, Boolean _isModal, String menuId,Boolean profileMenu) {
		uiText 	= _uiText;
		isModal = _isModal;
		this.menuId = menuId;
		this.profileMenu = profileMenu;
	}

	/**
	 * Return user's simple menu configuration options to be displayed on page.
	 */
	public static List<MenuItem> buildMenu(HttpServletRequest request) {

		// Capacity is the number of constants, an upper bound because hidden items are skipped.
		List<MenuItem> result = new ArrayList<MenuItem>(YCMenuItemType.values().length);

		// values() keeps declaration order, so reordering constants reorders the rendered menu.
		for (YCMenuItemType ycMenuItem : YCMenuItemType.values()) {

			MenuItem menuItem = ycMenuItem.build( request);

			if(menuItem.display()) {
				result.add( menuItem);
			}
		}

		return result;
	}

	public static String isUserAvatarFromTopAnalyzer(HttpServletRequest request) {
		try {
			// Returns an image file name, not a boolean: the top-analyzer icon on the three
			// top-analyzer pages, otherwise the standard icon, which is also the fallback after a
			// logged exception.
			return isTopAnalyzer(request) ? TOP_ANALYZER_USER_AVATAR :  YCRASH_USER_AVATAR;
		} catch (Exception e) {
			s_logger.error("Failed in isUserAvatarFromTopAnalyzer: " + ExceptionUtil.getDetails(e));
		}
		return YCRASH_USER_AVATAR;
	}

	/**
	 * Checks run in priority order. Enterprise always gets TRUE, and a dashboard instance gets
	 * TRUE only with a session user. Otherwise a missing license file gives TRUE, and every other
	 * case or exception gives FALSE.
	 */
	public static Boolean isRightSideMenuItem(HttpServletRequest request) {
		try {
			if (AppOffering.isEnterprise()) {
				return TRUE;
			} else if (CloudUtil.isDashboardInstance()) {
				// getSession() with no argument creates a session when none exists, so this call
				// never returns null.
				return request.getSession().getAttribute("user") != null;
			} else if (!LicenseManager.getInstance().isLicenseFileFound()) {
				return TRUE;
			}
		} catch (Exception e) {
			s_logger.error("rightSideMenuItemsInTopAnalyzer : " + ExceptionUtil.getDetails(e));
		}
		return FALSE;
	}

	public static Boolean isHidingMenuItemsInCheckoutPage(HttpServletRequest request) {
		// TRUE only on the checkout page with no session user.
		if (request.getServletPath().contains("/ac-checkout.jsp") && request.getSession().getAttribute("user") == null) {
			return TRUE;
		}
		return FALSE;
	}

	public static Boolean isTopAnalyzer(HttpServletRequest request) {
		String requestURI = request.getRequestURI();
		try {
			// If the request URI is null, contains throws, and that exception is logged and yields
			// FALSE.
			return requestURI.contains("yc-top-analyzer.jsp")
					|| requestURI.contains("yc-report-top-public.jsp")
					|| requestURI.contains("yc-top-analyzer-internal.jsp")?TRUE
					:FALSE;
		} catch (Exception e) {
			s_logger.error("Failed in isTopAnalyzer : " + ExceptionUtil.getDetails(e));
		}
		return FALSE;
	}
	/**
	 * Return this YCMenuItemType enum built into yc menu item action bean with all
	 * required actions necessary to build markup.
	 * */
	public MenuItem build(HttpServletRequest request) {

		// Starts hidden, so any case that does not set it leaves the item out of buildMenu's
		// result.
		boolean isDisplay = FALSE;
		String 	targetURL = null;
		List<MenuItem> subMenu 	 = null;
		String newTab = "";
		String cssClass = "";

		// Read once for the cases that use it, while other cases re-read the same attribute
		// directly.
		User user = (User)request.getSession().getAttribute("user");
		
		switch( this) {
		
			case Dashboard:	
				// On the free offering with no user, or on any academy page, the item stays hidden
				// with no URL.
				if (AppOffering.isFree() && user == null) {
					isDisplay = FALSE;
				} else if(AppOffering.isAcademyAppPages(request)){
					isDisplay = FALSE;
				} else {
					isDisplay = TRUE;
					targetURL = TextUtil.getURLWithPrefix(request, "yc-dashboard-calendar.jsp");
				}
				break;
		
			case MyCourse:

				if(AppOffering.isAcademyAppPages(request)
						&&  AcademyUtil.isPaidUser(request))  {
					isDisplay = TRUE;
					// The leading "." makes the prefixed path relative to the current location.
					targetURL = "." + TextUtil.getURLWithPrefix(request, "/ac-course-java-performance.jsp");
				} 

				break;
				
			case CoolTools:

				if ((AppOffering.isAcademyAppPages(request) && !request.getServletPath().contains("ac-checkout.jsp")) ||
						(AppOffering.isFree() && request.getSession().getAttribute("user") == null)) {
					isDisplay = TRUE;
				}
				
				//Menu item can be a parent with children
				subMenu = YCCoolToolsMenuItem.buildMenu(request);
				
				break;
				
			case Resources:	
				// Hidden only on the checkout page, and no submenu is built there.
				if(request.getServletPath().contains("/ac-checkout.jsp")) {
					isDisplay = FALSE;
				} else {
					isDisplay = TRUE;
					subMenu = YCResourcesMenuItem.buildMenu(request);
				}
				break;
				
			case Training:
				
				//Hidden on academy pages other than the training page
				if(AppOffering.isAcademyAppPages(request) 
						&& !"/java-performance-training".contains(request.getServletPath())) {
					isDisplay = FALSE;
				} else {
					isDisplay = TRUE;
					// Absolute external URL, opened in a new tab through the target attribute.
					targetURL = "https://ycrash.io/java-performance-training";
					newTab = "target=\"_blank\"";
				}

				break;

			case UserAvatar:
				
				if(request.getSession().getAttribute("user") != null) {
					isDisplay = TRUE;
					subMenu = YCMyProfileMenuItem.buildMenu(request);
				}
				
				break;
				
			case BuyCourse:
				
					// All four conditions must hold: an academy page, a session user, not the
					// checkout page, and an unpaid user.
					if(AppOffering.isAcademyAppPages(request) 
							&& request.getSession().getAttribute("user") != null
							&& !request.getServletPath().contains("/ac-checkout.jsp")
							&& !AcademyUtil.isPaidUser(request))  {

						isDisplay = TRUE;
						targetURL = TextUtil.getURLWithPrefix(request, "ac-checkout.jsp");
						cssClass = "class=\"btn-web btn-fill-primary\"";
					}
			
				break;
					
			case Pricing :

				//Pricing menu item is displayed only outside academy, on the free offering, without a user session
				if (!AppOffering.isAcademyAppPages(request)
				&& AppOffering.isFree() && user == null) {
					isDisplay = TRUE;
					targetURL = TextUtil.getURLWithPrefix(request, "yc-pricing.jsp");
					newTab = "target=\"_blank\"";
				}
				
				break;
						
			case CloseSession:

				// Visibility is delegated, but the logout URL is built regardless. It is the
				// prefixed "./logout" plus "?p=ty&a=" plus the Base64 form of App.YC.toString().
				isDisplay = AppOffering.displayCloseSessionInMenuItem(request);
				
				targetURL = TextUtil.getURLWithPrefix(request, "./logout") + "?" 
						+ "p=ty" + "&" 
						+ "a" + "=" + CodecUtil.base64Encode(App.YC.toString());

				break;

			default:
				break;
		}

		
		// The six-argument MenuItem carries the submenu and CSS class, which stay null and ""
		// unless a case set them.
		MenuItem item = new MenuItem(	this
									, 	isDisplay
									, 	targetURL
									, 	subMenu
									, 	newTab 
									,	cssClass);

		return item;
	}

	@Override
	public String uiText() {
		return uiText;
	}

	@Override
	public String menuId() {
		return menuId;
	}

	@Override
	public boolean widget() {
		// Top-level entries are never widgets and never show cool-tool images.
		return false;
	}

	@Override
	public boolean isModal() {
		return isModal;
	}

	@Override
	public String toString() {
		return uiText;
	}

	@Override
	public boolean profileMenu() {
		return profileMenu;
	}

	@Override
	public boolean coolToolImages() {
		return false;
	}

	/**
	 * Image names returned by isUserAvatarFromTopAnalyzer.
	 */
	public static final String TOP_ANALYZER_USER_AVATAR = "ycrash-top-icon-profile.svg";
	public static final String YCRASH_USER_AVATAR = "icon-profile.svg";
	
}
