package com.renvalor.entity;

import java.util.List;

/**
 * A menu entry built for one request: its type, whether it shows, its link, its submenu, the
 * target attribute text (e.g. target="_blank") and the class attribute text.
 */
public class MenuItem {

	private MenuItemType type;
	private boolean display;
	private String targetURL;
	private List<MenuItem> subMenu;
	private String newTab;
	private String cssClass;

	public MenuItem(MenuItemType type, boolean display, String targetURL, List<MenuItem> subMenu, String newTab, String cssClass) {
		this.type = type;
		this.display = display;
		this.targetURL = targetURL;
		this.subMenu = subMenu;
		this.newTab = newTab;
		this.cssClass = cssClass;
	}

	public MenuItem(MenuItemType type, boolean display, String targetURL, String newTab) {
		this(type, display, targetURL, null, newTab, "");
	}

	public Boolean display() { return display; }
	public MenuItemType getType() { return type; }
	public String getTargetURL() { return targetURL; }
	public List<MenuItem> getSubMenu() { return subMenu; }
	public String getNewTab() { return newTab; }
	public String getCssClass() { return cssClass; }
}
