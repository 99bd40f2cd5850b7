/*
 * Full-screen viewer for one media file. The path and whether it is a video come from intent
 * extras, with video defaulting to false. Images are loaded with Glide and videos are played in a
 * VideoView; in both cases touching the view closes the screen. The loading indicator bound by
 * ButterKnife is hidden once a video is prepared, a finished video closes the activity, and
 * onDestroy stops any playback still running.
 */
package com.calvetec.fieldnotesv3.ui.entry;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.VideoView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.calvetec.fieldnotesv3.R;
import com.calvetec.fieldnotesv3.ui.base.BaseActivity;

public class FullsizePreviewActivity extends BaseActivity {
    public static final String EXTRA_PATH = "path";
    public static final String EXTRA_IS_VIDEO = "isVideo";
    @BindView(R.id.loading_indicator) ProgressBar mLoadingIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.full_screen);
        ButterKnife.bind(this);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        String path = extras.getString(EXTRA_PATH);
        Boolean isVideo = extras.getBoolean(EXTRA_IS_VIDEO, false);

        if (isVideo) {
            playVideo(path);
        } else {
            showImage(path);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();


        VideoView videoView = findViewById(R.id.video);
        // Stops playback only if the video is still running; in image mode the video view is never
        // started.
        if (videoView.isPlaying())
            videoView.stopPlayback();
    }

    protected void showImage(String path) {
        if (!path.startsWith("http")) {
            path = "file://" + path;
        }

        ImageView imageView = (ImageView) findViewById(R.id.image);
        imageView.setVisibility(View.VISIBLE);

        imageView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                FullsizePreviewActivity.this.finish();
                // Returning true consumes the touch, so the first touch of any kind closes the
                // viewer.
                return true;
            }
        });

        // Skips the disk cache, so each opening reads the file as it is on disk now.
        Glide.with(FullsizePreviewActivity.this)
                .load(path)
                .fitCenter()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(imageView);
    }

    protected void playVideo(String path) {
        VideoView videoView = (VideoView) findViewById(R.id.video);
        videoView.setVisibility(View.VISIBLE);
        videoView.setVideoPath(path);
        // Playback starts while the loading indicator is still visible; onPrepared hides it.
        videoView.start();

        videoView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                FullsizePreviewActivity.this.finish();
                return true;
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mLoadingIndicator.setVisibility(View.GONE);
                    }
                });
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The viewer closes itself when the clip ends.
                FullsizePreviewActivity.this.finish();
            }
        });
    }
}
