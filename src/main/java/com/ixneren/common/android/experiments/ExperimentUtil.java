/*
 * Picks which variant of an experiment a user sees and records the choice. getVariant checks, in
 * order, a forced debug variant, whether the experiment has an analytics id, a remote config
 * override, the end time, and the choice saved in ExperimentPrefs. Only then does it assign a
 * variant from the user's percentile, report it to analytics and save it. Definitions come from
 * ExperimentList through register(), which setAnalyticsEventId triggers, and an exception during
 * lookup falls back to the default variant.
 */
package com.ixneren.common.android.experiments;

import android.content.Context;

import com.ixneren.common.SerializationUtil;
import com.ixneren.common.android.AnalyticsBase;
import com.ixneren.common.android.AnalyticsFactory;
import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.DebugSettings;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.RemoteConfigProviderFactory;
import com.ixneren.common.android.experiments.ExperimentList.ExperimentId;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ExperimentUtil {
	/**
	 * Experiment definitions, filled by ExperimentList.initialize through register.
	 */
	private static final Map<ExperimentId, ExperimentInfo> infos = new HashMap<ExperimentId, ExperimentInfo>();
	/**
	 * Analytics custom dimension index per experiment. Apart from a forced debug variant, only
	 * experiments present here can get a variant other than the default, and only these are
	 * returned by getExperimentIds.
	 */
	private static final Map<ExperimentId, Integer> analyticsEventIds = new HashMap<ExperimentId, Integer>();

	public static void setAnalyticsEventId(ExperimentId id, int analyticsEventId) {
		ExperimentList.initialize();
		// Loads the definitions first, then checks through Log.mustBeTrue that every ExperimentId
		// has one.
		Log.mustBeTrue(ExperimentId.values().length == infos.size());

		analyticsEventIds.put(id, analyticsEventId);
	}

	static void register(ExperimentInfo info) {
		infos.put(info.id, info);
	}


	public static void setVariant(Context context, ExperimentId experimentId, String variantName) {
		// The log message is built but never written.
		new StringBuilder().append("Setting a new experiment variant, saving it and tracking. Experiment: ")
				.append(experimentId.name()).append(", variant: ").append(variantName);
		ExperimentInfo info = infos.get(experimentId);
		// Requires setAnalyticsEventId for this id first. The Integer is unboxed, so a missing
		// entry throws NullPointerException.
		int customDimensionIndex = analyticsEventIds.get(experimentId);
		String varValue = experimentId.name() + "_" + variantName;
		AnalyticsFactory.getAnalytics().setGoogleCustomDimension(customDimensionIndex, varValue);

		ExperimentPrefs ep = ExperimentPrefs.getInstance(context, infos.values());
		ep.putVariant(info, variantName);
		ep.saveAsync(context, infos.values());
	}

	public static Set<ExperimentId> getExperimentIds() {
		return new HashSet<>(analyticsEventIds.keySet());
	}

	public static String[] getVariants(ExperimentId experimentId) {
		return infos.get(experimentId).variants;
	}

	public static String getDefaultVariant(ExperimentId experimentId) {
		return infos.get(experimentId).defaultVariant;
	}

	public static String[] getRemoteConfigKeys() {
		return new String[] {"ex_defs", ""};
	}
	private static String getRemoteVariant(ExperimentInfo info) {
		synchronized (ExperimentUtil.class) {
			// Parses the remote config string stored under "ex_defs" into a map keyed by
			// experiment id name. A non-empty value for this id overrides any local assignment.
			Map<?, ?> defs = SerializationUtil.deserializeMap(RemoteConfigProviderFactory.getProvider().getString("ex_defs"));

			return (String) defs.get(info.id.name());
		}
	}


	public static String getVariant(Context context, ExperimentId experimentId) {
		String forcedVariant = DebugSettings.Experiments.getForcedVariant();
		if (forcedVariant != null) {
			new StringBuilder().append("experiment: ").append(experimentId.name()).append(" returning forced variant: ")
					.append(forcedVariant);
			return forcedVariant;
		}

		ExperimentInfo info = infos.get(experimentId);

		try {

			if (!analyticsEventIds.keySet().contains(experimentId)) {
				// there is no event and user won't be counted.
				return info.defaultVariant;
			}

			String remoteVariant = getRemoteVariant(info);

			if (remoteVariant != null && !remoteVariant.isEmpty()) {
				new StringBuilder().append("Found experiment remote value override. Experiment: ").append(info.id.name())
						.append(", variant: ").append(remoteVariant);
				return remoteVariant;
			}


			if (info.endTime > 0 && info.endTime < System.currentTimeMillis()) {
				new StringBuilder().append("Experiment is over, setting variant to default. Experiment: ")
						.append(info.id.name()).append(", default variant: ").append(info.defaultVariant);
				return info.defaultVariant;
			}

			ExperimentPrefs ep = ExperimentPrefs.getInstance(context, infos.values());
			// A saved choice wins over reassignment, so a user keeps the same variant across
			// launches even if the fraction or the variant list changes.
			String savedValue = ep.getSavedVariant(info);
			if (savedValue != null) {
				new StringBuilder().append("Found experiment variant in prefs. Experiment: ").append(info.id.name())
						.append(", variant: ").append(savedValue);
				return savedValue;
			}

			int userInt = AndroidUtil.getUserPercentile(context);
			// Users whose percentile is at or above fraction×100 stay out. With fraction 0.48,
			// percentiles 0–47 take part; a fraction of 1 lets everyone in.
			if ((info.fraction < 1) && (userInt >= info.fraction * 100)) {
				new StringBuilder().append("User was not selected to participate the experiment. Experiment: ")
						.append(info.id.name()).append(", variant: ").append(info.defaultVariant);
				return info.defaultVariant;
			}


			String variant;

			// Splits the participating range into variants+1 equal bands, with band 0 being the
			// default. For DUMMY2 (two variants, fraction rounded to 0.48), percentile 15 gives
			// 15×3/100/0.48 = 0.94, which maps to the default. Percentile 20 gives 1.25, which
			// maps to "1", and percentile 47 gives 2.94, which maps to "2". With fraction 1 and
			// one variant, percentiles 0–49 map to the default and 50–99 map to the variant.
			int experimentCounter = (int) ((float) userInt * (info.variants.length + 1) / 100.0f / info.fraction);

			if (experimentCounter == 0) {
				variant = info.defaultVariant;
			} else {
				variant = info.variants[experimentCounter - 1];
			}

			new StringBuilder().append("Setting a new experiment variant, saving it and tracking. Experiment: ")
					.append(info.id.name()).append(", variant: ").append(variant);
			// Reports the new assignment as custom dimension "ID_variant" and as a user event,
			// then stores it so that later calls return from the saved-value branch.
			int customDimensionIndex = analyticsEventIds.get(info.id);
			String varValue = info.id.name() + "_" + variant;
			AnalyticsFactory.getAnalytics().setGoogleCustomDimension(customDimensionIndex, varValue);
			AnalyticsFactory.getAnalytics().trackSimpleEvent(AnalyticsBase.EventType.USER_EVENT, "experiment_" + info.id.name() + "_" + variant);

			ep.putVariant(info, variant);
			ep.saveAsync(context, infos.values());

			return variant;

		} catch (Exception x) {
			new StringBuilder()
					.append("Failed to get variant for user. Logging and returning default value. Experiment: ")
					.append(info.id.name()).append(", variant: ").append(info.defaultVariant);
			HandledExceptionLoggerFactory.getLogger().logException(x);
			return info.defaultVariant;
		}
	}


	/**
	 * One experiment's definition: the id, the default variant, the extra variants, the
	 * participating fraction and the end time in milliseconds since the epoch.
	 */
	static class ExperimentInfo {
		ExperimentId id;
		String defaultVariant;
		String[] variants;
		float fraction = 1.0f;
		long endTime = 0;

		public static class Builder {
			ExperimentInfo info = new ExperimentInfo();

			public Builder variants(String... values) {
				info.variants = values;
				return this;
			}

			/**
			 * Checks through Log.mustBeTrueWithMessage that a default and at least one distinct
			 * variant are set. The fraction is stored as given, without the rounding that the
			 * five-argument constructor applies.
			 */
			public ExperimentInfo build() {
				Log.mustBeTrueWithMessage(info.defaultVariant != null, "Must specify default value");
				Log.mustBeTrueWithMessage(info.variants != null, "Must specify at least one variant");
				Log.mustBeTrueWithMessage(info.variants.length > 0, "Must specify at least one variant");
				for (String v : info.variants) {
					Log.mustBeTrueWithMessage(!v.equals(info.defaultVariant), "default variant should not appear in 'additional variants'");
				}

				return info;
			}

			public Builder defaultVariant(String value) {
				info.defaultVariant = value;
				return this;
			}

			public Builder id(ExperimentId id) {
				info.id = id;
				return this;
			}

			public Builder fraction(float f) {
				info.fraction = f;
				return this;
			}
		}

		private ExperimentInfo() {
		}

		ExperimentInfo(ExperimentId id, String defaultVariant, long endTime, String[] variants) {
			this(id, defaultVariant, endTime, variants, 1);
		}

		/**
		 * The four-argument constructor passes a fraction of 1, so all users take part.
		 */
		ExperimentInfo(ExperimentId id, String defaultVariant, long endTime, String[] variants, float fraction) {
			this.id = id;
			this.defaultVariant = defaultVariant;
			this.variants = variants;
			this.fraction = fraction;
			this.endTime = endTime;
			Log.mustBeTrue(fraction > 0 && fraction <= 1);

			if (fraction < 1) {
				// AndroidUtil.getUserPercentile() returns a number between 0 and 99.
				// Limit the number of allowed values so that we can divide the number of users into the groups (variants + default).
				this.fraction = (((int)(fraction * 100)) / (variants.length + 1) * (variants.length + 1)) / 100.0f;
			}
		}
	}



}
