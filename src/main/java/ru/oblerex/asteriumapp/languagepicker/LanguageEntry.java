/*
 * Pairs a language's display name with the code that is returned when the user chooses it.
 */
package ru.oblerex.asteriumapp.languagepicker;

public class LanguageEntry {
	String displayName;
	String code;

	public LanguageEntry(String displayName, String code) {
		this.displayName = displayName;
		this.code = code;
	}
}
