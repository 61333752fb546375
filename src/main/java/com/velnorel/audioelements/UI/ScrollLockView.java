/*
 * A HorizontalScrollView with a Context constructor and a setter that stores a scrolling-enabled
 * flag, which starts true.
 */
package com.velnorel.audioelements.UI;

import android.content.Context;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroll view that keeps a scrolling-enabled flag.
 */

public class ScrollLockView extends HorizontalScrollView {

    public ScrollLockView(Context context) {
        super(context);
        init(context);
    }


    private boolean scrollingEnabled = true;


    private void init(Context c){

    }

    public void setEnableScrolling(boolean enable){
        scrollingEnabled = enable;
    }
}
