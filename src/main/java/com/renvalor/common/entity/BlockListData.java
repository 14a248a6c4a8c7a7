package com.renvalor.common.entity;

/**
 * An e-mail domain that may not register (table block_list).
 */
public class BlockListData {

	private String badDomainName;

	public String getBadDomainName() { return badDomainName; }
	public void setBadDomainName(String badDomainName) { this.badDomainName = badDomainName; }
}
