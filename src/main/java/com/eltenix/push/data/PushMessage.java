/*
 * Wraps one push payload of string keys and values, and reads each notification setting from it
 * with its own default for a missing or bad value. The action type, sound and custom-data map are
 * worked out on first request and cached in fields. getData leaves out every key in RESERVED_KEYS.
 * The object is Serializable, so it can travel in an Intent extra; the transient sound field is
 * null again after deserialization and is looked up anew.
 */
package com.eltenix.push.data;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.eltenix.push.logic.notification.ActionButton;
import com.eltenix.push.logic.notification.ActionType;
import com.eltenix.push.util.ResourceUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private ActionType actionType;
    private boolean performed;
    private Map<String, String> data;
    private transient Uri sound;

    private Map<String, String> payload;
    // keys that are not passed on as custom data
    private static final HashSet<String> RESERVED_KEYS = new HashSet<>(Arrays.asList(
            "_k",
            "title",
            "alert",
            "icon",
            "_largeIcon",
            "sound",
            "tag",
            "color",
            "priority",
            "_interactive",
            "_led",
            "_onMs",
            "_offMs",
            "_banner",
            "_h",
            "collapse_key",
            "_vibration",
            "_api",
            "_channel_id",
            "badge",
            "_badge_icon_type",
            ActionType.URL.getValue(),
            ActionType.SHARE.getValue(),
            ActionType.DEEPLINK.getValue(),
            "google.sent_time",
            "google.message_id"));


    @Override
    public String toString() {
        return payload.toString();
    }

    /**
     * Keeps the given map itself rather than a copy, so later changes to it show in the getters,
     * but a getData map built before such a change keeps its old content.
     */
    public PushMessage(@NonNull Map<String, String> payload) {
        this.payload = payload;
    }

    @Nullable
    public String getActionString() {
        // getActionType fills the cached type on first use.
        ActionType actionType = getActionType();
        return actionType == null ? null : payload.get(actionType.getValue());
    }

    @Nullable
    public ActionType getActionType() {
        // Only a found type is cached; when none of the three keys is present, the lookup runs
        // again on every call.
        if (actionType != null)
            return actionType;
        // Checked in the order URL, SHARE, DEEPLINK, so a payload holding both a URL key and a
        // deeplink key counts as URL.
        if (payload.get(ActionType.URL.getValue()) != null)
            this.actionType = ActionType.URL;
        else if (payload.get(ActionType.SHARE.getValue()) != null)
            this.actionType = ActionType.SHARE;
        else if (payload.get(ActionType.DEEPLINK.getValue()) != null)
            this.actionType = ActionType.DEEPLINK;
        return actionType;
    }

    public List<ActionButton> getActions() {
        String actions = payload.get("_interactive");
        List<ActionButton> actionButtons = new ArrayList<>();
        if (actions != null) {
            // Any exception is only printed: the list keeps the buttons added before it, and is
            // empty if the JSON itself can't be parsed.
            try {
                // _interactive holds a JSON object whose buttons array gives one ActionButton per
                // element; a missing array gives an empty list.
                JSONObject jsonObject = new JSONObject(actions);
                JSONArray buttons = jsonObject.optJSONArray("buttons");
                if (buttons != null) {
                    for (int i = 0; i < buttons.length(); i++) {
                        ActionButton actionButton = new ActionButton(buttons.optJSONObject(i));
                        actionButtons.add(actionButton);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return actionButtons;
    }

    public int getBadgeCount(){
        // A missing badge gives -1; a value that isn't a decimal int makes Integer.valueOf throw
        // NumberFormatException to the caller.
        if(payload.get("badge")!=null){
            return Integer.valueOf(payload.get("badge"));
        }else {
            return -1;
        }
    }

    public int getBadgeIconType(){
        String badgeIconType = payload.get("_badge_icon_type");
        if(badgeIconType!=null){
            // A missing key gives 0; a non-numeric value throws NumberFormatException, as nothing
            // here catches it.
            return Integer.parseInt(badgeIconType);
        }else {
            return 0;
        }
    }

    @Nullable
    public String getBigPicture() {
        return payload.get("_banner");
    }

    @Nullable
    public String getBody() {
        return payload.get("alert");
    }

    public String getChannel() {
        return payload.get("_channel_id");
    }

    @Nullable
    public String getColor() {
        return payload.get("color");
    }

    public Map<String, String> getData() {
        // The cache is reused only when it is non-empty, so a payload whose keys are all reserved
        // is scanned again on each call.
        if (data != null && data.size() > 0)
            return data;
        data = new HashMap<>();
        for (Map.Entry<String, String> entry : payload.entrySet()) {
            if (!RESERVED_KEYS.contains(entry.getKey())) {
                data.put(entry.getKey(), entry.getValue());
            }
        }
        return data;
    }

    @Nullable
    public String getGroup() {
        return payload.get("_group");
    }

    public int getIcon(Context context, int defIconRes) {
        int icon = defIconRes;
        String iconName = payload.get("icon");
        if (iconName != null)
            icon = ResourceUtils.getResourceId(context, "drawable", iconName);
        try {
            // getResourceName throws for id 0 or for any id that isn't a resource; the catch then
            // sets 0, which falls back to the application icon below.
            String resourcePackageName = context.getResources().getResourceName(icon);
            if (resourcePackageName == null)
                icon = 0;
        } catch (Exception e) {
            //не нашли ресурс, используем иконку по умолчанию
            icon = 0;
        }

        Log.d("TAG", "iconId " + icon);

        if(icon == 0){
            icon = ResourceUtils.getResourceId(context, "drawable", null);
        }
        return icon;
    }

    @Nullable
    public String getLargeIcon() {
        return payload.get("_largeIcon");
    }

    public int getLed() {
        try {
            String color = payload.get("_led");
            if (color != null)
                return Integer.parseInt(color, 16) | 0xFF000000;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int getLedOffMs() {
        try {
            // A missing key makes parseInt throw as well, so both missing and non-numeric values
            // give 1000 ms; getLedOnMs works the same way.
            return Integer.parseInt(payload.get("_offMs"));
        } catch (Exception e) {
        }
        return 1000;
    }


    public int getLedOnMs() {
        try {
            return Integer.parseInt(payload.get("_onMs"));
        } catch (Exception e) {
        }
        return 1000;
    }

    public String getPriority() {
        return payload.get("priority");
    }

    @Nullable
    public Uri getSound(Context context) {
        if (sound != null)
            return sound;
        String advancedSound = payload.get("sound");
        if (advancedSound == null) {
            return null;
        }
        // The raw lookup runs first, even for "default". Both "default" and a name with no raw
        // resource give the system notification sound; any other name gives an android.resource
        // Uri built from the package name and id.
        int soundId = ResourceUtils.getResourceId(context, "raw", advancedSound);
        if (soundId == 0 || advancedSound.equalsIgnoreCase("default")) {
            sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } else {
            sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + soundId);
        }
        return sound;
    }

    public int getSystemId() {
        try {
            // A missing or non-numeric _k gives 0; PushNotificationTask uses this value as the
            // notification id, so all such messages share id 0.
            return Integer.parseInt(payload.get("_k"));
        } catch (Exception e) {
            return 0;
        }
    }


    @Nullable
    public String getTag() {
        return payload.get("tag");
    }


    @Nullable
    public String getTitle(Context context) {
        String title = payload.get("title");
        if (title == null) {
            try {
                Resources resources = context.getResources();
                // With no title key the app_name string is used; if it can't be found, the
                // exception is swallowed and null is returned.
                title = resources.getText(resources.getIdentifier("app_name", "string", context.getPackageName())).toString();
            } catch (Exception e) {
                // Ignoring on purpose
            }
        }
        return title;
    }

    public boolean isApiSource() {
        Object api = payload.get("_api");
        // Only the exact lowercase string "true" counts, whereas isHidden and isVibrationEnabled
        // use Boolean.valueOf, which ignores case.
        return api != null && api.equals("true");
    }

    public boolean isHidden() {
        return Boolean.valueOf(payload.get("_h"));
    }

    public boolean isPerformed() {
        return performed;
    }

    public boolean isVibrationEnabled(){
        if(payload.get("_vibration")!=null) {
            // Vibration is on when the key is absent; any present value other than "true", in any
            // case, turns it off.
            return Boolean.valueOf(payload.get("_vibration"));
        }else {
            return true;
        }
    }

    public void perform(){
        performed = true;
    }



}
