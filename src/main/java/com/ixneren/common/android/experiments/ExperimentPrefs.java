/*
 * Keeps each experiment's chosen variant in memory, keyed by the experiment id's name and backed
 * by the "experiments" shared preferences file. The single instance loads saved values when it is
 * created. putVariant changes only the in-memory map, and save or saveAsync then writes every
 * passed experiment's value back to the file.
 */
package com.ixneren.common.android.experiments;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixneren.common.android.experiments.ExperimentUtil.ExperimentInfo;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

class ExperimentPrefs {
	private Map<String, String> values;
	private static ExperimentPrefs instance;


	private ExperimentPrefs(Context context, Collection<ExperimentInfo> experimentInfos) {
		values = new HashMap<String, String>();

		final SharedPreferences prefs = context.getSharedPreferences("experiments", Context.MODE_PRIVATE);

		// Loads under this object's lock before the constructor returns, so a lookup always sees
		// the saved values.
		synchronized (this) {
			for (ExperimentInfo ei : experimentInfos) {
				// Only ids already stored are loaded, so getSavedVariant returns null for an
				// experiment never assigned, which lets getVariant go on to make a fresh
				// assignment.
				if (prefs.contains(ei.id.name())) {
					String value = prefs.getString(ei.id.name(), ei.defaultVariant);
					values.put(ei.id.name(), value);
				}
			}
		}
	}

	/**
	 * The context and the list are used only on the first call; later calls return the existing
	 * instance unchanged.
	 */
	static ExperimentPrefs getInstance(Context context, Collection<ExperimentInfo> experimentInfos) {
		if (instance == null) {
			instance = new ExperimentPrefs(context, experimentInfos);
		}
		return instance;
	}


	String getSavedVariant(ExperimentInfo ei) {
		synchronized (ExperimentPrefs.this) {
			return values.get(ei.id.name());
		}
	}

	void save(Context context, Collection<ExperimentInfo> experimentInfos) {
		synchronized (ExperimentPrefs.this) {
			SharedPreferences.Editor editor = context.getSharedPreferences("experiments", Context.MODE_PRIVATE).edit();
			for (ExperimentInfo ei : experimentInfos) {
				editor.putString(ei.id.name(), values.get(ei.id.name()));
			}
			editor.commit();
		}
	}

	/**
	 * Runs save on a new thread because commit writes to storage synchronously.
	 */
	void saveAsync(final Context context, final Collection<ExperimentInfo> experimentInfos) {
		new Thread() {
			@Override
			public void run() {
				save(context, experimentInfos);
			}
		}.start();
	}

	ExperimentPrefs putVariant(ExperimentInfo ei, String value) {
		synchronized (ExperimentPrefs.this) {
			values.put(ei.id.name(), value);
		}
		return this;
	}

}
