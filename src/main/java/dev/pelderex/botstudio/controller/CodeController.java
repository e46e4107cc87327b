/*
 * Holds the source text given to setCode and derives a suffixed variable name from the words in
 * that text that begin with a given name.
 */
package dev.pelderex.botstudio.controller;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CodeController {

	private static String code;

	public static void setCode(String code) {
		CodeController.code = code;
	}

	/**
	 * setCode must run first. The last match decides: with "x" and then "x_2" in the code, "x"
	 * sets "_2" and "x_2" sets "_3", so the result is "x_3".
	 */
	private static String checkVariableName(String varName) {
		String sufix = "";
		Matcher m = Pattern.compile("\\b" + varName + "\\w*\\b").matcher(code);
		while (m.find()) {
			String findedVar = m.group();
			if (!findedVar.replace(varName, "").equals("")) {
				String currentNum = findedVar.substring(findedVar.lastIndexOf("_") + 1);
				sufix = "_" + (Integer.valueOf(currentNum) + 1);
			} else {
				sufix = "_2";
			}
		}
		return varName + sufix;
	}
}
