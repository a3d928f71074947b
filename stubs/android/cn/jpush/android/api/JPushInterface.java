/*
 * Stand-in for JPush's JPushInterface (cn.jpush.android.api), which no registry serves. There is
 * no push service here: this stand-in records the device's alias and tags (in its own preferences
 * file, "jpush_stand_in") and answers success. init registers the device: it broadcasts the
 * registration id (made on the first init, then kept) to the app, as the service does. A push reaches the app the way the service
 * delivers one: a broadcast of ACTION_MESSAGE_RECEIVED / ACTION_NOTIFICATION_RECEIVED /
 * ACTION_NOTIFICATION_OPENED to the app's package, carrying the EXTRA_* values below.
 * Only the members the app calls: init, setAliasAndTags and the intent action/extra names.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class JPushInterface {

    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String ACTION_RICHPUSH_CALLBACK = "cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK";
    public static final String ACTION_CONNECTION_CHANGE = "cn.jpush.android.intent.CONNECTION";

    public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
    public static final String EXTRA_CONNECTION_CHANGE = "cn.jpush.android.CONNECTION_CHANGE";

    private static final String PREFS = "jpush_stand_in";

    public static void init(Context context) {
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String registrationId = prefs.getString("registration_id", null);
        if (registrationId == null) {
            registrationId = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
            prefs.edit().putString("registration_id", registrationId).apply();
        }
        final String regId = registrationId;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                app.sendBroadcast(new Intent(ACTION_REGISTRATION_ID)
                        .setPackage(app.getPackageName())
                        .putExtra(EXTRA_REGISTRATION_ID, regId));
            }
        });
    }

    public static void setAliasAndTags(Context context, final String alias, final Set<String> tags,
                                       final TagAliasCallback callback) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("alias", alias)
                .putStringSet("tags", tags == null ? new LinkedHashSet<String>() : new LinkedHashSet<>(tags))
                .apply();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.gotResult(0, alias, tags);
                }
            }
        });
    }
}
