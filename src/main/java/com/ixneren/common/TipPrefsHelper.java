/*
 * Tracks which tips were dismissed and how many more times each tip should be held back, and
 * round-trips that state through a string. In the @v1 form, entries are separated by commas: a
 * bare id means dismissed, and id:count means a pending count. Any string without that prefix is
 * read in the older form, where every character is the id of a dismissed tip.
 */
package com.ixneren.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Helps saving tips state about being seen or not.
 */
public class TipPrefsHelper {
	
	static class Tip {
		private String id;
		private boolean dismissed = false;
		/**
		 * The number of remaining shouldShow calls that return false before the tip shows. It is
		 * ignored once the tip is dismissed.
		 */
		int count;
		
		Tip(String id) {
			this.id = id;
		}
	}
	
	
	private List<Tip> tips = new ArrayList<Tip>();
	
	private int indexOfTip(String id) {
		for (int i=0; i<tips.size(); i++) {
			if (tips.get(i).id.equals(id)) {
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Parse prefs string to a helper.
	 */
	public static TipPrefsHelper parse(String prefsString) {
		TipPrefsHelper helper = new TipPrefsHelper();
		
		boolean newVersion = prefsString.startsWith("@v1");
		if (newVersion) {
			String[] pairs = prefsString.split(",");
			
			// Starts at 1 to skip the @v1 marker entry.
			for (int i=1; i<pairs.length; i++) {
				String pair = pairs[i];
				
				if (pair.indexOf(':')>=0) {
					String[] crumbs = pair.split(":");
					Tip tip = new Tip(crumbs[0]);
					
					try {
						tip.count = Integer.parseInt(crumbs[1]);
					} catch (NumberFormatException ne) {
						// not fatal, just ignore the count and use default 0
					}
					
					helper.tips.add(tip);
				} else {
					Tip tip = new Tip(pair);
					tip.dismissed = true;
					helper.tips.add(tip);
				}
			}
		} else {
			for (int i=0; i<prefsString.length(); i++) {
				String id = Character.toString(prefsString.charAt(i));
				Tip tip = new Tip(id);
				tip.dismissed = true;
				helper.tips.add(tip);
			}
		}
		
		return helper;
	}
	
	public void setCountForChar(char c, int countForTip) {
		setCount(Character.toString(c), countForTip);
	}
	
	public void setCount(String id, int countForTip) {
		// Rejects the two separators, because serialize writes ids unescaped and parse splits on
		// these characters.
		if (id.indexOf(',')>=0 || id.indexOf(':')>=0) {
			throw new IllegalStateException("Invalid character in tip id " + id);
		}
		
		// Only new ids are added. An existing tip keeps its count and dismissed flag.
		if (indexOfTip(id)<0) {
			Tip tip = new Tip(id);
			tip.count = countForTip;	
			tips.add(tip);
		}
	}
	
	/**
	 * @return serialized string to put in prefs.
	 */
	public String serialize() {
		StringBuilder sb = new StringBuilder();
		sb.append("@v1");
		
		for (Tip tip : tips) {
			if (tip.dismissed) {
				sb.append(',');
				sb.append(tip.id);
			} else {
				sb.append(',');
				sb.append(tip.id);
				sb.append(':');
				sb.append(tip.count);
			}
		}
		
		return sb.toString();
	}

	
	public void markSeenChar(char c) {
		markSeen(Character.toString(c));
	}
	
	public void markSeen(String id) {
		int foundIndex = indexOfTip(id);
		
		Tip tip;
		if (foundIndex==-1) {
			tip = new Tip(id);
			tips.add(tip);
		} else {
			tip = tips.get(foundIndex);
		}
		
		tip.dismissed=true;
	}
	
	
	public boolean shouldShowChar(char c) {
		return shouldShow(Character.toString(c));
	}
	
	/**
	 * @param id tip id
	 * @return true if the tip with the given id should be shown now; a pending count is decremented instead.
	 */
	public boolean shouldShow(String id) {
		int foundIndex = indexOfTip(id);
		
		if (foundIndex<0) {
			return true;
		}
		
		Tip tip = tips.get(foundIndex);
		if (tip.dismissed) {
			return false;
		}
		
		// With a count of 2, calls return false, false, then true from then on. The decrement
		// changes the state that serialize writes next.
		if (tip.count>0) {
			tip.count--;
			return false;
		}
		
		return true;
	}

	@Override
	public String toString() {
		return serialize();
	}
	
	

}
