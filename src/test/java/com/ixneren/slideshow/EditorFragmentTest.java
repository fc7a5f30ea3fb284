package com.ixneren.slideshow;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import com.ixneren.slideshow.model.Slide;
import com.ixneren.slideshow.model.SlideshowSerializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
}
