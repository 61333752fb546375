/*
 * Android Application that stores itself in a static field from its constructor and exposes public
 * screen and content sizes scaled from a 640-wide, 960-tall reference frame. getInstance returns
 * that stored object, and the size fields stay zero until updateDisplayMetrics is called with a
 * live activity.
 */
package com.velnorel.audioelements.UI;

import android.app.Activity;
import android.app.Application;
import android.util.DisplayMetrics;

public class DisplayApp extends Application {

    private static DisplayApp instance = null;

    public float scale = 0;
    public int contentWidth = 0;
    public int contentHeight = 0;
    public int screenWidth = 0;
    public int screenHeight = 0;
    public int offsetX = 0;
    public int offsetY = 0;

    static public void log(String tag , String msg){
    }

    public static DisplayApp getInstance()
    {
        if (instance == null) {
            synchronized (DisplayApp.class) {
                if (instance == null) new DisplayApp();
            }
        }
        return instance;
    }

    public DisplayApp(){
        instance = this;
    }

    public void updateDisplayMetrics(Activity activity){

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        // Content keeps the 640:960 ratio at full screen width, e.g. 1080 px wide gives scale
        // 1.6875 and content 1080x1620.
        scale = screenWidth / 640.0f;
        contentWidth = screenWidth;
        contentHeight = (int)(960.0f*scale);

        offsetY = 0;
        // contentWidth equals screenWidth, so this comes out 0.
        offsetX = (screenWidth-contentWidth)/2;


        log("Singleton" , "InitGUIFrame: frame:" + contentWidth + "x" +contentHeight + " Scale:" + scale );
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }


}
