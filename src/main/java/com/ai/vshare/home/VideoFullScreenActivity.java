/*
 * Plays a local video full screen from a list passed in the launching Intent. Buttons go back,
 * step to the next or previous video, open the file elsewhere and toggle playback. onCreate
 * resolves the item to play and gives up with a toast when it is missing or not on disk. Otherwise
 * it links TexturePlayerView and VideoMenuView, starts playback through the menu view, and sets
 * the screen orientation once the video size is known. onClick moves currentIndex and currentItem
 * through the playlist together. The keep-screen-on flag follows onResume and onPause, and the
 * player is released on destroy.
 */
package com.ai.vshare.home;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.ai.vshare.R;
import com.ai.vshare.home.share.views.video.TexturePlayerView;
import com.ai.vshare.home.share.views.video.VideoMenuView;
import com.dorrorex.model.TransportFileBean;
import com.dorrorex.image.ThreadUtils;
import com.dorrorex.util.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class VideoFullScreenActivity extends Activity implements View.OnClickListener {
    /**
     * Position of currentItem in playlist when the item came from it; next and previous keep the
     * two in step.
     */
    private int currentIndex = 0;
    private TransportFileBean currentItem;
    /**
     * Set in the video-size callback and passed to the menu view.
     */
    public boolean landscape = false;
    private VideoMenuView menuView;
    private TexturePlayerView playerView;
    private ArrayList<TransportFileBean> playlist;
    private TextView titleView;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView((int) R.layout.t);
        this.currentIndex = getIntent().getIntExtra("video_pos", 0);
        this.playlist = getIntent().getParcelableArrayListExtra("video_list");
        this.currentItem = (TransportFileBean) getIntent().getParcelableExtra("video_item");
        // An explicit video_item extra wins, and only without one is the item taken from
        // video_list at video_pos. An index past the end falls back to the first entry: video_pos
        // 5 with three items plays item 0 and resets the index to 0.
        if (this.currentItem == null && this.playlist != null) {
            if (this.currentIndex < this.playlist.size()) {
                this.currentItem = (TransportFileBean) this.playlist.get(this.currentIndex);
            } else {
                this.currentItem = (TransportFileBean) this.playlist.get(0);
                this.currentIndex = 0;
            }
        }
        // Both failure paths toast and finish before any listener is set, so the click handlers
        // exist only when currentItem and its path are set.
        if (this.currentItem == null || this.currentItem.filePath == null) {
            Toast.makeText(this, getResources().getString(R.string.cw), Toast.LENGTH_SHORT).show();
            finish();
            return;
        } else if (new File(this.currentItem.filePath).exists()) {
            this.playerView = (TexturePlayerView) findViewById(R.id.kb);
            this.menuView = (VideoMenuView) findViewById(R.id.k0);
            // The menu gets the player and the player gets the menu, so each can reach the other.
            // Playback is then driven through the menu view.
            this.menuView.initView(this.playerView);
            this.playerView.setVisibility(View.VISIBLE);
            this.playerView.setMenuView(this.menuView);
            this.titleView = (TextView) findViewById(R.id.k3);
            this.titleView.setText(this.currentItem.fileName);
            ((TextView) findViewById(R.id.k1)).setText(FileUtils.formatDuration(this.currentItem.duration));
            findViewById(R.id.k6).setOnClickListener(this);
            findViewById(R.id.k_).setOnClickListener(this);
            findViewById(R.id.k4).setOnClickListener(this);
            findViewById(R.id.k3).setOnClickListener(this);
            findViewById(R.id.k5).setOnClickListener(this);
            // togglePlay with true and a path starts that video; next and previous reuse the same
            // call with a new path.
            this.menuView.togglePlay(true, this.currentItem.filePath);
            this.playerView.setVideoSizeChangeListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public final void onVideoSizeChanged(MediaPlayer mediaPlayer, final int i, final int i2) {
                    // MediaPlayer reports width and height, and the handling is posted to the main
                    // thread with a delay. It hides the R.id.dp view. A wider-than-tall video,
                    // such as 1920 by 1080, requests landscape orientation; anything else, square
                    // included, requests portrait. The landscape field is then passed to the menu
                    // view.
                    ThreadUtils.runOnMainThreadDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            VideoFullScreenActivity.this.findViewById(R.id.dp).setVisibility(View.GONE);
                            if (i > i2) {
                                VideoFullScreenActivity.this.landscape = false;
                                VideoFullScreenActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            } else {
                                VideoFullScreenActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                VideoFullScreenActivity.this.landscape = true;
                            }
                            VideoFullScreenActivity.this.menuView.setScreenDirection(VideoFullScreenActivity.this.landscape);
                        }
                    });
                }
            });
            return;
        } else {
            Toast.makeText(this, getResources().getString(R.string.bq), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The player is released before leaving, and onDestroy releases it again when
            // playerView is set.
            case R.id.k3:
                if (this.playerView != null) {
                    this.playerView.release();
                }
                onBackPressed();
                return;
            case R.id.k4:
                // Next is refused with a toast when there is no playlist or the index is already
                // the last one. With three items, index 2 is refused and index 1 moves to 2.
                if (this.playlist == null || this.currentIndex >= this.playlist.size() - 1) {
                    Toast.makeText(this, getResources().getString(R.string.cy), Toast.LENGTH_SHORT).show();
                    return;
                }
                this.currentIndex++;
                this.currentItem = (TransportFileBean) this.playlist.get(this.currentIndex);
                this.menuView.togglePlay(true, this.currentItem.filePath);
                this.titleView.setText(this.currentItem.fileName);
                return;
            // Opens the current file through FileUtils.openFile and pauses playback here.
            case R.id.k5:
                if (this.currentItem != null) {
                    TransportFileBean transportFileBean = this.currentItem;
                    FileUtils.openFile(this, transportFileBean.filePath);
                    this.menuView.pauseVideo();
                    return;
                }
                return;
            case R.id.k6:
                // currentItem is non-null here, because the listeners are set only after
                // onCreate's null checks.
                this.menuView.togglePlay(false, this.currentItem.filePath);
                return;
            case R.id.k_:
                // Previous is refused with a toast at index 0 or without a playlist. From index 2
                // it steps to 1 and plays that entry.
                if (this.currentIndex <= 0 || this.playlist == null || this.playlist.size() < this.currentIndex) {
                    Toast.makeText(this, getResources().getString(R.string.cx), Toast.LENGTH_SHORT).show();
                    return;
                }
                this.currentIndex--;
                this.currentItem = (TransportFileBean) this.playlist.get(this.currentIndex);
                this.menuView.togglePlay(true, this.currentItem.filePath);
                this.titleView.setText(this.currentItem.fileName);
                return;
            default:
                return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen is kept on only while the activity is in the foreground.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 128 is the value of WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, so this removes the
        // flag that onResume added.
        getWindow().clearFlags(128);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // playerView stays null when onCreate finished early, hence the check.
        if (this.playerView != null) {
            this.playerView.release();
        }
    }
}
