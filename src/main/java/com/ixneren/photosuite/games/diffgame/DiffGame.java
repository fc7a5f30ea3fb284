/*
 * Holds one difference-game level in private fields that only getters expose; nothing here assigns
 * them, so each stays null or zero unless set from outside.
 */
package com.ixneren.photosuite.games.diffgame;

import com.ixneren.common.Proguard;
import com.ixneren.photosuite.games.Level;

import java.util.List;

public class DiffGame implements Level, Proguard.Keep{
	private String levelId;
	private String[] imageUrls;
	private List<DiffPoint> diffPoints;
	private int availableTimeInSeconds;
	private int priority;

    public int getAvailableTimeInSeconds() {
        return availableTimeInSeconds;
    }
    public List<DiffPoint> getDiffPoints() {
        return diffPoints;
    }
    /**
     * Returns the stored array itself, not a copy, so writes by callers change this level.
     */
    public String[] getImageUrls() {
        return imageUrls;
    }
    public String getLevelId() {
        return levelId;
    }

    public int getPriority() {
        return priority;
    }
}
