package cn.com.evvarix.handerstarbms;

import android.app.Application;

public class myApplication extends Application {

    // The last SOC the home tab received; the chart tab reads it for its "full" state.
    public static float SOC;
}
