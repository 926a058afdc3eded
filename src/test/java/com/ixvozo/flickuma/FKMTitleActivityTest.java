/*
 * Tests of the title screen and the screens it opens. Each test builds FKMTitleActivity with
 * Robolectric, clicks a view and checks the intent that the click started, often setting the next
 * activity up from that intent. prefs() and shownFace are visible to the whole package, so
 * FKMExerciseActivityTest can read LastPlayed and the shown face the same way.
 */
package com.ixvozo.flickuma;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FKMTitleActivityTest {

    static SharedPreferences prefs() {
        // The same default preferences that the activities read and write, taken from the test's
        // application.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static int shownFace(FKMTitleActivity title) {
        ImageView face = title.findViewById(R.id.title_kumamon_face);
        // The resource id that the face drawable was made from, which tells the faces apart.
        return shadowOf(face.getDrawable()).getCreatedFromResId();
    }

    private static int faceAfter(long sinceLastPlayed) {
        // A negative argument stores nothing, leaving LastPlayed as a fresh test has it; otherwise
        // LastPlayed is set that many ms before now. commit writes before the activity below reads
        // the value.
        if (sinceLastPlayed >= 0) {
            prefs().edit().putLong("LastPlayed", System.currentTimeMillis() - sinceLastPlayed).commit();
        }
        return shownFace(Robolectric.setupActivity(FKMTitleActivity.class));
    }

    /** Clicks a view, then returns the activity that this started, set up from its intent. */
    private static <T extends Activity> T open(Activity from, int viewId, Class<T> expected) {
        from.findViewById(viewId).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        // getNextStartedActivity gives null if the click started nothing, and this line then
        // throws.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    @Test
    public void faceFollowsLastPlayed() {
        long hour = 3600000L;
        // No LastPlayed and a LastPlayed 48 h ago both give the plain face, 1 h ago gives the
        // happy face, and 73 h ago the upset face, so the face changes somewhere between these
        // times.
        assertEquals(R.drawable.kumamon_title, faceAfter(-1));
        assertEquals(R.drawable.kumamon_title_happy, faceAfter(hour));
        assertEquals(R.drawable.kumamon_title, faceAfter(48 * hour));
        assertEquals(R.drawable.kumamon_title_upset, faceAfter(73 * hour));
    }

    @Test
    public void startOpensRoundWithDoneSound() {
        FKMTitleActivity title = Robolectric.setupActivity(FKMTitleActivity.class);
        open(title, R.id.start_button, FKMExerciseActivity.class);
        // done plays on start while play_sound keeps its default, which is on.
        assertTrue(shadowOf(title.mSoundPool).wasResourcePlayed(R.raw.done));
    }

    @Test
    public void helpTellsHowToPlay() {
        FKMTitleActivity title = Robolectric.setupActivity(FKMTitleActivity.class);
        FKMHelpActivity help = open(title, R.id.help_button, FKMHelpActivity.class);
        String text = ((TextView)help.findViewById(R.id.help_text)).getText().toString();
        assertTrue(text.contains("フリック") && text.contains("ヒント") && text.contains("スコア"));
    }

    @Test
    public void settingsTurnedOffAreWhatTitleAndRoundRead() {
        FKMTitleActivity title = Robolectric.setupActivity(FKMTitleActivity.class);
        FKMConfigActivity config = open(title, R.id.config_button, FKMConfigActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = config.findViewById(android.R.id.list);
        String[] keys = {"play_sound", "play_bgm", "show_hint"};
        for (int i = 0; i < keys.length; i++) {
            // Each setting starts on, and clicking list row i turns off keys[i], so the rows must
            // come in this order.
            assertTrue(prefs().getBoolean(keys[i], false));
            list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
            assertFalse(prefs().getBoolean(keys[i], true));
        }

        title.findViewById(R.id.start_button).performClick();
        // With play_sound off, a start click plays no done sound.
        assertFalse(shadowOf(title.mSoundPool).wasResourcePlayed(R.raw.done));

        FKMExerciseActivity round = Robolectric.setupActivity(FKMExerciseActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        // With show_hint off the hint group is hidden, and with play_sound off anta_converted
        // never plays.
        assertEquals(ImageView.INVISIBLE, round.findViewById(R.id.hint_group).getVisibility());
        assertFalse(shadowOf(round.mSoundPool).wasResourcePlayed(R.raw.anta_converted));
    }

    @Test
    public void menuItemOpensSettings() {
        Activity[] screens = {Robolectric.setupActivity(FKMTitleActivity.class),
                Robolectric.setupActivity(FKMExerciseActivity.class)};
        for (Activity screen : screens) {
            // clickMenuItem is true only when the screen handled the item, here by starting
            // FKMConfigActivity.
            assertTrue(shadowOf(screen).clickMenuItem(R.id.action_settings));
            Intent intent = shadowOf(screen).getNextStartedActivity();
            assertEquals(FKMConfigActivity.class.getName(), intent.getComponent().getClassName());
        }
    }
}
