/*
 * Runs the slideshow editor inside Robolectric with real files, a local server and external ffmpeg
 * and ffprobe processes. open makes a document with a second, green photo slide and the chosen
 * sound, saves it, and launches the main activity on it. The activity's controller is kept in a
 * static field so tests can pause and resume it. Tests drive the editor through clicks, touch
 * events, hand-made activity results and private members read by reflection. They check the
 * document model, the audio tracks of the script built from it, and rendered video. waitFor and
 * drawStrip poll the main looper, because much of the work runs off it.
 */
package com.ixneren.slideshow;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.ixneren.common.android.collagemaker.ImageLoader;
import com.ixneren.common.android.media.model.Image;
import com.ixneren.common.android.media.model.Sticker;
import com.ixneren.common.android.soundpicker.CardSoundPreviewDialog;
import com.ixneren.common.android.textrendering.FontCatalog;
import com.ixneren.common.android.textrendering.TextSpec;
import com.ixneren.common.android.media.MultiChannelAudioPlayer;
import com.ixneren.common.android.video.GlMoviePlayerController;
import com.ixneren.common.android.video.GlScriptAudioTrackObject;
import com.ixneren.common.android.video.audio.AudioData;
import com.ixneren.content.packs.ContentPacksManager;
import com.ixneren.content.packs.ContentPacksPrefs;
import com.ixneren.content.packs.ContentPacksTest;
import com.ixneren.content.packs.InstalledContentItems;
import com.ixneren.content.packs.ui.DownloadPacksCardsActivity;
import com.ixneren.imagefilters.FilterImageActivity;
import com.ixneren.localserver.LocalServer;
import com.ixneren.slideshow.lib.R;
import com.ixneren.slideshow.model.Slide;
import com.ixneren.slideshow.model.SlideshowSerializer;
import com.ixneren.slideshow.moviestyle.transition.CustomTransitions;
import com.ixneren.textpicker.TextPickerActivity;
import com.ixneren.video.rendering.VideoRenderingService;
import com.ixneren.video.rendering.VideoTrimActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class EditorFragmentTest {

  @BeforeClass
  public static void startServer() throws Exception {
    // Started once for the whole class, before any test opens the editor.
    LocalServer.start();
  }

  /** The editor's activity, paused and resumed as when another screen comes over it. */
  private static ActivityController<MainActivity> controller;

  /** The editor of a new two-photo document, opened the way the gallery opens it. */
  private static EditorFragment open() throws Exception {
    return open("sound_mute.m4a");
  }

  /** The same with that sound under the slideshow. */
  private static EditorFragment open(String soundId) throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    String id = SlideshowTestDocs.createDocument(context, Files.SlideshowType.USER_GENERATED);
    // This editor sits on a strip view of its own only to add the slide and save. The fragment
    // opened below builds its own editor from the saved file.
    Editor editor = new Editor(new SlideListView(context, null), Files.loadSlideshow(context, id), id, false);
    AspectRatio aspectRatio = AspectRatio.fromId(editor.getAspectRatioId());
    // The second photo is written in green, fitted to the document's aspect ratio and inserted at
    // index 1, after the document's first slide, which gives the two slides the tests count on.
    editor.insertSlide(new Slide(SlideshowRenderer.createImageFromPath(
        SlideshowTestDocs.writePhoto(context, id + "b.jpg", Color.GREEN), aspectRatio)), 1);
    editor.setSoundId(soundId, false);
    // Saved before the activity starts, since the activity loads the document from disk by the id
    // in the did extra.
    editor.save(context);

    // Kept in the static field for the tests that pause and resume the activity around other work.
    controller = Robolectric.buildActivity(MainActivity.class,
        new Intent(context, MainActivity.class).putExtra("did", id)).setup();
    MainActivity activity = controller.get();
    // Idling runs the fragment transaction that adds the editor under the tag looked up next.
    shadowOf(getMainLooper()).idle();
    EditorFragment fragment = (EditorFragment) activity.getFragmentManager().findFragmentByTag("editor");
    assertNotNull(fragment);
    return fragment;
  }

  /** Idles the main looper until the app's background work has made the condition true. */
  private static void waitFor(Callable<Boolean> condition) throws Exception {
    // Up to 1200 rounds of 100 ms, two minutes of wall time, which leaves room for a render; the
    // assertion after the loop fails the test if the condition never held.
    for (int i = 0; i < 1200 && !condition.call(); i++) {
      Thread.sleep(100);
      shadowOf(getMainLooper()).idle();
    }
    assertTrue(condition.call());
  }

  /** Draws the slide strip once, as the screen does, and waits for its slide pictures. */
  private static void drawStrip(EditorFragment fragment) throws Exception {
    final SlideListView strip = fragment.getView().findViewById(R.id.slide_list);
    // The strip draws once onto an off-screen bitmap of its own size, and its slide pictures then
    // load in the background, so the wait below polls for both.
    strip.draw(new Canvas(Bitmap.createBitmap(strip.getWidth(), strip.getHeight(), Bitmap.Config.ARGB_8888)));
    waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return strip.getSlideBitmapAt(0) != null && strip.getSlideBitmapAt(1) != null;
      }
    });
  }

  /**
   * Builds the same script the renderer uses for the current slideshow and returns its audio
   * tracks, so tests see the file each track will read.
   */
  private static List<GlScriptAudioTrackObject> audioTracks(EditorFragment fragment) {
    return AudioData.fromMovieScript(SlideshowRenderer.createSlideshowScript(fragment.getActivity(),
        fragment.editor.getSlideshow(), fragment.documentId)).getTracks();
  }

  @Test
  public void opensDocumentAndEditsItsSlides() throws Exception {
    EditorFragment fragment = open();
    Editor editor = fragment.editor;
    assertEquals(2, editor.getSlideCount());
    String first = editor.getSlide(0).getBackground().getPath();

    editor.duplicateSlide(0);
    assertEquals(3, editor.getSlideCount());
    // The swap check holds only if the copy lands next to its original: [A, A', B] swapped at 0
    // and 2 gives [B, A', A], with A's picture at index 1; removing index 2 then leaves two
    // slides.
    editor.swapSlides(0, 2);
    assertEquals(first, editor.getSlide(1).getBackground().getPath());
    editor.removeSlide(2);
    assertEquals(2, editor.getSlideCount());
  }

  @Test
  public void backShowsGalleryAndReopensSavedSlideshow() throws Exception {
    EditorFragment fragment = open();
    MainActivity activity = fragment.getMainActivity();
    // A total that the reopened editor must still show after Back and reopening.
    fragment.editor.distributeDurations(7000);
    // the device's Back (Activity.onBackPressed) pops android.app's back stack: Robolectric's finishes
    assertTrue(activity.getFragmentManager().popBackStackImmediate());
    assertNull(activity.getFragmentManager().findFragmentByTag("editor"));
    assertTrue(activity.getFragmentManager().findFragmentByTag("gallery").isVisible());

    // Reopens the same document by id; the new editor's slideshow must carry the 7000 ms set
    // before Back.
    activity.openEditor(fragment.documentId, false);
    shadowOf(getMainLooper()).idle();
    EditorFragment reopened = (EditorFragment) activity.getFragmentManager().findFragmentByTag("editor");
    assertEquals(7000, SlideshowRenderer.getTotalDurationMs(reopened.editor.getSlideshow()));
  }

  @Test
  public void distributesTotalDuration() throws Exception {
    Editor editor = open().editor;
    // Whatever split the editor chooses, the per-slide durations must add up to exactly 9000 ms,
    // so no remainder may be lost to rounding.
    editor.distributeDurations(9000);
    int sum = 0;
    for (int i = 0; i < editor.getSlideCount(); i++) {
      sum += editor.getSlideshow().getSlideDurationMs(i);
    }
    assertEquals(9000, sum);
  }

  @Test
  public void savedDocumentReopensEqual() throws Exception {
    EditorFragment fragment = open();
    fragment.editor.setSoundId("sound_mute.m4a", false);
    fragment.editor.distributeDurations(7000);
    fragment.editor.save(fragment.getActivity());
    // Comparing the JSON means every serialized field must survive the save and load round trip.
    String saved = SlideshowSerializer.slideshowToJson(fragment.editor.getSlideshow());
    assertEquals(saved, SlideshowSerializer.slideshowToJson(Files.loadSlideshow(fragment.getActivity(), fragment.documentId)));
  }

  private static SlideListView.OnStartEditSlideListener stripListener(EditorFragment fragment) {
    // Reads the strip's private listener so tests can ask for slide editing, transitions or titles
    // as the strip's buttons would, without hit-testing.
    return ReflectionHelpers.getField(fragment.getView().findViewById(R.id.slide_list), "startEditListener");
  }

  @Test
  public void slideEditorAddsTextAndAppliesFilter() throws Exception {
    EditorFragment fragment = open();
    Activity activity = fragment.getActivity();
    View root = fragment.getView();
    // Opens the slide edit panel for the first slide.
    stripListener(fragment).onEditRequested(0);

    root.findViewById(R.id.slide_edit_text).performClick();
    ShadowActivity.IntentForResult text = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(TextPickerActivity.class.getName(), text.intent.getComponent().getClassName());
    TextSpec spec = new TextSpec();
    spec.setFontName(FontCatalog.getInstance().getDefaultFontName());
    spec.setText("Hello");
    spec.setTextColor(Color.WHITE);
    // The picker's answer is handed straight to the fragment with the request code it used, since
    // no picker activity runs here.
    fragment.onActivityResult(text.requestCode, Activity.RESULT_OK,
        new Intent().putExtra(TextPickerActivity.EXTRA_TEXT_RESULT_SPEC, spec));

    root.findViewById(R.id.slide_edit_filter).performClick();
    ShadowActivity.IntentForResult filter = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(FilterImageActivity.class.getName(), filter.intent.getComponent().getClassName());
    // Extra a must carry the slide's source path, and extra d names the file the filter screen is
    // to write, which the test writes itself.
    assertEquals(fragment.editor.getSlide(0).getBackground().getPath(), filter.intent.getStringExtra("a"));
    String filtered = filter.intent.getStringExtra("d");
    // The filter result is written as a 64 x 48 cyan JPEG at the requested path, so the answer
    // below points at a file that exists.
    Bitmap negative = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
    negative.eraseColor(Color.CYAN);
    try (FileOutputStream out = new FileOutputStream(filtered)) {
      negative.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    fragment.onActivityResult(filter.requestCode, Activity.RESULT_OK, new Intent()
        .putExtra(FilterImageActivity.EXTRA_FILTERED_PATH, filtered)
        .putExtra(FilterImageActivity.EXTRA_CURRENT_FILTER_NAME, "NEGATIVE"));
    // Done commits the panel's changes to the slide, so the checks that follow read them after
    // this click.
    root.findViewById(R.id.slide_edit_done).performClick();

    Slide slide = fragment.editor.getSlide(0);
    assertEquals(filtered, slide.getBackground().getEffectivePath());
    assertEquals("NEGATIVE", slide.getBackground().getFilterId());
    Image textImage = slide.getTopImages().get(0);
    // Type 2 is the type the editor gives a text layer; its spec is kept as JSON in the extra
    // properties, and its drawn picture as a file in the document's folder.
    assertEquals(2, textImage.getType());
    assertEquals("Hello", new Gson().fromJson(textImage.getExtraProperties(), TextSpec.class).getText());
    String textFile = ImageLoader.resolveFilePath(textImage.getPath(), Files.getSlideshowDir(activity, fragment.documentId));
    assertTrue(new File(textFile).length() > 0);
  }

  @Test
  public void editorButtonsSayWhatTheyDo() throws Exception {
    View root = open().getView();
    for (int id : new int[] {R.id.editor_music, R.id.slide_edit_text, R.id.slide_edit_sticker, R.id.slide_edit_gif,
        R.id.slide_edit_filter, R.id.slide_edit_trim}) {
      // Each listed button must carry non-empty text.
      assertFalse(((TextView) root.findViewById(id)).getText().toString().isEmpty());
    }
  }

  @Test
  public void pickedVideoBecomesVideoSlideThatItsTrimChanges() throws Exception {
    EditorFragment fragment = open();
    Activity activity = fragment.getActivity();
    File clip = new File(activity.getCacheDir(), "clip.mp4");
    // ffmpeg must be on the path; it writes a 6 s, 160 x 120 test-pattern clip, and a non-zero
    // exit fails the test.
    assertEquals(0, new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10",
        "-t", "6", "-pix_fmt", "yuv420p", clip.getPath()).inheritIO().start().waitFor());
    // The clip's path arrives in the images extra with request code 20, and the clip becomes the
    // third slide, at index 2, with background type 3.
    fragment.onActivityResult(20, Activity.RESULT_OK, new Intent().putStringArrayListExtra("images", new ArrayList<>(List.of(clip.getPath()))));
    assertEquals(3, fragment.editor.getSlide(2).getBackground().getType());

    stripListener(fragment).onEditRequested(2);
    fragment.getView().findViewById(R.id.slide_edit_trim).performClick();
    ShadowActivity.IntentForResult trim = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(VideoTrimActivity.class.getName(), trim.intent.getComponent().getClassName());
    // VideoTrimActivity's answer: offset, duration, speed and volume
    fragment.onActivityResult(trim.requestCode, Activity.RESULT_OK, new Intent()
        .putExtra("omo", 1000).putExtra("dmo", 4500).putExtra("sfo", 1f).putExtra("kvvo", 0.5f));
    fragment.getView().findViewById(R.id.slide_edit_done).performClick();

    Slide slide = fragment.editor.getSlide(2);
    assertEquals(1000, slide.getBackground().getVideoOffsetMs());
    assertEquals(4500, fragment.editor.getSlideshow().getSlideDurationMs(2));
  }

  /** A tap on the wheel's option at the given position. */
  private static void tapWheel(IconWheelView wheel, int position) {
    // Calls the wheel's private selection method with TAP as the method, the path a finger's tap
    // takes, without working out where the option is drawn.
    ReflectionHelpers.callInstanceMethod(wheel, "moveSelection", ClassParameter.from(int.class, position),
        ClassParameter.from(boolean.class, true), ClassParameter.from(IconWheelView.SelectMethod.class, IconWheelView.SelectMethod.TAP));
  }

  @Test
  public void movieStyleWheelSetsTransitionAndTitle() throws Exception {
    EditorFragment fragment = open();
    View root = fragment.getView();
    IconWheelView wheel = root.findViewById(R.id.icon_wheel);
    drawStrip(fragment);

    // Asks for the transition wheel of slide 1, as the strip's button would; the three numbers are
    // passed through unchanged.
    stripListener(fragment).onCustomAnimationRequested(1, 100, 100, 40);
    // Two seconds of looper time run the posted opening work before the wheel is tapped.
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
    int diagonal = CustomTransitions.getInstance().getIndex("diagonal");
    // The wheel's option index equals the transition's index in CustomTransitions, so this tap
    // sets that transition on slide 1 and loads a preview script into the player.
    tapWheel(wheel, diagonal);
    assertEquals("diagonal", fragment.editor.getSlide(1).getEntryTransitionId());
    assertTrue((Boolean) ReflectionHelpers.getField(ReflectionHelpers.getField(fragment, "moviePlayerController"), "hasScript"));
    // While a transition is being chosen, the title toolbar stays hidden.
    assertEquals(View.GONE, root.findViewById(R.id.title_toolbar).getVisibility());
    // The floating button closes the wheel before the title wheel is opened.
    root.findViewById(R.id.editor_fab).performClick();
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));

    stripListener(fragment).onTitleEditRequested(0, 100, 100, 40);
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
    // Option 2 picks the title style at index 2, which brings up the title text field.
    tapWheel(wheel, 2);
    assertEquals(View.VISIBLE, root.findViewById(R.id.title_toolbar).getVisibility());
    ((EditText) root.findViewById(R.id.title_edit_text)).setText("Summer");
    root.findViewById(R.id.editor_fab).performClick();
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
    // Closing the wheel keeps the typed text, together with the name of the style at index 2.
    assertEquals("Summer", fragment.editor.getSlide(0).getTitle().getText());
    assertEquals(com.ixneren.slideshow.moviestyle.title.TitleGenerators.getInstance().getByIndex(2).getName(),
        fragment.editor.getSlide(0).getTitle().getStyleId());
  }

  @Test
  public void everyTransitionMakesItsScript() throws Exception {
    EditorFragment fragment = open();
    Activity activity = fragment.getActivity();
    // the USA pack's transitions join once it is downloaded
    assertTrue(ContentPacksManager.getInstance().getInstaller().installPack(activity, "usa_content", null));
    CustomTransitions transitions = CustomTransitions.getInstance();
    try {
      assertNotNull(transitions.getByName("slideImageFlagUse"));
      // one resource id a transition
      for (int i = 0; i < transitions.getDrawableIds().length; i++) {
        fragment.editor.getSlide(1).setEntryTransitionId(transitions.getAt(i).getName());
        assertTrue(transitions.getAt(i).getName(), SlideshowRenderer.createSlideshowScript(activity,
            fragment.editor.getSlideshow(), fragment.documentId).getDuration() > 0);
      }
    } finally {
      // Both the packs and the transitions singleton are reset, so later tests start without the
      // pack's transitions.
      ContentPacksTest.resetPacks();
      ReflectionHelpers.setStaticField(CustomTransitions.class, "instance", null);
    }
  }

  /** A finger's tap on the view (the slide strip, the editor's screen) at the point. */
  private static void tap(View view, com.ixneren.common.math.Point2F point) {
    // The down and the up are 50 ms apart, short enough to count as a tap; two seconds of looper
    // time follow for whatever the tap starts.
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
  }

  /** The centre of the view on the editor's screen. */
  private static com.ixneren.common.math.Point2F centre(View root, View view) {
    int[] r = new int[2], v = new int[2];
    root.getLocationInWindow(r);
    view.getLocationInWindow(v);
    // Subtracting the root's window position makes the point relative to the root, which the taps
    // sent to the root need; e.g. a 200 x 100 view at 50, 300 in a root at 0, 80 gives 150, 270.
    return new com.ixneren.common.math.Point2F(v[0] - r[0] + view.getWidth() / 2f, v[1] - r[1] + view.getHeight() / 2f);
  }

  @Test
  public void closedWheelGivesStripBackItsTapsAndTitle() throws Exception {
    EditorFragment fragment = open();
    SlideListView strip = fragment.getView().findViewById(R.id.slide_list);
    EditorSelectAnimationController wheel = ReflectionHelpers.getField(fragment, "selectAnimationController");
    drawStrip(fragment);

    // A real tap at the strip's transition button for slide 1 must reach the strip and open the
    // wheel.
    tap(strip, strip.getCustomAnimationButtonPosition(1));
    assertTrue(wheel.isInteractive());
    // Closing the wheel must restore the app name as the activity title.
    fragment.getView().findViewById(R.id.editor_fab).performClick();
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals(fragment.getString(R.string.app_name), fragment.getActivity().getTitle().toString());

    // Once the wheel is closed, taps reach the strip again and open the title wheel for slide 0.
    tap(strip, strip.getTitleButtonPosition(0));
    assertTrue(wheel.isInteractive());
  }

  @Test
  public void wheelAndVoiceOverPreviewsPlayAndPauseWithTheirAudio() throws Exception {
    EditorFragment fragment = open();
    fragment.editor.setSoundId("music_sunny.m4a", false);
    // The private player and its audio player are read so their playing state can be checked
    // directly.
    final GlMoviePlayerController player = ReflectionHelpers.getField(fragment, "moviePlayerController");
    final MultiChannelAudioPlayer audio = ReflectionHelpers.getField(player, "audioPlayer");
    View playerView = fragment.getView().findViewById(R.id.movie_player);
    drawStrip(fragment);

    stripListener(fragment).onCustomAnimationRequested(1, 100, 100, 40);
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
    // Opening the wheel starts the preview, and a touch down on the player view pauses it.
    assertTrue(player.isPlaying());
    playerView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
    assertFalse(player.isPlaying());
    fragment.getView().findViewById(R.id.editor_fab).performClick();
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));

    Activity activity = fragment.getActivity();
    // Granted up front, so the voice-over panel opens without asking for the permission.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    fragment.getView().findViewById(R.id.editor_voice_over).performClick();
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    ((View) ReflectionHelpers.getField(playerView, "playButton")).performClick();
    // Video and audio must both be playing; this is polled because the two need not start at the
    // same moment.
    waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return player.isPlaying() && audio.isPlaying();
      }
    });
    playerView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
    // Another touch down must stop both players, again polled until both have stopped.
    waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return !player.isPlaying() && !audio.isPlaying();
      }
    });
  }

  @Test
  public void voiceOverAndMusicPanelsTakeTheirTapsAndThePreviewGoesWithItsPanel() throws Exception {
    EditorFragment fragment = open();
    View root = fragment.getView();
    View bar = root.findViewById(R.id.duration_seek_bar);
    View playerView = root.findViewById(R.id.movie_player);
    // The total before any taps; the taps below must leave it unchanged.
    int total = SlideshowRenderer.getTotalDurationMs(fragment.editor.getSlideshow());
    shadowOf(fragment.getActivity().getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);

    root.findViewById(R.id.editor_voice_over).performClick();
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(View.VISIBLE, playerView.getVisibility());
    // A tap near the right end of the duration bar; the panel over the bar must take it, so the
    // slideshow's total stays as it was.
    tap(root, new com.ixneren.common.math.Point2F(bar.getWidth() - 10, centre(root, bar).y));
    // A tap at the player's centre, which must not open the slide edit panel.
    tap(root, centre(root, playerView));
    root.findViewById(R.id.editor_music).performClick();
    // Switching to the music panel hides the preview, since the preview goes with the voice-over
    // panel.
    assertEquals(View.INVISIBLE, playerView.getVisibility());
    // A tap on a view of the sound picker, which the music panel must take.
    tap(root, centre(root, root.findViewById(com.ixneren.common.android.soundpicker.R.id.v)));

    assertEquals(total, SlideshowRenderer.getTotalDurationMs(fragment.editor.getSlideshow()));
    assertEquals(View.GONE, root.findViewById(R.id.slide_edit_panel).getVisibility());
  }

  /** Opens the music panel and taps the sound of that title, which opens its dialog. */
  private static void openSound(View root, String title) {
    root.findViewById(R.id.editor_music).performClick();
    shadowOf(getMainLooper()).idle();
    tapSound(root, title);
  }

  private static void tapSound(View root, String title) {
    // Scans only the grid's attached children, so the sound must be among the cells laid out; a
    // matching cell's button j is clicked, and that opens the sound's dialog.
    RecyclerView grid = root.findViewById(com.ixneren.common.android.soundpicker.R.id.q);
    for (int i = 0; i < grid.getChildCount(); i++) {
      View cell = grid.getChildAt(i);
      if (title.contentEquals(((TextView) cell.findViewById(com.ixneren.common.android.soundpicker.R.id.L)).getText())) {
        cell.findViewById(com.ixneren.common.android.soundpicker.R.id.j).performClick();
      }
    }
  }

  @Test
  public void backInTheMusicPanelsJoinModeStepsBackBeforeItLeavesTheEditor() throws Exception {
    EditorFragment fragment = open();
    MainActivity activity = fragment.getMainActivity();
    View root = fragment.getView();
    root.findViewById(R.id.editor_music).performClick();
    shadowOf(getMainLooper()).idle();
    TextView status = root.findViewById(com.ixneren.common.android.soundpicker.R.id.r);
    View join = root.findViewById(com.ixneren.common.android.soundpicker.R.id.p);

    // Join mode asks for two sounds in turn and shows the current step in the status text.
    join.performClick();
    assertEquals("Select the first sound", status.getText().toString());
    // Back in the first step leaves Join mode and keeps the editor open.
    activity.onBackPressed();
    assertEquals(View.GONE, status.getVisibility());
    assertTrue(fragment.isVisible());

    join.performClick();
    shadowOf(getMainLooper()).idle();
    tapSound(root, "Sunny");
    // The dialog's button F takes Sunny as the first sound, which moves Join mode to its second
    // step.
    ShadowDialog.getLatestDialog().findViewById(com.ixneren.common.android.soundpicker.R.id.F).performClick();
    assertEquals("Select the second sound", status.getText().toString());
    // Back in the second step returns to the first; 300 ms of looper time let the change show.
    activity.onBackPressed();
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
    assertEquals("Select the first sound", status.getText().toString());
    // This Back leaves Join mode, so the activity must not finish yet.
    activity.onBackPressed();
    assertFalse(activity.isFinishing());

    // out of Join mode Back goes on as before (Robolectric's Activity.onBackPressed finishes)
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void editorReadiesItsDocumentsBuiltInSoundForTheRender() throws Exception {
    // an automatic slideshow's music, which no picker has copied out of the resources
    String music = audioTracks(open("music_sunny.m4a")).get(0).getFilePath();
    assertTrue(music, music.contains("music_sunny") && new File(music).length() > 0);
  }

  @Test
  public void musicOptionPutsPackSoundUnderSlideshow() throws Exception {
    EditorFragment fragment = open();
    View root = fragment.getView();
    openSound(root, "Sunny");
    // The dialog's button F picks the sound for the slideshow.
    ShadowDialog.getLatestDialog().findViewById(com.ixneren.common.android.soundpicker.R.id.F).performClick();

    // The chosen sound must become the script's first track, as background music read from a
    // non-empty file.
    assertEquals("music_sunny.m4a", fragment.editor.getSoundId());
    GlScriptAudioTrackObject music = audioTracks(fragment).get(0);
    assertEquals(GlScriptAudioTrackObject.TrackType.BACKGROUND_MUSIC, music.getTrackType());
    assertTrue(music.getFilePath(), music.getFilePath().contains("music_sunny") && new File(music.getFilePath()).length() > 0);
  }

  @Test
  public void packSoundPreviewStreamsFromThePacksServerAndUseInstallsAndPicksIt() throws Exception {
    // party_fonts not installed yet (the pack singletons outlive a test)
    ReflectionHelpers.setStaticField(ContentPacksPrefs.class, "instance", null);
    ReflectionHelpers.setStaticField(InstalledContentItems.class, "instance", null);
    String preview = "https://content.example/preview_party_horn.mp3";
    // Robolectric's player needs media info for the preview URL, here 650 ms long with no
    // preparation delay, or preparing it fails.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(preview), new ShadowMediaPlayer.MediaInfo(650, 0));
    final EditorFragment fragment = open();
    View root = fragment.getView();
    openSound(root, "Party horn");
    // the preview task has run once the dialogs' one preview thread runs a later task
    ReflectionHelpers.<ExecutorService>getStaticField(CardSoundPreviewDialog.class, "previewExecutor").submit(() -> { }).get();
    shadowOf(getMainLooper()).idle();
    Dialog dialog = ShadowDialog.getLatestDialog();
    MediaPlayer player = ReflectionHelpers.getField(dialog, "player");
    assertTrue(player.isPlaying());
    // The dialog's player must be reading the preview URL, not a local file.
    assertEquals(DataSource.toDataSource(preview), shadowOf(player).getDataSource());

    // Using the sound installs its pack first, so the sound id changes only after the install;
    // that is why the check polls.
    dialog.findViewById(com.ixneren.common.android.soundpicker.R.id.F).performClick();
    waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return fragment.editor.getSoundId().equals("party_horn.wav");
      }
    });
    assertTrue(ContentPacksManager.getInstance().getInstaller().isPackInstalled("party_fonts"));
    // The track must read the sound file of the installed pack.
    assertTrue(audioTracks(fragment).get(0).getFilePath().endsWith("packs/sounds/party_horn.wav"));
  }

  @Test
  public void importedSongBecomesTheMusic() throws Exception {
    final EditorFragment fragment = open();
    View root = fragment.getView();
    root.findViewById(R.id.editor_music).performClick();
    // The picker's import button starts another activity for a result; its answer is built by hand
    // below.
    root.findViewById(com.ixneren.common.android.soundpicker.R.id.t).performClick();
    ShadowActivity.IntentForResult pick = shadowOf(fragment.getActivity()).getNextStartedActivityForResult();
    // the sound trimmer's answer: the saved cut and the name the user gave it
    File cut = new File(fragment.getActivity().getExternalCacheDir(), "cut.mp3");
    // ffmpeg writes a 2 s sine tone as the cut, and a non-zero exit fails the test.
    assertEquals(0, new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "sine=duration=2",
        cut.getAbsolutePath()).inheritIO().start().waitFor());
    fragment.onActivityResult(pick.requestCode, Activity.RESULT_OK,
        new Intent().putExtra("aa", cut.getAbsolutePath()).putExtra("bb", 2000).putExtra("cc", "Song"));

    waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        // The sound id becomes the cut's file name once the import has finished in the background.
        return fragment.editor.getSoundId().equals("cut.mp3");
      }
    });
    GlScriptAudioTrackObject music = audioTracks(fragment).get(0);
    assertEquals(GlScriptAudioTrackObject.TrackType.BACKGROUND_MUSIC, music.getTrackType());
    assertTrue(music.getFilePath(), new File(music.getFilePath()).length() > 0);
  }

  @Test
  public void stickerPackInstalledFromTheGridShowsThereAndLandsOnTheSlide() throws Exception {
    // no pack installed yet (the pack singletons outlive a test)
    ReflectionHelpers.setStaticField(ContentPacksPrefs.class, "instance", null);
    ReflectionHelpers.setStaticField(InstalledContentItems.class, "instance", null);
    EditorFragment fragment = open();
    Activity activity = fragment.getActivity();
    View root = fragment.getView();
    stripListener(fragment).onEditRequested(0);
    root.findViewById(R.id.slide_edit_sticker).performClick();
    // The add button asks for the pack download screen; that screen is not run, and the pack is
    // installed directly instead.
    root.findViewById(com.ixneren.contentpacks.lib.R.id.add_button).performClick();
    assertEquals(DownloadPacksCardsActivity.class.getName(),
        shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    // Pausing and resuming around the install follows the screen's return in the app, so the
    // sticker grid has to take up the new pack when the activity resumes.
    controller.pause();
    assertTrue(ContentPacksManager.getInstance().getInstaller().installPack(activity, "winter_stickers", null));
    controller.resume();
    shadowOf(getMainLooper()).idle();

    // Each pack's grid is found by using the pack id as its tag.
    GridView pack = root.findViewById(com.ixneren.contentpacks.lib.R.id.sticker_pager).findViewWithTag("winter_stickers");
    for (int i = 0; i < pack.getAdapter().getCount(); i++) {
      if (((Sticker) pack.getAdapter().getItem(i)).getId().equals("christmas_snowflake")) {
        // Clicks the snowflake's item with the adapter's own view for that position.
        pack.performItemClick(pack.getAdapter().getView(i, null, pack), i, i);
      }
    }
    root.findViewById(R.id.slide_edit_done).performClick();
    assertEquals("sticker:christmas_snowflake", fragment.editor.getSlide(0).getTopImages().get(0).getPath());
    // the downloaded picture (128 px), not the app's resource of that name
    assertEquals(128, com.ixneren.slideshow.ImageLoader.loadBitmap(activity, "sticker:christmas_snowflake", 320, 1f, null).getWidth());
  }

  @Test
  public void pickedGifShowsOnTheSlide() throws Exception {
    EditorFragment fragment = open();
    Activity activity = fragment.getActivity();
    stripListener(fragment).onEditRequested(0);
    fragment.getView().findViewById(R.id.slide_edit_gif).performClick();
    ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    final GifPickerActivity picker = Robolectric.buildActivity(GifPickerActivity.class, request.intent).setup().get();
    // the search waits a moment before it asks the GIF server
    for (int i = 0; i < 100 && ReflectionHelpers.<List<?>>getField(picker, "gifs").isEmpty(); i++) {
      Thread.sleep(50);
      // Each round also gives 200 ms of looper time, so the delayed search can fire.
      shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
    }
    // a tap on the first GIF: downloaded and made a sticker
    ReflectionHelpers.callInstanceMethod(picker, "onGifClicked", ClassParameter.from(int.class, 0));
    waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return picker.isFinishing();
      }
    });
    // The picker's result code and intent are handed to the fragment, as the system would hand
    // them over after the picker finishes.
    fragment.onActivityResult(request.requestCode, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    fragment.getView().findViewById(R.id.slide_edit_done).performClick();

    Image gif = fragment.editor.getSlide(0).getTopImages().get(0);
    // Type 4 is the type a GIF layer gets; its picture must load from the document's folder.
    assertEquals(4, gif.getType());
    assertNotNull(com.ixneren.slideshow.ImageLoader.loadBitmap(activity, gif.getEffectivePath(), 320, 1f,
        Files.getSlideshowDir(activity, fragment.documentId)));
  }

  @Test
  public void voiceOverRecordingIsSavedOnTimeline() throws Exception {
    EditorFragment fragment = open();
    Activity activity = fragment.getActivity();
    fragment.getView().findViewById(R.id.editor_voice_over).performClick();
    // The first click asks for the microphone permission; granting it and replaying the result
    // opens the panel.
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED});
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

    // the countdown (wall clock) starts the recorder after two seconds, on the button's next frame
    View recordButton = fragment.getView().findViewById(R.id.record_button);
    recordButton.performClick();
    Thread.sleep(2000);
    recordButton.draw(new Canvas(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)));
    // the microphone's take: MediaRecorder records nothing here
    Object controller = ReflectionHelpers.getField(fragment, "voiceOverController");
    // The controller's private temp file is overwritten with a 3 s, 300 Hz AAC tone in 3GP, so the
    // take has audio to save.
    File take = ReflectionHelpers.getField(controller, "tempFile");
    assertEquals(0, new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "sine=frequency=300:duration=3",
        "-c:a", "aac", "-f", "3gp", take.getAbsolutePath()).inheritIO().start().waitFor());
    // The take runs one more second before the second click stops it.
    Thread.sleep(1000);
    recordButton.performClick();

    final Editor editor = fragment.editor;
    waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        // The voice-over file name is set once the take has been saved in the background.
        return editor.getSlideshow().getVoiceOverFileName() != null;
      }
    });
    String name = editor.getSlideshow().getVoiceOverFileName();
    String path = Files.getFilePathWithName(activity, fragment.documentId, name);
    assertTrue(new File(path).length() > 0);
    editor.save(activity);
    assertEquals(name, Files.loadSlideshow(activity, fragment.documentId).getVoiceOverFileName());
    // Robolectric's retriever reports no duration unless it is told one; 3000 ms matches the
    // tone's three seconds.
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
    GlScriptAudioTrackObject voice = audioTracks(fragment).get(0);
    assertEquals(GlScriptAudioTrackObject.TrackType.VOICE_OVER, voice.getTrackType());
    // The track must read the document's own voice-over file.
    assertEquals(path, voice.getFilePath());
  }

  @Test
  public void aTakeCutShortByTheMusicPanelLeavesTheRecordButtonStopped() throws Exception {
    EditorFragment fragment = open();
    View root = fragment.getView();
    shadowOf(fragment.getActivity().getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    root.findViewById(R.id.editor_voice_over).performClick();
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    View recordButton = root.findViewById(R.id.record_button);
    recordButton.performClick();
    Thread.sleep(2000);
    recordButton.draw(new Canvas(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)));
    // The button's private state shows that the take is recording before the panel is left.
    assertEquals("RECORDING", ReflectionHelpers.getField(recordButton, "state").toString());

    // closing the panel ends the take and releases its recorder, whose level the button reads
    root.findViewById(R.id.editor_music).performClick();

    assertEquals("STOPPED", ReflectionHelpers.getField(recordButton, "state").toString());
  }

  @Test
  public void rendersToMp4AndSharesIt() throws Exception {
    final EditorFragment fragment = open();
    Activity activity = fragment.getActivity();
    // An activity registered only with Robolectric's package manager that accepts several videos,
    // so the render dialog can list it as a share target.
    ComponentName target = new ComponentName("com.example.share", "com.example.share.ShareActivity");
    IntentFilter filter = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
    filter.addDataType("video/*");
    shadowOf(activity.getPackageManager()).addActivityIfNotPresent(target);
    shadowOf(activity.getPackageManager()).addIntentFilterForActivity(target, filter);

    renderByShare(fragment);

    String video = Files.getVideoPath(activity, fragment.documentId);
    // The rendered file is handed to the media scanner.
    assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(video));
    // ffprobe lists the streams' types, and the first must be video.
    Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type",
        "-of", "csv=p=0", video).start();
    assertEquals("video", new Scanner(probe.getInputStream()).useDelimiter("\\A").next().trim().split("\\s+")[0]);

    assertEquals("Save to gallery", fragment.hintText.getText().toString());
    GridView targets = (GridView) ((ViewGroup) fragment.renderDialog.findViewById(R.id.t1)).getChildAt(0);
    // Position 1 of the targets grid must be the registered share activity.
    targets.performItemClick(null, 1, 0);
    Intent share = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(target, share.getComponent());
    Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
    // The shared stream must have exactly the size of the rendered file.
    assertEquals(new File(video).length(), activity.getContentResolver().openFileDescriptor(stream, "r").getStatSize());
  }

  /** Share with the render service bound as the system binds it; returns once the video is rendered (its dialog's save button). */
  private static void renderByShare(final EditorFragment fragment) throws Exception {
    Activity activity = fragment.getActivity();
    // The service is created here and its binder is given to bindService for that component, so
    // the fragment binds to this instance.
    VideoRenderingService service = Robolectric.buildService(VideoRenderingService.class).create().get();
    shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
        new ComponentName(activity, VideoRenderingService.class), service.onBind(new Intent()));
    fragment.getView().findViewById(R.id.editor_share).performClick();
    waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        // saveButton is set once the render dialog shows, which happens when rendering is done.
        return fragment.saveButton != null;
      }
    });
  }

  /** The mean level of the 440 Hz band in that part of a file, in dB. */
  private static double toneAt(String file, double from, double seconds) throws Exception {
    // ffmpeg reads the given number of seconds from the start point, keeps a band 40 Hz wide
    // around 440 Hz, and measures it with volumedetect into the null muxer. Standard error is
    // merged into the output so its report can be read.
    Process p = new ProcessBuilder("ffmpeg", "-hide_banner", "-ss", String.valueOf(from), "-t", String.valueOf(seconds),
        "-i", file, "-vn", "-af", "bandpass=f=440:width_type=h:w=40,volumedetect", "-f", "null", "-")
        .redirectErrorStream(true).start();
    String out = new Scanner(p.getInputStream()).useDelimiter("\\A").next();
    // The regex keeps only the number after mean_volume, e.g. -23.5 from "mean_volume: -23.5 dB";
    // with no match the whole text stays and parsing throws.
    return Double.parseDouble(out.replaceAll("(?s).*mean_volume: (\\S+) dB.*", "$1"));
  }

  @Test
  public void rendersVideoSlideWithItsSound() throws Exception {
    final EditorFragment fragment = open();
    Activity activity = fragment.getActivity();
    File clip = new File(activity.getCacheDir(), "clip.mp4");
    // A 2 s clip with a 440 Hz tone, so toneAt can find its sound in the render.
    assertEquals(0, new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10",
        "-f", "lavfi", "-i", "sine=frequency=440", "-t", "2", "-pix_fmt", "yuv420p", clip.getPath()).inheritIO().start().waitFor());
    // what the device reads of it: width, height, rotation, duration, has audio
    String[] metadata = {"18", "160", "19", "120", "24", "0", "9", "2000", "16", "yes"};
    // The array holds pairs of key and value, registered with Robolectric's retriever for the
    // clip's path.
    for (int i = 0; i < metadata.length; i += 2) {
      ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), Integer.parseInt(metadata[i]), metadata[i + 1]);
    }
    fragment.onActivityResult(20, Activity.RESULT_OK, new Intent().putStringArrayListExtra("images", new ArrayList<>(List.of(clip.getPath()))));

    renderByShare(fragment);

    String video = Files.getVideoPath(activity, fragment.documentId);
    Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", video).start();
    double seconds = Double.parseDouble(new Scanner(probe.getInputStream()).useDelimiter("\\A").next().trim());
    // The video's length must match the slideshow's total within 1/30 s.
    assertEquals(SlideshowRenderer.getTotalDurationMs(fragment.editor.getSlideshow()) / 1000.0, seconds, 1 / 30.0);
    // the clip's sound at its slide, the last, and none at the first photo
    assertTrue(toneAt(video, seconds - 1.5, 1) > -40);
    assertTrue(toneAt(video, 0, 1) < -80);
  }
}
