/*
 * Drives a grid-based sound chooser. The grid offers a mute cell, an import cell and a join cell,
 * followed by the user's imported sounds and then the unlocked catalog sounds. A tap either
 * previews a sound or passes it to the host's listener. The import cell launches an external
 * picker, the picked file goes through an edit screen, and the result is copied into the sounds
 * directory and registered. The join cell starts a two-step merge that records two sound ids in
 * shared fields and combines them into one installed multi-track sound. The host must set the
 * listener, call setSelectedSound to build the grid, and forward its activity results to
 * onMediaPicked and onSoundFileResult.
 */
package com.ixneren.common.android.soundpicker;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.ixneren.common.FileUtil;
import com.ixneren.common.TimeUtil;
import com.ixneren.common.android.AnalyticsFactory;
import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.AudioUtil;
import com.ixneren.common.android.Files;
import com.ixneren.common.android.HandledExceptionLogger;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.image.ImageViewDownloader;
import com.ixneren.common.android.media.SoundFileInfo;
import com.ixneren.common.android.media.model.AssetUri;
import com.ixneren.common.android.media.model.Sound;
import com.ixneren.content.catalog.CatalogReader;
import com.ixneren.content.catalog.ContentItem;
import com.ixneren.content.catalog.ContentPack;
import com.ixneren.content.packs.ContentPacksInstaller;
import com.ixneren.content.packs.ContentPacksManager;
import com.ixneren.content.packs.ContentPacksUnlocker;
import com.ixneren.content.packs.InstalledContentItems;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the merge state, the loaded sound lists and the current adapter as shared fields. Each
 * list reload replaces the adapter, so the adapter always reflects the lists from the latest
 * loadSounds call.
 */
public class CardSoundPickerController {
    private static final String TAG = "CardSoundPickerController";
    /**
     * Only updateUi reads this, to decide whether the tutorial and status views may appear. With
     * DONT_ALLOW_IMPORT both views stay hidden.
     */
    public enum ImportOptions {
        ALLOW_IMPORT_AND_MERGE,
        DONT_ALLOW_IMPORT
    }

    public enum MusicPickerType {
        DEVICE,
        IXNEREN,
    }

    /**
     * Merge flow: NONE, then SELECT_FIRST_SOUND (entered from the join cell or the add button),
     * then SELECT_SECOND_SOUNND once a first sound is chosen, then back to NONE after the merge.
     * The grid layout depends on this mode. In NONE, three action cells lead the grid. In either
     * merge state they are dropped and the list starts with the imported sounds.
     */
    private enum MergeMode {
        NONE,
        SELECT_FIRST_SOUND,
        SELECT_SECOND_SOUNND,
    }

    private Activity activity;
    private Fragment fragment = null;
    private int requestCode;
    private View rootView;
    private View addButton;
    private RecyclerView recyclerView;
    private SparseArray<RecyclerViewHolder> boundHolders;
    /**
     * Both lists are refreshed together by loadSounds. contentItems is sorted so the mute item
     * sits at index 0, and the grid positions depend on that ordering.
     */
    private List<Sound> importedSounds;
    private List<ContentItem> contentItems;

    private SoundGridAdapter soundAdapter;
    private OnSoundSelectedListener soundSelectedListener;
    /**
     * Set only by setSelectedSound. It drives the selection highlight and the scroll target, and
     * it blocks deleting the sound currently in use.
     */
    private String selectedSoundId;
    private ProgressDialog progressDialog;
    private MergeMode mergeMode = MergeMode.NONE;

    /**
     * Ids collected during a merge. resetMergeMode clears them, and createMergedTrack reads both
     * once the second id is set.
     */
    private String firstSoundId = null;
    private String secondSoundId = null;

    /**
     * Non-null only while a preview is open. The dismiss listener clears it, and the confirm
     * callback checks it before acting.
     */
    private CardSoundPreviewDialog previewDialog;

    private ImageViewDownloader imageDownloader;

    /**
     * Snaps the target cell to the top of the grid when updateUi scrolls to the selected sound.
     */
    private LinearSmoothScroller scroller;

    /**
     * Passed through unchanged to every preview dialog.
     */
    private String source;
    private InstalledContentItems installedItems;
    private ContentPacksInstaller packsInstaller;
    private ContentPacksUnlocker packsUnlocker;

    /**
     * Applied to each cell title in onBindViewHolder.
     */
    private final Typeface typeface;

    private ImportOptions importOptions;

    /**
     * Returns the local file paths of the sound's tracks. A merged sound resolves to each of its tracks.
     */
    public static List<String> resolveSoundFilePaths(Context context, String soundId) throws IOException {
        // Looks the sound up in the installed items. An unknown id becomes an IOException rather
        // than a null result.
        Sound sound = findSound(context, soundId);
        if (sound == null) {
            throw new IOException("Failed to load sound with id: " + soundId);
        }

        List<Sound> soundList;
        // A merged sound stores its component ids in its extra tracks, and they are resolved in
        // order. For example, a merge of A and B yields [path of A, path of B]. A plain sound
        // yields a one-element list.
        List<String> extraTracks = sound.getExtraTracks();
        if (extraTracks != null) {
            soundList = new ArrayList<>();
            for (String track : extraTracks) {
                soundList.add(findSound(context, track));
            }
        } else {
            soundList = Collections.singletonList(sound);
        }

        List<String> files = new ArrayList<>(soundList.size());

        for (Sound aSound : soundList) {
            AssetUri uri = aSound.getUri();
            String path;
            // Sounds bundled as raw resources have no file on disk, so they are copied out to an
            // .m4a file first. Other sounds already have a path in the sounds directory.
            if (uri.isFromResources()) {
                path = Files.copyRawSound(context, uri.getResourceId(context), uri.getName(), ".m4a", false);
            } else {
                path = Files.getSoundPath(context, aSound);
            }

            files.add(path);
        }

        return files;
    }


