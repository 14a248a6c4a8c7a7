/*
 * Defines the Resources submenu as one enum constant per external page, each turned by buildMenu
 * into a MenuItem that opens in a new tab. Unlike the Cool Tools menu, the stored link is used as
 * it is, with no request prefix. Every MenuItemType flag is constant: empty menu id, no widget,
 * modal, profile menu or tool images.
 */
package com.renvalor.ycrash.ui.menu;

import com.renvalor.entity.MenuItem;
import com.renvalor.entity.MenuItemType;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Submenu of Resources: documentation and blog, opened in a new tab.
 */
public enum YCResourcesMenuItem implements MenuItemType {

	/**
	 * Full absolute links, passed to MenuItem unchanged.
	 */
	Documentation	("Documentation", 	"https://docs.product.example/"),
	Blog			("Blog", 			"https://blog.vendor.example/")
	;

	private String uiText;
	private String url;

	YCResourcesMenuItem(String uiText, String url) {
		this.uiText = uiText;
		this.url = url;
	}

	/**
	 * Items come out in declaration order, each with the target attribute for a new tab.
	 */
	public static List<MenuItem> buildMenu(HttpServletRequest request) {
		List<MenuItem> result = new ArrayList<MenuItem>(values().length);
		for (YCResourcesMenuItem item : values()) {
			result.add(new MenuItem(item, true, item.url, "target=\"_blank\""));
		}
		return result;
	}

	@Override
	public String uiText() {
		return uiText;
	}

	@Override
	public String menuId() {
		return "";
	}

	@Override
	public boolean widget() {
		return false;
	}

	@Override
	public boolean isModal() {
		return false;
	}

	@Override
	public String toString() {
		return uiText;
	}

	@Override
	public boolean profileMenu() {
		return false;
	}

	@Override
	public boolean coolToolImages() {
		return false;
	}
}
