/*
 * Fixed list of logo entries, each pairing an image file name with the alt text shown for it; both
 * values are set once in the private constructor and only read afterwards.
 */
package com.renvalor.framework.entity;

public enum FTCustomerLogo {
	EBAY("ebay-logo.png","Ebay"),
	MICROSOFT("microsoft-logo.png","Microsoft"),
	PAYPAL("paypal-logo.png","Paypal"),
	ADOBE("adobe-logo.png","Adobe"),
	SALESFORCE("salesforce-logo.png","Salesforce"),
	WALMART("walmart-logo.png","Walmart"),
	IKEA("ikea-logo.png","Ikea"),
	BESTBUY("best-buy-logo.png","Best Buy"),
	ORACLE("oracle-logo.png","Oracle"),
	HOMEDEPOT("homedepot-logo.png","Homedepot"),
	IBM("ibm-logo.png","IBM"),
	NORDSTROM("nordstrom-logo.png","Nordstrom"),
	TARGET("target-logo.png","Target"),
	HP("hp-logo.png","HP");

	private String fileName;
	private String alt;
	
	private FTCustomerLogo(String fileName, String alt){
		this.fileName = fileName;
		this.alt = alt;
	}
	
	public String getFileName(){
		return this.fileName;
	}
	
	public String getAlt(){
		return this.alt;
	}
}
