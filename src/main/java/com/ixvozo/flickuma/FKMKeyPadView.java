/*
 * A key that answers two questions for the activity that handles the touches: which characters row
 * it types, and whether a window point falls on it.
 */
package com.ixvozo.flickuma;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * One key of the flick keypad, showing its kana. Its index, given in the layout as android:tag,
 * is the row of the characters resource that it types; a negative index makes it the modifier
 * key. The key takes no touches: FKMExerciseActivity.onTouchEvent handles them all.
 */
public class FKMKeyPadView extends TextView {

    public FKMKeyPadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int index() {
        // The tag must be set and must hold an integer; otherwise this throws.
        return Integer.parseInt(getTag().toString());
    }

    /**
     * True when (x, y), in the window's coordinates, lies on the visible part of this key.
     */
    public boolean hitTest(int x, int y) {
        Rect rect = new Rect();
        // A key with no visible part never counts as hit.
        return getGlobalVisibleRect(rect) && rect.contains(x, y);
    }
}
