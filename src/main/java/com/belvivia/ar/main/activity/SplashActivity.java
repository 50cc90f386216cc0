/*
 * Runs a landscape launch screen that plays a start sound and then either shows a network advert
 * or a looping frame animation before opening MainActivity. When online, it fetches advert info
 * and shows its picture with a 3-second skip countdown. When offline, or when the advert is empty
 * or fails, it decodes animation frames on a background thread and hands them to the UI thread as
 * handler messages. Several timers and taps can lead to goMainActivity, and the flags jumpClick
 * and imageClick stop later ones from acting once the user has chosen. Tapping the advert opens
 * SplashDetailActivity instead, and onDestroy releases the player and recycles the decoded frames.
 */
package com.belvivia.ar.main.activity;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.BindView;

import com.belvivia.ar.R;
import com.belvivia.ar.common.BaseLandscapeActivity;
import com.belvivia.ar.common.ImageHelper;
import com.belvivia.ar.common.NetUtil;
import com.belvivia.ar.common.WebRequestHelp;
import com.belvivia.ar.main.entity.SplashEntity;
import com.belvivia.ar.main.webservice.SplashService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends BaseLandscapeActivity {

    @BindView(R.id.splash_btnJump)
    Button btnJump;

    @BindView(R.id.splash_imageAnime)
    ImageView imageAnime;

    @BindView(R.id.splash_imageView)
    ImageView imageView;

    private AnimationDrawable animationDrawable;
    /**
     * Six frames shown 190 ms each, so one loop of the animation lasts about 1140 ms.
     */
    private int[] animeRes = {R.drawable.splash_jump_01, R.drawable.splash_jump_02,
            R.drawable.splash_jump_03, R.drawable.splash_jump_04, R.drawable.splash_jump_05,
            R.drawable.splash_jump_06};

    private MediaPlayer mediaPlayer;
    /**
     * Holds the decoded frame bitmaps and also serves as the lock shared with the decoding thread;
     * recycleBimap swaps in a new list so that thread can tell the frames were freed.
     */
    private List<Bitmap> listBmp;
    private SplashService service;

    /**
     * Length of the skip countdown in seconds, one tick per second in startCountTime.
     */
    private final int JUMP_TIME = 3;
    private final float BEEP_VOLUME = 1.0f;

    /**
     * Countdown ticks so far; only the countdown thread increments it, and the button label shows
     * JUMP_TIME minus it.
     */
    private int count = 0;
    /**
     * Set by the skip button; also ends the countdown loop at its next check.
     */
    private boolean jumpClick = false;
    /**
     * Set once the advert picture is tapped, so no timer or countdown opens MainActivity after
     * that.
     */
    private boolean imageClick = false;

    /**
     * Created with the activity, so its messages are handled on the main thread, where the
     * AnimationDrawable may be changed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_ADD_FRAME) {
                Drawable drawable = (Drawable) msg.obj;
                if (drawable != null) {
                    animationDrawable.addFrame(drawable, 190);
                }
            } else if (msg.what == MSG_START_ANIME) {
                // Messages are handled in the order sent, so every frame queued by startAnimation
                // is added before this start runs.
                animationDrawable.start();
            }
        }
    };

    private static final int MSG_ADD_FRAME = 1;
    private static final int MSG_START_ANIME = 2;

    @Override
    protected int getLayoutID() {
        return R.layout.activity_splash;
    }

    @Override
    protected void initUI() {

        showNavBar(false);

        // When MainActivity is already running, the splash is skipped entirely: no sound, no
        // request.
        if (ARApplication.isMainActivityRunning) {
            goMainActivity();
        } else {
            service = WebRequestHelp.getInstant(getApplication()).getService(SplashService.class, "https://route.example/erar/arapp/v1/");

            initImageView();
            initBtnJump();
            playAudio();
            loadAdvertData();
        }
    }

    @SuppressWarnings("deprecation")
    private void initAnimationView() {

        listBmp = new ArrayList<>();
        animationDrawable = new AnimationDrawable();

        imageAnime.setVisibility(View.VISIBLE);
        imageAnime.setImageDrawable(animationDrawable);
        // Loops the animation, but keeps it stopped until MSG_START_ANIME arrives once the frames
        // exist.
        animationDrawable.setOneShot(false);
        animationDrawable.stop();
        startAnimation();

        // Leaves for MainActivity 2.5 s after the animation is set up, unless the advert was
        // tapped by then.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!imageClick) {
                    goMainActivity();
                }
            }
        }, 2500);
    }

    private void startAnimation() {
        // Captures the list in use at thread start so that a later replacement by recycleBimap can
        // be detected.
        final List<Bitmap> frames = listBmp;
        new Thread() {
            @SuppressWarnings("deprecation")
            public void run() {
                for (int i = 0; i < animeRes.length; i++) {
                    Bitmap bmp = ImageHelper.getInstant(getContext()).getBitmap(animeRes[i]);
                    Drawable drawable = new BitmapDrawable(bmp);

                    // recycleBimap replaces the list once it has freed the frames: a frame
                    // decoded after that is freed here and none is sent.
                    synchronized (frames) {
                        if (frames != listBmp) {
                            if (bmp != null) bmp.recycle();
                            return;
                        }
                        frames.add(bmp);

                        Message msg = handler.obtainMessage();
                        msg.what = MSG_ADD_FRAME;
                        msg.obj = drawable;
                        msg.sendToTarget();
                    }
                }

                // Sent only when all frames were decoded; the early return above skips it.
                handler.sendEmptyMessage(MSG_START_ANIME);
            }
        }.start();
    }

    private void initBtnJump() {
        btnJump.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first press navigates; jumpClick is then true and ends the countdown so
                // it does not navigate as well.
                if (!imageClick && !jumpClick) {
                    goMainActivity();
                }

                jumpClick = true;
            }
        });
    }

    private void initImageView() {
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before navigating so the countdown and the delayed jump leave this choice
                // alone.
                imageClick = true;

                // The tag is the entity stored in onLoadSuccess when the advert was shown; without
                // it the tap just opens MainActivity.
                SplashEntity entity = (SplashEntity) imageView.getTag();
                if (entity != null) {
                    Intent intent = new Intent();
                    intent.setClass(getContext(), SplashDetailActivity.class);
                    intent.putExtra("Title", entity.getResult().getTitle());
                    intent.putExtra("URL", entity.getResult().getUrl());
                    startActivity(intent);
                    finish();
                } else {
                    goMainActivity();
                }

            }
        });
    }

    private void goMainActivity() {
        // Several paths lead here (no advert, a failure, the 2.5 s jump, the countdown); only the
        // first one opens MainActivity.
        if (isFinishing()) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(getContext(), MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Shows the skip button and counts down on a background thread, posting label updates to the
     * UI thread.
     */
    private void startCountTime() {
        btnJump.setVisibility(View.VISIBLE);

        new Thread() {
            @Override
            public void run() {
                try {
                    // Runs at most JUMP_TIME ticks, about 3 s, and stops early once the skip
                    // button sets jumpClick.
                    while (!jumpClick && count < JUMP_TIME) {
                        Thread.sleep(1000);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                btnJump.setText("跳过  " + (JUMP_TIME - count) + "秒");
                            }
                        });

                        count++;
                    }

                    // After a skip, the button handler has already navigated, so the thread only
                    // navigates when the countdown ran out.
                    if (!jumpClick) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!imageClick) {
                                    goMainActivity();
                                }
                            }
                        });
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        }.start();
    }

    private void loadAdvertData() {
        // Offline, no request is made and only the animation runs.
        if (!NetUtil.isConnected(getContext())) {
            initAnimationView();
        } else {
            showLoading(true);

            WebRequestHelp.getInstant(getApplication()).startRun(service.getAdvetInfo(), new WebRequestHelp.OnLoadDataListener<SplashEntity>() {
                @Override
                public void onLoadSuccess(SplashEntity entity) {
                    showLoading(false);

                    if (entity != null && entity.getResult() != null) {
                        String imgUrl = entity.getResult().getBig_pic();
                        // A picture URL of five characters or fewer counts as no advert; for
                        // example an empty string falls to the else branch.
                        if (imgUrl != null && imgUrl.length() > 5) {
                            imageView.setVisibility(View.VISIBLE);
                            imageView.setTag(entity);
                            ImageHelper.getInstant(getApplication()).showImage(imgUrl, imageView, 0, R.drawable.icon_index_bg);
                            // Navigation now waits for the countdown, the skip button or a tap on
                            // the picture.
                            startCountTime();
                        } else {
                            if (!imageClick) {
                                goMainActivity();
                            }
                            initAnimationView();
                        }
                    } else {

                        if (!imageClick) {
                            goMainActivity();
                        }

                        initAnimationView();
                    }
                }

                @Override
                public void onLoadFail(Throwable error) {
                    showLoading(false);

                    if (!imageClick) {
                        goMainActivity();
                    }

                    initAnimationView();
                }
            });
        }
    }

    /**
     * Releases any earlier player first, and does not start a sound once the activity is
     * finishing.
     */
    private void playAudio() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (mediaPlayer == null && !isFinishing()) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Releases the player when the sound has played to its end.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.release();
                }
            });
            // The raw resource lies inside the packaged app, so it is read through a descriptor
            // with its start offset and length.
            AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.start_audio);
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                mediaPlayer.prepare();
                mediaPlayer.start();
                file.close();
            } catch (IOException e) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    /**
     * Detaches the animation from its view and callback, recycles the decoded bitmaps under the
     * list's lock and replaces the list. The replacement makes a still-running decoding thread
     * free its next frame and stop; any exception is only printed.
     */
    private void recycleBimap() {
        try {
            if (imageAnime != null) {
                imageAnime.setImageDrawable(null);

                if (animationDrawable != null) {
                    animationDrawable.setCallback(null);
                }

                if (listBmp != null) {
                    synchronized (listBmp) {
                        for (Bitmap bitmap : listBmp) {
                            if (bitmap != null && !bitmap.isRecycled()) {
                                bitmap.recycle();
                            }
                        }
                        listBmp.clear();
                        listBmp = new ArrayList<>();
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The back key is swallowed, so the splash cannot be left with back; only the paths to
     * MainActivity or the advert page end it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Frees the sound and the bitmaps before the base class tears the activity down.
     */
    @Override
    protected void onDestroy() {

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        recycleBimap();

        super.onDestroy();
    }
}
