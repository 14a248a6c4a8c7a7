package com.renvalor.heaphero.entity;

/**
 * The kinds of memory waste a heap dump report shows. The code travels in report links
 * ("type=..."), the hyperlink is the section anchor in the report page and the recommendation
 * location the matching part of the recommendations page.
 */
public enum ProblemType {
	DUPLICATE_STRINGS("ds", "Duplicate Strings", "dStrings"),
	DUPLICATE_OBJECTS("do", "Duplicate Objects", "dObjects"),
	DUPLICATE_PRIMITIVE_ARRAYS("dpa", "Duplicate Primitive Arrays", "dPrimitiveArrays"),
	INEFFICIENT_COLLECTIONS("ic", "Inefficient Collections", "iCollections"),
	INEFFICIENT_OBJ_ARRAYS("ioa", "Inefficient Object Arrays", "iObjectArrays"),
	INEFFICIENT_PRIMITIVE_ARRAYS("ipa", "Inefficient Primitive Arrays", "iPrimitiveArrays"),
	BOXED_NUMBERS("bn", "Boxed Numbers", "boxedNumbers"),
	WAITING_FINALIZATION("wf", "Objects Waiting Finalization", "finalization"),
	OBJECT_HEADERS("oh", "Object Headers", "objectHeaders");

	public static final String RECOMMENDATIONS_PAGE = "heap-recommendations.jsp";

	private final String code;
	private final String displayText;
	private final String anchor;

	private ProblemType(String code, String displayText, String anchor) {
		this.code = code;
		this.displayText = displayText;
		this.anchor = anchor;
	}

	public String getCode() {
		return code;
	}

	public String getDisplayText() {
		return displayText;
	}

	public String getInternalHyperlink() {
		return "#" + anchor;
	}

	public String getRecommendationLocation() {
		return RECOMMENDATIONS_PAGE + "#" + anchor;
	}

	/**
	 * Accepts the code or the constant's name. Unknown text throws IllegalArgumentException.
	 */
	public static ProblemType fromText(String text) {
		for (ProblemType type : values()) {
			if (type.code.equals(text) || type.name().equals(text)) {
				return type;
			}
		}
		throw new IllegalArgumentException("Unknown problem type: " + text);
	}
}
