/*
 * Turns the lines of a JVM fatal error log into an HsErrPid object, and decides whether a file is
 * such a log. analyze walks the lines once with a single peeking iterator. computeLineType sorts
 * each line by the header text it holds and hands it to a section parser. Many section parsers go
 * on to consume the lines that follow from the same iterator, so the main loop resumes after them.
 * The iterator is the only state the parsers share, and each one writes its results into the
 * HsErrPid passed along.
 */
package com.renvalor.hserrpid.parser;

import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.fastthread.entity.StackTrace;
import com.renvalor.fastthread.parser.HeapStatsParser;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.hserrpid.entity.FrameType;
import com.renvalor.hserrpid.entity.HsErrPid;
import com.renvalor.hserrpid.entity.HsErrPidThread;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HsErrPidParser {
	
	private static final Logger s_logger = LogManager.getLogger(HsErrPidParser.class);

	/*
	 * The following variables are used to parse hs_err_pid file 
	 */
	/**
	 * The word used to determine if the file is hs_err_pid file
	 */
	public static final String ERROR_DETECTED = "error has been detected by";
	
	/**
	 * The word indicating the reason for error
	 */
	public static final String POSSIBLE_REASONS="Possible reasons:";
	
	/**
	 * Recommended solutions if any
	 */
	public static final String POSSIBLE_SOLUTIONS="Possible solutions:";
	
	/**
	 * The frame identifying the cause of the error
	 */
	public static final String PROBLEMATIC_FRAME="Problematic frame:";
	
	/**
	 * The highlighted current thread
	 */
	public static final String CURRENT_THREAD="Current thread";
	
	/**
	 * The string used to determine the Java threads
	 */
	public static final String JAVA_THREADS="Java Threads:";
	
	/**
	 * The string used to determine non Java threads
	 */
	public static final String OTHER_THREADS="Other Threads:";
	
	/**
	 * The JRE version
	 */
	public static final String JRE_VERSION="JRE version:";

	/**
	 * The Stack in the dump
	 */
	public static final String STACK = "Stack:";
	
	/**
	 * VM state (at the time of crash)
	 */
	public static final String VM_STATE = "VM state:";
	
	/**
	 * List of JVM mutexes/monitors owned by the threads
	 */
	public static final String MUTEX = "VM Mutex/Monitor currently owned by a thread: ";
	
	/**
	 * List of Dynamic libraries used by the JVM
	 */
	public static final String DYNAMIC_LIBRARIES = "Dynamic libraries:";
	
	/**
	 * JVM arguments
	 */
	public static final String VM_ARGUMENTS = "VM Arguments:";
	
	/**
	 * Environment variables
	 */
	public static final String ENVIRONMENT_VARIABLES = "Environment Variables:";
	
	/**
	 * Native frames
	 */
	public static final String NATIVE_FRAMES = "Native frames: ";
	
	/**
	 * The coredump file's location.
	 */
	public static final String CORE_DUMP = "Core dump";
	
	/**
	 * VM Operation whenthe crash occured
	 */
	public static final String VM_OPERATION = "VM_Operation";
	
	/**
	 * OS
	 */
	public static final String OS = "OS:";
	
	/**
	 * CPU info
	 */
	public static final String CPU = "CPU:";
	
	/**
	 * System memory
	 */
	public static final String MEMORY = "Memory: ";
	
	/**
	 * VM info
	 */
	public static final String VM_INFO = "vm_info: ";
	
	/**
	 * Crash time
	 */
	public static final String TIME = "time: ";
	/**
	 * Crash time headers may start with either "time: " or "Time: ", and computeLineType accepts
	 * both as TIME.
	 */
	public static final String TIME_UPPERCASE = "Time: ";
	
	/**
	 * Elapsed time
	 */
	public static final String ELAPSED_TIME = "elapsed time: ";
	/**
	 * Used by parseTime to skip past the "elapsed time: " marker when both times are on one line.
	 */
	public static final int ELAPSED_TIME_LEN = ELAPSED_TIME.length();
	
	/**
	 * Global flags
	 */
	public static final String GLOBAL_FLAGS = "[Global flags]";
	
	/**
	 * Event
	 */
	public static final String EVENTS_BRACKET_COLON = " events):";

	/**
	 * GC Heap History
	 */
	public static final String GC_HEAP_HISTORY = "GC Heap History";
	
	public static final int LINES_TO_EVALUATE = 100;
	public static final String SPACE_BRACKET = " (";
	public static final String COLON = ":";
	
	/**
	 * Determines if the file is hs_err_pid file or not, by scanning the string 
	 * "A fatal error has been detected by the Java Runtime Environment" in the first 
	 * 100 lines
	 * @param fileData
	 * @return
	 */
	public static Boolean isHsErrPidFile(List<String> fileData, String fileName) {
		// A file name containing "hs_err" is enough by itself. Otherwise the first
		// LINES_TO_EVALUATE lines must contain ERROR_DETECTED. Any exception is logged and the
		// answer is FALSE.
		try {
			if(fileName == null && fileData == null) {
				return Boolean.FALSE;
			}
			if(fileName.contains("hs_err")) {
				return Boolean.TRUE;
			}
			
			int count = 0;
			
			for(String line : fileData) {
				count++;
				if( count > LINES_TO_EVALUATE) {
					break;
				}
				if (!line.contains(ERROR_DETECTED)) {
					continue;
				}
				return Boolean.TRUE;
				
			}
		} catch (Exception e) {
			s_logger.error("Failed to parse the hs_err_pid file: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	/**
	 * The categories computeLineType can assign to a line. UNABLE_TO_DETERMINE marks lines that no
	 * header matches, and analyze skips them.
	 */
	public enum LineType {
		ERROR_DETECTED, POSSIBLE_REASONS, POSSIBLE_SOLUTIONS, PROBLEMATIC_FRAME,
		JRE_VERSION, CURRENT_THREAD, UNABLE_TO_DETERMINE, STACK,
		JAVA_THREADS, OTHER_THREADS, VM_STATE, MUTEX, DYNAMIC_LIBRARIES,
		VM_ARGUMENTS, ENVIRONMENT_VARIABLES, CORE_DUMP, VM_OPERATION, 
		OS, CPU, MEMORY, VM_INFO, TIME, ELAPSED_TIME, 
		GC_HEAP_HISTORY, GLOBAL_FLAGS, EVENT
	};

	/**
	 * Analyze the hs_err_pid file and extract the data
	 * @param fileData
	 * @param fileName
	 * @return
	 */
	public static HsErrPid analyze(List<String> fileData, String fileName) {
		// An empty HsErrPid is returned for null or empty input, so callers always receive an
		// object.
		HsErrPid hsErrPid = new HsErrPid();
		
		if(fileData == null || fileData.size() == 0) {
			return hsErrPid;
		}
		
		String line = null;
		// One peeking iterator is shared with every section parser. Parsers that call next() move
		// the main loop forward, and parsers that only peek() leave their stopping line to be
		// classified here.
		for (PeekingIterator<String> iter = Iterators.peekingIterator(fileData
				.iterator()); iter.hasNext();) {
			// The try sits inside the loop, so a section that throws is only logged. Parsing then
			// continues from wherever that section left the iterator.
			try {
				line = iter.next();
				if (!StringUtil.isValid(line)) {
					continue;
				}
				LineType lineType = computeLineType(line);

				switch (lineType) {
				case ERROR_DETECTED:
					parseErrorDetected(line, iter, hsErrPid);
					break;
					
				case POSSIBLE_REASONS:
					prasePossibleReasons(line, iter, hsErrPid);
					break;
					
				case POSSIBLE_SOLUTIONS:
					prasePossibleSolutions(line, iter, hsErrPid);
					break;
					
				case PROBLEMATIC_FRAME:
					parseProblematicFrame(line, iter, hsErrPid);
					break;
					
				case JRE_VERSION:
					parseJREVersion(line, iter, hsErrPid);
					break;
					
				case CURRENT_THREAD:
					parseCurrentThread(line, iter, hsErrPid);
					break;

				case STACK:
					parseStack(line, iter, hsErrPid);
					break;

				case EVENT:
					parseEvent(line, iter, hsErrPid);
					break;

				// Java and Other thread lists share one format, so both go through
				// parseJavaThreads into the same thread list.
				case JAVA_THREADS:
				case OTHER_THREADS:
					parseJavaThreads(line, iter, hsErrPid);
					break;

				case VM_STATE:
					parseVMState(line, iter, hsErrPid);
					break;

				case MUTEX:
					parseMutex(line, iter, hsErrPid);
					break;

				case DYNAMIC_LIBRARIES:
					parseDynamicLibraries(line, iter, hsErrPid);
					break;

				case VM_ARGUMENTS:
					// VM argument lines are split at the first ": ", and environment lines at the
					// first "=".
					swallowAsMap(line, iter, hsErrPid.getVmArguments(), COLON_SPACE);
					break;
					
				case ENVIRONMENT_VARIABLES:
					swallowAsMap(line, iter, hsErrPid.getEnvironmentVariables(), EQUALS);
					break;
					
				case CORE_DUMP:
					parseCoreDump(line, iter, hsErrPid);
					break;
					
				case VM_OPERATION:
					parseVMOperation(line, iter, hsErrPid);
					break;
					
				case TIME:
					parseTime(line, iter, hsErrPid);
					break;
					
				case ELAPSED_TIME:
					// A stand-alone "elapsed time: " line. The value is read after the first ": "
					// in it.
					hsErrPid.setElapsedTime(ParserUtil.plough(line, 
							COLON_SPACE, COLON_SPACE_LEN));
					break;
					
				case GC_HEAP_HISTORY:
					parseGCHeapHistory(line, iter, hsErrPid);
					break;

				case GLOBAL_FLAGS:
					swallowAsIs(line, iter, hsErrPid.getGlobalFlags());
					break;
					
				case OS:
					// OS and CPU values are read after a bare ":", while Memory and vm_info values
					// are read after ": ".
					hsErrPid.getSysData().setOs(ParserUtil.plough(line, 
							COLON, COLON_LEN));
					break;
					
				case CPU:
					hsErrPid.getSysData().setCpu(ParserUtil.plough(line, 
							COLON, COLON_LEN));
					break;
					
				case MEMORY:
					hsErrPid.getSysData().setMemory(ParserUtil.plough(line, 
							COLON_SPACE, COLON_SPACE_LEN));
					break;
					
				case VM_INFO:
					hsErrPid.getSysData().setVmInfo(ParserUtil.plough(line, 
							COLON_SPACE, COLON_SPACE_LEN));
					break;
					
				case UNABLE_TO_DETERMINE :
					break;
					
				default:
					break;
				}

			} catch (Exception e) {
				s_logger.error("Failed to parse line: " + line + ", because: " + ExceptionUtil.getDetails(e));
			}

	}
		
		return hsErrPid;
	}

	public static void parseEvent(String line, PeekingIterator<String> iter,
			HsErrPid hsErrPid) {
		try {
			// The event name is the text before " (". For example, "Compilation events (250
			// events):" gives "Compilation events". A header without " (" makes substring throw,
			// and that is logged here.
			int endIndex = line.indexOf(" (");
			String eventName = line.substring(0, endIndex);
			List<String> content = new ArrayList<>();
			// The empty list is registered before it is filled. swallowAsIs then adds each
			// following line to that same list until an empty line.
			hsErrPid.putEventInfo(eventName, content);
			swallowAsIs(line, iter, content);
		} catch (Exception e) {
			s_logger.error("Failed to parseEvent: " + ExceptionUtil.getDetails(e));
		}
	}

	public static final int COLON_LEN = ":".length();
	public static final String COLON_SPACE = ": ";
	public static final String EQUALS = "=";
	public static final int COLON_SPACE_LEN = COLON_SPACE.length();
	public static final String DEFAULT_LOCATION = "Default location: ";

	
	public static void parseVMOperation(String line,
			PeekingIterator<String> iter, HsErrPid hsErrPid) {
		// Keeps everything after the first ": ". A line without ": " leaves the VM operation
		// unset.
		int beginIndex = line.indexOf(COLON_SPACE);
		if(beginIndex == -1) {
			return;
		}
		
		String vmOperation = line.substring(beginIndex + COLON_SPACE_LEN);
		hsErrPid.setVMOperation(vmOperation);
	}

	public static void parseTime(String line,
			PeekingIterator<String> iter, HsErrPid hsErrPid) {
		try {
			// When the crash time and the elapsed time share one line, the crash time is the text
			// between the first ": " and "elapsed time: ". The elapsed time is read after that
			// marker. For "time: X elapsed time: Y", crash time is "X " and elapsed time comes
			// from after "elapsed time: ".
			int elapsedTimeIndex = line.indexOf(ELAPSED_TIME);
			if (elapsedTimeIndex == -1) {
				hsErrPid.setCrashTime(ParserUtil.plough(line, COLON_SPACE,
						COLON_SPACE_LEN));
			} else {
				int startIndex = line.indexOf(COLON_SPACE) + COLON_SPACE_LEN;
				String time = line.substring(startIndex, elapsedTimeIndex);
				hsErrPid.setCrashTime(time);
				String elapsedTime = ParserUtil.plough(line, ELAPSED_TIME,
						ELAPSED_TIME_LEN);
				hsErrPid.setElapsedTime(elapsedTime);
			}
		} catch (Exception e) {
			s_logger.error("Failed to parseTime: " + ExceptionUtil.getDetails(e));
		}
	}

	private static void parseGCHeapHistory(String line,
			PeekingIterator<String> iter, HsErrPid hsErrPid) {
		// The header line itself is not passed on. HeapStatsParser reads the lines that follow
		// from the shared iterator, so the main loop resumes after whatever it consumed.
		JVMHeapStats heapStats = HeapStatsParser.parseHeapStats(iter);
		hsErrPid.setHeapStats(heapStats);
		
	}
	
	public static final int DEFAULT_LOCATION_LEN = DEFAULT_LOCATION.length();

	
	/**
	 * Determine the location of the core dump file.
	 * @param line
	 * @param iter
	 * @param hsErrPid
	 */
	public static void parseCoreDump(String line,
			PeekingIterator<String> iter, HsErrPid hsErrPid) {
		// The location is looked for first after "Default location: " and then after "# ". The
		// first valid value wins.
		String coredumpLocation = ParserUtil.plough(line, DEFAULT_LOCATION, 
				DEFAULT_LOCATION_LEN);
		if(StringUtil.isValid(coredumpLocation)) {
			hsErrPid.setCoredumpLocation(coredumpLocation);
			return;
		}
		
		coredumpLocation = ParserUtil.plough(line, HASH_SPACE, HASH_SPACE_LEN);
		if(StringUtil.isValid(coredumpLocation)) {
			hsErrPid.setCoredumpLocation(coredumpLocation);
			return;
		}
		
		hsErrPid.setCoredumpLocation(coredumpLocation);
	}

	private static final int JRE_VERSION_LEN = JRE_VERSION.length();
	
	public static void parseJREVersion(String line,
			PeekingIterator<String> iter, HsErrPid hsErrPid) {
		// The version is trimmed and stored only if it is valid, so a bare "JRE version:" leaves
		// any earlier value untouched.
		int beginIndex = line.indexOf(JRE_VERSION);
		if(beginIndex == -1) {
			return;
		}
		
		String jreVersion = line.substring(beginIndex + JRE_VERSION_LEN);
		jreVersion = jreVersion.trim();
		if(StringUtil.isValid(jreVersion)) {
			hsErrPid.setJreVersion(jreVersion);
		}
	}

	
	/**
	 * Consumes lines up to and including the first empty line, which ends the section and is
	 * discarded. The header line is not added.
	 */
	public static void swallowAsIs(String line,
			PeekingIterator<String> iter, List<String> lines) {
		while(iter.hasNext()) {
			String nextLine = iter.next();
			if(StringUtil.isEmptyLine(nextLine)) {
				return;
			}
			lines.add(nextLine);
		}
	}

	
	/**
	 * Each line is split at the first separator, so a value may itself contain the separator.
	 * Lines without one are skipped, and a repeated key replaces the earlier value. For example,
	 * "java_command: app.jar" with ": " gives key "java_command" and value "app.jar".
	 */
	public static void swallowAsMap(String line,
			PeekingIterator<String> iter, Map<String, String> map, String separator) {
		int separatorLen = separator.length();
		
		while(iter.hasNext()) {
			String nextLine = iter.next();
			if(StringUtil.isEmptyLine(nextLine)) {
				return;
			}
			int keyEndIndex = nextLine.indexOf(separator);
			if(keyEndIndex == -1) {
				continue;
			}
			String key = nextLine.substring(0, keyEndIndex);
			String value = nextLine.substring(keyEndIndex + separatorLen);
			map.put(key, value);
		}
	}

	
	/**
	 * Parse all the dynamic libraries associated with the JVM, by splitting lines using " \t" 
	 * @param line
	 * @param iter
	 * @param hsErrPid
	 */
	public static void parseDynamicLibraries(String line,
			PeekingIterator<String> iter, HsErrPid hsErrPid) {
		// Consumes the library listing up to the empty line that ends it.
		while(iter.hasNext()) {
			String nextLine = iter.next();
			if(StringUtil.isEmptyLine(nextLine)) {
				return;
			}
			
			// Splits first on the two-character sequence space-tab, then falls back to single
			// spaces. Lines that still give one token or fewer are skipped.
			String[] tokens = nextLine.split(" \t");
			if(tokens == null || tokens.length <= 1) {
				tokens = nextLine.split(" ");
				if(tokens == null || tokens.length <= 1) {
					continue;
				}
			}
			
			// Only the last token is kept, and only when it contains "/" or "\\". For example,
			// "7f00-7f10 r-xp 00000000 08:01 42 /usr/lib/libc.so" keeps "/usr/lib/libc.so", while
			// address-only lines are dropped.
			String libraryPath = tokens[tokens.length - 1];
			if(libraryPath.contains("\\") || libraryPath.contains("/")) {
				hsErrPid.addDynamicLibraries(libraryPath.trim());
			}
		}
	}


	/**
	 * Parsing the the list of JVM mutexes/monitors owned by the threads
	 * @param line
	 * @param iter
	 * @param hsErrPid
	 */
	public static void parseMutex(String line, PeekingIterator<String> iter,
			HsErrPid hsErrPid) {
		// Each non-empty line after the header is stored verbatim as one mutex entry, up to the
		// empty line.
		while(iter.hasNext()) {
			String nextLine = iter.next();
			if(StringUtil.isEmptyLine(nextLine)) {
				return;
			}
			hsErrPid.addMutex(nextLine);
		}
	}

	public static final int VM_STATE_LEN = VM_STATE.length();
	public static final String TWO_SPACE = "  ";


	public static void parseVMState(String line, PeekingIterator<String> iter,
			HsErrPid hsErrPid) {
		int beginIndex = line.indexOf(VM_STATE);
		if(beginIndex == -1) {
			return;
		}
		
		// The state is the raw remainder after "VM state:", untrimmed, so a leading space is kept.
		String vmState = line.substring(beginIndex + VM_STATE_LEN);
		hsErrPid.setVMState(vmState);	
	}

	
	public static void parseJavaThreads(String line, PeekingIterator<String> iter,
			HsErrPid hsErrPid) {
		// Every line up to the empty line is parsed as one thread entry by parseThreadLine.
		while(iter.hasNext()) {
			String threadLine = iter.next();
			if(StringUtil.isEmptyLine(threadLine)) {
				return;
			}
			HsErrPidThread thread = parseThreadLine(threadLine);
			hsErrPid.addThread(thread);
		}
	}

	public static final int TWO_SPACE_LEN = TWO_SPACE.length();
	public static final String CURRENT_THREAD_IS = "Current thread is ";
	
	public static void parseStack(String line, PeekingIterator<String> iter,
			HsErrPid hsErrPid) {
		// A new StackTrace is attached before any line is read, so a "Stack:" header always
		// replaces the earlier stack trace, even if no lines follow.
		StackTrace st = new StackTrace();
		hsErrPid.setStackTrace(st);
		while(iter.hasNext()) {
			String stackLine = iter.next();
			if(StringUtil.isEmptyLine(stackLine)) {
				// An empty line ends the stack unless the next line mentions "frames". This lets a
				// second frames block join the same trace. The peek leaves that next line in place
				// to be handled by the following loop pass.
				String nextStackLine = iter.hasNext() ? iter.peek() : null;
				if(StringUtil.isValid(nextStackLine) && nextStackLine.contains("frames")) {
					continue;
				} else {
					return;
				}
			}
			// "Native frames: " header lines are skipped, while other frame lines, including other
			// frames headers, are added.
			if(stackLine.contains(NATIVE_FRAMES)) {
				continue;
			}
			st.addLine(stackLine);
		}
	}

	public static final int CURRENT_THREAD_IS_LEN = CURRENT_THREAD_IS.length();
	public static final String POINTER = "=>";
	public static final int POINTER_LEN = POINTER.length();
	public static final String START_BRACKET = " (";
	public static final int START_BRACKET_LEN = START_BRACKET.length();
	public static final String END_BRACKET = "):  ";
	public static final int END_BRACKET_LEN = END_BRACKET.length();
	public static final String SPACE = " ";
	public static final String QUOTE = "\"";
	public static final String START_SQUARE_BRACKET = " [";
	public static final int START_SQUARE_BRACKET_LEN = START_BRACKET.length();
	public static final String END_SQUARE_BRACKET = "]";
	public static final String COMMA = ", ";
	public static final String ID = "id=";
	public static final int ID_LEN = ID.length();
	
	
	public static void parseCurrentThread(String line, PeekingIterator<String> iter,
			HsErrPid hsErrPid) {
		// The whole header line carries the thread, so no further lines are consumed.
		HsErrPidThread thread = parseCurrentThreadLine(line);
		hsErrPid.setCurrentThread(thread);
	}

	
	public static HsErrPidThread parseCurrentThreadLine(String line) {
		// In the short form "Current thread is <name>", only the name is kept and the thread is
		// built from it alone.
		String threadName = ParserUtil.plough(line,  CURRENT_THREAD_IS, CURRENT_THREAD_IS_LEN);
		if(StringUtil.isValid(threadName)) {
			return new HsErrPidThread(threadName);
		}
		
		// Now get the pointer
		String pointer = ParserUtil.plough(line,  START_BRACKET, START_BRACKET_LEN, END_BRACKET);
		
		// Now get the thread type 
		String threadType = ParserUtil.plough(line,  END_BRACKET, END_BRACKET_LEN, SPACE);
		
		
		// Otherwise the pointer is read between " (" and "):  " and the type between "):  " and
		// the next space. For "Current thread (0x1a2b):  JavaThread \"main\" [...]", that gives
		// "0x1a2b" and "JavaThread".
		return parseThreadTail(line, pointer, threadType);
	}

	/**
	 * Parse a Java or Other thread line
	 * @param line
	 * @return
	 */
	public static HsErrPidThread parseThreadLine(String line) {
		// Get the pointer
		String pointer = ParserUtil.plough(line, TWO_SPACE, TWO_SPACE_LEN, SPACE);
		// Listed threads start with two spaces before the pointer, but the marked thread starts
		// with "=>", so the pointer is read after that marker instead.
		if(!StringUtil.isValid(pointer)) {
			pointer = ParserUtil.plough(line, POINTER, POINTER_LEN, SPACE);
		}
		
		// The thread type is the word after the pointer and a space, ending at the next space.
		String threadTypeStartText = pointer + SPACE;
		// Now get the thread type
		String threadType = ParserUtil.plough(line, threadTypeStartText, threadTypeStartText.length(), SPACE);
		return parseThreadTail(line, pointer, threadType);
	}		
	
	/**
	 * Parse the tail of a thread line
	 * @param line
	 * @param pointer
	 * @param threadType
	 * @return
	 */
	public static HsErrPidThread parseThreadTail(String line, String pointer, String threadType) {
		// Now get the thread name
		String threadNameStartText = threadType + SPACE + QUOTE;
		// The name is the quoted text right after the type. For "JavaThread \"main\" [...]", that
		// is "main".
		String threadName = ParserUtil.plough(line, threadNameStartText, threadNameStartText.length(), QUOTE);
		// If no quoted name is found, the parsed thread type is taken as the thread name
		if(!StringUtil.isValid(threadName) && StringUtil.isValid(threadType)) {
			threadName = threadType;
			threadType = null;
		}
		
		// Now get the thread state
		// Begin with the start position of the thread state
		int fromIndex = line.indexOf(threadName) + threadName.length(); 
		
		String threadState = ParserUtil.plough(line, fromIndex,START_SQUARE_BRACKET, 
				START_SQUARE_BRACKET_LEN, COMMA);
		// If the first bracketed field is the stack range or the id, there is no state, and the
		// value is dropped.
		if(threadState.contains("stack:") || threadState.contains(ID)) {
			threadState = null;
		}
		
		// Now get the ID part
		String threadNativeId = ParserUtil.plough(line,  ID, ID_LEN, COMMA);
		// The id is read up to ", ". If that is not a number, as when id is the last field before
		// "]", it is read again up to "]".
		try {
			Long.valueOf(threadNativeId);
		} catch (Exception e) {
			threadNativeId = ParserUtil.plough(line,  ID, ID_LEN, END_SQUARE_BRACKET);
		}
		
		return new HsErrPidThread(pointer, threadType, threadName, threadState, threadNativeId);
		
	}
	public static void parseProblematicFrame(String line, PeekingIterator<String> iter,
			HsErrPid hsErrPid) {
		
		// Get line number + 1
		String problematicFrame = iter.next();
		
		// The frame description is on the line after the "Problematic frame:" header, which is
		// consumed here. Everything before "#" is dropped.
		int beginIndex = problematicFrame.indexOf("#");
		if(beginIndex == -1) {
			return;
		}
		
		problematicFrame = problematicFrame.substring(beginIndex);
	
		String[] tokens = problematicFrame.split(SPACE);
		// The word after "#" names the frame type. A word FrameType does not define makes valueOf
		// throw, and analyze logs that line.
		FrameType frameType = FrameType.valueOf(tokens[1]);
		hsErrPid.setProblematicFrameType(frameType);
		
		StringBuilder builder = new StringBuilder();
		// Only the first token containing "." or "/" is used. The frame is set from it and the
		// loop stops, so a line without such a token leaves the frame unset.
		for(String token : tokens) {
			
			if(!token.contains(".") && !token.contains("/")) {
				continue;
			}
			
			// "foo.Bar.m()V" becomes "foo.Bar.m()" (text before the last "V"), and
			// "foo.Bar.m()V+12" becomes "foo.Bar.m()". Any other token is kept, and the rest of
			// the frame line after it is appended.
			if(token.endsWith("V")) {
				int vIndex = token.lastIndexOf("V");
				builder.append(token.substring(0, vIndex));
			} else if (token.contains("V+")) {
				int vIndex = token.indexOf("V+");
				builder.append(token.substring(0, vIndex));
			} else {
				builder.append(token);
				// append the rest of the problematicFrame
				builder.append(ParserUtil.plough(problematicFrame, token, token.length()));
			}
			
			// Set the problematic frame
			hsErrPid.setProblematicFrame(builder.toString());
			break;
		}
	}  


	public static String HASH_SPACE = "# ";
	public static int HASH_SPACE_LEN = HASH_SPACE.length();
	
	/**
	 * Set the problem statements and recommended solutions in the object
	 * by removing the "# " from start of the lines
	 * @param line
	 * @param iter
	 * @param hsErrPid
	 */
    public static void parseErrorDetected(String line, PeekingIterator<String> iter, HsErrPid hsErrPid) { 
    	
    	// move to next iteration to discard the error detected key lines
    	iter.next();
    	// now extract the problem statement
    	String problemStatement = iter.next();
    	// When the line contains "# ", its first two characters are removed as the leading "# ".
    	if(problemStatement.contains(HASH_SPACE)) {
    		problemStatement = problemStatement.substring(HASH_SPACE.length());
    	}
    	// The line right after the header is discarded first, so the problem statement is the
    	// second line after the "error has been detected" line.
    	hsErrPid.setProblemStatement(problemStatement);
    }

    /**
     * Look for prasePossibleReasons till the iterator isn't empty
     * @param line
     * @param iter
     * @param hsErrPid
     */
    public static void prasePossibleReasons(String line, PeekingIterator<String> iter, 
    		HsErrPid hsErrPid) {
    	// Uses peek so the line that ends the list, such as "Possible solutions:", stays unread
    	// for analyze to dispatch. Each reason is stored with addProblemStatement.
    	while(iter.hasNext()) {
    		
    		String nextLine = iter.peek();
        	if(nextLine.contains(HASH_SPACE)) {
        		nextLine = nextLine.substring(HASH_SPACE.length());
        	}
        	if(StringUtil.isValid(nextLine.trim()) && !nextLine.contains(POSSIBLE_SOLUTIONS)) {
        		hsErrPid.addProblemStatement(nextLine);
        		iter.next();
        		continue;
        	}
        	
        	return;
    	}    	
    }
    
    public static void prasePossibleSolutions(String line, PeekingIterator<String> iter, 
    		HsErrPid hsErrPid) {
    	while(iter.hasNext()) {
    		String nextLine = iter.peek();
        	if(nextLine.contains(HASH_SPACE)) {
        		nextLine = nextLine.substring(HASH_SPACE.length());
        	} else if(nextLine.trim().equals("#")) {
        		nextLine = "";
        	}

        	if(StringUtil.isValid(nextLine.trim()) && !nextLine.contains("This output file")) {
        		hsErrPid.addRecommendedSolutions(nextLine);
        		iter.next();
        		continue;
        	}
        	
    		return;
    	}
    }
    
    private static LineType computeLineType(String key) {
		// The first matching test wins, so a line holding several markers goes to the earliest
		// branch. For example, "Current thread (...): JavaThread" is CURRENT_THREAD, not
		// JAVA_THREADS.
		if (key.contains(ERROR_DETECTED)) {
			return LineType.ERROR_DETECTED;
		} else if (key.contains(POSSIBLE_REASONS)) {
			return LineType.POSSIBLE_REASONS;
		} else if (key.contains(POSSIBLE_SOLUTIONS)) {
			return LineType.POSSIBLE_SOLUTIONS;
		} else if (key.contains(PROBLEMATIC_FRAME)) {
			return LineType.PROBLEMATIC_FRAME;
		} else if (key.contains(JRE_VERSION)) {
			return LineType.JRE_VERSION;
		} else if (key.contains(CURRENT_THREAD)) {
			return LineType.CURRENT_THREAD;
		} else if (key.contains(JAVA_THREADS)) {
			return LineType.JAVA_THREADS;
		} else if (key.contains(OTHER_THREADS)) {
			return LineType.OTHER_THREADS;
		} else if(key.contains(VM_STATE)) {
			return LineType.VM_STATE;
		} else if(key.contains(MUTEX)) {
			return LineType.MUTEX;
		} else if(key.contains(DYNAMIC_LIBRARIES)) {
			return LineType.DYNAMIC_LIBRARIES;
		} else if(key.contains(VM_ARGUMENTS)) {
			return LineType.VM_ARGUMENTS;
		} else if(key.contains(ENVIRONMENT_VARIABLES)) {
			return LineType.ENVIRONMENT_VARIABLES;
		} else if(key.contains(VM_OPERATION)) {
			return LineType.VM_OPERATION;
		}   else if(key.contains(CPU)) {
			return LineType.CPU;
		} else if(key.contains(OS)) {
			return LineType.OS; 
		} else if(key.contains(VM_INFO)) {
			return LineType.VM_INFO;
		} else if(key.contains(MEMORY)) {
			return LineType.MEMORY;
		} else if(key.contains(CORE_DUMP)) {
			return LineType.CORE_DUMP;
		} else if(key.startsWith(STACK)) {
			return LineType.STACK;
		} else if(key.startsWith(TIME) || key.startsWith(TIME_UPPERCASE)) {
			return LineType.TIME;
		} else if(key.startsWith(ELAPSED_TIME)) {
			return LineType.ELAPSED_TIME;
		} else if(key.startsWith(GC_HEAP_HISTORY)) {
			return LineType.GC_HEAP_HISTORY;
		} else if(key.startsWith(GLOBAL_FLAGS)) {
			return LineType.GLOBAL_FLAGS;
		} else if(key.endsWith(EVENTS_BRACKET_COLON)) {
			return LineType.EVENT;
		}
		return LineType.UNABLE_TO_DETERMINE;
	}
}
