/*
 * Stand-in for the OneSignal push service SDK, which can't be had here: its Maven POMs name their
 * aar modules without a type, and its work needs the OneSignal servers and Google Play services.
 * It keeps, for real, what the app hands it (app id, log level, click listeners, in-app triggers,
 * the user's external id and tags) and makes the subscription and user ids at init. No push is
 * received: playNotificationClick plays a tapped notification to the click listeners.
 */
package com.onesignal;

import android.content.Context;

import com.onesignal.debug.LogLevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public final class OneSignal {
    private static final Debug debug = new Debug();
    private static String appId;
    private static Notifications notifications = new Notifications();
    private static InAppMessages inAppMessages = new InAppMessages();
    private static User user = new User();

    private OneSignal() { }

    /** Starts the service for the app; what an earlier start kept is dropped. */
    public static void initWithContext(Context context, String appId) {
        OneSignal.appId = appId;
        notifications = new Notifications();
        inAppMessages = new InAppMessages();
        user = new User();
    }

    public static Debug getDebug() {
        return debug;
    }

    public static Notifications getNotifications() {
        return notifications;
    }

    public static InAppMessages getInAppMessages() {
        return inAppMessages;
    }

    public static User getUser() {
        return user;
    }

    /** Ties this device's user to the app's own user id. */
    public static void login(String externalId) {
        user.externalId = externalId;
    }

    public static void logout() {
        // Only the external id is cleared here; the SDK instead switches to a new anonymous user
        // with no tags.
        user.externalId = null;
    }

    /** Plays a tapped notification, with its launch URL and additional data, to the click listeners. */
    public static void playNotificationClick(String launchURL, JSONObject additionalData) {
        ClickEvent event = new ClickEvent(new Notification(launchURL, additionalData));
        for (ClickListener listener : new ArrayList<>(notifications.clickListeners)) {
            listener.onClick(event);
        }
    }

    public static final class Debug {
        private LogLevel logLevel = LogLevel.WARN;

        public void setLogLevel(LogLevel logLevel) {
            // The level is only stored; unlike the SDK, nothing here logs at it.
            this.logLevel = logLevel;
        }
    }

    public interface ClickListener {
        void onClick(ClickEvent event);
    }

    public static final class Notification {
        private final String launchURL;
        private final JSONObject additionalData;

        Notification(String launchURL, JSONObject additionalData) {
            this.launchURL = launchURL;
            this.additionalData = additionalData;
        }

        public String getLaunchURL() {
            return launchURL;
        }

        public JSONObject getAdditionalData() {
            return additionalData;
        }
    }

    public static final class ClickEvent {
        private final Notification notification;

        ClickEvent(Notification notification) {
            this.notification = notification;
        }

        public Notification getNotification() {
            return notification;
        }
    }

    public static final class Notifications {
        private final List<ClickListener> clickListeners = new ArrayList<>();

        public void addClickListener(ClickListener listener) {
            clickListeners.add(listener);
        }
    }

    public static final class InAppMessages {
        private final Map<String, Object> triggers = new HashMap<>();

        public void addTrigger(String key, String value) {
            triggers.put(key, value);
        }

        public Map<String, Object> getTriggers() {
            return triggers;
        }
    }

    public static final class PushSubscription {
        private final String id = UUID.randomUUID().toString();

        public String getId() {
            return id;
        }
    }

    public static final class User {
        private final String onesignalId = UUID.randomUUID().toString();
        private final PushSubscription pushSubscription = new PushSubscription();
        private final Map<String, String> tags = new HashMap<>();
        private String externalId;

        public String getOnesignalId() {
            return onesignalId;
        }

        public PushSubscription getPushSubscription() {
            return pushSubscription;
        }

        public String getExternalId() {
            return externalId;
        }

        public Map<String, String> getTags() {
            return tags;
        }

        public void addTags(Map<String, String> tags) {
            this.tags.putAll(tags);
        }

        public void removeTags(Collection<String> keys) {
            tags.keySet().removeAll(keys);
        }
    }
}
