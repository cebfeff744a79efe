/*
 * Full-screen activity that plays one video whose path or URL arrives in the launching Intent,
 * under the bundle "BundleExtra" and the key "videopath", and finishes at once if none is given.
 * Paths starting with "http" are streamed through a parsed Uri; anything else is passed as a local
 * file path. The player is measured to the screen dimensions from DisplayUtils on creation and on
 * every configuration change. A media controller is attached and kept visible, except when
 * PapyrusConst.IS_KINDLE is set, where it is hidden.
 */
package net.dravafen.papertrell.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.R;

public class VideoDialog extends Activity {
    private MediaController mc;
    private Context mContext;
    private String videoPath;
    private VideoView videoPlayer;

    public interface VideoCancelListener {
        void onCancelVideo();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videodialog);

        // videoPlayer and mContext must be assigned before configUI, which uses both.
        videoPlayer = (VideoView)findViewById(R.id.vidPlayer);
        mContext = VideoDialog.this;
        configUI();

        Bundle bundle = getIntent().getBundleExtra("BundleExtra");
        if(bundle != null){
            videoPath = bundle.getString("videopath");
        }

        // Covers both a missing bundle and a bundle without the key.
        if(videoPath == null){
            finish();
            return;
        }

        mc = new MediaController(this);
        videoPlayer.setMediaController(mc);
        videoPlayer.setFocusable(true);

        DisplayUtils.allowScreenRotation(mContext);

        if (PapyrusConst.IS_KINDLE) {
            mc.hide();
        } else {
            // A timeout of 0 keeps the controller showing until hide is called.
            mc.show(0);
        }

        if(videoPath.startsWith("http")) {
            videoPlayer.setVideoURI(Uri.parse(videoPath));
        }
        else {
            videoPlayer.setVideoPath(videoPath);
        }

        videoPlayer.requestFocus();
        videoPlayer.start();
    }

    /**
     * Runs on creation and on each configuration change, calling setCurrentScreenDimension before
     * reading the DisplayUtils width and height used for the measure.
     */
    private void configUI() {

        DisplayUtils.setCurrentScreenDimension(mContext);

        videoPlayer.measure(DisplayUtils.CURRENT_DISPLAY_WIDTH, DisplayUtils.CURRENT_DISPLAY_HEIGHT);

    }

    private void init(){

        videoPlayer = (VideoView)findViewById(R.id.vidPlayer);

        MediaController mediaController = new MediaController(mContext);
        if (PapyrusConst.IS_KINDLE) {
            mediaController.hide();
        } else {
            mediaController.setAnchorView(videoPlayer);
            mediaController.setMediaPlayer(videoPlayer);
            videoPlayer.setMediaController(mediaController);
        }

        videoPlayer.setVideoPath(videoPath);
        videoPlayer.requestFocus();
        videoPlayer.start();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        configUI();
    }
}
