// Stand-in for UMeng analytics (com.umeng.analytics.MobclickAgent): the served jar's bytecode fails verification under
// the host (Robolectric), so this plain stand-in only logs the page sessions the app reports; nothing is sent.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    public static void onResume(Context context) {
        Log.d("MobclickAgent", "resume " + context.getClass().getName());
    }

    public static void onPause(Context context) {
        Log.d("MobclickAgent", "pause " + context.getClass().getName());
    }
}
