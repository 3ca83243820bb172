package com.obdelia.service;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

/**
 * The alert a push opens: the default ringtone rings until it is left; "查看" opens the tabs.
 */
public class VideoCallActivity extends Activity {

    private MediaPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_call);
        // Null when the phone has no ringtone to play.
        player = MediaPlayer.create(this, Settings.System.DEFAULT_RINGTONE_URI);
        if (player != null) {
            player.setLooping(true);
            player.start();
        }
        findViewById(R.id.btn_look).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(VideoCallActivity.this, BaseTabActivity.class));
                finish();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (player != null) {
            player.stop();
        }
    }
}
