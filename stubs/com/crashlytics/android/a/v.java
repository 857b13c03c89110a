// Stand-in for Crashlytics Answers' purchase event: plain, b(item name), a(item id), a(success) keep nothing.
package com.crashlytics.android.a;

public class v {
    public v b(String itemName) {
        return this;
    }

    public v a(String itemId) {
        return this;
    }

    public v a(boolean success) {
        return this;
    }
}
