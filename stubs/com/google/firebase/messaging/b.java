// Stand-in for Firebase Messaging's message: a() the data map, b() the notification part or null.
package com.google.firebase.messaging;

import java.util.Map;

public class b {
    private final Map<String, String> data;
    private final a notification;

    b(Map<String, String> data, a notification) {
        this.data = data;
        this.notification = notification;
    }

    public Map<String, String> a() {
        return data;
    }

    public a b() {
        return notification;
    }

    // the notification part: a() title, b() body
    public static class a {
        private final String title, body;

        a(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String a() {
            return title;
        }

        public String b() {
            return body;
        }
    }
}
