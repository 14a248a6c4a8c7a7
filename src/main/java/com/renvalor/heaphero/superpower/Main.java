/*
 * Command-line helpers that turn an HPROF heap dump into a text report in three stages. readDump
 * parses the file into a Heap, analyzeDump turns that Heap into HeapStats, and printReport renders
 * those stats and writes them to a stream, so each stage consumes the previous one's result. The
 * same Flags object is passed to all three stages. Each stage runs a PrintingProgressMeter that
 * rewrites one stderr line with a percentage taken from the active parser, analyzer or report
 * generator. The remaining helpers check the input file, parse numbers and print messages.
 */
package com.renvalor.heaphero.superpower;

import com.renvalor.heaphero.superpower.analysis.TopAnalyzer;
import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.dump.read.HprofFileParser;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.util.Flags;
import com.renvalor.heaphero.superpower.util.MiscUtils;
import com.renvalor.heaphero.superpower.util.ProgressMeter;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

public class Main {
	public static final String VERSION = "2.0";

	/**
	 * A flag at index i needs its value at i + 1, so being the last argument means the value is
	 * missing; for example, args {"-email"} with i 0.
	 */
	private static void checkForValue(String [] args, int i) {
		if (i == args.length - 1){
			errExit("No value for flag " + args[i] + " specified", true);
		}
	}

	/**
	 * The memory check runs before the parser is created. Parsing is wrapped in two try blocks, so
	 * the progress meter is stopped and the file handles are closed even if read throws.
	 */
	public static Heap readDump(File hprofFile, final Flags flags) throws IOException {
		verifyEnoughMemoryForDump(hprofFile, flags);

		final HprofFileParser hprofParser = new HprofFileParser(hprofFile, flags);

		Heap heap = null;
		try {
			System.err.println("Reading heap dump...");
			// The anonymous meter reads progress from hprofParser and keeps the previous object
			// count between calls to compute a rate.
			ProgressMeter pm = new PrintingProgressMeter () {
				private int prevObjsRead = 0;

				@Override
				public int getProgressPercentage() { return hprofParser.getProgressPercentage(); }

				@Override
				public String getExtraInfo() {
					int objsRead = hprofParser.getNumObjsRead();
					// A run of spaces is returned before any objects are read, or when the count
					// is negative, so that after the carriage return it blanks out older text on
					// the console line.
					if ((prevObjsRead == 0 && objsRead == 0) || (objsRead < 0)) {
						return "                                                                 ";
					}
					// The rate is the difference from the previous call; for example, counts of
					// 1000 and then 4500 give "(3500 objects/sec)", and 4500 becomes the new
					// baseline.
					int objsPerSec = objsRead - prevObjsRead;
					prevObjsRead = objsRead;
					String output = "(" + objsPerSec + " objects/sec)";
					if (MiscUtils.isDebugOutputEnabled()){
						output += " " + hprofParser.getObjIdMapDebugInfo();
					}
					return output;
				}
			};
			pm.start();
			try {
				heap = hprofParser.read();
			} finally {
				pm.stopReporting();
			}
			// This line is reached only if read returned normally, because an exception skips it
			// and goes straight to the outer finally.
			System.err.println(heap.getObjLayoutReport());
		} finally{
			hprofParser.closeFileHandles();
		}
		return heap;
	}

	/**
	 * The heap returned by readDump is used both by the analyzer and, in debug output, to show its
	 * hprofFileCache information.
	 */
	public static HeapStats analyzeDump(final Heap heap, final Flags flags) {
		final TopAnalyzer analyzer = new TopAnalyzer(heap, flags);

		System.err.println("Analyzing...");
		ProgressMeter pm = new PrintingProgressMeter () {
			@Override
			public int getProgressPercentage() { return analyzer.getProgressPercentage(); }

			@Override
			public String getExtraInfo() {
				if (MiscUtils.isDebugOutputEnabled()){
					return heap.hprofFileCache.getDebugInfo();
				}
				return "";
			}
		};
		pm.start();
		HeapStats heapStats;
		try {
			heapStats = analyzer.analyze();
		} finally {
			pm.stopReporting();
		}
		return heapStats;

	}

	/**
	 * The report is built fully in memory, printed in one call, and then returned.
	 */
	private static String printReport(HeapStats heapStats, PrintStream outStream, final Flags flags) {
		final ReportGenerator rf = new ReportGenerator(heapStats, flags);
		System.err.println("Generating report...");
		ProgressMeter pm = new PrintingProgressMeter () {
			@Override
			public int getProgressPercentage() { return rf.getProgressPercentage(); }
		};
		pm.start();
		String report = rf.generateReport();
		pm.stopReporting();
		outStream.println(report);
		// Closing outStream here means the caller must not use the stream afterwards; passing
		// System.out would close standard output.
		outStream.close();
		return report;
	}

