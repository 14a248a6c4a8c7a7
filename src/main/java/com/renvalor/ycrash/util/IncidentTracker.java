/*
 * Keeps three counts, IC, DC and JC, and stores them as three base64-encoded "key=value" lines in
 * an incident-tracker.txt file under an RCA storage directory. The static getIC reads that file
 * and parses the lines by position. If the read or the parse fails, it rebuilds the counts for the
 * directory's month. It either copies them from the first incident that has saved notes or counts
 * the incidents' files, then rewrites the file. The static setIC writes the same three-line layout
 * in the order IC, DC, JC that getIC expects.
 */
package com.renvalor.ycrash.util;

import com.renvalor.entity.Org;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.entity.YearMonth;
import com.renvalor.ycrash.orchestrator.DashboardCalendarBuilder;
import com.renvalor.ycrash.storage.StorageHandler;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This bean is used to capture the total incident(s) and device(s) affected.
 */
public class IncidentTracker {
	private static final Logger s_logger = LogManager.getLogger(IncidentTracker.class);
	/**
	 * Each of the three counts defaults to 0, which is what the no-arg constructor yields for a
	 * missing storage folder.
	 */
	private int IC;
	private int DC;
	private int JC;

	/**
	 * Default Constructor
	 */
	public IncidentTracker() {
	}

	/**
	 * Parameterized Constructor to create Object.
	 * 
	 * @param iC
	 *            incident count
	 * @param dC
	 *            device count
	 * @param jC
	 *            JVM count
	 */
	public IncidentTracker(int iC, int dC, int jC) {
		IC = iC;
		DC = dC;
		JC = jC;
	}

	public int getIC() {
		return IC;
	}

	public void setIC(int iC) {
		IC = iC;
	}

	public int getDC() {
		return DC;
	}

	public void setDC(int dC) {
		DC = dC;
	}

	public int getJC() {
		return JC;
	}

	public void setJC(int jC) {
		JC = jC;
	}

