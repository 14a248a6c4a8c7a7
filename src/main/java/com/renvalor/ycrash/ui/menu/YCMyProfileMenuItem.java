/*
 * Defines the account dropdown entries shown under the UserAvatar item. buildMenu iterates the
 * constants in declaration order, calls build for each, and keeps only visible items. Profile,
 * Teams and AppSettings are always visible with fixed page URLs. Logout appears only with a
 * session user, and its URL tells the logout endpoint which app the request came from.
 */
package com.renvalor.ycrash.ui.menu;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import com.renvalor.entity.MenuItem;
import com.renvalor.entity.MenuItemType;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * 
 * <p>
 * Account menu option menu
 * Visible if user session is found
 * </p>
 * 
 */
public enum YCMyProfileMenuItem implements MenuItemType {

	/**
	 * Declaration order is the order the dropdown lists these entries.
	 */
	Profile     	("My Profile"),
	Teams          ("My Teams"),
	AppSettings     ("App Settings"),
	Logout		("Logout")
	
	;
	
	private String uiText; 
	/**
	 * Every constant uses the one-argument constructor, so isModal is always FALSE and menuId is
	 * "".
	 */
	private Boolean isModal;
	private String  menuId;
	
	YCMyProfileMenuItem(String uiText) {
		this(uiText, FALSE, "");
	}
	
	YCMyProfileMenuItem(String _uiText, Boolean _isModal, String menuId) {
		
		this.uiText = _uiText;
		this.isModal = _isModal;
		this.menuId = menuId;
		
	}
	
	/**
	 * Return user's configuration menu choosable options to be rendered
	 */
	public static List<MenuItem> buildMenu(HttpServletRequest request) {
		
		// Sized to the constant count, the most items that can be kept.
		List<MenuItem> result = new ArrayList<MenuItem>(YCMyProfileMenuItem.values().length);
		
		for (YCMyProfileMenuItem ycMyProfileMenuItem : YCMyProfileMenuItem.values()) {

			MenuItem menuItem = ycMyProfileMenuItem.build( request);
			
			if(menuItem.display()) {
				result.add( menuItem);
			}
		}
		
		return result;
	}
	
	/**
	 * Return this YCMyProfileMenuItem enum built into yc menu item action bean with all
	 * required actions necessary to build markup.
	 * */
	public MenuItem build(HttpServletRequest request) {

		boolean isDisplay = FALSE;
		String 	targetURL = null;
		String newTab = "";
		
		switch( this) {
			
			case Profile:
				
				isDisplay = TRUE;
				// The prefix is concatenated directly, unlike the getURLWithPrefix call used for
				// Logout.
				targetURL = TextUtil.getUrlPrefix(request) + "yc-my-profile.jsp";
				break;
		
			case Teams:
				
				isDisplay = TRUE;
				targetURL = TextUtil.getUrlPrefix(request) + "yc-my-team.jsp";
				
				break;
		
			case AppSettings:
			
				isDisplay = TRUE;
				targetURL = TextUtil.getUrlPrefix(request) + "yc-app-settings.jsp";
			
				break;
					
			case Logout:
				
				// The only entry whose visibility depends on the session. The URL below is still
				// computed when it is hidden.
				if(request.getSession().getAttribute("user") != null) {
					isDisplay = TRUE;
				}
				
				// Defaults to App.YC, Base64-encoded. On academy pages it is replaced with
				// App.ACADEMY, so the "a" parameter names the calling app.
				String param = "?a=" + CodecUtil.base64Encode(App.YC.toString());
				if (AppOffering.isAcademyAppPages(request)) {
					param = "?a=" + CodecUtil.base64Encode(App.ACADEMY.toString());
				}
				
				targetURL = TextUtil.getURLWithPrefix(request, "./logout") + param;
				break;
				
			default:
				break;
		}
		
		// This four-argument MenuItem has no submenu or CSS class, and newTab is always "" here.
		return new MenuItem(	this
							, 	isDisplay
							, 	targetURL
							,	newTab);
	}

	@Override
	public String uiText() {
		return uiText;
	}

	@Override
	public boolean widget() {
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
	public String menuId() {
		return menuId;
	}

	@Override
	public boolean profileMenu() {
		// FALSE, so none of these entries is marked as a profile menu.
		return FALSE;
	}
	
	@Override
	public boolean coolToolImages() {
		return false;
	}
	
}
