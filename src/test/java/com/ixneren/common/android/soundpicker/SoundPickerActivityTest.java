/*
 * Checks the built-in sound picker end to end. Two one-second tones in different formats are
 * written with ffmpeg and registered with the media store. The caller asks SoundPickerActivity to
 * launch, and the activity it starts is built from the recorded intent. Exactly one entry must be
 * listed, and clicking it must return a content URI whose DATA column is the mp3's path.
 */
package com.ixneren.common.android.soundpicker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ListView;

import com.android.providers.media.MediaStoreStandIn;
import com.ixneren.common.android.AnalyticsBase;
import com.ixneren.common.android.AnalyticsFactory;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
// The parts run without the app's own Application, which starts jobs they don't need.
@Config(application = android.app.Application.class)
public class SoundPickerActivityTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Writes a 1 s, 440 Hz tone to the temporary root under the given name; ffmpeg picks the
   * container and codec from the extension, and a non-zero exit fails the test.
   */
  private void makeAudio(String name) throws Exception {
    Process p = new ProcessBuilder("/usr/bin/ffmpeg", "-v", "error", "-y", "-f", "lavfi",
        "-i", "sine=f=440:d=1", new File(folder.getRoot(), name).getPath()).inheritIO().start();
    assertEquals(0, p.waitFor());
  }

  @Test
  public void returnsThePickedAudioOfTheMediaStore() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // What the app's Application sets up.
    AnalyticsFactory.setAnalytics(new AnalyticsBase(app, "key"));
    // The device's storage is there.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    makeAudio("song.mp3");
    makeAudio("voice.ogg");
    // Both files are registered in one call, from the folder they were written to.
    MediaStoreStandIn.register(app, folder.getRoot());

    // No system picker answers here, so the built-in one starts.
    Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
    // Robolectric records the started activity instead of launching it, so the picker is built by
    // hand from that intent.
    SoundPickerActivity.launchForActivity(caller, 7, true);
    Intent started = shadowOf(caller).getNextStartedActivity();
    SoundPickerActivity picker = Robolectric.buildActivity(SoundPickerActivity.class, started).setup().get();

    ListView list = picker.findViewById(R.id.n);
    // Only the formats the editor reads are listed.
    assertEquals(1, list.getAdapter().getCount());
    // Clicks the first and only entry.
    shadowOf(list).performItemClick(0);

    assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
    // The result's data URI is resolved through the content resolver, and its DATA column is read.
    Cursor cursor = app.getContentResolver().query(shadowOf(picker).getResultIntent().getData(),
        new String[] {MediaStore.Audio.Media.DATA}, null, null, null);
    cursor.moveToFirst();
    // The path must equal that of the mp3 written by makeAudio.
    assertEquals(new File(folder.getRoot(), "song.mp3").getPath(), cursor.getString(0));
    cursor.close();
  }
}
