/*
 * Builds the results from the intent extras score and exercises, then stores the current time as
 * LastPlayed for the title screen.
 */
package com.ixvozo.flickuma;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * The results of a round: the score (kana per minute) and the round's prompts. Back returns to
 * FKMExerciseActivity, which then starts a new round.
 */
public class FKMLastActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fkm_last);

        Intent intent = getIntent();
        TextView scoreLabel = findViewById(R.id.score_label);
        // A missing score extra shows as 0.
        scoreLabel.setText(getString(R.string.score_format, intent.getDoubleExtra("score", 0)));

        Type listType = new TypeToken<ArrayList<HashMap<String, String>>>(){}.getType();
        // The exercises extra must be present: Gson gives null for a null string, and the loop
        // below would then throw.
        ArrayList<HashMap<String, String>> exercises = new Gson().fromJson(intent.getStringExtra("exercises"), listType);
        // Each prompt's text is read under the key held in R.string.exercise, so that key must
        // match the one the round writes.
        String key = getString(R.string.exercise);
        StringBuilder text = new StringBuilder();
        for (HashMap<String, String> info : exercises) {
            // One line per prompt: the kana, a full-width space, then that text.
            text.append(info.get("exercise_kana")).append("　").append(info.get(key)).append("\n");
        }
        TextView exercisesLabel = findViewById(R.id.exercises_label);
        exercisesLabel.setText(text);

        // The title screen picks its face from how long ago this was.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("LastPlayed", new Date().getTime());
        // apply writes to disk in the background, while readers of these preferences see the new
        // value at once.
        editor.apply();
    }

    public void backToTitleAction(View v) {
        // RESULT_OK makes FKMExerciseActivity finish too, which leaves the title screen.
        setResult(RESULT_OK);
        finish();
    }
}
