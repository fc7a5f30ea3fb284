package com.ixneren.photosuite.games.quiz.model;

import com.ixneren.common.Proguard;

import java.util.HashMap;
import java.util.Locale;

/**
 * A text in several languages, read from JSON as an object keyed by language code, for example
 * {"en": "Cities", "es": "Ciudades"}.
 */
public class MultilanguageString extends HashMap<String, String> implements Proguard.Keep {

	/**
	 * The text in the device language, else the English one, else any text there is.
	 */
	public String getCurrentLocaleString() {
		String text = get(Locale.getDefault().getLanguage());
		if (text == null) {
			text = get("en");
		}
		if (text == null && !isEmpty()) {
			text = values().iterator().next();
		}
		return text;
	}
}
