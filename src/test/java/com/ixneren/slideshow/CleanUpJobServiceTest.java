package com.ixneren.slideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CleanUpJobServiceTest {

  @Before
  public void setUp() {
    SlideshowTestDocs.deleteAll(RuntimeEnvironment.getApplication());
  }

  @Test
  public void cleanUpPurgesDeletedAndBrokenSlideshowsAndKeepsTheRest() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    String kept = SlideshowTestDocs.createDocument(context, Files.SlideshowType.USER_GENERATED);
    String deleted = Files.changeSlideshowType(context,
        SlideshowTestDocs.createDocument(context, Files.SlideshowType.USER_GENERATED), Files.SlideshowType.DELETED);
    String broken = SlideshowTestDocs.createDocument(context, Files.SlideshowType.USER_GENERATED);
    new File(Files.getThumbPath(context, kept)).delete();
    // Neither the document nor its backup can be read any more.
    for (String name : new String[] {"def", "def.1"}) {
      try (FileWriter out = new FileWriter(new File(Files.getSlideshowDir(context, broken), name))) {
        out.write("{ not a slideshow");
      }
    }

    CleanUpJobService.cleanUpFiles(context);

    List<String> all = Files.listSlideshows(context, null);
    assertEquals(1, all.size());
    assertEquals(kept, all.get(0));
    assertFalse(new File(Files.getSlideshowDir(context, deleted)).exists());
    assertFalse(new File(Files.getSlideshowDir(context, broken)).exists());
    // The missing thumbnail is made again.
    assertTrue(Files.hasThumb(context, kept));
  }
}
