package com.renvalor.heaphero.matpower.invoke;

import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.matpower.scraper.MScraper;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs Eclipse MAT's ParseHeapDump script as a separate process on a heap dump, then scrapes the
 * leak suspects report it writes next to the dump.
 */
public class MatInvoker {

	private static final Logger s_logger = LogManager.getLogger(MatInvoker.class);

	// 1 hour
	public static final int WAIT_PERIOD = 60;

	/**
	 * Name of the JVM system property that holds the MAT install directory.
	 */
	public static final String MAT_HOME = "matHome";

	public static final String PERIOD = ".";

	/**
	 * Runs Eclipse MAT on the heap dump, scrapes its report and cleans up the
	 * generated files.
	 */
	public static void invoke(String hdFilePath//
			, HttpServletRequest request//
			, WebResponse webResponse//
			, HeapHeroJSONResponse apiResponse) {

		String matReportFilePath = null;
		String matReportFolder = null;
		try {

			// Returns the expected report path whether or not MAT actually produced that file.
			matReportFilePath = launchMat(hdFilePath);
			s_logger.info("Hprof Report Path: " + matReportFilePath);

			FileUtil.decompressFile(matReportFilePath);

			// The scraper reads from "<zip path>-folder", the place the decompressed report is
			// expected.
			matReportFolder = matReportFilePath + "-folder";
			s_logger.info("Mat Report Folder: " + matReportFolder);

			MScraper.scrape(matReportFolder, request, webResponse, apiResponse);

		} catch (Exception e) {
			s_logger.error("Failed to do MAT dump analysis: " + ExceptionUtil.getDetails(e));
			// Callers see only this generic message. The details go to the log.
			throw new IllegalStateException("Failed to do heap dump analysis");
		} finally {
			// Runs on success and on failure. Either path may still be null if launchMat threw.
			deleteMatReportFiles(hdFilePath, matReportFilePath, matReportFolder);
		}
	}

	/**
	 * Executes the MAT command line. A .txt file is first tried as hprof (.bin),
	 * then as phd.
	 */
	private static String launchMat(String hdFilePath) throws Exception {

		// A .txt dump is first run under a .bin name and then, if no report appears, under a .phd
		// name. Each time it is renamed back so later steps find the original file.
		if (hdFilePath.endsWith(".txt")) {

			// for .txt format, we don't know if it's binary / phd.
			s_logger.info("Invoking with assumption it's hprof file");
			// Massage file name to invoke MAT
			String binFilePath = changeTxtToBin(hdFilePath);
			FileUtil.moveFile(hdFilePath, binFilePath);

			invokeMat(binFilePath);

			// Restore original name
			FileUtil.moveFile(binFilePath, hdFilePath);

			// Both attempts map to the same report path, because the extension is stripped. For
			// example, /d/x.txt, /d/x.bin and /d/x.phd all give /d/x_Leak_Suspects.zip.
			String matReportFilePath = computeMatReportFilePath(binFilePath);
			if (new File(matReportFilePath).exists()) {
				return matReportFilePath;
			}

			// try phd format
			s_logger.info("Invoking with assumption it's phd file");

			String phdFilePath = changeTxtToPhd(hdFilePath);
			FileUtil.moveFile(hdFilePath, phdFilePath);

			invokeMat(phdFilePath);

			// Restore original name
			FileUtil.moveFile(phdFilePath, hdFilePath);

			// Returned even if the phd attempt also produced no report.
			return computeMatReportFilePath(phdFilePath);

		} else {
			invokeMat(hdFilePath);
			return computeMatReportFilePath(hdFilePath);
		}
	}

	/**
	 * Failures to start or to wait are only logged. Callers detect failure by the report file
	 * being absent.
	 */
	private static void invokeMat(String targetFilePath) throws Exception {

		try {

			// Each argument is passed separately, and the error stream is merged into the output.
			final Process p = new ProcessBuilder(computeMATCommand(targetFilePath)).redirectErrorStream(true)
					.start();

			s_logger.info("Executed command. Waiting for response...");

			// Drains the process output on its own thread so the child cannot block on a full pipe
			// while waitFor waits.
			new Thread(new Runnable() {
				public void run() {
					BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
					String line = null;
					try {

						while ((line = input.readLine()) != null) {
							s_logger.info(line);
						}

					} catch (IOException e) {
						s_logger.error("Print stacktrace: " + ExceptionUtil.getDetails(e));
					}
				}
			}).start();

			// Waits at most WAIT_PERIOD minutes, so 60 means one hour. On timeout waitFor returns
			// false, and the process is then destroyed.
			if (!p.waitFor(WAIT_PERIOD, TimeUnit.MINUTES)) {
				p.destroyForcibly();
			}

		} catch (Exception e) {
			s_logger.error("Failed to invokeMat: " + ExceptionUtil.getDetails(e));
		}
	}

