package com.ixneren.common.android;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Helper class to load and apply Typefaces to widgets and canvas.
 * Supports choosing custom font based on script.
 */
public class TypefaceHelper {

	public static enum Script {
		ANY, LATIN
	};

	private static TypefaceHelper instance;

	/**
	 * Returns a singleton object to be used to set typefaces.
	 */
	public static TypefaceHelper getInstance() {
		// Lazily created under the class lock, so concurrent first calls share one instance.
		synchronized (TypefaceHelper.class) {
			if (instance == null) {
				instance = new TypefaceHelper();
			}
			return instance;
		}
	}

	private class RegistryEntry {
		private Script script;
		private String key;
		private String path;
	}

	private Map<String, Typeface> typefaceCache = new HashMap<String, Typeface>();
	private Set<String> failedFonts = new HashSet<String>();
	private List<RegistryEntry> registry = new ArrayList<RegistryEntry>();
	private Script script;
	private Locale locale = null;

	private TypefaceHelper() {
	}

	/**
	 * Recurses into every ViewGroup child. TextView subclasses get the typeface, and all other
	 * views are skipped.
	 */
	private void applyTypeface(View view, Typeface typeface) {
		if (view instanceof TextView) {
			((TextView) view).setTypeface(typeface);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); ++i) {
				View child = group.getChildAt(i);
				applyTypeface(child, typeface);
			}
		}
	}

	private Typeface getTypeface(Context context, String key) {
		updateScript(context);

		String path = null;

		// find the asset path registered for this key
		for (RegistryEntry entry : registry) {
			if (entry.key.equals(key)) {
				if (entry.script == Script.ANY) {
					path = entry.path;
					break;
				}

				if (script == null) {
					continue;
				}

				if (entry.script == Script.LATIN && script == Script.LATIN) {
					path = entry.path;
					break;
				}
			}
		}

		if (path == null) {
			// unable to find path - return null;
			return null;
		}

		// The cache is keyed by path, so keys sharing a path share one Typeface.
		Typeface typeface = typefaceCache.get(path);
		if (typeface != null) {
			return typeface;
		}

		// Failed paths return null and are never retried.
		if (failedFonts.contains(path)) {
			return null;
		}

		// not in cache - loading from path
		try {
			typeface = Typeface.createFromAsset(context.getAssets(), path);
			typefaceCache.put(path, typeface);
		} catch (Throwable e) {
			// storing it so it won't retry to create typeface a bunch of
			// times
			failedFonts.add(path);
		}

		return typeface;
	}

	private void updateScript(Context context) {
		Locale loc = context.getResources().getConfiguration().locale;

		// skip if it's the same locale
		if (locale != null && loc.equals(locale))
			return;

		locale = loc;

		// For example, "en_US" gives "en". The leading '/' makes every match index positive, so >
		// 0 accepts all listed codes.
		String lang = locale.toString().substring(0, 2).toLowerCase();
		if ("/af/an/ca/hr/cs/da/de/en/es/et/fi/fr/hu/io/it/ga/lv/no/pl/ro/sw/tr/"
				.indexOf(lang) > 0) {
			script = Script.LATIN;
		} else {
			script = null;
		}
	}

	public void applyToPaint(Paint paint, Context context, String key) {
		Typeface typeface = getTypeface(context, key);
		// When no typeface resolves, the paint is left unchanged.
		if (typeface != null) {
			paint.setTypeface(typeface);
		}
	}

	public void applyToView(View view, String key) {
		Typeface typeface = getTypeface(view.getContext(), key);
		if (typeface != null) {
			applyTypeface(view, typeface);
		}
	}

}
