/*
 * Fills the given CyriZo from raw lines; results go into it, nothing is returned.
 */
package io.cyrizo.parser;

import io.cyrizo.entity.CyriZo;

import java.util.List;

public interface ILogParser {

	void parse(List<String> rawLog, CyriZo cyriZo);
}
