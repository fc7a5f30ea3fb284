/*
 * Holds a sound file's duration, path and title, and can rebuild them from an Intent's extras.
 */
package com.ixneren.common.android.media;

import android.content.Intent;

public class SoundFileInfo {
	private int duration;
	private String fullPath;
	private String title;

	public SoundFileInfo(int duration, String fullPath, String title) {
		this.duration = duration;
		this.fullPath = fullPath;
		this.title = title;
	}

	public static SoundFileInfo fromIntent(Intent data) {
		if (data == null) {
			return null;
		}
		
		// Reads the extras under keys "bb", "aa" and "cc". A missing duration becomes 0 and
		// missing strings come back null. A null Intent gives null instead of an object.
		return new SoundFileInfo(data.getIntExtra("bb", 0), data.getStringExtra("aa"), data.getStringExtra("cc"));
	}

	public int getDuration() {
		return duration;
	}
	
	public String getFullPath() {
		return fullPath;
	}
	
	public String getTitle() {
		return title;
	}

	public void setFullPath(String fullPath) {
		this.fullPath = fullPath;
	}

	@Override
	public String toString() {
		return String.format("SoundFileInfo [duration=%s, fullPath=%s, title=%s]", duration, fullPath, title);
	}
	
	
}
