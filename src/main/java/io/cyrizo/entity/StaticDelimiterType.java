package io.cyrizo.entity;

/** Single-character column separators of delimited logs. */
public enum StaticDelimiterType {
	COMMA(','), PIPE('|'), SEMICOLON(';'), TAB('\t');

	private final char token;

	StaticDelimiterType(char token) {
		this.token = token;
	}

	public char token() {
		return token;
	}
}
