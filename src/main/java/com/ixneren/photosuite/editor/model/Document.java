/*
 * Holds the editing state of one photo: the original and edited image paths, the chosen frame, the
 * movie title, the undo history and the replay timing. The private no-argument constructor gives
 * the JSON reader an instance with a fresh undo stack and NORMAL timing, and stored values then
 * overwrite these defaults. Timing is kept as its string id and mapped back to an enum on each
 * read.
 */
package com.ixneren.photosuite.editor.model;

import com.ixneren.common.Proguard;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.undo.UndoStack;

/**
 * The document is serialized to json and back in DocumentSerializer.
 */
public class Document implements Proguard.Keep {

    private String originalImagePath;
    private String editedImagePath;

    private String frameId;

    private String movieTitle;

    private UndoStack undoStack = new UndoStack();

    /**
     * Stored as the id string so the JSON holds a plain text value. It defaults to the NORMAL id.
     */
    private String timingOptionId = ReplayTimingOption.NORMAL.getId();


    private Document() {

    }

    public String getEditedImagePath() {
        return editedImagePath;
    }

    public String getFrameId() {
        return frameId;
    }

    public String getMovieTitle() {
        return movieTitle;
    }

    public String getOriginalImagePath() {
        return originalImagePath;
    }

    public UndoStack getUndoStack() {
        return undoStack;
    }


    public ReplayTimingOption getTimingOption() {
        return ReplayTimingOption.fromId(timingOptionId);
    }

    public void setTimingOption(ReplayTimingOption option) {
        timingOptionId = option.getId();
    }

    public void setEditedImagePath(String editedImagePath) {
        this.editedImagePath = editedImagePath;
    }

    public void setFrameId(String frameId) {
        this.frameId = frameId;
    }

    public void setMovieTitle(String movieTitle) {
        this.movieTitle = movieTitle;
    }


    /**
     * Leaves the frame and title null, while the undo stack and timing keep their field defaults.
     */
    public Document(String editedImagePath, String originalImagePath) {
        this.editedImagePath = editedImagePath;
        this.originalImagePath = originalImagePath;
    }

    public enum ReplayTimingOption {
        NORMAL("normal"),
        SHORT("short");

        private String id;

        ReplayTimingOption(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        /**
         * Matches on the id, not the enum name. An unknown or null id logs a failed assertion and
         * falls back to NORMAL instead of returning null.
         */
        public static ReplayTimingOption fromId(String id) {
            for (ReplayTimingOption option : ReplayTimingOption.values()) {
                if (option.getId().equals(id)) {
                    return option;
                }
            }

            Log.assertFailed("Invalid timing value: " + id);
            return NORMAL;
        }
    }
}
