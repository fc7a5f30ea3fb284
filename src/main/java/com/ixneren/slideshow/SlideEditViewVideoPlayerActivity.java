/*
 * Plays a single slide as a full-screen movie preview. IntentBuilder packs the aspect ratio,
 * document id and the slide as JSON into extras, and onCreate reads them back under the same keys.
 * After the player view's first layout, a one-slide script is built and played; if building it
 * fails, the activity finishes as canceled. The activity closes when playback ends, when the
 * player reports a pause, or when the close button is tapped, and it stops, resumes and releases
 * the controller alongside its own lifecycle.
 */
package com.ixneren.slideshow;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixneren.common.android.Log;
import com.ixneren.common.android.media.MultiChannelAudioPlayer;
import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlMoviePlayerController;
import com.ixneren.common.android.video.GlMoviePlayerView;
import com.ixneren.slideshow.lib.R;
import com.ixneren.slideshow.model.Slide;
import com.ixneren.slideshow.model.SlideshowSerializer;

import java.io.IOException;

public class SlideEditViewVideoPlayerActivity extends AppCompatActivity implements GlMoviePlayerController.OnPlayEndListener, GlMoviePlayerController.OnPlayerActionListener {

  /**
   * The extra keys "ar", "did" and "ss" must match those read in onCreate.
   */
  public static class IntentBuilder {
    
    private Intent intent;

    public IntentBuilder(Context context) {
      intent = new Intent(context, SlideEditViewVideoPlayerActivity.class);
    }
    
    public Intent build() {
      return intent;
    }


    public IntentBuilder aspectRatio(float ar) {
      intent.putExtra("ar", ar);
      return this;
    }
    
    public IntentBuilder documentId(String documentId) {
      intent.putExtra("did", documentId);
      return this;
    }
    
    /**
     * The slide travels as a JSON string and is restored with SlideshowSerializer.loadSlide.
     */
    public IntentBuilder slide(Slide slide) {
      intent.putExtra("ss", SlideshowSerializer.slideToJson(slide));
      return this;
    }

  }

  private static final String TAG = "SlideEditViewVideoPlayerActivity";
  private GlMoviePlayerView playerView;
  private GlMoviePlayerController playerController;
  private float aspectRatio;
  private Slide slide;
  private String documentId;
  
  private GlAnimatedMovieScript buildMovieScript() throws IOException {
    return SlideshowRenderer.createSingleSlideScript(this, slide, aspectRatio,documentId);
  }
  
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_slide_edit_view_video_player);
    
    Bundle args = getIntent().getExtras();
    documentId = args.getString("did");
    // Bundle.getFloat returns 0 when the "ar" extra is missing.
    aspectRatio = args.getFloat("ar");
    String slideString = args.getString("ss");
    // The slide extra is required; without it there is nothing to play.
    Log.mustBeTrue(slideString != null);
    slide = SlideshowSerializer.loadSlide(slideString);
    
    ImageView backButton = findViewById(R.id.close_button);
    backButton.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    
    playerView = findViewById(R.id.movie_player);
    playerView.setShowTimeLine(GlMoviePlayerView.TimeLineMode.THIN_LINE);
    playerView.setMovieScaleType(GlMoviePlayerView.ScaleType.FIT_CENTER);
    playerView.setMovieAspectRatio(aspectRatio);
    playerView.setShowPlayButton(false);
    playerView.setShowShareButton(false);

    playerController = new GlMoviePlayerController(playerView, new MultiChannelAudioPlayer(this));
    playerController.setPlayerActionListener(this);
    playerController.setPlayEndListener(this);
    
    // Waits for the player view's first global layout, then removes the listener so the script is
    // built and playback started only once.
    playerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      
      @Override
      public void onGlobalLayout() {
        playerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        try {
          GlAnimatedMovieScript script = buildMovieScript();
          playerController.setScript(script);
          playerController.play();
        } catch (IOException e) {
          Log.logError(TAG, "failed generating script: ", e);
          setResult(RESULT_CANCELED);
          finish();
        }
      }
    });
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The renderer is released before the controller itself.
    playerController.releaseRenderer();
    playerController.release();
  }
  
  @Override
  protected void onPause() {
    super.onPause();
    playerController.stop();
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    playerController.resume();
  }
  
  @Override
  public void onPlayEnd(GlMoviePlayerController controller) {
    finish();
  }
  
  @Override
  public void onPlayStarted(GlMoviePlayerController controller) {}
  
  /**
   * A pause ends the preview instead of leaving a paused player on screen.
   */
  @Override
  public void onPlayPaused(GlMoviePlayerController controller) {
    finish();
  }
  
  @Override
  public void onShareClicked(GlMoviePlayerController controller) {}

}
