/*
 * Robolectric tests of the round screen that act as a finger would. Each touch is a MotionEvent
 * sent through dispatchTouchEvent at a key's window rectangle, and prompts are typed by searching
 * the characters and alt_chars tables for the key, flick and modifier taps behind each kana. Every
 * test presses the start dialog's OK first, and the checks read the activity's own fields
 * mMistakes, mDoneCount, mTotalTime and mSoundPool.
 */
package com.ixvozo.flickuma;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FKMExerciseActivityTest {

    /**
     * Flick codes are also column indexes into a row of mCharacters, with 0 as the tap, because
     * stroke hands a column straight to press. Key 4 flicked UP (2) gives ぬ, which is column 2 of
     * its row.
     */
    private static final int LEFT = 1, UP = 2, RIGHT = 3, DOWN = 4;
    private ActivityController<FKMExerciseActivity> mController;
    private FKMExerciseActivity mActivity;
    /**
     * One list per key index, each holding five characters in flick order.
     */
    private List<List<String>> mCharacters;
    /**
     * Maps a character to the one that a modifier tap makes from it; stroke follows it at most
     * twice.
     */
    private HashMap<String, String> mAltChars;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start, resume and visible, and the idle after
        // it runs what was posted, so the start dialog is up when a test begins.
        mController = Robolectric.buildActivity(FKMExerciseActivity.class).setup();
        mActivity = mController.get();
        idle();
        Gson gson = new Gson();
        mCharacters = gson.fromJson(FKMApplication.getJsonString(mActivity, R.raw.characters),
                new TypeToken<List<List<String>>>(){}.getType());
        mAltChars = gson.fromJson(FKMApplication.getJsonString(mActivity, R.raw.alt_chars),
                new TypeToken<HashMap<String, String>>(){}.getType());
    }

    private static void idle() {
        // Runs every task already due on the main looper; posted UI work is not seen until this
        // runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pressOk() {
        Dialog start = ShadowDialog.getLatestDialog();
        assertTrue(start.isShowing());
        start.findViewById(R.id.ok_button).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView)mActivity.findViewById(id)).getText().toString();
    }

    private void touch(int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        mActivity.dispatchTouchEvent(event);
        event.recycle();
    }

    private FKMKeyPadView key(int index) {
        ViewGroup grid = mActivity.findViewById(R.id.keypad_grid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            FKMKeyPadView key = (FKMKeyPadView)grid.getChildAt(i);
            if (key.index() == index) {
                return key;
            }
        }
        throw new AssertionError("no key " + index);
    }

    /** Touches the key down at its centre, moves 40 px in the flick's direction (none for 0), lifts. */
    private void press(int index, int flick) {
        Rect rect = new Rect();
        key(index).getGlobalVisibleRect(rect);
        float x = rect.exactCenterX(), y = rect.exactCenterY();
        touch(MotionEvent.ACTION_DOWN, x, y);
        // A flick of 0 adds nothing, so the key is tapped. 40 px goes past the 36 px straight move
        // that guideFollowsPressAndFlick sees pick a character.
        x += (flick == LEFT) ? -40 : (flick == RIGHT) ? 40 : 0;
        y += (flick == UP) ? -40 : (flick == DOWN) ? 40 : 0;
        touch(MotionEvent.ACTION_MOVE, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** {key, flick} for a character on the keypad, or {key, flick, turns} of the modifier for one that it makes. */
    private int[] stroke(String c) {
        // Plain characters are tried before one modifier tap, and one tap before two, so the
        // fewest presses win. For example, a kana reached only by one alt_chars step from row 5,
        // column 0 gives {5, 0, 1}. A character with no alt_chars entry turns into null and
        // matches nothing after that.
        for (int turns = 0; turns <= 2; turns++) {
            for (int key = 0; key < mCharacters.size(); key++) {
                for (int flick = 0; flick < 5; flick++) {
                    String made = mCharacters.get(key).get(flick);
                    for (int i = 0; i < turns; i++) {
                        made = mAltChars.get(made);
                    }
                    if (c.equals(made)) {
                        return new int[]{key, flick, turns};
                    }
                }
            }
        }
        throw new AssertionError("cannot type " + c);
    }

    private void type(String kana) {
        for (int i = 0; i < kana.length(); i++) {
            // Each char is looked up on its own, so every kana must be a single char.
            int[] stroke = stroke(kana.substring(i, i + 1));
            press(stroke[0], stroke[1]);
            for (int turn = 0; turn < stroke[2]; turn++) {
                // Index -1 is the modifier key, tapped once for each alt_chars step.
                press(-1, 0);
            }
        }
    }

    /** Plays a whole round without mistakes and returns the intent that opens the results. */
    private Intent playRound() {
        pressOk();
        // The player stops once and goes on with the same prompt.
        mActivity.findViewById(R.id.close_button).performClick();
        idle();
        shadowOf(confirmDialog()).clickOnItem(2);
        for (int n = 1; n <= 5; n++) {
            // A round has five prompts, and the counter reads n/5 while the nth is typed.
            assertEquals(n + "/5", text(R.id.exercise_count));
            type(text(R.id.kana_label));
            assertEquals(0, mActivity.mMistakes);
            // Half a second of looper time runs the delayed work that follows a finished prompt.
            // After the fifth prompt, that work starts FKMLastActivity, whose intent is read
            // below.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        return shadowOf(mActivity).getNextStartedActivity();
    }

    private static List<HashMap<String, String>> exercisesOf(Intent results) {
        return new Gson().fromJson(results.getStringExtra("exercises"),
                new TypeToken<ArrayList<HashMap<String, String>>>(){}.getType());
    }

    @Test
    public void roundGoesFromStartDialogToResults() {
        Intent results = playRound();
        assertEquals(FKMLastActivity.class.getName(), results.getComponent().getClassName());
        List<HashMap<String, String>> exercises = exercisesOf(results);
        assertEquals(5, exercises.size());
        int kanaCount = 0;
        for (HashMap<String, String> exercise : exercises) {
            kanaCount += exercise.get("exercise_kana").length();
        }
        // The score is kana per minute, 60 × kana ÷ seconds played: 30 kana over an mTotalTime of
        // 45.0 give 40.0. The 1e-9 tolerance leaves room only for rounding.
        assertEquals(60.0 * kanaCount / mActivity.mTotalTime, results.getDoubleExtra("score", -1), 1e-9);
        // These checks hold only because play_sound and show_hint are on by default.
        assertTrue(shadowOf(mActivity.mSoundPool).wasResourcePlayed(R.raw.anta_converted));
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.hint_group).getVisibility());
    }

    @Test
    public void promptShowsItsCategoryTextAndImage() {
        pressOk();
        // Full-width parentheses around two words joined by ' - ', then one more word, none of
        // them containing spaces.
        assertTrue(text(R.id.kanji_label).matches("（\\S+ - \\S+）\\S+"));
        ImageView image = mActivity.findViewById(R.id.exercise_image);
        ViewGroup.LayoutParams size = image.getLayoutParams();
        View container = mActivity.findViewById(R.id.image_container);
        // The image fills its container in at least one direction and keeps the drawable's
        // height-to-width ratio within 0.02: a 400×300 drawable in an 800×800 box becomes 800×600.
        assertTrue(size.width == container.getWidth() || size.height == container.getHeight());
        float ratio = (float)image.getDrawable().getIntrinsicHeight() / image.getDrawable().getIntrinsicWidth();
        assertEquals(ratio, (float)size.height / size.width, 0.02f);
    }

    @Test
    public void guideFollowsPressAndFlick() {
        pressOk();
        Rect rect = new Rect();
        key(4).getGlobalVisibleRect(rect);
        View guide = mActivity.findViewById(R.id.button_guide);
        touch(MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY());
        assertEquals(View.VISIBLE, guide.getVisibility());
        Rect guideRect = new Rect();
        guide.getGlobalVisibleRect(guideRect);
        assertEquals(rect.left, guideRect.left);
        ImageView guideImage = mActivity.findViewById(R.id.guide_image);
        // A plain press on key 4 shows its column image, col_na, and no character yet.
        assertEquals(R.drawable.col_na, shadowOf(guideImage.getDrawable()).getCreatedFromResId());

        // A 20 px diagonal move keeps the image, so no character is picked.
        touch(MotionEvent.ACTION_MOVE, rect.centerX() + 20, rect.centerY() - 20);
        assertEquals(View.VISIBLE, guideImage.getVisibility());
        // A 36 px move straight up picks column 2 of key 4's row, which is ぬ.
        touch(MotionEvent.ACTION_MOVE, rect.centerX(), rect.centerY() - 36);
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.guide_central).getVisibility());
        assertEquals("ぬ", text(R.id.guide_central));
        touch(MotionEvent.ACTION_UP, rect.centerX(), rect.centerY() - 36);
        // On lift the guide hides, and the balloon shows the typed kana until 500 ms of looper
        // time have passed.
        assertEquals(View.INVISIBLE, guide.getVisibility());
        assertEquals("ぬ", text(R.id.balloon_label));
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.balloon).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.balloon).getVisibility());
    }

    @Test
    public void modifierKeyTurnsLastCharacterByDirection() {
        pressOk();
        // Each step is {key, flick, balloon}, with -1 as the modifier key. After つ, modifier up
        // gives っ, then a tap gives づ, left gives つ, and right leaves つ. After は, right gives ぱ,
        // down gives は and left gives ば. The modifier turns the last character by the direction of
        // its own flick.
        String[][] steps = {{"3", "2", "つ"}, {"-1", "2", "っ"}, {"-1", "0", "づ"}, {"-1", "1", "つ"},
                {"-1", "3", "つ"}, {"5", "0", "は"}, {"-1", "3", "ぱ"}, {"-1", "4", "は"}, {"-1", "1", "ば"}};
        for (String[] step : steps) {
            press(Integer.parseInt(step[0]), Integer.parseInt(step[1]));
            assertEquals(step[2], text(R.id.balloon_label));
        }
    }

    @Test
    public void nearMissIsNoMistakeButWrongCharacterIs() {
        pressOk();
        // A tap on key 0 is a mistake here and colours the hint #42a0f2.
        press(0, 0);
        assertEquals(1, mActivity.mMistakes);
        assertEquals(Color.parseColor("#42a0f2"), ((TextView)mActivity.findViewById(R.id.hint_char)).getCurrentTextColor());

        String kana = text(R.id.kana_label);
        for (int i = 0; i < kana.length(); i++) {
            int[] stroke = stroke(kana.substring(i, i + 1));
            press(stroke[0], stroke[1]);
            // The base character of a kana that still needs modifier taps is no mistake: the count
            // stays at 1, the hint turns grey, and small_times shows only when two taps remain.
            if (stroke[2] > 0) {
                assertEquals(1, mActivity.mMistakes);
                assertEquals(Color.parseColor("#c0c0c0"), ((TextView)mActivity.findViewById(R.id.hint_char)).getCurrentTextColor());
                int small = (stroke[2] == 2) ? View.VISIBLE : View.INVISIBLE;
                assertEquals(small, mActivity.findViewById(R.id.small_times).getVisibility());
            }
            for (int turn = 0; turn < stroke[2]; turn++) {
                press(-1, 0);
            }
        }
        assertEquals(1, mActivity.mMistakes);
        assertEquals(kana.length(), mActivity.mDoneCount);
    }

    @Test
    public void tapOutsideEveryKeyTypesNothing() {
        pressOk();
        Rect rect = new Rect();
        mActivity.findViewById(R.id.exercise_image).getGlobalVisibleRect(rect);
        touch(MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY());
        touch(MotionEvent.ACTION_UP, rect.centerX(), rect.centerY());
        assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.balloon).getVisibility());
        assertEquals(0, mActivity.mDoneCount);
        assertEquals(0, mActivity.mMistakes);
    }

    private AlertDialog confirmDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void confirmDialogCancelsRetriesOrLeaves() throws Exception {
        pressOk();
        String kana = text(R.id.kana_label);
        mActivity.findViewById(R.id.close_button).performClick();
        idle();
        AlertDialog first = confirmDialog();

        // After a pause and resume, a new confirm dialog shows rather than the first one.
        mController.pause().resume();
        idle();
        AlertDialog again = confirmDialog();
        assertNotSame(first, again);

        shadowOf(again).clickOnItem(2);
        idle();
        assertEquals(kana, text(R.id.kana_label));
        assertFalse(again.isShowing());

        // A real one-second sleep, with no looper time advanced, brings mTotalTime to 1.0, so the
        // round's clock follows wall time.
        Thread.sleep(1000);
        idle();
        // The back key stops the clock and counts the time played, as the close button does.
        mActivity.onBackPressed();
        idle();
        assertTrue(mActivity.mTotalTime >= 1.0);
        // Item 1 ends the round: the prompt empties, and the next resume brings back the start
        // dialog.
        shadowOf(confirmDialog()).clickOnItem(1);
        idle();
        assertEquals("", text(R.id.kana_label));
        // Leaving and coming back before OK shows the start dialog again.
        mController.pause().resume();
        idle();
        pressOk();
        assertFalse(text(R.id.kana_label).isEmpty());
        // The time starts again from 0.0.
        Thread.sleep(150);
        idle();
        // The clock reads under 0.9 s after 150 ms, so it restarted instead of going on from the
        // earlier second.
        assertTrue(Double.parseDouble(text(R.id.time_label)) < 0.9);

        mActivity.onBackPressed();
        idle();
        // Item 0 finishes the activity.
        shadowOf(confirmDialog()).clickOnItem(0);
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void resultsShowRoundStoreLastPlayedAndLeadBack() {
        Intent results = playRound();
        // Taken before FKMLastActivity's onCreate stores LastPlayed, so the stored time is at
        // least this value; the check allows 1000 ms of slack.
        long now = System.currentTimeMillis();
        FKMLastActivity last = Robolectric.buildActivity(FKMLastActivity.class, results).setup().get();
        TextView score = last.findViewById(R.id.score_label);
        assertEquals(last.getString(R.string.score_format, results.getDoubleExtra("score", 0)), score.getText().toString());
        String prompts = ((TextView)last.findViewById(R.id.exercises_label)).getText().toString();
        List<HashMap<String, String>> exercises = exercisesOf(results);
        for (HashMap<String, String> exercise : exercises) {
            // This holds only if R.string.exercise names the key exercise_ja.
            assertTrue(prompts.contains(exercise.get("exercise_kana") + "　" + exercise.get("exercise_ja")));
        }
        assertTrue(FKMTitleActivityTest.prefs().getLong("LastPlayed", 0) >= now - 1000);
        // A LastPlayed that was just stored makes the title show the happy face.
        assertEquals(R.drawable.kumamon_title_happy,
                FKMTitleActivityTest.shownFace(Robolectric.setupActivity(FKMTitleActivity.class)));

        // Back: the round screen comes again and starts a new round.
        mController.pause().resume();
        idle();
        pressOk();
        assertEquals("1/5", text(R.id.exercise_count));

        // The title button closes the results and the round screen.
        last.findViewById(R.id.back_title_button).performClick();
        assertTrue(last.isFinishing());
        // Passes the results screen's RESULT_OK back to the round, which then finishes.
        shadowOf(mActivity).receiveResult(results, shadowOf(last).getResultCode(), null);
        assertTrue(mActivity.isFinishing());
    }
}
