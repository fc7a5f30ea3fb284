/*
 * Edits one saved slideshow and turns it into a shareable video. onCreateView loads the slideshow
 * by its document id, wraps it in an Editor bound to the slide strip, and sends every tap from the
 * strip, the slide editor, the duration bar and the tool buttons to one EditorListener. The slide
 * editor, music, voice-over and title or transition wheel panels share one movie player controller
 * and the playerMode field, and hideAllPanels closes each open panel before another is shown.
 * renderAndShare saves the slideshow, looks up share targets on a thread, and either shares the
 * existing video or sends a render job to the bound rendering service, whose listener starts a
 * ShareTask when the job finishes. ShareTask finds a URI for the video and builds the share
 * chooser inside the render dialog, and ShareTargetListener and the two dismiss listeners then
 * route taps to the chosen app, an upsell dialog or the save button.
 */
package com.ixneren.slideshow;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.ixneren.common.android.AnalyticsFactory;
import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.ColorPickerDialog;
import com.ixneren.common.android.HandledExceptionLogger;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.KpiAnalyticsFactory;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.MediaScanner;
import com.ixneren.common.android.RemoteConfigProviderFactory;
import com.ixneren.common.android.SaveButton;
import com.ixneren.common.android.ShareActionChooserGrid;
import com.ixneren.common.android.media.MultiChannelAudioPlayer;
import com.ixneren.common.android.media.model.Image;
import com.ixneren.common.android.media.model.Sound;
import com.ixneren.common.android.media.model.Sticker;
import com.ixneren.common.android.soundpicker.CardSoundPickerController;
import com.ixneren.common.android.textrendering.TextBitmapRenderer;
import com.ixneren.common.android.textrendering.TextSpec;
import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlMoviePlayerController;
import com.ixneren.common.android.video.GlMoviePlayerView;
import com.ixneren.common.android.video.audio.AudioData;
import com.ixneren.content.packs.ContentPacksManager;
import com.ixneren.content.packs.InstalledContentItems;
import com.ixneren.content.packs.ui.StickersGridController;
import com.ixneren.imagefilters.FilterImageActivity;
import com.ixneren.photopicker.PhotoPickerActivity;
import com.ixneren.slideshow.lib.R;
import com.ixneren.slideshow.model.Slide;
import com.ixneren.slideshow.model.SlideTitle;
import com.ixneren.slideshow.model.Slideshow;
import com.ixneren.slideshow.moviestyle.Director;
import com.ixneren.slideshow.moviestyle.transition.CustomTransitions;
import com.ixneren.textpicker.FontPickerController;
import com.ixneren.textpicker.TextPickerActivity;
import com.ixneren.video.rendering.FfmpegVideoAudioMuxer;
import com.ixneren.video.rendering.GlScriptVideoRenderer;
import com.ixneren.video.rendering.VideoRenderingClient;
import com.ixneren.video.rendering.VideoRenderingJob;
import com.ixneren.video.rendering.VideoRenderingService;
import com.ixneren.video.rendering.VideoTrimActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The editor of one slideshow: the slide strip with its durations, the slide editor, the
 * transition and title wheel with its preview, music, voice-over, and rendering the slideshow to
 * a video to save and share. Opened by MainActivity with newInstance.
 */
public class EditorFragment extends Fragment {
    /**
     * Also used by ShareTask to tag its log lines, which is why it is package-visible rather than
     * private.
     */
    static final String TAG = "EditorFragment";

    /**
     * newInstance writes both keys and onCreateView reads them back, so a key changed on one side
     * only breaks opening the editor.
     */
    private static final String ARG_DOCUMENT_ID = "did";
    private static final String ARG_SHARE_IMMEDIATELY = "ssi";

    /**
     * Each code must be distinct within this fragment, because onActivityResult tells the results
     * apart only by this number.
     */
    private static final int REQUEST_SHARE = 12;
    private static final int REQUEST_ADD_SLIDES = 20;
    private static final int REQUEST_FONT = 21;
    private static final int REQUEST_SOUND = 22;
    private static final int REQUEST_TEXT = 23;
    private static final int REQUEST_GIF = 24;
    private static final int REQUEST_FILTER = 25;
    private static final int REQUEST_VIDEO_TRIM = 26;

    /**
     * Static so that the static ShareAreaAnimationListener can use it without holding a fragment
     * instance.
     */
    static Interpolator decelerateInterpolator = new DecelerateInterpolator();

    /**
     * setPlayerMode stops playback whenever the mode changes; in this class only VOICE_OVER
     * changes what the player callbacks do.
     */
    enum MoviePlayerMode {
        SLIDESHOW, VOICE_OVER, ANIMATION_PREVIEW
    }

    /**
     * These fields are package-visible because the static nested classes below reach them through
     * their fragment reference; resolveInfos is written by the share-target query thread and read
     * by ShareTask once it has joined that thread.
     */
    String documentId;
    Editor editor;
    InstalledContentItems installedContent;
    RenderDialog renderDialog;
    TextView hintText;
    SaveButton saveButton;
    List<ResolveInfo> resolveInfos;
    Thread queryThread;

    private View rootView;
    private SlideListView slideListView;
    private View slideEditPanel;
    private SlideEditView slideEditView;
    /**
     * -1 means no slide is being edited; closeSlideEditor does nothing in that state and sets this
     * back to -1 when it finishes.
     */
    private int editedSlideIndex = -1;
    private ViewGroup stickerGridContainer;
    private StickersGridController stickersGrid;
    private DurationSeekBar durationSeekBar;
    private GlMoviePlayerView moviePlayerView;
    private GlMoviePlayerController moviePlayerController;
    private MoviePlayerMode playerMode = MoviePlayerMode.SLIDESHOW;
    private EditorSelectAnimationController selectAnimationController;
    private ViewGroup voiceOverContainer;
    private VoiceOverController voiceOverController;
    private ViewGroup musicContainer;
    private CardSoundPickerController soundPicker;
    private View fab;
    /**
     * One client for the whole life of the fragment, so a second render reuses the bound service
     * instead of binding again; onDestroyView unbinds it.
     */
    private VideoRenderingClient renderingClient = new VideoRenderingClient();
    private EditorFragmentFileRendererHelper fileRendererHelper;
    /**
     * At most one listener is registered with the service at a time: submitRenderJob removes the
     * previous one before adding a new one, and onDestroyView removes the last one.
     */
    private VideoRenderingService.VideoRenderingListener renderingListener;

    /**
     * The editor of a saved slideshow; with shareImmediately it renders and shares it at once.
     */
    static EditorFragment newInstance(String documentId, boolean shareImmediately) {
        EditorFragment fragment = new EditorFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DOCUMENT_ID, documentId);
        args.putBoolean(ARG_SHARE_IMMEDIATELY, shareImmediately);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Activity activity = getActivity();
        // Every file used below (slideshow, thumbnails, rendered video) is looked up by this id,
        // so it must belong to a saved slideshow.
        documentId = getArguments().getString(ARG_DOCUMENT_ID);
        installedContent = InstalledContentItems.getInstance(activity);

