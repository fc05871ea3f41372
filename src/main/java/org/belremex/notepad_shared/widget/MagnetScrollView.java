package org.belremex.notepad_shared.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * The page's scroll view, which can tell how far its content reaches below the visible height.
 */
public class MagnetScrollView extends ScrollView {
    public MagnetScrollView(Context context) {
        super(context);
    }

    public MagnetScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MagnetScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * @return how far the child reaches below the visible height, 0 when it fits
     */
    public int getHeightOverflow() {
        if (getChildCount() == 0) {
            return 0;
        }
        View child = getChildAt(0);
        int visibleHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        return Math.max(0, child.getHeight() - visibleHeight);
    }
}
