/*
 * Renders a user's bills for one product as HTML table rows. buildBillingTable loads the bills
 * through GCBillDAO and, for each bill, calls the static field helpers, which turn one bill field
 * into display text and return "N/A" or an empty string instead of throwing. Paid bills get a row
 * with a Download link to the invoice receipt page. Any other status gets a row showing the
 * failure reason and no link. Only the tr rows are returned, so the caller supplies the
 * surrounding table markup.
 */
package com.renvalor.common.dashboard;

import com.renvalor.common.entity.SubscriptionType;
import com.renvalor.common.entity.User;
import com.renvalor.diamondgc.dao.GCBillDAO;
import com.renvalor.diamondgc.entity.GCBillData;
import com.renvalor.diamondgc.entity.PaymentStatus;
import com.renvalor.util.App;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BillingHTMLBuilder {
	public static final Logger s_logger = LogManager.getLogger(BillingHTMLBuilder.class);

	/**
	 * Formats the billing date with the caller's formatter; any exception, such as from a null
	 * bill, is logged and yields an empty cell.
	 */
	public static String generateBillDate(GCBillData billData, SimpleDateFormat formatter) {
		try {
			return formatter.format(billData.getBillingDate());
		} catch (Exception e) {
			s_logger.error("Failed to computeDate: "+ExceptionUtil.getDetails(e));
			return "";
		}
	}

	public static String getProductName(GCBillData billData) {
		try {
			if (billData.getProduct() == null) {
				return "N/A";
			}
			// Any non-null product other than the GC_EASY name, compared case-sensitively, is
			// labelled FAST_THREAD.
			String productName = (billData.getProduct().equals(App.GC_EASY.toString()))?(App.GC_EASY.toString()):(App.FAST_THREAD.toString());
			return productName;
		} catch (Exception e) {
			s_logger.error("Failed to get product name: "+ExceptionUtil.getDetails(e));
			return "";
		}
	}
	
	public static String getPlanType(GCBillData billData) {
		try {
			if (StringUtil.isValid(billData.getPlanType())==false) {
				return "N/A";
			}
			// Only a case-insensitive match on PRO shows as PRO; every other non-blank plan type
			// is shown as PRO followed by " ++".
			return (SubscriptionType.PRO.toString().equalsIgnoreCase(billData.getPlanType())) ? SubscriptionType.PRO.toString() : SubscriptionType.PRO.toString()+" ++";
		}catch(Exception e) {
			s_logger.error("Failed to get plan type: " + ExceptionUtil.getDetails(e));
			return "N/A";
		}
	}

	public static String getAmount(GCBillData billData) {
		try {
			// Non-positive amounts show as N/A. The row template adds a dollar sign in front and
			// ".00" after, so an amount whose text is 49 appears as $49.00.
			return (billData.getAmount() > 0) ? String.valueOf(billData.getAmount()) : "N/A";
		}catch(Exception e) {
			s_logger.error("Failed to get Amount: " + ExceptionUtil.getDetails(e));
			return "";
		}
	}

	public static String getStatus(GCBillData billData) {
		try {
			// The status text comes from String.valueOf, so it is whatever the status object's
			// toString returns; buildBillingTable compares this text with PAID.
			return (billData.getStatus() != null)?String.valueOf(billData.getStatus()): "N/A";
		}catch(Exception e){
			s_logger.error("Failed to get status: " + ExceptionUtil.getDetails(e));
			return "";
		}
	}

	public static String getInvoiceNo(GCBillData billData) {
		try {
			return (billData.getInvoiceNumber() != null)? String.valueOf(billData.getInvoiceNumber()) : "N/A";
		}catch(Exception e) {
			s_logger.error("Failed to get receipt number: " + ExceptionUtil.getDetails(e));
			return "";
		}
	}

	public static String getFailureReason(GCBillData billData) {
		try {
			return(billData.getFailureReason() != null) ? billData.getFailureReason() : "N/A";
		}catch(Exception e) {
			s_logger.error("Failed to get failure reason: " + ExceptionUtil.getDetails(e));
			return "";
		}
	}

	public static String buildBillingTable(User user, App product, HttpServletRequest request) {
		try {
			// A new formatter per call keeps SimpleDateFormat, which is not thread-safe, local to
			// this request; it prints an abbreviated month, an unpadded day and a four-digit year.
			SimpleDateFormat formatter = new SimpleDateFormat("MMM d, yyyy");
			
			StringBuilder builder = new StringBuilder();
			// A missing user or a non-positive id returns an empty result before any database
			// call.
			if (user == null || user.getUserId() <= 0){
				return "";
			}
			// product must be non-null here; a null product throws, and the outer catch turns that
			// into an empty string.
			List<GCBillData> billData = new GCBillDAO().selectByProductType(user.getUserId(), product.toString());
			if (billData == null || billData.size() == 0){
				return "";
			}
			for (GCBillData bill : billData) {
				// The per-row try lets one bad bill be logged and skipped while the remaining rows
				// are still built.
				try {
					if (bill == null){
						continue;
					}
					
					// The status is matched against PAID case-insensitively; a missing status
					// becomes N/A and so falls to the unpaid branch.
					if(getStatus(bill).equalsIgnoreCase(PaymentStatus.PAID.toString()) == true) {
						// The receipt link passes the invoice number as id and the product name as
						// a, each base64-encoded.
						builder.append("<tr>")
						.append("<td>"+BillingHTMLBuilder.generateBillDate(bill, formatter)+"</td>")
						.append("<td>"+BillingHTMLBuilder.getProductName(bill)+"</td>")
						.append("<td>"+BillingHTMLBuilder.getPlanType(bill)+"</td>")
						.append("<td>$"+BillingHTMLBuilder.getAmount(bill)+".00</td>")
						.append("<td>"+BillingHTMLBuilder.getStatus(bill)+"</td>")
						.append("<td><a class=\"btn btn-xs btn-tumblr\" target=\"_blank\" id=\"invoice_num\" href=\"./payment-invoice-receipt.jsp?id="+CodecUtil.base64Encode(BillingHTMLBuilder.getInvoiceNo(bill))+
							  					"&"+"a"+"="+CodecUtil.base64Encode(BillingHTMLBuilder.getProductName(bill))+"\" style=\"left: 15px;\">Download</a></td>")
						.append("</tr>");
					} else {
						// Unpaid rows show the failure reason in small bold text after the status
						// and N/A where the download link would be.
						builder.append("<tr>")
						.append("<td>"+BillingHTMLBuilder.generateBillDate(bill, formatter)+"</td>")
						.append("<td>"+BillingHTMLBuilder.getProductName(bill)+"</td>")
						.append("<td>"+BillingHTMLBuilder.getPlanType(bill)+"</td>")
						.append("<td>$"+BillingHTMLBuilder.getAmount(bill)+".00</td>")
						.append("<td>"+BillingHTMLBuilder.getStatus(bill)+" <label style='font-size: 10px;'><strong>("+BillingHTMLBuilder.getFailureReason(bill)+")</strong></label></td>")
						.append("<td> N/A </td>")
						.append("</tr>");
					}
				} catch (Exception e) {
					s_logger.error("Failed to build a row: "+ExceptionUtil.getDetails(e));
				}
			}
			// The result is empty when every bill is null or every row fails.
			return builder.toString();
		} catch (Exception e) {
			s_logger.error("Failed to build Bill Table: "+ExceptionUtil.getDetails(e));
			return "";
		}
	}
}