        rootView = inflater.inflate(R.layout.fragment_editor, container, false);
        slideListView = (SlideListView) rootView.findViewById(R.id.slide_list);
        slideEditPanel = rootView.findViewById(R.id.slide_edit_panel);
        slideEditView = (SlideEditView) rootView.findViewById(R.id.slide_edit_view);
        stickerGridContainer = (ViewGroup) rootView.findViewById(R.id.sticker_grid_container);
        durationSeekBar = (DurationSeekBar) rootView.findViewById(R.id.duration_seek_bar);
        moviePlayerView = (GlMoviePlayerView) rootView.findViewById(R.id.movie_player);
        voiceOverContainer = (ViewGroup) rootView.findViewById(R.id.voice_over_container);
        musicContainer = (ViewGroup) rootView.findViewById(R.id.music_container);
        fab = rootView.findViewById(R.id.editor_fab);

        Slideshow slideshow = Files.loadSlideshow(activity, documentId);
        try {
            // a built-in sound (an automatic slideshow's music) is copied out of the resources for the
            // preview and the render, as the picker does for a pick
            CardSoundPickerController.resolveSoundFilePaths(activity, slideshow.getSoundId());
        } catch (IOException e) {
            HandledExceptionLoggerFactory.getLogger().logException(e);
        }
        // Built only after the sound paths are resolved, so a preview started from the editor
        // finds a built-in sound already on disk.
        editor = new Editor(slideListView, slideshow, documentId, false);
        // Shares the same editor and rendering client as the fragment, so its config check and
        // finalizing listener work on the slideshow being edited.
        fileRendererHelper = new EditorFragmentFileRendererHelper(documentId, editor, renderingClient);

        // This one controller plays the slideshow, the voice-over preview and the wheel previews;
        // the voice-over controller and the wheel get the same player view.
        moviePlayerController = new GlMoviePlayerController(moviePlayerView, new MultiChannelAudioPlayer(activity));
        moviePlayerController.setPlayerActionListener(new GlMoviePlayerController.OnPlayerActionListener() {
            @Override
            public void onPlayStarted(GlMoviePlayerController controller) {
                // The controller does not start or pause by itself on these callbacks; they do it,
                // and in voice-over mode the elapsed time shown is refreshed as well.
                controller.play();
                if (playerMode == MoviePlayerMode.VOICE_OVER) {
                    voiceOverController.refreshTimeDisplay();
                }
            }

            @Override
            public void onPlayPaused(GlMoviePlayerController controller) {
                controller.pause();
            }

            @Override
            public void onShareClicked(GlMoviePlayerController controller) {
            }
        });
        // The font picker is given REQUEST_FONT, so its result comes back through onActivityResult
        // and on to the wheel controller.
        FontPickerController fontPicker = new FontPickerController(this, (ViewGroup) rootView.findViewById(R.id.font_picker_host), REQUEST_FONT);
        selectAnimationController = new EditorSelectAnimationController(this, slideListView, rootView, moviePlayerView, fontPicker);
        voiceOverController = new VoiceOverController(this, voiceOverContainer, moviePlayerView, moviePlayerController);

        // A single listener object serves the strip, the slide editor, the duration bar and every
        // button, and onClick tells the buttons apart by view id.
        EditorListener listener = new EditorListener();
        slideListView.setOnStartEditSlideListener(listener);
        slideListView.setOnRemoveSlideListener(listener);
        slideListView.setOnDuplicateSlideListener(listener);
        // The per-slide custom animation button is shown only when the slideshow's director is
        // transition based.
        slideListView.setShowCustomAnimationButton(Director.getDirectorInfo(editor.getAnimationId()).isTransitionBased());
        slideEditView.setSlideEditViewListener(listener);
        durationSeekBar.setOnSeekBarChangeListener(listener);
        // Must run after the editor exists, since the range depends on its slide count.
        updateDurationSeekBar();

        rootView.findViewById(R.id.editor_add_slides).setOnClickListener(listener);
        rootView.findViewById(R.id.editor_music).setOnClickListener(listener);
        rootView.findViewById(R.id.editor_voice_over).setOnClickListener(listener);
        rootView.findViewById(R.id.editor_share).setOnClickListener(listener);
        rootView.findViewById(R.id.slide_edit_done).setOnClickListener(listener);
        rootView.findViewById(R.id.slide_edit_text).setOnClickListener(listener);
        rootView.findViewById(R.id.slide_edit_sticker).setOnClickListener(listener);
        rootView.findViewById(R.id.slide_edit_gif).setOnClickListener(listener);
        rootView.findViewById(R.id.slide_edit_filter).setOnClickListener(listener);
        rootView.findViewById(R.id.slide_edit_trim).setOnClickListener(listener);
        // The GIF button stays visible only while the remote flag is true; with the flag false or
        // absent it is removed from the layout.
        if (!RemoteConfigProviderFactory.getProvider().getBoolean("sm_enable_gif_stickers")) {
            rootView.findViewById(R.id.slide_edit_gif).setVisibility(View.GONE);
        }
        fab.setOnClickListener(listener);

