/*
 * Renders an MVEL template against a map of variables and recompiles the template on every call. A
 * null expression, or a null or empty map, is returned unchanged.
 */
package com.renvalor.framework.text;

import java.util.Map;

import org.mvel2.templates.CompiledTemplate;
import org.mvel2.templates.TemplateCompiler;
import org.mvel2.templates.TemplateRuntime;

public class TextBuilder {
	
	public static String buildText(String expression, Map<String, Object> inputMap) {
		
		if(expression == null || inputMap == null || inputMap.isEmpty()) {
			return expression;
		}
		
		CompiledTemplate compliedTemplate = TemplateCompiler.compileTemplate(expression);
		String output =(String) TemplateRuntime.execute(compliedTemplate, inputMap);
		
		return output;
		
	}

}
