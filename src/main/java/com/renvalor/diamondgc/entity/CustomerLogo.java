package com.renvalor.diamondgc.entity;

/**
 * Fixed set of constants, each pairing an image file name with a second string that is returned by
 * getAlt. Both values are set once by the constructor and read back through the two getters. No
 * method in this enum changes them.
 */
public enum CustomerLogo {

	/**
	 * File names are written out for each constant rather than derived from the constant name, so
	 * the two need not match; one file name lacks the -logo suffix the others carry. Renaming a
	 * constant does not change its file.
	 */
	BAIDU("baidu-logo.png","Baidu"),
	IBM("ibm-logo.png","IBM"),
	PAYPAL("paypal-logo.png","Paypal"),
	WALMART("walmart-logo.png","Walmart"),
	ADOBE("adobe-logo.png","Adobe"),
	SALESFORCE("salesforce-logo.png","Salesforce"),
	ORACLE("oracle-logo.png","Oracle"),
	HP("hp-logo.png","HP"),
	BESTBUY("best-buy-logo.png","Best Buy"),
	SAMSUNG("samsung-logo.png","Samsung"),
	HOMEDEPOT("homedepot-logo.png","Homedepot"),
	CITI("citi-logo.png","Citi"),
	REUTERS("reuters-logo.png","Reuters"),
	EBAY("ebay-logo.png","Ebay"),
	CISCO("cisco-logo.png","Cisco"),
	KOHLS("kohls-logo.png","Kohls"),
	SOUTHWEST_AIRLINES("southwest-airlines-logo.png","Southwest Airlines"),
	TDBANK("td-bank.png","Toronto Dominion Bank"),
	FOURSQUARE("foursquare-logo.png","Foursquare"),
	TMOBILE("t-mobile-logo.png","T-Mobile"),
	VMWARE("vmware-logo.png","VMware"),
	SQUAREUP("squareup-logo.png","Squareup"),
	SAP("sap-logo.png","SAP"),
	KAISERPERMANENTE("kaiserpermanente-logo.png","Kaiserpermanente"),
	DELOITTE("deloitte-logo.png","Deloitte"),
	SAS("sas-logo.png","SAS"),
	ROGERS("rogers-logo.png","Rogers"),
	VISA("visa-logo.png","Visa"),
	NOKIA("nokia-logo.png","Nokia"),
	WIPRO("wipro-logo.png","Wipro"),
	TELUS("telus-logo.png","Telus"),
	VODAFONE("vodafone-logo.png","Vodafone"),
	WORKDAY("workday-logo.png","Workday"),
	HCL("hcl-logo.png","HCL"),
	CINNOBER("cinnober-logo.png","Cinnober"),
	TELEFONICA("telefonica-logo.png","Telefonica"),
	ZKB("zkb-logo.png","Zkb"),
	CUMMINS("cummins-logo.png","Cummins"),
	ISHARES("ishares-logo.png","ishares"),
	DEMANDWARE("demandware-logo.png","Demandware"),
	BARCLAYS("barclays-logo.png","Barclays"),
	DEUTSCHEBANK("deutsche-bank-logo.png","Deutsche Bank"),
	LEVISTRAUSS("levi-strauss-logo.png","Levi Strauss"),
	MANHATTAN("manhattan-logo.png","manhattan"),
	IGT("igt-logo.png","IGT"),
	FXALL("fxall-logo.png","Fxall"),
	TRIPPRO("trippro-logo.png","Trippro"),
	MATSON("matson-logo.png","Matson"),
	EXPLORETRIP("exploretrip-logo.png","Exploretrip"),
	EDEL("edel-logo.png","Edel"),
	ALU("alu-logo.png","Alu")
	;
		
	/**
	 * Private and non-final, but this enum has no setter, so each value stays as the constructor
	 * set it.
	 */
	private String fileName;
	private String alt;
	/**
	 * Enum constructors are implicitly private, so only the constant list above can supply these
	 * pairs; the casing of the second argument is kept exactly as written.
	 */
	CustomerLogo(String fileName, String alt) {
		this.fileName = fileName;
		this.alt = alt;
	}
	public String getFileName() {
		return fileName;
	}
	public String getAlt() {
		return alt;
	}
}
