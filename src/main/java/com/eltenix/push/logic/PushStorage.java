/*
 * Serializable holder for push state: ids of clicked pushes, queues of saved messages and action
 * ids, and default icon resource ids. Both queues add at the front and remove from the back, so
 * items leave first-in first-out. List accessors re-create a null list, since deserialization
 * leaves a field null when the stream lacks it.
 */
package com.eltenix.push.logic;

import com.eltenix.core.utils.log.CoreLog;
import com.eltenix.push.data.PushMessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;

public class PushStorage implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String NAME = "PS";
    private int smallIcon;
    private int largeIcon;
    private ArrayList<Integer> clickedPushIds = new ArrayList<>();
    private LinkedList<PushMessage> savedPushes = new LinkedList<>();
    private LinkedList<String> actionIds = new LinkedList<>();

    /**
     * Linear scan by int value, so distinct Integer objects holding the same number match.
     */
    public boolean isPushIdExist(Integer id) {
        if (clickedPushIds == null) {
            clickedPushIds = new ArrayList<>();
        }

        CoreLog.d("ElteNix", "PushIds: " + clickedPushIds.toString());

        for (Integer pushId : clickedPushIds) {
            if (pushId.intValue() == id.intValue()) {
                return true;
            }
        }
        return false;
    }

    private void ensureActionList() {
        if (actionIds == null) {
            actionIds = new LinkedList<>();
        }
    }

    private void ensurePushList() {
        if (savedPushes == null) {
            savedPushes = new LinkedList<>();
        }
    }

    /**
     * Relies on isPushIdExist to create the list when null; an id already present is not added
     * twice.
     */
    public void addPushId(Integer id) {
        if (!isPushIdExist(id)) {
            clickedPushIds.add(id);
        }
    }

    public int getLargeIcon() {
        return largeIcon;
    }

    public int getSmallIcon() {
        return smallIcon;
    }

    /**
     * Checks only the action-id queue, not savedPushes.
     */
    public boolean hasStoredNotifications() {
        ensureActionList();

        return actionIds.size() > 0;
    }

    public String popActionId() {
        ensureActionList();

        // Returns the oldest entry: after pushActionId of a then b, the list is [b, a] and this
        // returns a. An empty queue throws NoSuchElementException.
        return actionIds.removeLast();
    }

    public PushMessage popMessage() {
        ensurePushList();

        return savedPushes.removeLast();
    }

    public void pushActionId(String id) {
        ensureActionList();
        // A null id is stored as an empty string, so each call adds exactly one entry.
        if (id != null) {
            actionIds.addFirst(id);
        } else {
            actionIds.addFirst("");
        }
    }

    public void pushMessage(PushMessage message) {
        ensurePushList();

        savedPushes.addFirst(message);
    }

    public void setLargeIcon(int resourceId) {
        largeIcon = resourceId;
    }

    public void setSmallIcon(int resourceId) {
        smallIcon = resourceId;
    }

    @Override
    public String toString() {
        return "PushStorage{, clickedPushes=" + clickedPushIds + ", smallIcon=" + smallIcon + ", largeIcon=" + largeIcon + ", savedPush=" + savedPushes + "}";
    }
}
