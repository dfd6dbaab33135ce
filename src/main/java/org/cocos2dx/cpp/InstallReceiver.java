/*
 * Receives a broadcast carrying a "referrer" extra, parses it as an ampersand-separated query
 * string, and saves selected values into two private SharedPreferences files. onReceive passes the
 * same string first to storeUTMValues, which maps several source, campaign and medium key aliases
 * onto fixed keys. It then passes it to storeRawReferrerValue, which keeps the whole string plus a
 * source value. Each parses the string on its own through getHashMapFromQuery and writes nothing
 * when the string is null or yields no pairs.
 */
package org.cocos2dx.cpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.LinkedHashMap;
import java.util.Map;

public class InstallReceiver extends BroadcastReceiver {
    /**
     * Splits on "&" and cuts each pair at its first "=", so "a=1&b&c=x=y" gives {a=1, c=x=y}.
     * Values are not URL-decoded. A later duplicate key overwrites the value but keeps the key's
     * first position.
     */
    public static Map<String, String> getHashMapFromQuery(String query) {
        Map<String, String> query_pairs = new LinkedHashMap<>();

        String pairs[] = query.split("&");

        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            // Pairs without a value separator are skipped
            if (idx < 0) {
                continue;
            }
            query_pairs.put(pair.substring(0, idx), pair.substring(idx + 1));
        }
        return query_pairs;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        String referrerString = intent.getExtras().getString("referrer");

        storeUTMValues(context, referrerString);
        storeRawReferrerValue(context, referrerString);
    }

    public void storeUTMValues(Context context, String referrerString) {
        if (referrerString != null) {
            SharedPreferences sharedPrefs = context.getSharedPreferences("APP_MEDIA_SOURCE", Context.MODE_PRIVATE);

            Map<String, String> getParams = getHashMapFromQuery(referrerString);

            if (!getParams.isEmpty()) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                String[] referrerSource = new String[]{"utm_source", "pid", "media_source"};
                // Aliases are tried in array order and each hit overwrites "utm_source", so the
                // last present alias wins: with both utm_source and pid present, the pid value is
                // stored.
                for (String key : referrerSource) {
                    String source = getParams.get(key);
                    if (source != null) {
                        editor.putString("utm_source", source);
                    }
                }

                String[] referrerCampaign = new String[]{"utm_campaign", "campaign", "c"};
                // Same last-alias-wins rule, so a referrer with both campaign and c stores the
                // value of c under utm_campaign.
                for (String key : referrerCampaign) {
                    String source = getParams.get(key);
                    if (source != null) {
                        editor.putString("utm_campaign", source);
                    }
                }

                // Unlike the two loops above, each of these keys is stored under its own name
                // rather than merged into one.
                String[] referrerMedium = new String[]{"utm_medium", "utm_content", "utm_term"};
                for (String key : referrerMedium) {
                    String medium = getParams.get(key);
                    if (medium != null) {
                        editor.putString(key, medium);
                    }
                }

                // Nothing is cleared first, so keys absent from this referrer keep whatever value
                // an earlier commit stored.
                editor.commit();
            }
        }
    }

    public void storeRawReferrerValue(Context context, String referrerString) {
        if (referrerString != null) {
            SharedPreferences sharedPrefs = context.getSharedPreferences("APP_STORED_REFERRER", Context.MODE_PRIVATE);

            Map<String, String> getParams = getHashMapFromQuery(referrerString);

            if (!getParams.isEmpty()) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                String[] referrerSource = new String[]{"utm_source", "pid", "media_source"};
                for (String key : referrerSource) {
                    String source = getParams.get(key);
                    if (source != null) {
                        editor.putString("media_source", source);
                    }
                }

                // The full unparsed string is stored next to media_source, which follows the same
                // last-present-alias rule as storeUTMValues.
                editor.putString("referrer", referrerString);
                editor.commit();
            }
        }
    }
}
