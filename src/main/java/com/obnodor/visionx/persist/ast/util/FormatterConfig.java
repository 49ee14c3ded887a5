/*
 * Pairs a JDT CodeFormatter with a Properties object, both stored by the constructor in
 * package-visible, non-final fields.
 */
package com.obnodor.visionx.persist.ast.util;

import java.util.Properties;

import org.eclipse.jdt.core.formatter.CodeFormatter;

final class FormatterConfig {
	FormatterConfig(CodeFormatter codeFormatter, Properties settings) {
		this.formatter = codeFormatter;
		this.settings = settings;
	}

	CodeFormatter formatter;
	Properties settings;
}
