/*
 * Describes one sound asset: id, title, location, length in milliseconds, beat values, whether the
 * user imported it, and optional extra tracks. Fields are set only through the full constructor;
 * the class has getters but no setters, and beats has no getter.
 */
package com.ixneren.common.android.media.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A sound asset.
 */
public class Sound {

	/**
	 * Only read by toString.
	 */
	private int classVersion = 2;
	
	private String id;
	
	private String title;
	
	private AssetUri uri;
	
	private int durationMillis;
	
	/**
	 * Starts as an empty list and is replaced only when the constructor gets a non-null array.
	 */
	private List<Integer> beats = new ArrayList<Integer>();

	private boolean imported = false;
	
	/**
	 * An optional list of extra tracks.
	 */
	private List<String> extraTracks;
	
	public List<String> getExtraTracks() {
		return extraTracks;
	}

	public Sound() {
	}

	public int getDurationMillis() {
		return durationMillis;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public AssetUri getUri() {
		return uri;
	}

	public boolean isImported() {
		return imported;
	}

	/**
	 * The sounds of the content packs are licensed for the app, so sharing sites may cut them
	 * short; the user's own imported sounds are not restricted.
	 */
	public boolean isRestricted() {
		// Simply the inverse of imported, so every sound not imported counts as restricted.
		return !imported;
	}

	@Override
	public String toString() {
		String s = String.format("Sound [classVersion=%s, id=%s, title=%s, uri=%s, durationMillis=%s, beats=%s, isImported=%s]", classVersion, id, title, uri,
				durationMillis, beats, imported);
		// Extra tracks go after a line break, each followed by a space.
		if (extraTracks != null) {
			s += "\n Extra tracks: ";
			for (String extraTrack : extraTracks) {
				s += extraTrack + " ";
			}
		}
		return s;
	}

	public Sound(String id, String title, AssetUri uri, int durationMillis, int[] beats, boolean isImported, String[] extraTracks) {
		super();
		this.id = id;
		this.title = title;
		this.uri = uri;
		this.durationMillis = durationMillis;
		if (beats != null) {
			// Boxes each int into a new list, so later changes to the array do not reach this
			// sound.
			this.beats = new ArrayList<Integer>(beats.length);
			for (int beat : beats) {
				this.beats.add(beat);
			}
		}
		this.imported = isImported;
		if (extraTracks != null) {
			// Wrapping Arrays.asList in an ArrayList gives a resizable list that no longer tracks
			// the array.
			this.extraTracks = new ArrayList<String>(Arrays.asList(extraTracks));
		}
	}
	
	
}
