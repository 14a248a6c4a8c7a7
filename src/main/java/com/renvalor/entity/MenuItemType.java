package com.renvalor.entity;

/**
 * A kind of menu entry; its constants are built into MenuItems per request.
 */
public interface MenuItemType {

	String uiText();

	String menuId();

	boolean widget();

	boolean isModal();

	boolean profileMenu();

	boolean coolToolImages();
}