	/**
	 * A valid strDir replaces the computed RCA directory. A missing folder returns all zeros
	 * without creating any file.
	 */
	public static IncidentTracker getIC(HttpServletRequest request, String strDir) {
		int IC = 0;
		int DC = 0;
		int JC = 0;
		Org org = CloudUtil.getOrg(request);
		try {
			StoreMan storeMan = new StoreMan(org);
			StorageHandler storage = storeMan.getStorageHandler();
			String storageDir = StringUtil.isValid(strDir) ? strDir
					: storeMan.computeStorageDir(request, Workflow.RCA, false, true).toString();
			String storagePath = storageDir + storeMan.separator() + "incident-tracker.txt";
			if (!storage.doesFolderExist(storageDir)) {
				return new IncidentTracker();
			}
			try {
				s_logger.info("Reading from Storage Path: " + storagePath);
				List<String> content = storeMan.read(storagePath);
				s_logger.info("Content: " + content);
				// Each line decodes to text such as "IC=5", and split("=")[1] gives 5. A one-line
				// file leaves DC and JC at 0. An empty file or a two-line file throws here or at
				// get(2), which sends control to the rebuild branch.
				String decodedIC = CodecUtil.base64Decode(content.get(0));
				IC = Integer.parseInt(decodedIC.split("=")[1]);
				if (content.size() > 1) {
					String decodedDC = CodecUtil.base64Decode(content.get(1));
					DC = Integer.parseInt(decodedDC.split("=")[1]);
					String decodedJC = CodecUtil.base64Decode(content.get(2));
					JC = Integer.parseInt(decodedJC.split("=")[1]);
				}
			} catch (Exception e) {
				s_logger.error("Failed to read the incident-tracker file: " + ExceptionUtil.getDetails(e));
				String[] tokens = null;
				try {
					// The last two path segments are parsed as integers for the YearMonth. A
					// non-numeric segment throws to the outer catch, which returns whatever counts
					// were already set.
					tokens = storageDir.split(storeMan.separator());
				} catch (PatternSyntaxException exe) {
					// A lone backslash separator is not a valid regex, so escape it
					tokens = storageDir.split(storeMan.separator() + storeMan.separator());
				}
				YearMonth ym = new YearMonth(Integer.parseInt(tokens[tokens.length - 2]),
						Integer.parseInt(tokens[tokens.length - 1]));
				String ou = storeMan.defaultOU(CloudUtil.getOrg(request));
				s_logger.info("Input fields: " + org + ":" + ou + ":" + ym);
				Map<String, List<Incident>> incidents = DashboardCalendarBuilder.process(org, ou, ym, "", "calendar");
				// For each entry, notes are loaded onto its first incident. The first entry whose
				// notes are non-null replaces all counts gathered so far and ends the loop, so
				// nothing after it is counted.
				for (Map.Entry<String, List<Incident>> incident : incidents.entrySet()) {
					incident.getValue().get(0)
							.setNotes(storeMan.readNotes(incident.getValue().get(0).getStoragePath()));
					if (incident.getValue().get(0).getNotes() != null) {
						IC = incident.getValue().get(0).getNotes().getIC();
						JC = incident.getValue().get(0).getNotes().getJC();
						DC = incident.getValue().get(0).getNotes().getDC();
						break;
					}
					// One list is reused and cleared per incident, so each incident's files are
					// counted on their own.
					List<String> files = new ArrayList<String>();
					for (Incident inc : incident.getValue()) {
						files.clear();
						storeMan.getStorageHandler().listFilesRecursively(inc.getStoragePath(), files);
						int currentDeviceCount = 0;
						int hd = 0;
						// Example: an incident with 2 GC files, 1 thread dump, 3 files under an hd
						// folder and 2 device logs adds 5 to IC, 4 to JC and 2 to DC. The hd and
						// device rules count once per incident, and the checks run in order, so a
						// file matching several counts only under the first.
						for (String file : files) {
							// Incrementing Threads, GC, HD and device log files
							if (file.contains(YCrashDataType.GC.fileName())) {
								IC += 1;
								JC += 1;
								continue;
							}
							if (file.contains(YCrashDataType.THREAD_DUMP.fileName())) {
								IC += 1;
								JC += 1;
								continue;
							}
							if (hd == 0 && file.contains(storeMan.separator() + "hd" + storeMan.separator())) {
								IC += 1;
								JC += 1;
								hd++;
								continue;
							}
							if (YCrashDataType.isDeviceLogs(file)) {
								DC += 1;
								if (currentDeviceCount == 0) {
									IC += 1;
									currentDeviceCount++;
								}

							}
						}
					}
				}
				// The old file is deleted before the new one is written at the same path, in the
				// order IC, DC, JC that setIC writes.
				storeMan.delete(storagePath);
				s_logger.error("Total incidents count: " + IC);
				storeMan.create(storagePath, Arrays.asList(CodecUtil.base64Encode("IC=" + IC),
						CodecUtil.base64Encode("DC=" + DC), CodecUtil.base64Encode("JC=" + JC)));
				// The rebuilt counts are returned. A successful read instead falls through to the
				// final return.
				return new IncidentTracker(IC, DC, JC);
			}

		} catch (Exception e) {
			s_logger.error("Failed to get the IC: " + ExceptionUtil.getDetails(e));
		}
		// Reached after a clean read, or from the outer catch with the counts set before the
		// failure.
		return new IncidentTracker(IC, DC, JC);
	}

	/**
	 * Always writes to the computed RCA directory, unlike getIC, which may read from a
	 * caller-given strDir. It writes without deleting first, unlike the rebuild path.
	 */
	public static void setIC(int incidentCount, int deviceCount, int jvmCount, HttpServletRequest request) {
		Org org = CloudUtil.getOrg(request);
		StoreMan storeMan = new StoreMan(org);
		String storageDir = storeMan.computeStorageDir(request, Workflow.RCA, false, true).toString();
		String storagePath = storageDir + storeMan.separator() + "incident-tracker.txt";
		storeMan.create(storagePath, Arrays.asList(CodecUtil.base64Encode("IC=" + incidentCount),
				CodecUtil.base64Encode("DC=" + deviceCount), CodecUtil.base64Encode("JC=" + jvmCount)));
	}

}
