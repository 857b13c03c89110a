package com.mirevex.app;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.android.vending.billing.PurchaseActivity;
import com.mirevex.app.activity.Contact;
import com.mirevex.app.activity.Main;
import com.mirevex.app.activity.Market;
import com.mirevex.app.activity.Settings;
import com.mirevex.app.activity.SleepMode;
import com.mirevex.app.activity.SplashScreen;
import com.mirevex.app.playertype.BackgroundPlayer;
import com.mirevex.app.playertype.MainPlayer;
import com.mirevex.app.playertype.PopupPlayer;
import com.mirevex.app.service.SleepModeService;
import com.mirevex.app.util.FileUtils;
import com.mirevex.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Sleep timer, Settings, Contact, Market, each run from Main's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The app's main preferences, read and changed directly by the tests.
     */
    private final SharedPreferences db = app.getSharedPreferences("DB", 0);

    /** Reaches Main as the other tests do (Run.main: its channel list shown), with a push token stored and consent given. */
    private Main main() throws Exception {
        // The token is stored before Main starts; clearing user data is later expected to keep it.
        db.edit().putString("fcmToken", "token-1").commit();
        Main main = Run.main();
        // Accepts the consent dialog that shows when Main opens.
        dialog().findViewById(R.id.accept).performClick();
        return main;
    }

    /** The activity the app starts next of this type (bounded wait), or null. */
    private Intent next(Class<?> type) throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Empties the started-activity queue and skips activities of other types; the loop
            // waits up to 60 × 50 ms = 3 s in all.
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) return intent;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private <T extends Activity> T open(Activity from, int menuItem, Class<T> type) throws Exception {
        shadowOf(from).clickMenuItem(menuItem);
        // If no activity of that type starts, next returns null and the activity is built without
        // an intent.
        return Robolectric.buildActivity(type, next(type)).setup().get();
    }

    private Dialog dialog() {
        Dialog shown = null;
        // Keeps the last dialog still showing, or null if none is showing.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) shown = d;
        return shown;
    }

    private ServiceController<SleepModeService> setSleepTimer(Main main, String minutes) {
        shadowOf(main).clickMenuItem(R.id.action_sleepmode);
        ((EditText) dialog().findViewById(R.id.closingTime)).setText(minutes);
        // The dialog must close whatever the input was.
        dialog().findViewById(R.id.setButton).performClick();
        assertNull(dialog());
        // Setting a timer always stops SleepModeService first; the new service is started only for
        // valid input, so the method returns null when the input is rejected.
        assertEquals(SleepModeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Intent started = shadowOf(app).getNextStartedService();
        return started == null ? null : Robolectric.buildService(SleepModeService.class, started).create().startCommand(0, 1);
    }

    private void bindStore() {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", InAppBillingService.class.getName()),
                Robolectric.setupService(InAppBillingService.class).onBind(bind));
    }

    private void settle() throws InterruptedException {
        // Idles for about 1 s in all (20 × 50 ms), so that bindings and worker threads finish.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void sleepTimerWarnsInTheLastMinuteThenStopsThePlayersAndSleeps() throws Exception {
        Main main = main();
        // A timer of "1" arrives in the service as the int extra Time = 1.
        ServiceController<SleepModeService> service = setSleepTimer(main, "1");
        assertEquals(1, service.getIntent().getIntExtra("Time", 0));
        assertEquals(app.getString(R.string.sleepmode_message_Ok, "1"), ShadowToast.getTextOfLatestToast());
        int toasts = ShadowToast.shownToastCount();
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.sleepmode_ContentText), shadowOf(notification).getContentText());

        Intent sleep = null;
        // Waits up to 75 s in real time, the one-minute timer plus a margin, for the SleepMode
        // activity.
        for (long end = System.currentTimeMillis() + 75000; sleep == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep = shadowOf(app).getNextStartedActivity();
            Thread.sleep(100);
        }
        // In the last minute a warning is shown at 50, 40, 30, 20 and 10 seconds left, and no
        // other toast.
        for (String seconds : new String[]{"50", "40", "30", "20", "10"}) {
            assertTrue(seconds, ShadowToast.showedToast(app.getString(R.string.sleepmode_message_Alert, seconds)));
        }
        assertEquals(toasts + 5, ShadowToast.shownToastCount());
        assertEquals(SleepMode.class.getName(), sleep.getComponent().getClassName());
        assertTrue((sleep.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Stops the BackgroundPlayer, then the PopupPlayer, then the timer service itself, in that
        // order.
        assertEquals(BackgroundPlayer.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(PopupPlayer.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(SleepModeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Activity sleepMode = Robolectric.buildActivity(SleepMode.class, sleep).setup().get();
        assertNotNull(sleepMode.findViewById(R.id.sleepModeTitle));
    }

    @Test
    public void sleepInputOtherThanPositiveMinutesCancelsAndTappingTheNotificationStopsTheTimer() throws Exception {
        Main main = main();
        // Empty input, text, zero and negative numbers all cancel.
        for (String input : new String[]{"", "ten", "0", "-5"}) {
            assertNull(input, setSleepTimer(main, input));
            assertEquals(input, app.getString(R.string.sleepmode_message_Cancel), ShadowToast.getTextOfLatestToast());
        }
        ServiceController<SleepModeService> service = setSleepTimer(main, "2");
        assertEquals(2, service.getIntent().getIntExtra("Time", 0));
        // Tapping the notification stops the timer.
        shadowOf(service.get()).getLastForegroundNotification().contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SleepModeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Once the service is destroyed, no notification is left.
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void settingsAreHonouredAndClearingUserDataOpensSleepMode() throws Exception {
        Main main = main();
        Settings settings = open(main, R.id.action_settings, Settings.class);
        settle();
        // PlayerFixed makes the player request landscape; UseExternalStorage moves the storage dir
        // to the app's external files dir.
        settings.findViewById(R.id.PlayerFixed).performClick();
        settings.findViewById(R.id.UseExternalStorage).performClick();
        assertEquals(app.getString(R.string.settings_save_Successful), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getExternalFilesDir(null).getAbsolutePath(), FileUtils.getStorageDir(app));
        // Clicks the first channel, which must open a MainPlayer that honours the saved
        // orientation.
        shadowOf((ListView) main.findViewById(R.id.MediaList)).performItemClick(0);
        MainPlayer player = Robolectric.buildActivity(MainPlayer.class, next(MainPlayer.class)).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, player.getRequestedOrientation());

        CheckBox personalize = settings.findViewById(R.id.PersonalizeAds);
        // Ads were accepted in main(), so the box starts shown and checked.
        assertTrue(personalize.isShown() && personalize.isChecked());
        personalize.performClick();
        // Unticking opens the consent dialog; rejecting stores NON_PERSONALIZED.
        dialog().findViewById(R.id.reject).performClick();
        assertFalse(personalize.isChecked());
        assertEquals("NON_PERSONALIZED", app.getSharedPreferences("ConsentInformation", 0).getString("ConsentStatus", ""));

        // The device number is read before clearing so the server can be checked afterwards.
        String deviceNo = String.valueOf(db.getLong("DeviceNo", 0));
        settings.findViewById(R.id.ClearUserData).performClick();
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent sleep = next(SleepMode.class);
        assertTrue((sleep.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Every preference is gone except the push token, and consent is back to UNKNOWN.
        assertEquals("{fcmToken=token-1}", db.getAll().toString());
        assertEquals("UNKNOWN", app.getSharedPreferences("ConsentInformation", 0).getString("ConsentStatus", ""));
        // The server must no longer list this device.
        for (java.util.Map<String, String> device : StandInServer.devices()) assertNotEquals(deviceNo, device.get("DeviceNo"));
    }

    @Test
    public void clearingUserDataKeepsThePreferencesUnlessTheServerAnswersOk() throws Exception {
        Main main = main();
        // A wrong DeviceHash makes the server refuse the clearing.
        db.edit().putString("DeviceHash", "not-this-device").commit();
        Settings settings = open(main, R.id.action_settings, Settings.class);
        settle();
        String before = db.getAll().toString();
        settings.findViewById(R.id.ClearUserData).performClick();
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNull(next(SleepMode.class));
        assertEquals(before, db.getAll().toString());
        // Consent stays as accepted in main().
        assertEquals("PERSONALIZED", app.getSharedPreferences("ConsentInformation", 0).getString("ConsentStatus", ""));
    }

    @Test
    public void contactShowsTheWebsiteLinkAndGoesUp() throws Exception {
        Contact contact = open(main(), R.id.action_contact, Contact.class);
        TextView website = contact.findViewById(R.id.contactWebsite);
        assertEquals(app.getString(R.string.app_website), website.getUrls()[0].getURL());
        website.getUrls()[0].onClick(website);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(app.getString(R.string.app_website), view.getDataString());
        shadowOf(contact).clickMenuItem(android.R.id.home);
        assertTrue(contact.isFinishing());
        // Going up finishes Contact with the left-slide-in animation.
        assertEquals(R.anim.left_slide_in, shadowOf(contact).getPendingTransitionEnterAnimationResourceId());
    }

    @Test
    public void removeAdsPurchaseEndsUnpaid() throws Exception {
        Main main = main();
        // The store is bound before Market opens; without it Market reports billing unavailable
        // and closes.
        bindStore();
        Market market = open(main, R.id.action_market, Market.class);
        settle();
        CheckBox removeAds = market.findViewById(R.id.cb_removeads);
        removeAds.performClick();
        assertFalse(removeAds.isChecked());
        ShadowActivity.IntentForResult buy = shadowOf(market).getNextStartedActivityForResult();
        // The purchase is started for a result with request code 10001.
        assertEquals(10001, buy.requestCode);
        PurchaseActivity store = Robolectric.buildActivity(PurchaseActivity.class, buy.intent).setup().get();
        shadowOf(market).receiveResult(buy.intent, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        settle();
        assertFalse(removeAds.isChecked());
        assertFalse(db.getBoolean("isRemoveAds", false));
        // An unpaid purchase does not restart the app through SplashScreen.
        assertNull(next(SplashScreen.class));
    }

    @Test
    public void marketRefusesAnUnverifiedPurchaseAndClosesWithoutAStore() throws Exception {
        Main main = main();
        Market market = open(main, R.id.action_market, Market.class);
        settle();
        // No store is bound yet, so Market shows the unavailable toast and finishes.
        assertEquals(app.getString(R.string.billing_Unavailable), ShadowToast.getTextOfLatestToast());
        assertTrue(market.isFinishing());

        bindStore();
        InAppBillingService.setOwned(app.getString(R.string.market_item_sku));
        try {
            market = open(main, R.id.action_market, Market.class);
            settle();
            CheckBox removeAds = market.findViewById(R.id.cb_removeads);
            removeAds.performClick();   // the store answers "already owned": the inventory is read again
            settle();
            assertNull(next(PurchaseActivity.class));
            assertFalse(removeAds.isChecked());
            assertFalse(db.getBoolean("isRemoveAds", false));
            assertNull(next(SplashScreen.class));
        } finally {
            // Resets the owned item so that other tests start with nothing owned.
            InAppBillingService.setOwned(null);
        }
    }
}
