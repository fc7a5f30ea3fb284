/*
 * Holds the list of content packs parsed from catalog JSON by Gson, which fills contentPacks by
 * reflection. fromJson drops every pack whose id starts with "debug_" before returning the
 * catalog. The lookups scan packs, and their items, linearly and stop at the first id match.
 */
package com.ixneren.content.catalog;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixneren.common.Benchmark;
import com.ixneren.common.android.HandledExceptionLoggerFactory;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class Catalog {

	private static final String TAG = "Catalog";

	public static Catalog fromJson(String json) throws IOException {
		try {
			Gson gson = new Gson();

			Benchmark benchmark = Benchmark.start("loadCatalog");
			Catalog catalog = gson.fromJson(json, Catalog.class);
			benchmark.stop().toString();
			catalog.removeDebugPacks();
			return catalog;
		} catch (Throwable e) {
			// Any failure reaches callers as an IOException, including a parse error or a pack
			// without an id reaching removeDebugPacks.
			throw new IOException(e);
		}

	}

	private List<ContentPack> contentPacks = new LinkedList<ContentPack>();

	Catalog() {
	}

	private void removeDebugPacks() {
		// Gson leaves the list null when the JSON sets contentPacks to null, replacing the
		// initializer's empty list.
		if (contentPacks == null) {
			return;
		}

		// Walking backwards means that removing index i never shifts an element not yet visited.
		for (int i = contentPacks.size() - 1; i >= 0; i--) {
			ContentPack pack = contentPacks.get(i);
			if (pack.getId().startsWith("debug_")) {
				contentPacks.remove(i);
			}
		}
	}

	/**
	 * Appends contentPack at the end of the list; the flag is ignored.
	 */
	void add(ContentPack contentPack, boolean primary) {
		contentPacks.add(contentPack);
	}

	void addAll(List<ContentPack> contentPacks) {
		this.contentPacks.addAll(contentPacks);
	}

	public boolean contains(String packId) {
		for (ContentPack pack : this.contentPacks) {
			if (pack.getId().equals(packId)) {
				return true;
			}
		}
		return false;
	}

	public List<ContentPack> getAllContentPacks() {
		// The view is read-only but live: later add or addAll calls show through it.
		return Collections.unmodifiableList(contentPacks);
	}

	public ContentItem getContentItemById(String contentItemId) {
		for (ContentPack contentPack : contentPacks) {
			List<ContentItem> items = contentPack.getItems();
			// A pack may have no items list; such packs are skipped.
			if (items == null) {
				continue;
			}
			for (ContentItem contentItem : items) {
				if (contentItem.getId().equals(contentItemId)) {
					return contentItem;
				}
			}
		}
		return null;
	}

	public ContentPack getPackById(String packId) {
		for (ContentPack pack : contentPacks) {
			if (pack.getId().equals(packId)) {
				return pack;
			}
		}

		String errorMsg = "Couldn't find [" + packId + "] in Catalog. Number of pack: " + contentPacks.size();
		// A miss is logged with the pack count before returning null.
		HandledExceptionLoggerFactory.getLogger().logMessage(errorMsg);
		return null;
	}

	String toJson(boolean prettyPrint) {
		GsonBuilder builder = new GsonBuilder();
		if (prettyPrint) {
			builder.setPrettyPrinting();
		}
		Gson gson = builder.create();
		return gson.toJson(this);
	}

	@Override
	public String toString() {
		return String.format("Catalog [contentPacks=%s]", contentPacks);
	}

}
