/*
 * Declares push and local-notification operations as empty methods, with getToken returning "",
 * for subclasses to override with real behaviour.
 */
package main;

public class PushManagerBase {

    public void configure() {

    }

    public void subscribeToTopic(String topic) {

    }

    public void unsubscribeFromTopic(String topic) {

    }

    public String getToken() {
        return "";
    }

    public void cancelAllLocalNotifications(String tag) {

    }

    public void scheduleLocalNotification(int time, String text, String tag) {

    }

    public void allowLocalNotifications() {

    }

    public void notificationMessageState() {

    }
}
