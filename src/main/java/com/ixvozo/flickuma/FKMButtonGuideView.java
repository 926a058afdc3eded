/*
 * A frame placed by window coordinates, so that a guide can sit over a key whose place is known
 * only in the window.
 */
package com.ixvozo.flickuma;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The guide shown over the pressed key: the column's image, or the character that the flick picks.
 */
public class FKMButtonGuideView extends FrameLayout {

    public FKMButtonGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Moves the guide's top left corner to (x, y) in the window's coordinates.
     */
    public void setPosition(int x, int y) {
        int[] parentOrigin = new int[2];
        ((View)getParent()).getLocationInWindow(parentOrigin);
        // For example, a parent at (0, 200) in the window and a call with (100, 500) give
        // setX(100) and setY(300).
        setX(x - parentOrigin[0]);
        setY(y - parentOrigin[1]);
    }
}