	/**
	 * The checks run in order (exists, is a regular file, readable), and the first one that fails
	 * prints its reason and exits with -1.
	 */
	private static File checkFileExistsAndReadable(String fileName){
		File f = new File(fileName);
		if (!f.exists()){
			System.err.println("File " + fileName + " does not exist");
			System.exit(-1);
		}
		else if (!f.isFile()){
			System.err.println("File " + fileName + " is not a normal file");
			System.exit(-1);
		}
		else if (!f.canRead()){
			System.err.println("File " + fileName + " is not readable");
			System.exit(-1);
		}
		return f;
	}

	/**
	 * The warning appears when the maximum heap is less than three quarters of the file size; for
	 * example, an 8 GB dump needs at least 6 GB, so a 4 GB -Xmx triggers it.
	 */
	private static void verifyEnoughMemoryForDump(File hprofFile, Flags flags){
		long maxMemory = Runtime.getRuntime().maxMemory();
		long fileSize = hprofFile.length();
		if (maxMemory < fileSize * 3 / 4){
			double maxMemoryGB = maxMemory / 1024.0 / 1024 / 1024;
			double fileSizeGB = fileSize / 1024.0 / 1024 / 1024;
			System.err.println(String.format("Warning: heap dump size is %.1f GB and available JVM memory is %.1f GB.", fileSizeGB, maxMemoryGB));
			System.err.println("Available JVM memory is less than 3/4 of the heap dump size.");
			// fileSizeCheckEnabled decides between the stop path and the proceed-anyway path.
			if (flags.fileSizeCheckEnabled){
				System.err.println("The tool will likely fail with OutOfMemoryError.");
				System.err.println("Please increase the -Xmx value");
				System.err.println("to at least the heap dump size, and preferably more.");
				System.err.println("If you still want to run the tool with the current JVM memory size,");
				System.err.println("please set the -disable_file_size_check command line flag.");
				errExit("Exiting now...", false);
			}
			else{
				System.err.println("Will proceed now, since you have the -disable_file_size_check flag set");
				System.err.println("However, the tool may fail with OutOfMemoryError");
			}
		}
	}

	/**
	 * On a NumberFormatException, this and the int and long versions print the message and then
	 * return 0.
	 */
	private static double convertDouble(String v){
		try{
			return Double.valueOf(v);
		}
		catch(NumberFormatException e){
			errExit(v + " is not a valid number", true);
		}
		return 0;
	}

	private static int convertInt(String v){
		try{
			return Integer.valueOf(v);
		}
		catch(NumberFormatException e){
			errExit(v + " is not a valid number", true);
		}
		return 0;
	}

	private static long convertLong(String v){
		try{
			return Long.valueOf(v);
		}
		catch(NumberFormatException e){
			errExit(v + " is not a valid number", true);
		}
		return 0;
	}

	// Only prints the message; the process is not terminated
	private static void errExit(String msg, boolean printUsage){
		System.err.println(msg);
	}

	private static void usageAndExit(int exitCode){
		String usage =
				"Usage: jxray.sh [options] dump_file report_file\n" +
						"\n" +
						"Options:\n" +
						" -email <addr> : send a copy of analysis report to the specified address\n" +
						"                 using /usr/bin/mail utility.\n" +
						" -min_reported_percent <value> : report problems with overhead higher than\n" +
						"                 the specified value, in percent of heap size. The default\n" +
						"                 value is 0.1\n"+
						" -hprof_pointer_size <value> : explicitly specify the size of pointers in the\n" +
						"                 heap dump, in bytes. Valid numbers are 4 and 8\n" +
						" -hprof_file_cache_size <value> : explicitly specify HPROF file cache size.\n" +
						"                 By default, it's chosen automatically.\n" +
						" -min_trailing_zeroes_percent <value> : minimum percentage of trailing zeroes\n" +
						"                 in an array to report it as problematic. 25 by default.\n" +
						" -min_sparse_zeroes_percent <value> : minimum percentage of zero elements\n" +
						"                 in an array to report it as problematic. 70 by default.";
		System.out.println(usage);
	}

	/**
	 * This meter subclass draws progress on a single stderr line that is overwritten on each
	 * report.
	 */
	private static abstract class PrintingProgressMeter extends ProgressMeter {
		@Override
		public void stopReporting() {
			super.stopReporting();
			// println of '\r' ends the progress line, so later stderr output starts on a fresh
			// line.
			System.err.println('\r');
		}

		@Override
		public void reportProgress(int percentage, String extraInfo){
			// The carriage return moves the cursor back to the start of the line, so each report
			// overwrites the last one in place.
			System.err.print('\r');
			System.err.print(percentage + "%");
			if (extraInfo != null){
				System.err.print(" " + extraInfo);
			}
		}
	}

}
