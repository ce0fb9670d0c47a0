/*
 * Maps short token class names ("typ", "kwd", "lit", "com", "str", "pun", "pln") to colors for
 * syntax highlighting. The table is built once in a static field, and any unknown or null name
 * falls back to the plain color.
 */
package de.elronex.v8test.helper;

import android.graphics.Color;

import java.util.HashMap;
import java.util.Map;

public class PrettifyHighlighter {
	private static final Map<String, Integer> COLORS = buildColorsMap();

	/**
	 * For example, getColor("xyz") finds no key and returns Color.BLACK, the "pln" entry.
	 */
	public static int getColor(String pString) {
		if (COLORS.containsKey(pString)) {
			return COLORS.get(pString).intValue();
		} else {
			return COLORS.get("pln").intValue();
		}
	}

	private static Map<String, Integer> buildColorsMap() {
		HashMap<String, Integer> colors = new HashMap<String, Integer>();

		// Type
		colors.put("typ", Color.rgb(11, 86, 171));

		// Keyword
		colors.put("kwd", Color.rgb(29, 72, 225));

		// Literal
		colors.put("lit", Color.rgb(109, 7, 7));

		// Comment
		colors.put("com", Color.rgb(152, 153, 153));

		// String
		colors.put("str", Color.rgb(0, 128, 0));

		// Punctuation
		colors.put("pun", Color.DKGRAY);

		// Plain
		colors.put("pln", Color.BLACK);

		return colors;
	}
}
