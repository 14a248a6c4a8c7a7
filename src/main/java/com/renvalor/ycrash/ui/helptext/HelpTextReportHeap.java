/*
 * Maps each heap-report section to a one-line help description, returned by getHelpText. Each
 * constant simply wraps its string, and no constant depends on another. Unlike the app-settings
 * help, these texts contain no markup. Some strings end with a trailing space, which is kept
 * verbatim.
 */
package com.renvalor.ycrash.ui.helptext;

public enum HelpTextReportHeap {
	
	
	OVERVIEW("Summarizes the information about the identified issues during the heap analysis "),
	
	LEAK_SUSPECT("Contains information on the suspected objects or memory areas that are causing the leak."),

	DOMINATOR_TREE("Displays data about the application's large objects and their memory usage."),

	HISTOGRAM("Provides a summary of object count, size of a particular task type that may use excessive memory."),

	GC_ROOTS("Displays the root objects that are keeping other objects alive in memory."),

	UNREACHABLE_OBJECTS("Displays the objects that are eligible for GC "),

	DUPLICATE_STRINGS("Displays the same string objects that show up in multiple instances in a memory."),

	DUPLICATE_OBJECTS("Displays the same objects that are available in an application"),

	DUPLICATE_PRIMITIVE_ARRAYS("Displays the same primitive arrays available in an application"),

	INEFFICIENT_COLLECTIONS("Displays the information of the size and number of inefficient collections that cause memory overhead in an application"),

	INEFFICIENT_OBJECT_ARRAYS("Displays the information of the size and number of inefficient object arrays that cause memory overhead in an application "),

	/**
	 * The constant name must be written with this exact spelling wherever it is referenced or
	 * looked up through valueOf.
	 */
	INEFFICEIENT_PRIMITIVE_ARRAYS("Displays the information of the size and number of inefficient primitive arrays that cause memory overhead in an application."),

	OBJECT_HEADERS("Contains metadata about the objects like (Class information, Hash code, Synchronization lock, ...) in the heap."),

	BOXED_NUMBERS("Displays the information on the size and number of boxed objects on memory overhead added to the application by boxer wrapper objects"),

	OBJ_WAITING_FOR_FINALIZATION("Displays information on the memory wastage of unfinalized objects built up in the internal queue of java.lang.ref.Finalize in the application"),

	HEAP_SETTINGS("Gives recommendations for your heap size to save considerable amount of memory."),

	SYSTEM_PROPERTIES("Displays information of the system properties passed in an application."),
	
	/**
	 * The semicolon ends the constant list; any new section must be added before it.
	 */
	OQL("Object Query Language (OQL) is a powerful tool that allows you to query and analyze data within your heap dump.");

	/**
	 * Written only in the constructor and otherwise read-only.
	 */
	private String helpText;

	private HelpTextReportHeap(String helpText) {
		this.helpText = helpText;
	}

	/**
	 * Returns the stored string unchanged, including any trailing whitespace.
	 */
	public String getHelpText() {
		return helpText;
	}

}
