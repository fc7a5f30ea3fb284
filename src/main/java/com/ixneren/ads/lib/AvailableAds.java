/*
 * Holds the ads selected for one app: the full offer list plus id lists for the offerwall,
 * full-screen and incentivized slots. getRelevantAds builds an instance from the configuration and
 * the app's policy and removes offers the filter rejects. serialize and deserialize store it as
 * JSON in a file named by ADS in a cache directory. The transient offersById index must be rebuilt
 * whenever offers are set or loaded, and the random pickers resolve ids through it.
 */
package com.ixneren.ads.lib;

import com.google.gson.Gson;
import com.ixneren.common.FileUtil;

import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class AvailableAds {

	private static final String ADS = "sav8";
	private static final String TAG = "AvailableAds";

	private String offerwallName;
	private List<String> offerwallOfferIds;
	private List<Offer> offers;
	private List<String> fullScreenOfferIds;
	private List<String> incentivizedDownloadIds;

	/**
	 * Gson skips transient fields, and because the class has a no-argument constructor Gson calls
	 * it, so these initializers still run for loaded instances.
	 */
	transient Map<String, Offer> offersById = new HashMap<>();
	transient Random random = new Random();

	static AvailableAds deserialize(String cacheDir)
			throws IOException {

		String readFile = FileUtil.joinPaths(cacheDir, ADS);
		String json = FileUtil.readTextFile(readFile);
		Gson gson = new Gson();
		AvailableAds loaded = gson.fromJson(json, AvailableAds.class);
		loaded.updateOffersIndex();
		return loaded;
	}

	/**
	 * Picks an id uniformly and resolves it through the index; for ids [a, b, c] and nextInt(3) ==
	 * 1 it returns the offer for b. It returns null for a null or empty list, or for an id with no
	 * offer.
	 */
	private Offer getRandomOfferFromList(List<String> offerIds) {
		Offer offer = null;

		if (offerIds == null)
			return offer;

		int size = offerIds.size();
		if (size != 0) {
			offer = offersById.get(offerIds.get(random.nextInt(size)));
		}

		return offer;
	}

	public interface Filter {
		boolean shouldRemove(Offer offer);
	}

	// returns an AvailableAds instance by the information known about the
	// app.
	// relevance is determined by the policy for the packageid
	static AvailableAds getRelevantAds(AdsConfiguration configuration,
			String packageId, Filter filter) throws BadConfigFileException {

		// Builds the instance for packageId from all configured offers, the offerwall named by the
		// app's policy, and the policy's full-screen and incentivized ids. Throws when the named
		// offerwall is missing.
		AvailableAds aa = new AvailableAds();

		AppAdPolicy policy = configuration.getPolicyForPackageId(packageId);
		aa.setOffers(configuration.getOffers());
		String offerWallName = policy.getOfferwallName();
		OfferWall offerWall = configuration.getOfferwallByName(offerWallName);

		if (offerWall == null) {
			throw new BadConfigFileException(
					"Can't find offerwall: " + offerWallName
							+ " specified by policy. ");
		}

		aa.offerwallOfferIds = offerWall.getOfferIds();
		aa.offerwallName = offerWall.getName();

		aa.fullScreenOfferIds = policy.getFullscreenOfferIds();
		aa.incentivizedDownloadIds = policy.getIncentivizedOfferIds();

		// clean from irrelevant ads

		Set<String> irrelevant = new HashSet<>();

		List<Offer> offers = aa.getOffers();
		// Walks backwards so remove(i) only shifts entries already visited. The index was built in
		// setOffers before this loop, so removed offers stay in it; their ids are taken out of the
		// slot lists below, which keeps the pickers from choosing them.
		for (int i = offers.size() - 1; i >= 0; i--) {
			Offer offer = offers.get(i);
			// A true result from shouldRemove() means the offer is dropped.
			if (filter.shouldRemove(offer)) {
				offers.remove(i);
				irrelevant.add(offer.getId());
			}

			// remove localized stuff

			Set<String> localeCodes = offer.getLocalizedFullScreenUrls().keySet();
			List<String> toRemove = new LinkedList<>();
			for (String s : localeCodes) {
				if (!s.toLowerCase(Locale.US).equals(Offer.currentLanguage)) {
					new StringBuilder().append("removing FS for language: ").append(s);
					toRemove.add(s);
				}
			}

			// keySet is a view, so this deletes entries from the offer's map and keeps only the
			// key whose lower case equals Offer.currentLanguage. With keys EN and de and
			// currentLanguage en, only de is removed. This also runs for offers removed above.
			localeCodes.removeAll(toRemove);
		}

		aa.fullScreenOfferIds.removeAll(irrelevant);
		if (aa.hasIncentivizedDownloadOffers()) {
			aa.incentivizedDownloadIds.removeAll(irrelevant);
		}
		aa.offerwallOfferIds.removeAll(irrelevant);
		return aa;

	}

	private void setOffers(List<Offer> offers) {
		this.offers = offers;
		updateOffersIndex();
	}

	/**
	 * Rebuilds the index from offers; with duplicate ids, the later offer wins.
	 */
	private void updateOffersIndex() {
		offersById.clear();
		for (Offer offer : this.offers) {
			offersById.put(offer.getId(), offer);
		}
	}

	Offer getOfferById(String id) {
		return offersById.get(id);
	}

	List<Offer> getOffers() {
		return offers;
	}

	public String getOfferwallName() {
		return offerwallName;
	}

	public List<String> getOfferwallOfferIds() {
		return offerwallOfferIds;
	}

	public Offer getRandomFullScreenOffer() {
		return getRandomOfferFromList(fullScreenOfferIds);
	}

	public Offer getRandomIncentivizedOffer() {
		return getRandomOfferFromList(incentivizedDownloadIds);
	}

	public boolean hasFullScreenOffers() {
		return fullScreenOfferIds != null && !fullScreenOfferIds.isEmpty();
	}

	public boolean hasIncentivizedDownloadOffers() {
		return incentivizedDownloadIds != null
				&& !incentivizedDownloadIds.isEmpty();
	}

	public boolean hasOfferWall() {
		return offerwallOfferIds != null && !offerwallOfferIds.isEmpty();
	}

	/**
	 * Writes the non-transient fields as JSON and replaces any earlier file at the same path.
	 */
	void serialize(String cacheDir) throws IOException {
		Gson gson = new Gson();
		String json = gson.toJson(this);

		String writeFile = FileUtil.joinPaths(cacheDir, ADS);
		try (FileWriter writer = new FileWriter(writeFile)) {
			writer.append(json);
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("AvailableAds [");
		if (offerwallName != null) {
			builder.append("offerwallName=");
			builder.append(offerwallName);
			builder.append(", ");
		}
		if (offerwallOfferIds != null) {
			builder.append("offerwallOfferIds=");
			builder.append(offerwallOfferIds);
			builder.append(", ");
		}
		if (fullScreenOfferIds != null) {
			builder.append("fullScreenOfferIds=");
			builder.append(fullScreenOfferIds);
			builder.append(", ");
		}
		if (incentivizedDownloadIds != null) {
			builder.append("incentivizedDownloadIds=");
			builder.append(incentivizedDownloadIds);
			builder.append(", ");
		}
		if (offers != null) {
			builder.append("offers=");
			builder.append(offers);
		}
		builder.append("]");
		return builder.toString();
	}

}
