package com.renvalor.heaphero.api.pojo;

/**
 * One detail page of a report entry (a large class or object, a leak suspect): its title and its
 * HTML content.
 */
public class PageDetail {
	public String title;
	public String content;
}