	protected static String changeTxtToBin(String hdFilePath) {
		// Replaces every ".txt" in the path, not only the extension. For example, /d/x.txt becomes
		// /d/x.bin.
		return hdFilePath.replaceAll("\\.txt", "\\.bin");
	}

	protected static String changeTxtToPhd(String hdFilePath) {
		return hdFilePath.replaceAll("\\.txt", "\\.phd");
	}

	/**
	 * Remove the MAT report folder, the report zip and the other MAT temp files
	 */
	private static void deleteMatReportFiles(String hdFilePath//
			, String matReportFilePath//
			, String matReportFolder) {
		try {
			// Deletes the folder first, then the zip, then the remaining temp files. An exception
			// skips whatever is left and is only logged.
			FileUtil.delete(matReportFolder);
			FileUtil.delete(matReportFilePath);

			File[] tempFiles = findMatTmpFiles(hdFilePath);
			FileUtil.delete(tempFiles);

		} catch (Exception e) {
			s_logger.error("Failed to delete Eclipse MAT temp files: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Search tmp / temp files in the folder where the hd file is present, e.g.
	 * .index, _Leak_Suspects.zip etc. The hd file itself is excluded.
	 */
	private static File[] findMatTmpFiles(String hdFilePath) {

		File hdFile = new File(hdFilePath);
		File hdDir = hdFile.getParentFile();
		String tmpFilePrefix = computeMatReportFilePathPrefix(hdFilePath);
		// Accepts the report zip and the index and threads files MAT writes for the prefix, such as
		// /d/x.index for /d/x.hprof.
		// The dump itself is excluded by exact path comparison.
		FileFilter filter = new FileFilter() {
			public boolean accept(File pathname) {
				if (hdFilePath.equals(pathname.toString())) {
					return Boolean.FALSE;
				}
				String path = pathname.toString();
				return path.equals(tmpFilePrefix + LEAK_SUSPECTS_ZIP) || (path.startsWith(tmpFilePrefix + PERIOD)
						&& (path.endsWith(".index") || path.endsWith(".threads")));
			}
		};
		// listFiles returns null if the directory cannot be read.
		return hdDir.listFiles(filter);
	}

	/**
	 * Mat home path.
	 */
	protected static Object matHome() {
		return System.getProperty(MAT_HOME);// to be provided as vm arguments
	}

	/**
	 * True when -DmatHome was given to the JVM. Whether the directory exists is not checked.
	 */
	public static boolean isMatHomeConfigured() {
		if (matHome() != null) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	/**
	 * Creates a MAT command.
	 * 
	 * @return Script and param for that script Sample command:
	 * 
	 *         ./ParseHeapDump.sh -keep_unreachable_objects out/HeapDump_5GB.hprof
	 *         org.eclipse.mat.api:suspects
	 * 
	 */
	public static String[] computeMATCommand(String hdFilePath) {

		String os = System.getProperty("os.name");

		String commandName = "ParseHeapDump.sh";

		// Any os.name containing "win" or "Win" selects the batch script.
		if (os.contains("win") || os.contains("Win")) {
			commandName = "ParseHeapDump.bat";
		}

		// Use Suspects report; each argument stays whole, so paths with spaces survive
		String[] command = { matHome() + File.separator + commandName, "-keep_unreachable_objects", hdFilePath,
				"org.eclipse.mat.api:suspects" };

		s_logger.info("command: " + String.join(" ", command));
		return command;
	}

	/**
	 * For example, /d/x.hprof gives /d/x_Leak_Suspects.zip.
	 */
	public static String computeMatReportFilePath(String hdFilePath) {
		String matReportPrefix = computeMatReportFilePathPrefix(hdFilePath);
		return matReportPrefix + LEAK_SUSPECTS_ZIP;
	}

	public static final int PERIOD_LEN = ".".length();

	public static final String LEAK_SUSPECTS_ZIP = "_Leak_Suspects.zip";

	/*
	 * Format: <hd file dir>/<hd file name without extension>
	 */
	private static String computeMatReportFilePathPrefix(String hdFilePath) {
		File hdFile = new File(hdFilePath);
		String hdDir = hdFile.getParent();
		String hdFileName = hdFile.getName();
		String hdFileNameWithOutExtension = ParserUtil.ploughBeforeLastIndex(hdFileName, PERIOD, PERIOD_LEN);

		// A null result is treated as having no extension, so the full file name is used.
		if (hdFileNameWithOutExtension == null) {
			hdFileNameWithOutExtension = hdFileName;
		}
		return hdDir + File.separator + hdFileNameWithOutExtension;
	}
}
