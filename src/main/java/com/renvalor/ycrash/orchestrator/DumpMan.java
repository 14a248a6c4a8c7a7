/*
 * Computes where an incident's dumps.zip lives: the storage directory for the RCA workflow of this
 * request, joined to the file name by the store's path builder.
 */
package com.renvalor.ycrash.orchestrator;

import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.storage.StoreMan;

import javax.servlet.http.HttpServletRequest;

/**
 * Where an incident's captured dumps are kept for download.
 */
public class DumpMan {

	public static final String DUMPS_FILE = "dumps.zip";

	public static String dumpsFilePath(HttpServletRequest request) {
		StoreMan storeMan = StoreMan.getInstance(request);
		return storeMan.buildFilePath(storeMan.computeStorageDir(request, Workflow.RCA).toString(), DUMPS_FILE);
	}
}
