/*
 * Defines the Cool Tools submenu as one enum constant per analyzer page, listed in declaration
 * order. buildMenu turns each constant into a MenuItem that opens in a new tab. The MenuItemType
 * flags are fixed per type: every item has an empty menu id, is neither widget, modal nor profile
 * menu, and asks for tool images.
 */
package com.renvalor.ycrash.ui.menu;

import com.renvalor.entity.MenuItem;
import com.renvalor.entity.MenuItemType;
import com.renvalor.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Submenu of Cool Tools: the analyzers of the suite, each shown with its image.
 */
public enum YCCoolToolsMenuItem implements MenuItemType {

	/**
	 * The second argument is a page path within this application, not a full link; buildMenu
	 * prefixes it per request.
	 */
	GCLogAnalyzer		("GC Log Analyzer", 		"gc-index.jsp"),
	ThreadDumpAnalyzer	("Thread Dump Analyzer", 	"ft-index.jsp"),
	HeapDumpAnalyzer	("Heap Dump Analyzer", 		"heap-index.jsp"),
	TopAnalyzer			("Top Analyzer", 			"yc-top-analyzer.jsp")
	;

	private String uiText;
	private String page;

	YCCoolToolsMenuItem(String uiText, String page) {
		this.uiText = uiText;
		this.page = page;
	}

	/**
	 * One MenuItem per constant, in values() order. Each page goes through
	 * TextUtil.getURLWithPrefix with the current request, and the target attribute opens it in a
	 * new tab.
	 */
	public static List<MenuItem> buildMenu(HttpServletRequest request) {
		List<MenuItem> result = new ArrayList<MenuItem>(values().length);
		for (YCCoolToolsMenuItem item : values()) {
			result.add(new MenuItem(item, true, TextUtil.getURLWithPrefix(request, item.page), "target=\"_blank\""));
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

	/**
	 * True here and false for the Resources submenu, which is what separates the two menus'
	 * rendering.
	 */
	@Override
	public boolean coolToolImages() {
		return true;
	}
}
