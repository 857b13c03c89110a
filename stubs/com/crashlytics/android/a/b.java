// Stand-in for Crashlytics Answers: plain, c() the instance, a(event) logs a purchase event nowhere.
package com.crashlytics.android.a;

public class b {
    private static final b instance = new b();

    public static b c() {
        return instance;
    }

    public void a(v purchaseEvent) {
    }
}
