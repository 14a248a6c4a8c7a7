package com.renvalor.fastthread.entity;

import java.util.Date;

/** A thread dump report saved for a user (a row of ft_report). */
public class FTReport {
	private int id;
	private String fileName;
	private String filePath;
	private Date uploadedDate;

	public FTReport(int id, String fileName, String filePath, Date uploadedDate) {
		this.id = id;
		this.fileName = fileName;
		this.filePath = filePath;
		this.uploadedDate = uploadedDate;
	}
}