        if (getArguments().getBoolean(ARG_SHARE_IMMEDIATELY)) {
            // Posted rather than called at once, so rendering starts only after onCreateView has
            // returned the view and the panels it hides exist on screen.
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    renderAndShare();
                }
            });
        }
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback stops and the voice-over pauses before the save, so the slideshow is written
        // each time the screen leaves the foreground.
        stopPlayback();
        voiceOverController.onPause();
        editor.save(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        voiceOverController.onResume();
        // packs installed meanwhile (the sticker grid's Add) show in the grid
        if (stickersGrid != null) {
            stickersGrid.reloadTabs(getActivity());
        }
    }

    @Override
    public void onDestroyView() {
        // The service is asked to drop this fragment's listener before unbinding, so a job still
        // running no longer calls back into a destroyed view.
        if (renderingClient.getService() != null && renderingListener != null) {
            renderingClient.getService().removeListener(renderingListener);
        }
        renderingClient.unbind(getActivity());
        // A render dialog left open would outlive the view it belongs to, so it is closed here.
        dismissRenderDialog();
        moviePlayerController.resume();
        slideEditView.release();
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are routed purely by request code; each branch except font and sound also
        // requires RESULT_OK.
        if (requestCode == REQUEST_FONT) {
            selectAnimationController.onFontResult(resultCode, data);
        } else if (requestCode == REQUEST_SOUND && soundPicker != null) {
            // the device's sound picker answers with a uri, the sound trimmer with the file info
            if (data != null && data.getData() != null) {
                soundPicker.onMediaPicked(resultCode, data, requestCode);
            } else {
                soundPicker.onSoundFileResult(resultCode, data);
            }
        } else if (requestCode == REQUEST_ADD_SLIDES && resultCode == Activity.RESULT_OK && data != null) {
            // Each returned path becomes one new slide, its image made for the slideshow's aspect
            // ratio; the new slides go to the end, so the strip scrolls there and the duration bar
            // range grows with the count.
            ArrayList<String> images = data.getStringArrayListExtra("images");
            if (images != null) {
                AspectRatio aspectRatio = AspectRatio.fromId(editor.getAspectRatioId());
                List<Slide> slides = new ArrayList<Slide>();
                for (String path : images) {
                    slides.add(new Slide(SlideshowRenderer.createImageFromPath(path, aspectRatio)));
                }
                editor.appendSlides(slides);
                updateDurationSeekBar();
                slideListView.scrollToEnd();
            }
        } else if (requestCode == REQUEST_TEXT && resultCode == Activity.RESULT_OK) {
            // The text is rendered to an image first; when the picker reports an edit, the text at
            // the returned index is replaced, else a new text is added.
            TextSpec textSpec = data.getParcelableExtra(TextPickerActivity.EXTRA_TEXT_RESULT_SPEC);
            String textPath = writeTextImage(textSpec);
            if (TextPickerActivity.hasEditExtra(data)) {
                slideEditView.setTopImageText(textSpec, textPath, TextPickerActivity.getResultIndex(data));
            } else {
                slideEditView.addText(textSpec, textPath);
            }
        } else if (requestCode == REQUEST_GIF && resultCode == Activity.RESULT_OK) {
            // The GIF picker returns only a sticker id, which is looked up among the installed
            // content before being added like any sticker.
            addSticker(installedContent.getStickerById(GifPickerActivity.getStickerIdResult(data)));
        } else if (requestCode == REQUEST_FILTER && resultCode == Activity.RESULT_OK) {
            // "No filter" answers without a path, which clears the filter
            slideEditView.setBackgroundFilter(data.getStringExtra(FilterImageActivity.EXTRA_FILTERED_PATH),
                    data.getStringExtra(FilterImageActivity.EXTRA_CURRENT_FILTER_NAME));
        } else if (requestCode == REQUEST_VIDEO_TRIM && resultCode == Activity.RESULT_OK) {
            // The trim screen returns the offset, speed and volume, and its maximum duration
            // becomes the slide's duration.
            slideEditView.setBackgroundVideoParams(VideoTrimActivity.getResultVideoOffset(data),
                    VideoTrimActivity.getResultSpeed(data), VideoTrimActivity.getResultVolume(data));
            slideEditView.setDuration(VideoTrimActivity.getResultMaxDuration(data), true);
        }
    }

    MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /** Back while the music panel shows: its Join mode steps back, and then Back is used (true). */
    boolean onBackPressed() {
        // Returns true only when the panel is visible, the picker exists and the picker itself
        // took the back press; otherwise the activity handles Back.
        return musicContainer.getVisibility() == View.VISIBLE && soundPicker != null && soundPicker.onBackPressed();
    }

    int getThemeColor() {
        return editor.getThemeColor();
    }

    private void updateDurationSeekBar() {
        // A slideshow with 0 slides is treated as 1. With 3 slides the bar runs from 3 * 1000 =
        // 3000 ms to 3 * 10000 = 30000 ms, that is 1 to 10 seconds per slide.
        int slideCount = Math.max(1, editor.getSlideCount());
        durationSeekBar.setRange(slideCount * 1000, slideCount * 10000);
        durationSeekBar.setDurationMs(SlideshowRenderer.getTotalDurationMs(editor.getSlideshow()));
    }

    // Player

    void setPlayerMode(MoviePlayerMode mode) {
        // Asking for the current mode again does nothing, so playback in that mode keeps running.
        if (mode != playerMode) {
            stopPlayback();
            playerMode = mode;
        }
    }

    void playScript(GlAnimatedMovieScript script) {
        moviePlayerController.setScript(script);
        moviePlayerController.play();
    }

    void clearMoviePlayerScript() {
        moviePlayerController.pause();
    }

    void stopPlayback() {
        // stop is called only while playing, so calling this when idle has no effect.
        if (moviePlayerController.isPlaying()) {
            moviePlayerController.stop();
        }
    }

    // Panels

    void hideFab() {
        fab.setVisibility(View.GONE);
    }

    void showFab() {
        fab.setVisibility(View.VISIBLE);
    }

    void hideAllPanels() {
        // The wheel is dismissed only while it is interactive.
        if (selectAnimationController.isInteractive()) {
            selectAnimationController.dismiss();
        }
        if (voiceOverContainer.getVisibility() == View.VISIBLE) {
            // A recording in progress is cancelled before the panel hides; the player view becomes
            // INVISIBLE rather than GONE, so it keeps its place in the layout.
            voiceOverController.cancelRecording();
            voiceOverContainer.setVisibility(View.GONE);
            moviePlayerView.setVisibility(View.INVISIBLE);
        }
        musicContainer.setVisibility(View.GONE);
        // Closing the slide editor also commits its changes to the slideshow.
        closeSlideEditor();
    }

    void showVoicePanel() {
        voiceOverContainer.setVisibility(View.VISIBLE);
        // The script is rebuilt from the current slideshow each time the panel opens, so the
        // recording lines up with the latest slides and durations.
        moviePlayerController.setScript(SlideshowRenderer.createSlideshowScript(getActivity(), editor.getSlideshow(), documentId));
        voiceOverController.open(documentId, editor.getSlideshow(), new VoiceOverController.onVoiceOverChangeListener() {
            @Override
            public void onFileSaved(String fileName) {
                // The slideshow keeps only the recording's file name; marking the editor modified
                // makes the next save write it.
                editor.getSlideshow().setVoiceOverFileName(fileName);
                editor.markModified(false);
            }

            @Override
            public void onVolumeChanged(float volume) {
                editor.getSlideshow().setVoiceOverVolume(volume);
                editor.markModified(false);
            }
        });
    }

    private void showMusicPanel() {
        // The picker is created on first use and then reused, so its listener is set up only once.
        if (soundPicker == null) {
            soundPicker = new CardSoundPickerController(this, musicContainer, REQUEST_SOUND,
                    ContentPacksManager.getInstance().getInstaller().getDownloadBaseUrl(),
                    CardSoundPickerController.ImportOptions.ALLOW_IMPORT_AND_MERGE);
            soundPicker.setOnSoundSelectedListener(new CardSoundPickerController.OnSoundSelectedListener() {
                @Override
                public void onSoundSelected(Sound newSound) {
                    try {
                        // a built-in sound is copied out of the resources, where the render reads it
                        CardSoundPickerController.resolveSoundFilePaths(getActivity(), newSound.getId());
                    } catch (IOException e) {
                        HandledExceptionLoggerFactory.getLogger().logException(e);
                    }
                    editor.setSoundId(newSound.getId(), false);
                    // The duration bar is given the music length, so it can show it against the
                    // slideshow's total duration.
                    durationSeekBar.setMusicDurationMs(newSound.getDurationMillis());
                    musicContainer.setVisibility(View.GONE);
                }
            });
        }
        // The current sound is selected each time the panel opens, since it may have changed since
        // the picker was built.
        soundPicker.setSelectedSound(editor.getSoundId(), CardSoundPickerController.MusicPickerType.IXNEREN);
        musicContainer.setVisibility(View.VISIBLE);
    }

    void showSelectAnimationColorPicker() {
        new ColorPickerDialog(getActivity(), selectAnimationController.getTitleColor(), new ColorPickerDialog.OnColorChangeListener() {
            @Override
            public void onColorChanged(int newColor) {
                selectAnimationController.setTitleColor(newColor);
            }
        }).show();
    }

    void setSlideTitle(int slideIndex, SlideTitle slideTitle) {
        editor.setSlideTitle(slideIndex, slideTitle);
    }

    void setSlideTransition(int slideIndex, int transitionPosition) {
        // The position is an index into CustomTransitions; the slide stores the transition's name,
        // and the strip is redrawn to show it.
        editor.getSlide(slideIndex).setEntryTransitionId(CustomTransitions.getInstance().getAt(transitionPosition).getName());
        editor.markModified(slideIndex == 0);
        slideListView.invalidate();
    }

    private void openSlideEditor(int slideIndex) {
        editedSlideIndex = slideIndex;
        // The slide editor works on a copy; the slide in the slideshow stays unchanged until
        // closeSlideEditor replaces it.
        Slide slide = editor.getSlide(slideIndex).clone();
        // A video background gets the trim button and loses the filter button; a photo gets the
        // reverse.
        SlideEditView.SlideType type = VideoSupportUtil.isVideoBackground(slide) ? SlideEditView.SlideType.VIDEO : SlideEditView.SlideType.REGULAR;
        slideEditView.setDocumentContext(Files.getSlideshowDir(getActivity(), documentId));
        slideEditView.setSlide(slide, slideListView.getSlideBitmapAt(slideIndex), AspectRatio.fromId(editor.getAspectRatioId()), type);
        rootView.findViewById(R.id.slide_edit_filter).setVisibility(type == SlideEditView.SlideType.VIDEO ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.slide_edit_trim).setVisibility(type == SlideEditView.SlideType.VIDEO ? View.VISIBLE : View.GONE);
        slideEditPanel.setVisibility(View.VISIBLE);
    }

    /**
     * A text shows on the slide as its picture, a PNG in the slideshow's folder; returns its
     * "file:" path.
     */
    private String writeTextImage(TextSpec textSpec) {
        // A fresh id in the slideshow's folder gives each text image its own file, rendered at a
        // width of 800.
        String textId = Files.generateDocumentId(getActivity(), documentId);
        Bitmap bitmap = new TextBitmapRenderer(textSpec).renderBitmapWithWidth(getActivity(), 800);
        try (OutputStream out = new FileOutputStream(Files.getFilePath(getActivity(), documentId, textId))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            HandledExceptionLoggerFactory.getLogger().logException(e);
        }
        return "file:" + textId;
    }

    private void showStickerGrid() {
        // Created on first use and kept; onResume reloads its tabs so newly installed packs
        // appear.
        if (stickersGrid == null) {
            stickersGrid = new StickersGridController(getActivity(), stickerGridContainer);
            stickersGrid.setOnStickerClickListener(new StickersGridController.OnStickerClickListener() {
                @Override
                public void onStickerClick(Sticker sticker) {
                    addSticker(sticker);
                    stickerGridContainer.setVisibility(View.GONE);
                }

                @Override
                public void onAddClick(StickersGridController.Mode mode) {
                    // Add opens the extensions screen of MainActivity, so this controller assumes
                    // that host activity.
                    getMainActivity().openExtensions();
                }
            });
        }
        stickerGridContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Stickers are sized for a square slide, so wider slides get them narrower.
     */
    private void addSticker(Sticker sticker) {
        slideEditView.addSticker(sticker, AspectRatio.fromId(editor.getAspectRatioId()).getRatio());
    }

    /**
     * The filter works on the slide's own photo and writes its result into the slideshow's folder.
     */
    private void openFilter() {
        Image background = slideEditView.getSlide().getBackground();
        FilterImageActivity.IntentBuilder builder = new FilterImageActivity.IntentBuilder(getActivity());
        // The photo's stored path is resolved against the slideshow's folder, and the output name
        // carries the current time so each filter run writes a new file.
        builder.withSourcePath(com.ixneren.common.android.collagemaker.ImageLoader.resolveFilePath(background.getPath(),
                Files.getSlideshowDir(getActivity(), documentId)));
        builder.withOutputPath(Files.getFilePath(getActivity(), documentId, "filtered_" + System.currentTimeMillis() + ".jpg"));
        // The current filter name is passed in, and the result arrives under REQUEST_FILTER.
        startActivityForResult(builder.withFilterName(background.getFilterId()), REQUEST_FILTER);
    }

    private void openVideoTrim() {
        Slide slide = slideEditView.getSlide();
        Image background = slide.getBackground();
        // The trimmer starts from the slide's current offset, duration, speed and volume and may
        // change duration and speed; its answer arrives under REQUEST_VIDEO_TRIM.
        startActivityForResult(new VideoTrimActivity.IntentBuilder(getActivity())
                .withVideoPath(com.ixneren.common.android.collagemaker.ImageLoader.resolveFilePath(background.getPath(), Files.getSlideshowDir(getActivity(), documentId)))
                .withVideoOffset(background.getVideoOffsetMs())
                .withMaxDuration(slide.getDurationMs())
                .withSpeedFactor(background.getVideoSpeedFactor())
                .withVolume(background.getVideoVolume())
                .withDurationChangeAllowed()
                .withSpeedChangeAllowed()
                .build(), REQUEST_VIDEO_TRIM);
    }

    /**
     * The edited copy of the slide replaces the slide when anything changed.
     */
    private void closeSlideEditor() {
        if (editedSlideIndex == -1) {
            return;
        }
        // Pending edits in the active tool are committed first, so they count in the dirty check
        // below.
        slideEditView.commitPlugin();
        if (slideEditView.isDirty()) {
            // The slideshow changes only when the copy is dirty; closing without edits keeps the
            // original slide and its thumbnail.
            editor.replaceSlide(getActivity(), editedSlideIndex, slideEditView.getSlide());
            slideListView.refreshThumbnail(editedSlideIndex);
        }
        // Reset before hiding, so a second call, for example from hideAllPanels, returns early.
        editedSlideIndex = -1;
        stickerGridContainer.setVisibility(View.GONE);
        slideEditPanel.setVisibility(View.GONE);
        slideListView.resetSlideAnimations();
    }

    // Render and share

    private void showRenderDialog() {
        // The field always points at the newest dialog; ShareTask and the render listener read it
        // to show progress and the chooser.
        renderDialog = new RenderDialog(getActivity());
        renderDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The field is cleared only when the dismissed dialog is still the current one, so
                // a newer dialog opened by a later render is kept.
                if (renderDialog == dialog) {
                    renderDialog = null;
                }
            }
        });
        renderDialog.show();
    }

    void dismissRenderDialog() {
        if (renderDialog != null) {
            // The field is cleared right after dismiss, so the dismiss listener then finds nothing
            // left to clear.
            renderDialog.dismiss();
            renderDialog = null;
        }
    }

    /**
     * Saves the slideshow and shares its video, rendering it first unless the rendered video
     * still matches the slideshow and the video settings.
     */
    void renderAndShare() {
        final Activity activity = getActivity();
        // Panels close first so the slide editor commits its copy, then the save writes it, and
        // only then is the slideshow compared with or rendered to video.
        hideAllPanels();
        editor.save(activity);
        showRenderDialog();
        // The share-target lookup starts now, so it can run while the video renders; ShareTask
        // waits for it only when nothing has been found yet.
        queryShareTargets(activity);
        // An existing video is reused only when the helper finds its config matches the current
        // slideshow; then no render job is sent.
        if (Files.videoExists(activity, documentId) && fileRendererHelper.hasMatchingConfig(activity)) {
            new ShareTask(this, activity).execute();
            return;
        }
        // With the service already bound the job goes out at once; otherwise the service is
        // started, bound, and the job sent when the connection arrives.
        if (renderingClient.getService() != null) {
            submitRenderJob(activity);
        } else {
            VideoRenderingClient.start(activity);
            renderingClient.bindWithListener(activity, new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    submitRenderJob(activity);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            });
        }
    }

    private void queryShareTargets(final Context context) {
        // Built with an empty URI list only so the package manager can list apps that accept
        // shared videos.
        final Intent intent = AndroidUtil.createShareVideosIntent(context, new ArrayList<Uri>(), null);
        queryThread = new Thread("queryShareTargets") {
            @Override
            public void run() {
                // Runs off the UI thread and writes the fragment field, which ShareTask reads
                // after joining this thread.
                resolveInfos = context.getPackageManager().queryIntentActivities(intent, 0);
            }
        };
        queryThread.start();
    }

    private void submitRenderJob(final Context context) {
        VideoRenderingService service = renderingClient.getService();
        Slideshow slideshow = editor.getSlideshow();
        // The same script drives the video frames and, through AudioData, the audio; its duration
        // is cast to long for the job.
        GlAnimatedMovieScript script = SlideshowRenderer.createSlideshowScript(context, slideshow, documentId);
        String output = Files.getRenderedVideoPath(context, documentId);
        // The output path plus ".track" is given as the job's track file, and the video profile
        // comes from the aspect ratio and the quality saved in Prefs.
        VideoRenderingJob job = new VideoRenderingJob(documentId,
                new GlScriptVideoRenderer(context, script, AspectRatio.fromId(editor.getAspectRatioId()).getProfile(Prefs.getInstance(context).getVideoQuality())),
                new FfmpegVideoAudioMuxer(), AudioData.fromMovieScript(script),
                output + ".track", output, (long) script.getDuration());

        if (renderingListener != null) {
            // Without this removal a second render would add a second listener and report progress
            // and finish twice.
            service.removeListener(renderingListener);
        }
        renderingListener = new VideoRenderingService.VideoRenderingListener() {
            @Override
            public void onProgress(String jobId, int percent, long elapsedTimeMs) {
                // Progress can arrive after the dialog was closed, so it is shown only while one
                // exists.
                if (renderDialog != null) {
                    renderDialog.setProgress(percent);
                }
            }

            @Override
            public void onFinished(String jobId) {
                // The job can finish after the fragment is detached; then no share is started.
                if (isAdded()) {
                    new ShareTask(EditorFragment.this, getActivity()).execute();
                }
            }

            @Override
            public void onError(String jobId, Throwable error) {
                // Failure and cancel both just close the render dialog; no share is attempted.
                Log.logError(TAG, "rendering failed", error);
                dismissRenderDialog();
            }

            @Override
            public void onCancelled(String jobId) {
                dismissRenderDialog();
            }
        };
        service.addListener(renderingListener);
        // The finalizing listener comes from the helper, which holds the same editor and document
        // id.
        service.setFinalizingListener(fileRendererHelper.createFinalizingListener(context));
        service.showForegroundNotification(context, slideshow.getTitle(), android.R.drawable.stat_sys_upload, null,
                Files.getLargeThumbPath(context, documentId), null);
        // The listener is added before the job is submitted, so the first progress report is not
        // missed.
        service.submitJob(context, job);
    }

    /**
     * The strip, slide editor, duration bar and tool row of the editor.
     */
    private class EditorListener implements SlideListView.OnStartEditSlideListener, SlideListView.OnRemoveSlideListener,
            SlideListView.OnDuplicateSlideListener, SlideEditView.SlideEditViewListener,
            DurationSeekBar.OnSeekBarChangeListener, View.OnClickListener {

        @Override
        public void onEditRequested(int slideIndex) {
            // Opens the slide editor on a copy of the tapped slide.
            openSlideEditor(slideIndex);
        }

        @Override
        public void onTitleEditRequested(int slideIndex, float centerX, float centerY, float radius) {
            // Title and transition requests both open the wheel, in different modes, starting from
            // the circle the strip reports for the tapped slide.
            openSelectAnimation(EditorSelectAnimationController.Mode.TITLE, slideIndex, centerX, centerY, radius);
        }

        @Override
        public void onCustomAnimationRequested(int slideIndex, float centerX, float centerY, float radius) {
            openSelectAnimation(EditorSelectAnimationController.Mode.TRANSITION, slideIndex, centerX, centerY, radius);
        }

        private void openSelectAnimation(EditorSelectAnimationController.Mode mode, int slideIndex, float centerX, float centerY, float radius) {
            selectAnimationController.open(mode, slideIndex, editor.getSlide(slideIndex), AspectRatio.fromId(editor.getAspectRatioId()),
                    new EditorSelectAnimationController.AnimationLocation(centerX, centerY, radius));
        }

        @Override
        public void onSlideRemoved() {
            // Removing or duplicating a slide changes the count, and with it the range of the
            // duration bar.
            updateDurationSeekBar();
        }

        @Override
        public void onSlideDuplicated() {
            updateDurationSeekBar();
        }

        @Override
        public void onStartTracking(DurationSeekBar durationSeekBar) {
        }

        @Override
        public void onStopTracking(DurationSeekBar durationSeekBar) {
            // The strip is redrawn once when a drag ends.
            slideListView.invalidate();
        }

        @Override
        public void onDurationChanged(int durationMs, boolean fromUser) {
            // Only changes from the user spread a new total duration over the slides; other
            // changes are ignored.
            if (fromUser) {
                editor.distributeDurations(durationMs);
                slideListView.invalidate();
            }
        }

        @Override
        public void onImageOptionSelected(int index) {
        }

        @Override
        public void onTouchDown() {
            // Any touch on the slide editor dismisses the strip's undo snackbar.
            slideListView.dismissUndoSnackbar();
        }

        @Override
        public void onCropStarted() {
        }

        @Override
        public void onCropApplied() {
        }

        @Override
        public void onBackgroundChanged() {
        }

        @Override
        public void onVideoIconClicked() {
            // The preview gets the edited copy of the slide, so it shows edits not yet committed.
            startActivity(new SlideEditViewVideoPlayerActivity.IntentBuilder(getActivity())
                    .aspectRatio(AspectRatio.fromId(editor.getAspectRatioId()).getRatio()).documentId(documentId).slide(slideEditView.getSlide()).build());
        }

        @Override
        public void onEditText(TextSpec textSpec, int index, boolean isFloatingImage) {
            TextPickerActivity.IntentBuilder builder = new TextPickerActivity.IntentBuilder(getActivity());
            builder.setTextSpec(textSpec);
            // The text and its index go to the picker, and the result returns under REQUEST_TEXT.
            builder.setInitialIndex(index);
            startActivityForResult(builder.build(), REQUEST_TEXT);
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.editor_add_slides) {
                // At least one item must be picked, and videos may be picked as well as photos.
                PhotoPickerActivity.IntentBuilder builder = new PhotoPickerActivity.IntentBuilder(getActivity());
                builder.setMinImages(1);
                builder.enableVideos();
                startActivityForResult(builder.build(), REQUEST_ADD_SLIDES);
            } else if (id == R.id.editor_music) {
                hideAllPanels();
                showMusicPanel();
            } else if (id == R.id.editor_voice_over) {
                hideAllPanels();
                showVoicePanel();
            } else if (id == R.id.editor_share) {
                renderAndShare();
            } else if (id == R.id.slide_edit_done) {
                closeSlideEditor();
            } else if (id == R.id.slide_edit_text) {
                startActivityForResult(new TextPickerActivity.IntentBuilder(getActivity()).build(), REQUEST_TEXT);
            } else if (id == R.id.slide_edit_sticker) {
                showStickerGrid();
            } else if (id == R.id.slide_edit_gif) {
                startActivityForResult(new Intent(getActivity(), GifPickerActivity.class), REQUEST_GIF);
            } else if (id == R.id.slide_edit_filter) {
                openFilter();
            } else if (id == R.id.slide_edit_trim) {
                openVideoTrim();
            } else if (id == R.id.editor_fab) {
                // The floating button only closes the wheel.
                selectAnimationController.dismiss();
            }
        }
    }

    /**
     * Prepares the rendered video for sharing: scans it into the media store in the background,
     * then shows the share chooser in the render dialog on the UI thread.
     */
    static class ShareTask extends AsyncTask<Void, Void, Uri> {
        /**
         * The share is started for a result with REQUEST_SHARE, and the render dialog is always
         * dismissed after launching.
         */
        final void startShareActivity(final Intent intent) {
            // Launched from the fragment, so any result for REQUEST_SHARE goes to
            // onActivityResult, where no branch handles it.
            fragment.startActivityForResult(intent, REQUEST_SHARE);
            fragment.dismissRenderDialog();
        }

        /**
         * An error set before onPostExecute shows an alert instead of the chooser; useAltMessage
         * selects the other alert text.
         */
        Throwable error;

        boolean useAltMessage;

        /**
         * Fixed when the task is built and checked before any work, in both doInBackground and
         * onPostExecute.
         */
        final Context context;

        ShareTask(final EditorFragment outer, final Context context) {
            this.fragment = outer;
            this.context = context;
        }

        @Override
        protected Uri doInBackground(final Void... params) {
            // The thread name shows in logs and traces while the scan runs.
            Thread.currentThread().setName("startShareIntentTask");

            // With no context there is nothing to scan; onPostExecute also stops early in that case.
            if (context == null) {
                return null;
            }

            String fileToShare = null;
            Uri contentResolverUri = null;

            try {
                // When the path cannot be found the task ends with null, and onPostExecute then
                // tries the FileProvider URI itself.
                fileToShare = Files.getVideoPath(context, fragment.documentId);
            } catch (final IOException e) {
                final IllegalStateException notFound = new IllegalStateException("Gallery file not found for document [" + fragment.documentId + "]");
                HandledExceptionLoggerFactory.getLogger().logException(notFound);
                return null;
            }

            // Waits for the query thread only when no resolve infos exist yet, because the chooser
            // grid is given fragment.resolveInfos.
            if ((fragment.resolveInfos == null || fragment.resolveInfos.isEmpty()) && (fragment.queryThread != null)) {
                try {
                    fragment.queryThread.join();
                } catch (final InterruptedException e) {
                    // An interrupt is only logged, and the scan still runs.
                    Log.logError(EditorFragment.TAG, "interrupted: ", e);
                }
            }

            // This is given a 5000 timeout. A null result falls back to the FileProvider URI in
            // onPostExecute.
            contentResolverUri = MediaScanner.scanMedia(context, fileToShare, 5000);

            return contentResolverUri;
        }

        @Override
        protected void onPostExecute(Uri contentResolverUri) {
            final HandledExceptionLogger logger = HandledExceptionLoggerFactory.getLogger();
            // The activity may have finished during the background scan; then nothing is shown.
            if ((context == null) || AndroidUtil.isFinishingOrDestroyed(fragment.getActivity())) {
                return;
            }

            Uri fileContentResolverUri = null;
            try {
                // keep a FileProvider URI as a fallback for the media store URI
                fileContentResolverUri = FileProvider.getUriForFile(context, AndroidUtil.getPackageName(context) + ".provider", new File(Files.getVideoPath(context, fragment.documentId)));
            } catch (final Exception e) {
                logger.logException(e);
            }

            // The media store URI is preferred. The FileProvider URI is used only when the scan
            // returned none, and an error results only when both are missing.
            if (contentResolverUri == null) {
                logger.logMessage("Could not get Media content resolver URI for file.");
                if (fileContentResolverUri != null) {
                    logger.logMessage("Using file contentResolverUri:" + fileContentResolverUri);
                    contentResolverUri = fileContentResolverUri;
                } else {
                    error = new IllegalStateException("Can't get share URI from media content, nor from file");
                }
            }

            if (error != null) {
                // One of two alert texts is chosen by useAltMessage; after the alert the render
                // dialog is closed.
                int msgId = R.string.J0;
                if (useAltMessage) {
                    msgId = R.string.K0;
                }
                new AlertDialog.Builder(context)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(android.R.string.dialog_alert_title)
                        .setMessage(msgId)
                        .setPositiveButton(android.R.string.ok, null).show();

                fragment.dismissRenderDialog();
                return;
            }

            // The chooser is built only while the render dialog is still showing; otherwise the URI is
            // dropped.
            if ((fragment.renderDialog != null) && (fragment.renderDialog.isShowing())) {
                final ArrayList<Uri> uris = new ArrayList<Uri>(1);
                uris.add(contentResolverUri);

                // The share message is a string resource formatted with the app name.
                final String shareMessage = String.format(context.getString(R.string.q2),
                        context.getString(R.string.app_name));
                final Intent shareIntent = AndroidUtil.createShareVideosIntent(context, uris, shareMessage);

                // The view intent always uses the FileProvider URI, with a read grant so the viewing
                // app can open it.
                final Intent viewIntent = AndroidUtil.createViewIntent(fileContentResolverUri);

                viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // Verify the intent will resolve to at least one activity
                final boolean canView = !context.getPackageManager().queryIntentActivities(viewIntent, 0).isEmpty();

                // The grid is built over the share intent and given a fixed list of package names.
                final ShareActionChooserGrid fragmentViewWithGrid = new ShareActionChooserGrid(fragment.getActivity(), shareIntent);

                fragmentViewWithGrid.setPackageFilters(
                        "com.whatsapp",
                        "com.google.android.youtube",
                        "com.facebook",
                        "com.ss.android.ugc.trill", // tik tok
                        "com.instagram.android",
                        "com.google.android.gm" // gmail
                );

                final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The save row is inflated each time, and its hint text and save button are stored
                // on the fragment so ShareTargetListener can update them later.
                final View saveActionView = inflater.inflate(R.layout.slideshow_b, null);
                fragment.hintText = (TextView) saveActionView.findViewById(R.id.y1);
                fragment.saveButton = (SaveButton) saveActionView.findViewById(R.id.x1);

                saveActionView.setClickable(false);
                // Each new chooser starts in SAVE; onCustomActionClick moves it to SAVED.
                fragment.saveButton.setState(SaveButton.State.SAVE);
                fragment.hintText.setText(context.getString(com.ixneren.photosuite.lib.R.string.photosuite_D));

                fragmentViewWithGrid.addCustomView(saveActionView);
                // The targets found by the query thread, which doInBackground may have waited for.
                fragmentViewWithGrid.setCustomResolveInfos(fragment.resolveInfos);
                final ViewGroup shareContainer = (ViewGroup) fragment.renderDialog.findViewById(R.id.t1);
                shareContainer.addView(fragmentViewWithGrid.create());

                // Prefs is looked up through the fragment's MainActivity.
                final Prefs prefs = Prefs.getInstance(fragment.getMainActivity());
                if (RemoteConfigProviderFactory.getProvider().getBoolean("smShowPricingInfo2")) {
                    // Behind the remote flag, first-run users without ads are marked as having seen
                    // the splash.
                    if (prefs.isFirstRun() && !prefs.shouldShowAds()) {
                        prefs.setSplashSeen(true);
                        prefs.saveAsync();
                    }
                }

                // The listener receives canView and both intents, so it can share, open the saved
                // video, or only mark it saved.
                fragmentViewWithGrid.setOnShareActionClickListener(new ShareTargetListener(this, canView, viewIntent, shareIntent, logger));
                final View progressView = fragment.renderDialog.findViewById(R.id.s1);
                // The share area slides in only from the end of this animation, so it does not run
                // when progress is already hidden.
                if (progressView.getVisibility() == View.VISIBLE) {
                    // Scales only the height, from 1 to 0, collapsing the progress view over 120 ms.
                    final ScaleAnimation progressAnim = new ScaleAnimation(1, 1, 1, 0);
                    progressAnim.setDuration(120);
                    progressAnim.setAnimationListener(new ShareAreaAnimationListener(this, progressView, shareContainer));
                    progressView.startAnimation(progressAnim);
                }
            }
        }

        final EditorFragment fragment;

    }

    /**
     * Handles clicks in the share chooser: launches the chosen app with the video, or saves it
     * to the gallery when the custom save action is clicked.
     */
    static class ShareTargetListener implements ShareActionChooserGrid.OnShareActionClickListener {
        ShareTargetListener(final ShareTask outer, final boolean canView, final Intent viewIntent, final Intent shareIntent, final HandledExceptionLogger logger) {
            this.task = outer;
            this.canView = canView;
            this.viewIntent = viewIntent;
            this.shareIntent = shareIntent;
            this.logger = logger;

        }

        @Override
        public void onShareTargetClick(final String packageName, final String activityName) {
            // An explicit class name sends the share straight to the tapped app, with no second system
            // chooser.
            shareIntent.setClassName(packageName, activityName);
            // Each target tap is recorded under its package name before any dialog or share.
            AnalyticsFactory.getAnalytics().trackUserEventWithParams("slideshowShareUsing", packageName);
            KpiAnalyticsFactory.getProvider().logShare(packageName, null);

            // Prefs comes from the task's context, not the fragment, so it is available even if
            // the fragment's activity is gone.
            final Prefs prefs = Prefs.getInstance(task.context);

            // The upsell dialog is only for this package and only while the pref allows it; every
            // other path shares at once.
            if (packageName.equals("com.facebook.katana") && prefs.isShowFullScreenUpsell()) {
                try {
                    final Activity activity = task.fragment.getActivity();

                    // The dialog is shown only when the sound is restricted and the slideshow runs
                    // over 30 * 1000 = 30000 ms.
                    if (task.fragment.installedContent.getSoundById(task.fragment.editor.getSoundId()).isRestricted()
                            && (SlideshowRenderer.getTotalDurationMs(task.fragment.editor.getSlideshow()) > 30 * 1000)) {
                        final View v = View.inflate(activity, R.layout.x, null);
                        final CheckBox box = (CheckBox) v.findViewById(R.id.q);
                        // The box starts checked, so closing the dialog without touching it turns
                        // this upsell off.
                        box.setChecked(true);
                        box.setText(R.string.z0);

                        final AlertDialog.Builder builder = new AlertDialog.Builder(task.fragment.getActivity());
                        builder.setView(v);
                        builder.setMessage(R.string.R0);

                        builder.setPositiveButton(android.R.string.ok, null);
                        final Dialog dialog = builder.create();
                        // The share is not started on this path until the dialog is dismissed.
                        dialog.setOnDismissListener(new FullScreenUpsellDismissListener(this, prefs, box));

                        dialog.show();
                    } else {
                        task.startShareActivity(shareIntent);
                    }
                } catch (final Throwable e) {
                    // Any failure while checking or building the dialog is logged, and the share still
                    // goes ahead.
                    logger.logException(e);
                    task.startShareActivity(shareIntent);
                }
            } else if (packageName.equals("com.google.android.gm") && prefs.isShowGetUpsell()) {
                try {
                    // The remote value is whole MB. A non-numeric string throws, lands in the catch,
                    // and the share proceeds.
                    final int mb = Integer.valueOf(RemoteConfigProviderFactory.getProvider().getString("gmailMaxAttachmentSizeMB"));
                    final Activity activity = task.fragment.getActivity();
                    // Integer division rounds down, so a 25.9 MB file counts as 25 and does not exceed
                    // a limit of 25.
                    final long videoFileSizeMb = new File(Files.getVideoPath(activity, task.fragment.documentId)).length() / 1024 / 1024;

                    // With a limit of 25 MB, a 26 MB video shows the dialog and a 25 MB one shares
                    // at once.
                    if (videoFileSizeMb > mb) {
                        final View v = View.inflate(activity, R.layout.x, null);
                        final CheckBox box = (CheckBox) v.findViewById(R.id.q);
                        box.setChecked(true);
                        box.setText(R.string.z0);

                        final AlertDialog.Builder builder = new AlertDialog.Builder(task.fragment.getActivity());
                        builder.setView(v);
                        builder.setMessage(R.string.m1);

                        builder.setPositiveButton(android.R.string.ok, null);
                        final Dialog dialog = builder.create();
                        // Same flow as the full-screen upsell, but a different pref is written
                        // when it closes.
                        dialog.setOnDismissListener(new GetUpsellDismissListener(this, prefs, box));

                        dialog.show();
                    } else {
                        task.startShareActivity(shareIntent);
                    }
                } catch (final Throwable e) {
                    logger.logException(e);
                    task.startShareActivity(shareIntent);
                }
            } else {
                task.startShareActivity(shareIntent);
            }
        }

        @Override
        public void onCustomActionClick(final int origIndex) {
            // Once saved, a tap opens the video when a viewer exists, instead of saving again.
            if (task.fragment.saveButton.getState() == SaveButton.State.SAVED) {
                if (canView) {
                    task.fragment.startActivity(viewIntent);
                }
                task.fragment.dismissRenderDialog();
            } else {
                AnalyticsFactory.getAnalytics().trackUserEventWithParams("slideshowShareUsing", "gallery");
                KpiAnalyticsFactory.getProvider().logShare("save", null);
                final MainActivity mainActivity = task.fragment.getMainActivity();
                // Without a MainActivity the tap is only tracked.
                if (mainActivity != null) {
                    // Returns whether the post-share wall was shown.
                    final boolean shouldShowPostShareDialog = mainActivity.showPostShareWall(R.string.i3);
                    // When the post-share wall is shown, the button stays in its unsaved state and the
                    // hint is unchanged.
                    if (!shouldShowPostShareDialog) {
                        task.fragment.saveButton.setState(SaveButton.State.SAVED);
                        if (canView) {
                            // The hint depends on canView: with a viewer the next tap opens the
                            // video, without one it only closes the dialog.
                            task.fragment.hintText.setText(R.string.j3);
                        } else {
                            task.fragment.hintText.setText(R.string.m2);
                        }
                    }
                }
            }
        }

        final ShareTask task;

        final boolean canView;

        final Intent viewIntent;

        final Intent shareIntent;

        final HandledExceptionLogger logger;
    }

    /**
     * Closes the full-screen upsell: saves the checkbox choice and then starts the share.
     */
    static class FullScreenUpsellDismissListener implements DialogInterface.OnDismissListener {
        FullScreenUpsellDismissListener(final ShareTargetListener outer, final Prefs prefs, final CheckBox box) {
            this.outer = outer;
            this.prefs = prefs;
            this.box = box;

        }

        @Override
        public void onDismiss(final DialogInterface dialog) {
            // A checked box (its default state) turns the full-screen upsell off for later shares.
            prefs.setShowFullScreenUpsell(!box.isChecked());
            // Saved asynchronously, so the share below does not wait for the write.
            prefs.saveAsync();
            // Sharing resumes only after the dialog closes, however it was dismissed.
            outer.task.startShareActivity(outer.shareIntent);
        }

        final ShareTargetListener outer;

        final Prefs prefs;

        final CheckBox box;
    }

    /**
     * Closes the attachment-size upsell: saves the checkbox choice and then starts the share.
     */
    static class GetUpsellDismissListener implements DialogInterface.OnDismissListener {
        GetUpsellDismissListener(final ShareTargetListener outer, final Prefs prefs, final CheckBox box) {
            this.outer = outer;
            this.prefs = prefs;
            this.box = box;

        }

        @Override
        public void onDismiss(final DialogInterface dialog) {
            // A checked box (its default state) turns this upsell off for later shares.
            prefs.setShowGetUpsell(!box.isChecked());
            prefs.saveAsync();
            // Sharing resumes only after the dialog closes, however it was dismissed.
            outer.task.startShareActivity(outer.shareIntent);
        }

        final ShareTargetListener outer;

        final Prefs prefs;

        final CheckBox box;
    }

    /**
     * When the progress view has collapsed, it is hidden and the share area slides up from the render
     * dialog's offset into place.
     */
    static class ShareAreaAnimationListener implements Animation.AnimationListener {
        ShareAreaAnimationListener(final ShareTask outer, final View view, final ViewGroup group) {
            this.task = outer;
            this.view = view;
            this.group = group;

        }

        @Override
        public void onAnimationEnd(final Animation animation) {
            // The progress view is removed from the layout only after its collapse ends, so the
            // share area moves up into its space.
            view.setVisibility(View.GONE);
            // The render dialog may be gone when the animation ends; then only the hide is done.
            if (task.fragment.renderDialog == null) {
                return;
            }
            // The share area starts the dialog's offset lower and slides to its place over 180 ms,
            // slowing down near the end.
            final TranslateAnimation translate = new TranslateAnimation(0, 0, task.fragment.renderDialog.getShareAreaOffset(), 0);
            translate.setDuration(180);
            translate.setInterpolator(EditorFragment.decelerateInterpolator);
            group.startAnimation(translate);
        }

        @Override
        public void onAnimationRepeat(final Animation animation) {
        }

        @Override
        public void onAnimationStart(final Animation animation) {
        }

        final ShareTask task;

        final View view;

        final ViewGroup group;
    }
}
