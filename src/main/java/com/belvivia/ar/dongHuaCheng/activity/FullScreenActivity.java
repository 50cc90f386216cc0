package com.belvivia.ar.dongHuaCheng.activity;

import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.MediaController;
import android.widget.VideoView;

import com.belvivia.ar.R;
import com.belvivia.ar.common.BaseLandscapeActivity;

/**
 * Plays the video that PlayJumpActivity found, from the "videoUrl" extra, with the "videoTitle"
 * extra as its title. The rest reminder pauses it and the end of the sleep countdown restarts it.
 */
public class FullScreenActivity extends BaseLandscapeActivity {

    private VideoView videoView;

    @Override
    protected int getLayoutID() {
        return R.layout.activity_full_screen;
    }

    @Override
    protected void initUI() {
        String videoUrl = getIntent().getStringExtra("videoUrl");
        String videoTitle = getIntent().getStringExtra("videoTitle");
        if (videoTitle != null) {
            setNavTitle(videoTitle);
        }

        videoView = (VideoView) findViewById(R.id.full_screen_videoView);
        videoView.setMediaController(new MediaController(this));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                startVideo();
            }
        });
        videoView.setVideoURI(Uri.parse(videoUrl));
    }

    public void startVideo() {
        videoView.start();
    }

    public void pauseVideo() {
        videoView.pause();
    }
}
