/*
 * Regex helpers that strip outer whitespace or collapse inner whitespace runs in a string.
 */
package com.dorvevik.uploader.esp.util;

public class BlankRemover {

	public static String ltrim(String p_sSource) {
		return p_sSource.replaceAll("^\\s+", "");
	}

	public static String rtrim(String p_sSource) {
		return p_sSource.replaceAll("\\s+$", "");
	}

	public static String itrim(String p_sSource) {
		// Only runs sitting between two word characters collapse, so "a   b" becomes "a b".
		return p_sSource.replaceAll("\\b\\s{2,}\\b", " ");
	}

	public static String trim(String p_sSource) {
		return itrim(ltrim(rtrim(p_sSource)));
	}

	public static String lrtrim(String p_sSource) {
		return ltrim(rtrim(p_sSource));
	}

}