    /**
     * Runs only after both merge picks are made. The mute sound is refused on either side, and in
     * that case the method returns without touching the merge state.
     */
    private void createMergedTrack() {
        if (mergeMode != MergeMode.SELECT_SECOND_SOUNND) {
            return;
        }

        if (firstSoundId == null
                || firstSoundId.equals("sound_mute.m4a")
                || secondSoundId == null
                || secondSoundId.equals("sound_mute.m4a")) {
            return;
        }

        // The id comes from the hash of the two ids joined in pick order. Choosing the same pair
        // in the same order again therefore reuses the installed merged sound. Picking B then A
        // gives a different string and usually a different id. A negative hash yields ids such as
        // "merged_-42.m4a".
        String mergedSoundId = "merged_" + (firstSoundId + secondSoundId).hashCode() + ".m4a";
        Sound mergedSound = findSound(activity, mergedSoundId);
        if (mergedSound == null) {
            // The list is kept flat. For example, merging a merged [A, B] with C stores [A, B, C],
            // so resolveSoundFilePaths never has to follow nested merges.
            List<String> extraTracks = new ArrayList<>(10);

            Sound sound1 = findSound(activity, firstSoundId);
            List<String> extraTracksSound1 = sound1.getExtraTracks();
            if (extraTracksSound1 != null) {
                // if first of the tracks was already a merged track, copy over the existing two tracks that were merged.
                extraTracks.addAll(extraTracksSound1);
            } else {
                // if first of the tracks was not a merged track, add it as is to the list of extra tracks.
                extraTracks.add(sound1.getId());
            }

            Sound sound2 = findSound(activity, secondSoundId);
            List<String> extraTracksSound2 = sound2.getExtraTracks();
            if (extraTracksSound2 != null) {
                // if second of the tracks was already a merged track, copy over the existing two tracks that were merged.
                extraTracks.addAll(extraTracksSound2);
            } else {
                // if second of the tracks was not a merged track, add it as is to the list of extra tracks.
                extraTracks.add(sound2.getId());
            }

            // The merged duration is the sum of the parts. For example, 3000 ms plus 4500 ms gives
            // 7500 ms.
            int duration = sound1.getDurationMillis() + sound2.getDurationMillis();

            String title = buildMergedTitle(sound1, sound2);

            mergedSound = installedItems.createSound(activity, mergedSoundId, title, duration, null, true,
                    extraTracks.toArray(new String[] {}));
        }

        // Resetting before onSoundChosen makes that call see NONE. It then hands the merged sound
        // to the listener instead of recording it as another pick.
        resetMergeMode();

        onSoundChosen(mergedSound);
    }

    /**
     * Joins the two titles with " + ". A leading "Sound-" (six characters) is dropped from each,
     * so "Sound-Rain" and "Bell" give "Rain + Bell".
     */
    private String buildMergedTitle(Sound sound1, Sound sound2) {
        String title1 = sound1.getTitle();
        String title2 = sound2.getTitle();

        if (title1.startsWith("Sound-")) {
            title1 = title1.substring(6);
        }

        if (title2.startsWith("Sound-")) {
            title2 = title2.substring(6);
        }

        return title1 + " + " + title2;
    }


    /**
     * Delegates to the activity constructor, then keeps the fragment. Pickers are then launched
     * through the fragment, so their results come back to the fragment.
     */
    public CardSoundPickerController(Fragment fragment, ViewGroup parent,
                                     int requestCode,
                                     String source,
                                     ImportOptions soundImportOptions) {
        this(fragment.getActivity(), parent, requestCode, source, soundImportOptions);
        this.fragment = fragment;
    }

    /**
     * Inflates the layout, sets up the grid manager and wires the three header buttons. No adapter
     * is attached here; the grid fills the first time updateUi runs.
     */
    public CardSoundPickerController(final Activity activity, ViewGroup parent,
                                     int requestCode,
                                     String source,
                                     ImportOptions soundImportOptions) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.source = source;
        this.importOptions = soundImportOptions;

        scroller = new LinearSmoothScroller(activity) {
            @Override protected int getVerticalSnapPreference() {
                return SNAP_TO_START;
            }
        };

        installedItems = InstalledContentItems.getInstance(activity);
        packsInstaller = ContentPacksManager.getInstance().getInstaller();
        packsUnlocker = ContentPacksManager.getInstance().getUnlocker();

        boundHolders = new SparseArray<>();

        imageDownloader = new ImageViewDownloader(activity, "soundpicker_cards", 20);
        
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a non-null parent, inflate attaches the layout and returns the parent itself, so
        // the root view has to be found by id inside it. With a null parent, the returned view is
        // the layout root.
        View view = layoutInflater.inflate(R.layout.soundpicker_f, parent);
        if (parent == null) {
            rootView = view;
        } else {
            rootView = parent.findViewById(R.id.J);
        }

        // The later lookups search the inflated view, which is either the parent or the layout
        // root, depending on the branch above.
        recyclerView = (RecyclerView) view.findViewById(R.id.q);

        recyclerView.setHasFixedSize(true);

        // Computed from the current content width. If the window has not been laid out yet, that
        // width is 0 and the grid gets a single column.
        int spanCount = calculateSpanCount();

        recyclerView.setLayoutManager(new GridLayoutManager(activity, spanCount));


