/*
 * Runs the title screen: it loads a banner ad, preloads one sound effect, and picks a face image
 * from how long ago the stored "LastPlayed" time was. Buttons and the settings menu item launch
 * the exercise, help and settings screens, and the start button plays the sound first if the
 * "play_sound" preference allows it. The ad view and sound pool are created in onCreate, paused
 * and resumed with the activity, and released in onDestroy.
 */
package com.ixvozo.flickuma;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Date;

public class FKMTitleActivity extends AppCompatActivity {

    private ImageView mTitleKumamonFace;
    private AdView mAdView;
    SoundPool mSoundPool;
    /**
     * Sample ID returned by load in onCreate, which beginAllExerciseAction passes to play.
     */
    int mDoneSoundId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fkm_title);
        mTitleKumamonFace = findViewById(R.id.title_kumamon_face);

        mAdView = findViewById(R.id.title_ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        mSoundPool = buildSoundPool(1);

        // load returns the ID at once while decoding continues in the background, so this ID is
        // only a handle for later play calls.
        mDoneSoundId = mSoundPool.load(getApplicationContext(), R.raw.done, 1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_fkm_title, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            startActivity(new Intent(this, FKMConfigActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The annotation silences lint about the Lollipop-only builder APIs; the SDK check below keeps
     * older devices on the legacy constructor.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private SoundPool buildSoundPool(int poolMax) {

        SoundPool soundPool;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Legacy constructor: music stream, source quality 0.
            soundPool = new SoundPool(poolMax, AudioManager.STREAM_MUSIC, 0);
        } else {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();

            soundPool = new SoundPool.Builder()
                    .setAudioAttributes(audioAttributes)
                    .setMaxStreams(poolMax)
                    .build();
        }

        return soundPool;
    }

    public void beginAllExerciseAction(View v) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Defaults to true when the key was never saved, so sound stays on until the user turns it
        // off.
        boolean soundEnabled = sp.getBoolean("play_sound", true);
        if (soundEnabled) {
            // Full left and right volume, priority 0, loop 0 meaning play once, rate 1 meaning
            // normal speed.
            mSoundPool.play(mDoneSoundId, 1.0f, 1.0f, 0, 0, 1);
        }
        Intent intent = new Intent(this, FKMExerciseActivity.class);
        startActivity(intent);

    }

    public void helpAction(View v) {
        Intent intent = new Intent(this, FKMHelpActivity.class);
        startActivity(intent);
    }

    public void configAction(View v) {
        Intent intent = new Intent(this, FKMConfigActivity.class);
        startActivity(intent);
    }

    public void showLeaderboardAction(View v) {

    }

    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked on every resume rather than once in onCreate, so a LastPlayed value changed
        // while this screen was hidden shows up on return.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        long lastPlayedDate = sp.getLong("LastPlayed", 0);
        // A stored 0 (the default for a missing key) means no recorded play, which gives the
        // neutral face.
        if (lastPlayedDate != 0) {
            long now = new Date().getTime();
            // A LastPlayed time later than now gives a negative difference, which falls into the
            // under-one-day branch.
            long diffInMillis = now - lastPlayedDate;       // 久しぶりに遊ぶと暗い表情の熊モンになる

            // more than 3 days: upset, less than 1 day: happy
            if (diffInMillis > 3 * DateUtils.DAY_IN_MILLIS) {
                mTitleKumamonFace.setImageDrawable(FKMApplication.getDrawableByName(this, "kumamon_title_upset"));
            } else if (diffInMillis < DateUtils.DAY_IN_MILLIS) {
                mTitleKumamonFace.setImageDrawable(FKMApplication.getDrawableByName(this, "kumamon_title_happy"));

            } else {
                mTitleKumamonFace.setImageDrawable(FKMApplication.getDrawableByName(this, "kumamon_title"));
            }
        } else {
            mTitleKumamonFace.setImageDrawable(FKMApplication.getDrawableByName(this, "kumamon_title"));
        }

        if (mAdView != null) {
            mAdView.resume();
        }

    }

    @Override
    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        // Frees the pool's native resources; the pool and mDoneSoundId cannot be used after this.
        mSoundPool.release();
        super.onDestroy();
    }
}
