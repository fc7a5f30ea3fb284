package com.ixneren.slideshow;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.ixneren.common.android.collagemaker.ImageLoader;
import com.ixneren.common.android.media.model.Image;
import com.ixneren.common.android.textrendering.FontCatalog;
import com.ixneren.common.android.textrendering.TextSpec;
import com.ixneren.imagefilters.FilterImageActivity;
import com.ixneren.slideshow.lib.R;
import com.ixneren.slideshow.model.Slide;
import com.ixneren.slideshow.model.SlideshowSerializer;
import com.ixneren.slideshow.moviestyle.transition.CustomTransitions;
import com.ixneren.textpicker.TextPickerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EditorFragmentTest {

  /** The editor of a new two-photo document, opened the way the gallery opens it. */
  private static EditorFragment open() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    String id = SlideshowTestDocs.createDocument(context, Files.SlideshowType.USER_GENERATED);
    Editor editor = new Editor(new SlideListView(context, null), Files.loadSlideshow(context, id), id, false);
    AspectRatio aspectRatio = AspectRatio.fromId(editor.getAspectRatioId());
    editor.insertSlide(new Slide(SlideshowRenderer.createImageFromPath(
        SlideshowTestDocs.writePhoto(context, id + "b.jpg", Color.GREEN), aspectRatio)), 1);
    editor.save(context);

    MainActivity activity = Robolectric.buildActivity(MainActivity.class,
        new Intent(context, MainActivity.class).putExtra("did", id)).setup().get();
    shadowOf(getMainLooper()).idle();
    EditorFragment fragment = (EditorFragment) activity.getFragmentManager().findFragmentByTag("editor");
    assertNotNull(fragment);
    return fragment;
  }

  @Test
  public void opensDocumentAndEditsItsSlides() throws Exception {
    EditorFragment fragment = open();
    Editor editor = fragment.editor;
    assertEquals(2, editor.getSlideCount());
    String first = editor.getSlide(0).getBackground().getPath();

    editor.duplicateSlide(0);
    assertEquals(3, editor.getSlideCount());
    editor.swapSlides(0, 2);
    assertEquals(first, editor.getSlide(1).getBackground().getPath());
    editor.removeSlide(2);
    assertEquals(2, editor.getSlideCount());
  }

  @Test
  public void distributesTotalDuration() throws Exception {
    Editor editor = open().editor;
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
    String saved = SlideshowSerializer.slideshowToJson(fragment.editor.getSlideshow());
    assertEquals(saved, SlideshowSerializer.slideshowToJson(Files.loadSlideshow(fragment.getActivity(), fragment.documentId)));
  }

  private static SlideListView.OnStartEditSlideListener stripListener(EditorFragment fragment) {
    return ReflectionHelpers.getField(fragment.getView().findViewById(R.id.slide_list), "startEditListener");
  }

  @Test
  public void slideEditorAddsTextAndAppliesFilter() throws Exception {
    EditorFragment fragment = open();
    Activity activity = fragment.getActivity();
    View root = fragment.getView();
    stripListener(fragment).onEditRequested(0);

    root.findViewById(R.id.slide_edit_text).performClick();
    ShadowActivity.IntentForResult text = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(TextPickerActivity.class.getName(), text.intent.getComponent().getClassName());
    TextSpec spec = new TextSpec();
    spec.setFontName(FontCatalog.getInstance().getDefaultFontName());
    spec.setText("Hello");
    spec.setTextColor(Color.WHITE);
    fragment.onActivityResult(text.requestCode, Activity.RESULT_OK,
        new Intent().putExtra(TextPickerActivity.EXTRA_TEXT_RESULT_SPEC, spec));

    root.findViewById(R.id.slide_edit_filter).performClick();
    ShadowActivity.IntentForResult filter = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(FilterImageActivity.class.getName(), filter.intent.getComponent().getClassName());
    assertEquals(fragment.editor.getSlide(0).getBackground().getPath(), filter.intent.getStringExtra("a"));
    String filtered = filter.intent.getStringExtra("d");
    Bitmap negative = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
    negative.eraseColor(Color.CYAN);
    try (FileOutputStream out = new FileOutputStream(filtered)) {
      negative.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    fragment.onActivityResult(filter.requestCode, Activity.RESULT_OK, new Intent()
        .putExtra(FilterImageActivity.EXTRA_FILTERED_PATH, filtered)
        .putExtra(FilterImageActivity.EXTRA_CURRENT_FILTER_NAME, "NEGATIVE"));
    root.findViewById(R.id.slide_edit_done).performClick();

    Slide slide = fragment.editor.getSlide(0);
    assertEquals(filtered, slide.getBackground().getEffectivePath());
    assertEquals("NEGATIVE", slide.getBackground().getFilterId());
    Image textImage = slide.getTopImages().get(0);
    assertEquals(2, textImage.getType());
    assertEquals("Hello", new Gson().fromJson(textImage.getExtraProperties(), TextSpec.class).getText());
    String textFile = ImageLoader.resolveFilePath(textImage.getPath(), Files.getSlideshowDir(activity, fragment.documentId));
    assertTrue(new File(textFile).length() > 0);
  }

  @Test
  public void movieStyleWheelSetsTransitionAndTitle() throws Exception {
    EditorFragment fragment = open();
    View root = fragment.getView();
    IconWheelView wheel = root.findViewById(R.id.icon_wheel);

    stripListener(fragment).onCustomAnimationRequested(1, 100, 100, 40);
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
    int diagonal = CustomTransitions.getInstance().getIndex("diagonal");
    IconWheelView.OnChangeListener wheelListener = ReflectionHelpers.getField(wheel, "onChangeListener");
    wheelListener.onSelectionChanged(diagonal, true, IconWheelView.SelectMethod.TAP);
    assertEquals("diagonal", fragment.editor.getSlide(1).getEntryTransitionId());
    assertTrue((Boolean) ReflectionHelpers.getField(ReflectionHelpers.getField(fragment, "moviePlayerController"), "hasScript"));
    root.findViewById(R.id.editor_fab).performClick();
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));

    stripListener(fragment).onTitleEditRequested(0, 100, 100, 40);
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
    wheelListener.onSelectionChanged(2, true, IconWheelView.SelectMethod.TAP);
    ((EditText) root.findViewById(R.id.title_edit_text)).setText("Summer");
    root.findViewById(R.id.editor_fab).performClick();
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals("Summer", fragment.editor.getSlide(0).getTitle().getText());
    assertEquals(com.ixneren.slideshow.moviestyle.title.TitleGenerators.getInstance().getByIndex(2).getName(),
        fragment.editor.getSlide(0).getTitle().getStyleId());
  }
}
