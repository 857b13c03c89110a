/*
 * Drives the app one screen at a time as a single Robolectric test, for at most ten screens. Each
 * round builds the activity named by the next queued intent and lets it settle. It then prints and
 * saves the screen and its dialogs, and clicks through the steps a user would take. settle fills
 * the shared started queue with the activities the screen launches. The loop takes the next screen
 * from the front of that queue, and shot numbers the screenshots in the order they are taken.
 */
package com.mirevex.app;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.mirevex.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: runs it in Robolectric from the manifest's launcher activity with no stored state, against the
 * stand-in servers in stubs/. It follows each activity the app starts, prints each screen's title and visible texts
 * (dialogs too) and saves a PNG of each into target/screens/. It does only the user's and the device's part:
 * Continue on the licence dialog, OK on the permission snackbar and granting the permissions the app asks for.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * Relative to the working directory the test runs in.
     */
    private final File screens = new File("target/screens");
    /**
     * Activity intents caught by settle, in start order. The loop consumes them from the front.
     */
    private final List<Intent> started = new ArrayList<>();
    /**
     * Grows by one per screenshot, giving the files their order prefix.
     */
    private int shot;

    @Test
    public void start() throws Exception {
        // The servers must be up before the first activity is created, since the app may fetch
        // from them as soon as it starts.
        StandInServer.start();
        screens.mkdirs();
        Application app = RuntimeEnvironment.getApplication();
        // the device's part of binding the store stand-in
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Ties the billing bind intent to a real binder from the InAppBillingService class, so the
        // app's bindService call connects instead of failing.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", InAppBillingService.class.getName()), Robolectric.setupService(InAppBillingService.class).onBind(bind));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        // Uses the first activity that answers MAIN/LAUNCHER for this package and gives the intent
        // an explicit component, which the loop needs to load the class.
        Intent next = new Intent(launcher).setClassName(app, found.get(0).activityInfo.name);
        for (int step = 0; next != null && step < 10; step++) {
            // Only intents with a component reach this line, because those without one end the
            // loop below.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // setup runs the activity through create, start, resume and visible before the screen
            // is read.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next).setup();
            Activity activity = controller.get();
            settle(activity);
            if (type.getSimpleName().equals("PermissionSettings")) {
                // The click needs a settled screen, which is why it comes after the first settle.
                activity.findViewById(R.id.snackbar_action).performClick();   // OK on the snackbar shows the boxes
                shadowOf(Looper.getMainLooper()).idle();
            }
            show(activity.getTitle(), activity.getWindow().getDecorView(), type.getSimpleName());
            // Reads every dialog shown so far. Dismissed ones are skipped, so only what is on
            // screen is printed.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (!dialog.isShowing()) continue;
                show("dialog", dialog.getWindow().getDecorView(), type.getSimpleName() + "-dialog");
                // The positive button is pressed only on the splash screen's alert, which is the
                // licence dialog.
                if (dialog instanceof AlertDialog && type.getSimpleName().equals("SplashScreen")) {
                    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();   // Continue
                }
            }
            // Clears the dialog list so the next screen does not print this screen's dialogs
            // again.
            ShadowDialog.reset();
            if (type.getSimpleName().equals("PermissionSettings")) {
                grantAll(controller, activity);
            }
            // The second settle catches activities started by the clicks above.
            settle(activity);
            next = started.isEmpty() ? null : started.remove(0);
            // An implicit intent, such as a browser link, names no class that can be built here,
            // so the walk stops.
            if (next != null && next.getComponent() == null) {
                System.out.println("-> leaves the app: " + next);
                next = null;
            }
        }
    }

    /** The user ticks each permission's box; the device grants what is asked, then the screen resumes. */
    private void grantAll(ActivityController<? extends Activity> controller, Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        // The ids are clicked in this order, and each click can open its own request.
        for (int id : new int[]{R.id.GetAccounts, R.id.ReadPhoneState, R.id.WriteSdCard, R.id.WriteSdCard}) {
            CheckBox box = activity.findViewById(id);
            box.performClick();
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            if (request != null) {
                shadow.grantPermissions(request.requestedPermissions);
                Intent result = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[request.requestedPermissions.length]);
                // dispatchRequestPermissionsResult is not public, so it is called by reflection.
                // It delivers the result to the activity's onRequestPermissionsResult, as the
                // system prompt would.
                ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                        ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, result));
            }
        }
        // Pausing and resuming lets the screen read the new grants in onResume.
        controller.pause().resume();
    }

    /** Lets the main looper and the app's worker threads run until the screen stops changing. */
    private void settle(Activity activity) throws InterruptedException {
        // At most 40 rounds with 100 ms sleeps, so about four seconds of real time for background
        // threads.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = shadowOf(activity.getApplication()).getNextStartedActivity()) != null; ) {
                // the system's permission prompt is the device's part, done in grantAll
                if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) started.add(intent);
            }
            // && binds tighter than ||. So the wait ends as soon as an activity was started, or
            // when the activity is finishing after the sixth round, which gives its finish some
            // time.
            if (!started.isEmpty() || activity.isFinishing() && i > 5) break;
            Thread.sleep(100);
        }
        // Moves the looper clock ahead one second so delayed posts, such as timed redirects, run
        // too.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    private void show(CharSequence title, View root, String name) throws Exception {
        System.out.println("== " + name + ": " + title);
        printTexts(root);
        // A dialog's decor view may not be laid out yet and measure 0 by 0, so 480 by 800 is used
        // as a fallback.
        int width = root.getWidth() > 0 ? root.getWidth() : 480, height = root.getHeight() > 0 ? root.getHeight() : 800;
        if (root.getWidth() == 0) {
            // The width is fixed and the height may grow up to 800. The bitmap then takes the
            // measured height, at least 1, because createBitmap rejects a zero height.
            root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            root.layout(0, 0, width, root.getMeasuredHeight());
            height = Math.max(1, root.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // For example, the third shot of Main is "03-Main.png".
        File file = new File(screens, String.format("%02d-%s.png", ++shot, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot: " + file);
    }

    private void printTexts(View view) {
        // The check repeats at every level, so anything under a hidden parent is skipped as well.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Newlines become spaces so each text prints on one line.
            System.out.println("   " + ((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
