// Stand-in for Baidu Mobile Statistics (com.baidu.mobstat.StatService): the served jar's bytecode fails verification
// under the host (Robolectric), so this plain stand-in only logs the page sessions the app reports; nothing is sent.
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

public class StatService {
    public static void onResume(Context context) {
        Log.d("StatService", "resume " + context.getClass().getName());
    }

    public static void onPause(Context context) {
        Log.d("StatService", "pause " + context.getClass().getName());
    }
}
