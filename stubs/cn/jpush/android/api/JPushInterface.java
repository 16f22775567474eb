/*
 * Stand-in for JPush (a push service that is not served): it keeps a registration id made once per
 * install, the alias, the tags and whether push is stopped, in the app's preferences "jpush".
 * No push message ever arrives.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;
import java.util.UUID;

public class JPushInterface {

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("jpush", Context.MODE_PRIVATE);
    }

    public static String getRegistrationID(Context context) {
        String id = preferences(context).getString("registrationId", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            preferences(context).edit().putString("registrationId", id).apply();
        }
        return id;
    }

    public static void setAlias(Context context, int sequence, String alias) {
        preferences(context).edit().putString("alias", alias).apply();
    }

    public static void setTags(Context context, int sequence, Set<String> tags) {
        preferences(context).edit().putStringSet("tags", tags).apply();
    }

    public static void resumePush(Context context) {
        preferences(context).edit().putBoolean("stopped", false).apply();
    }

    public static void stopPush(Context context) {
        preferences(context).edit().putBoolean("stopped", true).apply();
    }
}
