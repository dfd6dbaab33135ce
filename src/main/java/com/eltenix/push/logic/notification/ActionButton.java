/*
 * Builds one notification button from a JSON object. It reads id, icon, text and activation mode,
 * and picks an ActionType from whichever type key is present. The string stored under that key
 * becomes the action string.
 */
package com.eltenix.push.logic.notification;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionButton {
    private String actionId;
    private String icon;
    private String text;
    private ActionType actionType;
    private String actionString;
    private String activationMode;

    public ActionButton(JSONObject jsonObject) {
        try {
            // optString returns an empty string for a missing key, so these fields hold empty
            // strings rather than null.
            actionId = jsonObject.optString("id");
            icon = jsonObject.optString("icon");
            text = jsonObject.optString("text");

            activationMode = jsonObject.optString("activationMode");
            
            // Type keys are checked in the order URL, SHARE, DEEPLINK, so an object holding both
            // the URL and SHARE keys becomes URL. With none of them, the type and action string
            // stay null.
            if (jsonObject.has(ActionType.URL.getValue())) {
                actionType = ActionType.URL;
            } else if (jsonObject.has(ActionType.SHARE.getValue())) {
                actionType = ActionType.SHARE;
            } else if (jsonObject.has(ActionType.DEEPLINK.getValue())) {
                actionType = ActionType.DEEPLINK;
            }

            if (actionType != null)
                actionString = jsonObject.getString(actionType.getValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getActionString() {
        return actionString;
    }

    public ActionType getActionType() {
        return actionType;
    }

    public String getIcon() {
        return icon;
    }

    public String getId() {
        return actionId;
    }

    public String getText() {
        return text;
    }
    
    public boolean isBackground(){
        // A missing activationMode was read as an empty string, so this returns false. The match
        // ignores case.
        return activationMode.equalsIgnoreCase("background");
    }

    @Override
    public String toString() {
        return "ActionButton{id='" + actionId + "', icon='" + icon + "', text='" + text + "', actionType=" + actionType + ", actionString='" + actionString + "', activationMode=" + activationMode + "}";
    }
}
