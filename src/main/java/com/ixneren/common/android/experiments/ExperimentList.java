/*
 * Declares the experiment ids and registers one definition per id with ExperimentUtil.
 * initialize() runs the registration a single time, guarded by a synchronized flag, so repeated
 * calls from ExperimentUtil register nothing twice.
 */
package com.ixneren.common.android.experiments;

import com.ixneren.common.Proguard;
import com.ixneren.common.android.experiments.ExperimentUtil.ExperimentInfo;

public class ExperimentList {

	private static boolean initialized = false;

	/**
	 * Each id added here also needs a registration in initialize, because setAnalyticsEventId
	 * checks that the registry holds exactly as many entries as there are ids.
	 */
	public enum ExperimentId implements Proguard.Keep {
		DUMMY,
		DUMMY2,
		DONT_SHOW_INTERSTITIAL_ON_LAUNCH,
		RESTRICTION_DIALOG_FUNNEL_CLEAR_TEXTS,
		// Add experiment ids here
		;
	}

	static synchronized void initialize() {
		if (initialized) {
			return;
		}
		initialized = true;

		// An end time of 0 means the experiment never ends, since getVariant only compares end
		// times above zero.
		ExperimentUtil.register(new ExperimentInfo(ExperimentId.DUMMY, "0", 0, new String[]{"1"}));
		ExperimentUtil.register(new ExperimentInfo(ExperimentId.DUMMY2, "0", 0, new String[]{"1", "2"}, 0.5f));
		ExperimentUtil.register(
				new ExperimentInfo.Builder()
					.id(ExperimentId.DONT_SHOW_INTERSTITIAL_ON_LAUNCH)
					.defaultVariant("shown_on_load")
					.variants("not_shown_on_load")
					.fraction(0.2f)
					.build());

        ExperimentUtil.register(
                new ExperimentInfo.Builder()
                        .id(ExperimentId.RESTRICTION_DIALOG_FUNNEL_CLEAR_TEXTS)
                        .defaultVariant("simple_dialog")
                        .variants("one_click_buy")
                        .fraction(1.0f)
                        .build());
	}

}