        addButton = view.findViewById(R.id.p);
        // Performs the same action as tapping the join cell at grid position 2.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsFactory.getAnalytics().trackUserEventWithParams("EditorSoundClick", "ADD");
                enterFirstSoundSelection();
            }
        });

        View importButton = view.findViewById(R.id.t);
        // Clears any merge in progress first, so the imported sound goes straight to the listener
        // instead of becoming a merge pick.
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsFactory.getAnalytics().trackUserEventWithParams("EditorSoundClick", "PLUS");
                resetMergeMode();
                startSoundPicker();
            }
        });

        View muteButton = view.findViewById(R.id.s);
        // Goes through onSoundChosen, so during a merge the mute id is recorded like any other
        // pick. createMergedTrack later declines to merge it.
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsFactory.getAnalytics().trackUserEventWithParams("EditorSoundClick", "MUTE");
                Sound sound = findSound(activity, "sound_mute.m4a");
                onSoundChosen(sound);
            }
        });

        typeface = Typeface.createFromAsset(activity.getAssets(),"montserrat-eb.ttf");
    }

    /**
     * Safe to call repeatedly, because the field is cleared after the first dismissal.
     */
    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Returns true when the back press was consumed. The first merge step cancels the merge. The
     * second step returns to the first step. Anything else, including a hidden root, is left to
     * the caller.
     */
    public boolean onBackPressed() {
        if (!isRootVisible()) {
            return false;
        }

        if (mergeMode == MergeMode.SELECT_FIRST_SOUND) {
            resetMergeMode();
            updateUi();
            return true;
        }

        if (mergeMode == MergeMode.SELECT_SECOND_SOUNND) {
            exitSecondSoundSelection();
            return true;
        }

        return false;
    }

    public boolean isRootVisible() {
        return rootView.getVisibility()  == View.VISIBLE;
    }


    public void dismissPreview() {
        if (previewDialog != null) {
            previewDialog.dismiss();
            previewDialog = null;
        }
    }

    /**
     * Handles the result of the edit screen. A successful edit is imported on the thread pool. A
     * cancel carrying the boolean extra checked below falls back to importing the file at the path
     * extra directly.
     */
    public void onSoundFileResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            SoundFileInfo fileInfo = SoundFileInfo.fromIntent(data);
            new ImportSoundTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fileInfo);
        } else if (resultCode == Activity.RESULT_CANCELED
                && data != null
                && data.getBooleanExtra("eoeo", false)) {
            String inputPath = data.getStringExtra("a");
            HandledExceptionLoggerFactory.getLogger().logException(new IllegalStateException("EditSound could not read [" + inputPath + "], directly importing."));
            importSoundFromPath(inputPath);
        }
    }

    /**
     * Handles the raw media pick. It checks the file type, then forwards the uri to the edit
     * screen using the request code it was given.
     */
    public void onMediaPicked(int resultCode, Intent data, int requestCode) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            Uri soundUri = data.getData();
            if (soundUri != null) {
                ContentResolver contentResolver = activity.getContentResolver();
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                String type = contentResolver.getType(soundUri);
                String extension = mime.getExtensionFromMimeType(type);
                // A type that maps to no extension is treated as a bad mime source and allowed
                // through with a logged warning. For example, "audio/mpeg" maps to "mp3" and
                // passes the check. A type mapping to "mp4" is rejected with an error dialog.
                boolean corruptMimeSource = (type != null && extension == null) ? true : false;
                boolean supported = "mp3".equals(extension) || "m4a".equals(extension);
                if (!corruptMimeSource && !supported) {
                    AndroidUtil.showErrorDialog(activity, R.string.soundpicker_x, R.string.B);
                    return;
                }

                if (corruptMimeSource) {
                    String message = "Proceeding with import although couldn't get extension " +
                            "from sound uri [" + soundUri + "]. " +
                            "Mime type [" + type + "]";
                    IllegalStateException exception = new IllegalStateException(message);
                    HandledExceptionLoggerFactory.getLogger().logException(exception);
                }

                // The edited output is written to the external cache directory. finish-on-save
                // makes the edit screen return its result as soon as the user saves.
                EditSoundActivity.IntentBuilder builder = new EditSoundActivity.IntentBuilder(activity);
                Intent editSoundIntent =
                        builder.setInputUri(soundUri)
                                .setOutputDir(activity.getExternalCacheDir().getAbsolutePath())
                                .setMaxLength(1200)
                                .setDefaultLength(600)
                                .setFinishOnSave(true)
                                .build();

                if (fragment != null) {
                    fragment.startActivityForResult(editSoundIntent, requestCode);
                } else {
                    activity.startActivityForResult(editSoundIntent, requestCode);
                }
            }
        }
    }

    /**
     * Only clears the state. Callers that need the grid to reflect the change call updateUi
     * themselves.
     */
    public void resetMergeMode() {
        mergeMode = MergeMode.NONE;
        firstSoundId = null;
        secondSoundId = null;
    }


    /**
     * Runs in the background. It returns the ids of merged sounds that still use the target, or
     * null once the target is removed or when the id is unknown.
     */
    private final class DeleteSoundTask extends AsyncTask<String, Void, List<String>> {

        @Override
        protected List<String> doInBackground(String ...soundIds) {
            String soundId = soundIds[0];
            Sound sound = findSound(activity, soundId);

            if (sound == null) {
                HandledExceptionLoggerFactory.getLogger().logException(
                        new IllegalArgumentException("Invalid sound to delete. Id: " + soundId));
                return null;
            }

            // A merged sound owns no audio file of its own, so only its config entry is removed
            // and its component sounds stay.
            boolean importedMergedSound = sound.getExtraTracks() != null;
            if (! importedMergedSound) {
                Log.mustBeTrueWithMessage(sound.isImported(), "Attempting to delete non imported sound. Id: " + soundId);

                // Search if other merged tracks use this sound.
                List<String> dependentSounds = new ArrayList<>();
                // Scans the imported sounds for merged ones that list this id. For example,
                // deleting A while merged M = [A, B] exists returns [M], and nothing is deleted.
                for (Sound otherSound : importedSounds) {
                    List<String> ot = otherSound.getExtraTracks();
                    if (ot != null && ot.contains(soundId)) {
                        dependentSounds.add(otherSound.getId());
                    }
                }

                if (!dependentSounds.isEmpty()) {
                    return dependentSounds;
                }

                // delete underlying file
                try {
                    // The file is located by the uri name inside the sounds directory, which
                    // matches where importSound copied it.
                    String path = getSdCardPath(activity);
                    String filePath = FileUtil.joinPaths(path, sound.getUri().getName());
                    File file = new File(filePath);
                    boolean deleted = file.delete();
                    if (!deleted) {
                        Log.logWarning(TAG, "Uninstalled imported sound but failed deleting file " + filePath);
                    }
                } catch (IOException e) {
                    // A failed file deletion only logs a warning. The config entry below is still
                    // removed, so the sound disappears from the grid either way.
                    Log.logWarning(TAG, "Uninstalled imported sound but failed deleting the file");
                    HandledExceptionLoggerFactory.getLogger().logException(e);
                    // Still uninstall from config
                }
            }

            // uninstall from config
            installedItems.removeLocalPack(activity, soundId);

            return null;
        }

        @Override
        protected void onPostExecute(List<String> dependentMergedSounds) {
            // The activity may have closed while the task ran, and any UI work here would then
            // touch a dead window.
            if (AndroidUtil.isFinishingOrDestroyed(activity)) {
                return;
            }

            // No dependents means the sound was removed, so the grid is rebuilt from fresh lists.
            if (dependentMergedSounds == null || dependentMergedSounds.isEmpty()) {
                loadSounds();
                soundAdapter.notifyDataSetChanged();
                return;
            }

            // Otherwise the deletion was refused. The alert lists each blocking merged sound's
            // title on its own line.
            Resources res = activity.getResources();
            String message = res.getString(R.string.G);
            // Add all titles of dependent merged sounds.
            for (String mergedTrackId : dependentMergedSounds) {
                Sound dependentSound = findSound(activity, mergedTrackId);
                String title = dependentSound.getTitle();
                message += "\n" + title;
            }

            // Display an alert with the title of dependent merged sounds.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(res.getString(R.string.soundpicker_d));
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setMessage(message);
            builder.show();
        }
    }

    /**
     * Every lookup goes through the shared installed-items instance. An unknown id returns
     * whatever getSoundById gives, which callers here check against null.
     */
    private static Sound findSound(Context context, String soundId) {
        return InstalledContentItems.getInstance(context).getSoundById(soundId);
    }

    /**
     * Turns a missing sounds directory into an IOException, so copy and delete callers handle it
     * like any other I/O failure.
     */
    private static String getSdCardPath(Context context) throws IOException {
        String path = Files.getSoundsDir(context);
        if (path == null) {
            throw new IOException("SD not mounted");
        }
        return path;
    }

    /**
     * Imports one file in the background and reports the outcome on the main thread.
     * errorMessageRes is written in doInBackground and read in onPostExecute, which AsyncTask runs
     * afterwards.
     */
    private class ImportSoundTask extends AsyncTask<SoundFileInfo, Void, Sound> {
        private int errorMessageRes;

        @Override
        protected Sound doInBackground(SoundFileInfo ...fileInfos) {
            SoundFileInfo fileInfo = fileInfos[0];
            try {
                Sound sound = importSound(fileInfo);

                AnalyticsFactory.getAnalytics().trackUserEventWithParams("importSoundResult", "OK");
                return sound;
            } catch (UnsupportedEncodingException e) {
                String path = fileInfo.getFullPath();
                errorMessageRes = R.string.B;
                HandledExceptionLoggerFactory.getLogger().logException(e);
                Log.logError(TAG, "Unsupported file type: " + path, e);

                AnalyticsFactory.getAnalytics().trackUserEventWithParams("importSoundResult", "ERROR_unsupported");
            } catch (IOException e) {
                errorMessageRes = R.string.soundpicker_z;
                HandledExceptionLoggerFactory.getLogger().logException(e);

                AnalyticsFactory.getAnalytics().trackUserEventWithParams("importSoundResult", "ERROR_IOException");

            }
            return null;
        }

        @Override
        protected void onPostExecute(Sound sound) {
            if (AndroidUtil.isFinishingOrDestroyed(activity)) {
                return;
            }

            // A null result always comes from one of the catch branches, so errorMessageRes has
            // been set before this point.
            if (sound != null) {
                onSoundChosen(sound);
            } else {
                AndroidUtil.showErrorDialog(activity, R.string.soundpicker_x, errorMessageRes);
            }
        }
    }

    /**
     * Copies the file into the sounds directory under its own file name, registers it, then
     * deletes the source. Registering after the copy means the new entry points at a file that
     * exists. Deleting the source last means a failed copy leaves it in place.
     */
    private Sound importSound(SoundFileInfo soundFileInfo) throws IOException {
        String fullPath = soundFileInfo.getFullPath();
        String title =  soundFileInfo.getTitle();
        String fileName = FileUtil.getFileName(fullPath);

        int duration = soundFileInfo.getDuration();

        // get path where to save
        String path = getSdCardPath(activity);
        FileUtil.makeDirectory(path, true);

        //copy to sdcard
        FileUtil.copyFilePath(fullPath, FileUtil.joinPaths(path, fileName));

        // install
        Sound s = installedItems.createSound(activity, fileName, title, duration, null, true, null);

        // delete temporary file
        FileUtil.deleteFile(fullPath);

        return s;
    }

    /**
     * Maps an adapter position to a sound. In NONE mode, cell 0 is mute, 1 is import, 2 is join,
     * cells from 3 are imported sounds and the catalog follows. The arithmetic must mirror
     * onBindViewHolder and isImportedSoundPosition.
     */
    private void onSoundItemClicked(int itemClicked) {
        int position = itemClicked;

        // Without merge mode the first cells are mute, import and join.
        if (mergeMode == MergeMode.NONE) {
            if (itemClicked == 1) {
                AnalyticsFactory.getAnalytics().trackUserEventWithParams("EditorSoundClick", "PLUS");
                resetMergeMode();
                startSoundPicker();
                return;
            } else if (itemClicked == 2) {
                AnalyticsFactory.getAnalytics().trackUserEventWithParams("EditorSoundClick", "ADD");
                enterFirstSoundSelection();
                return;
            }else if (itemClicked != 0) {
                position -= 2;
            }
        }

        Sound sound;
        HandledExceptionLogger logger = HandledExceptionLoggerFactory.getLogger();

        // For catalog cells, subtracting the imported count gives an index into contentItems. In
        // merge mode, one is added back because the mute item at index 0 has no cell. For example,
        // with 2 imported sounds in merge mode, cell 2 maps to index 1.
        if (soundAdapter.isContentItemPosition(position)){
            if (position != 0) {
                position -= importedSounds.size();
            }

            if (mergeMode != MergeMode.NONE) {
                position += 1;
            }

            // Bad positions are logged and reported with a toast instead of throwing. For example,
            // in NONE mode RecyclerView.NO_POSITION (-1) becomes -3 and then a negative index, and
            // is caught here.
            if (position >= contentItems.size() || position < 0) {
                logger.logKeyValue("importedSounds size", String.valueOf(importedSounds.size()));
                logger.logKeyValue("merge mode", mergeMode.name());
                logger.logException(new ArrayIndexOutOfBoundsException("Position: "
                        + position + " is outside array size of " + contentItems.size()));
                AndroidUtil.showToast(activity, R.string.soundpicker_l);
                return;
            }

            ContentItem contentItem = contentItems.get(position);
            // An installed catalog sound is previewed, except mute, which is chosen at once. An
            // item with no installed sound opens the preview with only the catalog item.
            sound = findSound(activity, contentItem.getId());
            if(sound != null){
                if (sound.getId().equals("sound_mute.m4a")) {
                    onSoundChosen(sound);
                }else{
                    showPreview(sound, null);
                }

            }else{
                showPreview(null, contentItem);
            }

        }else{
            Log.mustBeTrue(soundAdapter.isImportedSoundPosition(position));

            // Undoes the mute slot that isImportedSoundPosition counts from in NONE mode. For
            // example, cell 4 becomes 2 and then imported index 1.
            if (mergeMode == MergeMode.NONE) {
                position -= 1;
            }

            if (position >= importedSounds.size() || position < 0) {
                logger.logKeyValue("sounds size", String.valueOf(contentItems.size()));
                logger.logKeyValue("merge mode", mergeMode.name());
                logger.logException(new ArrayIndexOutOfBoundsException("Position: "
                        + position + " is outside array size of " + importedSounds.size()));
                AndroidUtil.showToast(activity, R.string.soundpicker_l);
                return;
            }

            sound =  importedSounds.get(position);

            if (sound != null) {
                showPreview(sound, null);
            } else {
                AndroidUtil.showToast(activity, R.string.soundpicker_l);
                logger.logException(new IllegalStateException("Failed to get sound " +
                        "object for imported sound at position: " + position));
            }
        }
    }

    /**
     * Launches through the fragment when there is one, so the result reaches the same receiver
     * that holds this controller.
     */
    private void startSoundPicker() {
        if (fragment != null) {
            SoundPickerActivity.launchForFragment(fragment, requestCode, true);
        } else {
            SoundPickerActivity.launchForActivity(activity, requestCode, true);
        }
    }

    /**
     * Rebuilds both lists and attaches a new adapter. The adapter copies contentItems when it is
     * constructed, so it has to be created after the sort.
     */
    private void loadSounds() {
        contentItems = ContentPacksManager.getInstance().getUnlocker().getUnlockedItems(ContentItem.Type.SOUND);
        // The mute item sorts ahead of everything, and the rest sort by description ignoring case.
        // The click, bind and scroll arithmetic all assume mute is at index 0.
        Collections.sort(contentItems, new Comparator<ContentItem>() {
            @Override
            public int compare(ContentItem sound1, ContentItem sound2) {
                if (sound1.getId().equals("sound_mute.m4a")) {
                    return -1;
                }
                if (sound2.getId().equals("sound_mute.m4a")) {
                    return 1;
                }
                return String.CASE_INSENSITIVE_ORDER.compare(sound1.getDescription(),
                        sound2.getDescription());
            }
        });

        importedSounds = installedItems.getImportedSounds();

        soundAdapter = new SoundGridAdapter();
        recyclerView.setAdapter(soundAdapter);
    }

    /**
     * Fallback import used when the edit screen could not read the file. The duration is read here
     * on the calling thread, and a failure shows an error dialog and stops the import.
     */
    private void importSoundFromPath(String inputPath) {
        if (inputPath == null || inputPath.isEmpty()) {
            return;
        }

        int duration;
        try {
            duration = AudioUtil.getDuration(activity, inputPath);
        } catch (IOException e) {
            String message = "error reading meta data of file: " + inputPath;
            HandledExceptionLoggerFactory.getLogger().logMessage(message);
            HandledExceptionLoggerFactory.getLogger().logException(e);

            AndroidUtil.showErrorDialog(activity, R.string.soundpicker_x, R.string.soundpicker_x);
            return;
        }

        String inputFileName = FileUtil.getFileName(inputPath);
        String title = EditSoundActivity.titleFromFileName(inputFileName);
        final SoundFileInfo info = new SoundFileInfo(duration, inputPath, title);

        // Copies the file into the cache directory before importing. importSound deletes the file
        // at the info's path, so working on the copy leaves the user's original in place.
        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... voids) {
                String output = null;
                try {
                    // Copy into the cache dir before importing.
                    output = EditSoundActivity.newOutputPath(activity.getExternalCacheDir().getAbsolutePath(),
                            "." + FileUtil.getExtension(inputPath));

                    FileUtil.copyFilePath(inputPath, output);
                    info.setFullPath(output);
                    return null;
                } catch (Exception e) {
                    String message = "error copying file: " + inputPath + " to: " + output + " " +
                            "reason: " + e.getLocalizedMessage();
                    HandledExceptionLoggerFactory.getLogger().logMessage(message);
                    HandledExceptionLoggerFactory.getLogger().logException(e);
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Exception error) {
                if (AndroidUtil.isFinishingOrDestroyed(activity)) {
                    return;
                }

                // The copy succeeded and the info now points at it, so the regular import task
                // takes over.
                if (error == null) {
                    new ImportSoundTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, info);
                } else {
                    AndroidUtil.showErrorDialog(activity, R.string.soundpicker_x, R.string.soundpicker_x);
                }
            }
        }.execute();
    }

    /**
     * Routes a choice by merge state. In NONE the listener receives it, so
     * setOnSoundSelectedListener must have been called. Otherwise the id becomes the first or
     * second merge pick.
     */
    private void onSoundChosen(Sound sound) {
        if (mergeMode == MergeMode.NONE) {
            soundSelectedListener.onSoundSelected(sound);
        } else if (mergeMode == MergeMode.SELECT_FIRST_SOUND) {
            firstSoundId = sound.getId();
            enterSecondSoundSelection();
        } else {
            secondSoundId = sound.getId();
            createMergedTrack();
        }
    }

    /**
     * Rebuilds the grid for the current mode and scrolls to the selected cell. When imports are
     * allowed, it also switches the tutorial view on only in NONE and sets the status text for
     * each merge step.
     */
    private void updateUi() {
        loadSounds();
        soundAdapter.notifyDataSetChanged();
        scroller.setTargetPosition(findSelectedPosition());
        recyclerView.getLayoutManager().startSmoothScroll(scroller);

        View tutorialView = rootView.findViewById(R.id.v);
        TextView statusView = (TextView) rootView.findViewById(R.id.r);

        if (importOptions == ImportOptions.ALLOW_IMPORT_AND_MERGE) {
            tutorialView.setVisibility(mergeMode == MergeMode.NONE ? View.VISIBLE : View.GONE);
            if (mergeMode == MergeMode.NONE) {
                statusView.setVisibility(View.GONE);
            } else if (mergeMode == MergeMode.SELECT_FIRST_SOUND) {
                statusView.setVisibility(View.VISIBLE);
                statusView.setText(R.string.C);
            } else {
                statusView.setVisibility(View.VISIBLE);
                statusView.setText(R.string.D);
            }

            if (mergeMode == MergeMode.NONE) {
                rootView.findViewById(R.id.u);
            }
        } else {
            tutorialView.setVisibility(View.GONE);
            statusView.setVisibility(View.GONE);
        }
    }

    /**
     * Mirrors the NONE layout in onBindViewHolder. Imported sound i sits at cell i + 3, and
     * catalog item i (from 1, as mute is drawn at cell 0) sits at cell i + imported count + 2. In
     * merge mode the grid just scrolls to the top.
     */
    private int findSelectedPosition() {
        if (mergeMode != MergeMode.NONE) {
            return 0;
        }

        int position = 3;
        int size = importedSounds.size();
        for (int i = 0; i < size; i++) {
            Sound sound = importedSounds.get(i);
            if (selectedSoundId.equals(sound.getId())) {
                return i + position;
            }
        }

        position = size + 2;
        size = contentItems.size();
        // For example, with 2 imported sounds, catalog index 4 is found at cell 8.
        for (int i = 1; i < size; i++) {
            ContentItem contentItem = contentItems.get(i);
            if (selectedSoundId.equals(contentItem.getId())) {
                return i + position;
            }
        }

        Log.logWarning(TAG, "can't find sound. Selected sound id:" + selectedSoundId);

        return 0;
    }

    /**
     * The callback passed to the dialog acts only while previewDialog is still set, so it does
     * nothing after a dismissal. A catalog-only item is looked up again by id when the callback
     * runs, not when the dialog opens.
     */
    private void showPreview(Sound sound, ContentItem contentItem) {
        previewDialog = new CardSoundPreviewDialog(activity, sound, contentItem, source, new Runnable() {
            @Override
            public void run() {
                if (previewDialog != null) {
                    Sound selectedSound = sound;
                    if (selectedSound == null) {
                        selectedSound = findSound(activity, contentItem.getId());
                    }
                    onSoundChosen(selectedSound);
                }
            }
        });

        // Clearing the field here keeps dismissPreview and the confirm callback from acting on a
        // closed dialog.
        previewDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                previewDialog = null;
            }
        });

        previewDialog.show();
    }

    /**
     * Starts a merge from scratch, which drops the action cells and the mute slot from the grid.
     */
    private void enterFirstSoundSelection() {
        mergeMode = MergeMode.SELECT_FIRST_SOUND;
        firstSoundId = null;
        secondSoundId = null;
        updateUi();
    }

    /**
     * Keeps the first pick, clears any old second pick and rebuilds the grid. The grid then slides
     * in from the right over 250 ms.
     */
    private void enterSecondSoundSelection() {
        mergeMode = MergeMode.SELECT_SECOND_SOUNND;
        secondSoundId = null;
        updateUi();

        // Slide in recycler view
        Animation animation = new TranslateAnimation(recyclerView.getWidth(), 0, 0, 0);
        animation.setDuration(250);
        recyclerView.startAnimation(animation);
    }

    /**
     * resetMergeMode also clears the first pick, so after going back the user picks both sounds
     * again.
     */
    private void exitSecondSoundSelection() {
        resetMergeMode();

        mergeMode= MergeMode.SELECT_FIRST_SOUND;

        // Slide out recycler view
        Animation animation = new TranslateAnimation(0, recyclerView.getWidth(), 0, 0);
        animation.setDuration(250);
        Animation.AnimationListener animationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            // The grid is rebuilt only after the slide-out ends, so the content does not change
            // while it moves.
            @Override
            public void onAnimationEnd(Animation arg0) {
                updateUi();
            }
        };
        animation.setAnimationListener(animationListener);
        recyclerView.startAnimation(animation);

    }

    /**
     * Holds the cell's views so binding does not repeat the view lookups for each recycled cell.
     */
    private class RecyclerViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private ImageView newBadge;
        private View itemContainer;
        private TextView titleView;
        private TextView durationView;

        RecyclerViewHolder(View v) {
            super(v);

            iconView = (ImageView) v.findViewById(R.id.i);
            newBadge = (ImageView) v.findViewById(R.id.o);
            itemContainer = v.findViewById(R.id.j);
            titleView = (TextView) v.findViewById(R.id.L);
            durationView = (TextView) v.findViewById(R.id.e);
        }
    }

    /**
     * Divides the content width by the cell width, with a minimum of 1. For example, 1080 px over
     * a 300.5 px cell truncates the cell to 300 and gives 3 columns. A width of 0 gives 1.
     */
    private int calculateSpanCount() {
        Resources resources = activity.getResources();
        View view = activity.findViewById(android.R.id.content);
        float cellWidth = resources.getDimension(R.dimen.a);
        int parentWidth = view.getWidth();
        int spanCount = Math.max(parentWidth / (int) cellWidth, 1);
        return spanCount;
    }
    /**
     * Binds three kinds of cells: fixed action cells (NONE only), imported sounds and catalog
     * items. It reads the controller's lists and mode directly, and its snapshot of the catalog
     * list is taken when it is constructed.
     */
    private class SoundGridAdapter extends RecyclerView.Adapter {
        @Override
        public int getItemCount() {
            int arraySize = importedSounds.size() + items.size();
            if (mergeMode != MergeMode.NONE) {
                arraySize--;
            } else {
                arraySize += 2;
            }
            return arraySize;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            RecyclerViewHolder recyclerViewHolder = (RecyclerViewHolder) holder;
            String id;

            recyclerViewHolder.titleView.setTypeface(typeface);
            if (position == 0 && mergeMode == MergeMode.NONE) {
                recyclerViewHolder.durationView.setText("");
                recyclerViewHolder.titleView.setText(activity.getResources().getString(R.string.F));
                imageDownloader.loadResource(R.drawable.g, recyclerViewHolder.iconView);
                recyclerViewHolder.newBadge.setVisibility(View.GONE);
                id = "sound_mute.m4a";

            } else if(position == 1 && mergeMode == MergeMode.NONE) {
                recyclerViewHolder.durationView.setText("");
                recyclerViewHolder.titleView.setText(activity.getResources().getString(R.string.E));
                imageDownloader.loadResource(R.drawable.b, recyclerViewHolder.iconView);
                recyclerViewHolder.newBadge.setVisibility(View.GONE);
                id = "import_sound";
            } else if(position == 2 && mergeMode == MergeMode.NONE) {
                recyclerViewHolder.durationView.setText("");
                recyclerViewHolder.titleView.setText(activity.getResources().getString(R.string.soundpicker_e));
                imageDownloader.loadResource(R.drawable.f, recyclerViewHolder.iconView);
                recyclerViewHolder.newBadge.setVisibility(View.GONE);
                id = "join_sounds";
            } else if((mergeMode == MergeMode.NONE && position - 3 < importedSounds.size())
                    || (mergeMode != MergeMode.NONE && position < importedSounds.size())) {
                Sound sound;

                if (mergeMode == MergeMode.NONE) {
                    sound = importedSounds.get(position - 3);
                } else {
                    sound = importedSounds.get(position);
                }

                recyclerViewHolder.titleView.setText(sound.getTitle());
                int duration = sound.getDurationMillis();
                String durationString = "";
                if (duration > 0) {
                    durationString = "  (" + TimeUtil.format2(Locale.getDefault(), duration, TimeUtil.FormatType.MM_SS) + ")";
                }
                recyclerViewHolder.durationView.setText(durationString);

                id = sound.getId();

                // Chooses one of three placeholder drawables from the id's hash, so a given sound
                // always gets the same thumbnail. Java's % keeps the dividend's sign, so a hash of
                // -7 gives -1, abs gives 1, and the result is drawable 2.
                int whichRes = Math.abs(id.hashCode() % 3) + 1;
                int thumbnailResId = 0;
                if (whichRes == 1) {
                    thumbnailResId = R.drawable.c;
                } else if (whichRes == 2) {
                    thumbnailResId = R.drawable.d;
                } else if (whichRes == 3) {
                    thumbnailResId = R.drawable.e;
                }

                imageDownloader.loadResource(thumbnailResId, recyclerViewHolder.iconView);
                recyclerViewHolder.newBadge.setVisibility(View.GONE);


            } else {

                // Turns the cell position into an index in items that skips the mute item. For
                // example, in NONE mode with 2 imported sounds, cell 5 becomes 3 and then index 1.
                // In merge mode, cell 2 becomes 3 and then index 1.
                if (mergeMode == MergeMode.NONE) {
                    position -= 2;
                } else {
                    position += 1;
                }
                ContentItem contentItem = items.get(position - importedSounds.size());
                String contentPackId =
                        contentItem.getContentPackId();

                ContentPack contentPack =
                        CatalogReader.getInstance(activity).getCatalog().getPackById(contentPackId);

                // Shown when the pack is not installed and was unlocked within the last week, or
                // when the pack was added within the last 45 days.
                boolean shouldBeMarkedAsNew = (!packsInstaller.isPackInstalled(contentPackId) && packsUnlocker.isRecentlyUnlocked(contentPackId, DateUtils.WEEK_IN_MILLIS))
                        || contentPack.addedAfter(System.currentTimeMillis() - 45 * DateUtils.DAY_IN_MILLIS);

                recyclerViewHolder.newBadge.setVisibility(shouldBeMarkedAsNew ? View.VISIBLE : View.GONE);

                recyclerViewHolder.titleView.setText(contentItem.getDescription());
                // A missing duration attribute reads as -1 and leaves the duration text empty.
                int duration = contentItem.getAttributes().getInt("duration", -1);
                String durationString = "";
                if (duration != -1) {
                    durationString = "  (" + TimeUtil.format2(Locale.getDefault(), duration, TimeUtil.FormatType.MM_SS) + ")";
                }
                recyclerViewHolder.durationView.setText(durationString);

                // Icons come from a bundled resource or are downloaded by name. Items without an
                // icon get a default drawable.
                if (contentItem.getIconUri() != null) {
                    if (contentItem.getIconUri().isFromResources()) {
                        imageDownloader.loadResource(contentItem.getIconUri().getResourceId(activity), recyclerViewHolder.iconView);
                    } else {
                        imageDownloader.loadImage(contentItem.getIconUri().getName(), recyclerViewHolder.iconView);
                    }
                } else {
                    imageDownloader.loadResource(R.drawable.a, recyclerViewHolder.iconView);
                }

                id = contentItem.getId();
            }

            // Only NONE mode highlights the selected sound. Merge picks are never shown as
            // selected.
            if (mergeMode == MergeMode.NONE && id.equals(selectedSoundId)) {
                recyclerViewHolder.itemView.setSelected(true);
            } else {
                recyclerViewHolder.itemView.setSelected(false);
            }
            boundHolders.put(position, recyclerViewHolder);
        }

        /**
         * A copy taken when the adapter is built. Because loadSounds builds a new adapter after
         * each reload, this copy always matches contentItems.
         */
        List<ContentItem> items;

        SoundGridAdapter() {
            items = new ArrayList<>(contentItems);
        }

        /**
         * Each listener reads the holder's adapter position when it fires, so recycled holders
         * report the position they currently show.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = activity.getLayoutInflater();
            View view = layoutInflater.inflate(R.layout.soundpicker_e, parent, false);
            final RecyclerViewHolder viewHolder = new RecyclerViewHolder(view);
            viewHolder.itemContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSoundItemClicked(viewHolder.getAdapterPosition());
                }
            });

            // Long press deletes only imported sounds, and only in NONE mode. It always returns
            // true, so a long press never also counts as a click.
            viewHolder.itemContainer.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Limits the press to cells 3 through imported count + 2. For example, with 2
                    // imported sounds that is cells 3 and 4, which map to indices 0 and 1.
                    if (viewHolder.getAdapterPosition() >= 3
                            && viewHolder.getAdapterPosition() - 2 <= importedSounds.size()
                            && mergeMode == MergeMode.NONE) {
                        final Sound sound = importedSounds.get(viewHolder.getAdapterPosition() - 3);
                        Log.mustBeTrue(sound.isImported());

                        // Prevent deleting currently selected sound.
                        if (selectedSoundId.equals(sound.getId())) {
                            AndroidUtil.showToast(activity, R.string.soundpicker_f);
                            return true;
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(activity.getString(R.string.soundpicker_g, sound.getTitle()));
                        builder.setNegativeButton(activity.getString(android.R.string.no), null);
                        // Deletion starts only after the user confirms. The task may still refuse
                        // it if merged sounds depend on the sound.
                        builder.setPositiveButton(activity.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                new DeleteSoundTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sound.getId());
                            }
                        });

                        builder.show();
                    }
                    return true;
                }
            });

            return viewHolder;
        }

        private boolean isContentItemPosition(int position) {
            return !isImportedSoundPosition(position);
        }

        /**
         * In NONE mode imported sounds occupy 1 to the imported count, because onSoundItemClicked
         * has already shifted away the two action cells and mute is at 0. In merge mode they start
         * at 0.
         */
        private boolean isImportedSoundPosition(int position) {
            if (mergeMode != MergeMode.NONE) {
                return position < importedSounds.size();
            }

            return position > 0 && position <= importedSounds.size();
        }
    }

    /**
     * Must be set before any choice is made in NONE mode, because onSoundChosen calls the listener
     * without a null check.
     */
    public void setOnSoundSelectedListener(OnSoundSelectedListener listener) {
        soundSelectedListener = listener;
    }

    /**
     * Records the current sound, cancels any merge and rebuilds the grid. This is how the host
     * first fills the grid, since the constructor attaches no adapter.
     */
    public void setSelectedSound(String soundId, MusicPickerType type) {
        selectedSoundId = soundId;
        mergeMode = MergeMode.NONE;
        firstSoundId = null;
        secondSoundId = null;
        updateUi();
    }

    /**
     * Receives the final choice: a catalog, imported or mute sound, or a newly created merged
     * sound.
     */
    public interface OnSoundSelectedListener {
        public void onSoundSelected(Sound newSound);
    }
}
