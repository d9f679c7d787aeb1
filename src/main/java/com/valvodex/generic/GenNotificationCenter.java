package com.valvodex.generic;

import java.util.ArrayList;
import java.util.Map;

/** Observers by notification name; each is called on the posting thread, in the order added. */
public class GenNotificationCenter {
    private static final GenNotificationCenter shared = new GenNotificationCenter();

    public interface Observer {
        void onNotification(Notification notification);
    }

    public static class Notification {
        private final String name;
        private final Map<String, ?> userInfo;

        private Notification(String name, Map<String, ?> userInfo) {
            this.name = name;
            this.userInfo = userInfo;
        }

        public String getName() {
            return name;
        }

        /** As posted: a map or null. */
        public Map<String, ?> getUserInfo() {
            return userInfo;
        }
    }

    private static final class Entry {
        final String name;
        final Object sender;
        final Observer observer;

        Entry(String name, Object sender, Observer observer) {
            this.name = name;
            this.sender = sender;
            this.observer = observer;
        }
    }

    private final ArrayList<Entry> entries = new ArrayList<>();

    public static GenNotificationCenter getSharedCenter() {
        return shared;
    }

    /** sender: only notifications of this sender, or of any sender when null. */
    public void addObserver(String name, Object sender, Observer observer) {
        entries.add(new Entry(name, sender, observer));
    }

    /** Removes the observer from every name. */
    public void removeObserver(Observer observer) {
        entries.removeIf(entry -> entry.observer == observer);
    }

    public void postNotification(String name, Object sender, Map<String, ?> userInfo) {
        Notification notification = new Notification(name, userInfo);
        // Observers may add or remove observers while they are called; one removed meanwhile is
        // not called.
        for (Entry entry : new ArrayList<>(entries)) {
            if (entry.name.equals(name) && (entry.sender == null || entry.sender == sender) && entries.contains(entry)) {
                entry.observer.onNotification(notification);
            }
        }
    }
}
