/*
 * Turns each incoming message into starts of NotificationService. A non-empty data map is copied
 * key by key into intent extras, guarded by an optional "package"/"packageExists" condition on
 * whether that package is installed. Separately, when remoteMessage.b() is non-null, a second
 * intent is started with fixed defaults and texts taken from its a() and b(). Both parts can run
 * for one message. Any exception is printed and swallowed.
 */
package com.mirevex.app.firebase;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.b;
import com.mirevex.app.service.NotificationService;

import java.util.Map;

public class MessagingService extends FirebaseMessagingService {
    @Override
    public void a(b remoteMessage) {
        try {
            if (remoteMessage.a().size() > 0) {
                Map<String, String> data = remoteMessage.a();

                // Starts as true, so the service runs unless the package condition below fails.
                boolean continueToRunService = true;

                // A map without a "package" key, like an empty one, sets no package condition.
                if (data.get("package") != null && !data.get("package").equals("")) {
                    PackageManager packageManager = getPackageManager();
                    boolean packageIsInstalled;

                    // getPackageInfo throws for a package that is not installed; the catch counts
                    // any exception as not installed.
                    try {
                        packageManager.getPackageInfo(data.get("package"), PackageManager.GET_META_DATA);
                        packageIsInstalled = true;
                    } catch (Exception e) {
                        packageIsInstalled = false;
                    }

                    // The service starts only when "packageExists" matches the installed state:
                    // "false" with the package installed gives false != true, so nothing is shown.
                    // A missing value parses as false.
                    if (Boolean.parseBoolean(data.get("packageExists")) != packageIsInstalled)
                        continueToRunService = false;
                }

                if (continueToRunService) {
                    Intent service = new Intent(this, NotificationService.class);
                    // String extras pass through as-is and are null for absent keys; the boolean
                    // extras below are false unless the value is "true", ignoring case.
                    service.putExtra("setNotificationID", data.get("setNotificationID"));
                    service.putExtra("setTicker", data.get("setTicker"));
                    service.putExtra("setContentIcon", data.get("setContentIcon"));
                    service.putExtra("setContentTitle", data.get("setContentTitle"));
                    service.putExtra("setContentText", data.get("setContentText"));
                    service.putExtra("NoClearEnabled", Boolean.parseBoolean(data.get("NoClearEnabled")));
                    service.putExtra("SoundEnabled", Boolean.parseBoolean(data.get("SoundEnabled")));
                    service.putExtra("VibrationEnabled", Boolean.parseBoolean(data.get("VibrationEnabled")));
                    service.putExtra("openedReport", Boolean.parseBoolean(data.get("openedReport")));
                    service.putExtra("receivedReport", Boolean.parseBoolean(data.get("receivedReport")));
                    service.putExtra("setUri", data.get("setUri"));
                    startService(service);
                }
            }

            // Checked independently of the data branch, so a message with both a data map and this
            // part starts NotificationService twice.
            if (remoteMessage.b() != null) {
                Intent service = new Intent(this, NotificationService.class);
                // Empty ID and icon, sound and vibration on, no reports and setUri "startApp";
                // ticker and title both take the same a() value.
                service.putExtra("setNotificationID", "");
                service.putExtra("setTicker", remoteMessage.b().a());
                service.putExtra("setContentIcon", "");
                service.putExtra("setContentTitle", remoteMessage.b().a());
                service.putExtra("setContentText", remoteMessage.b().b());
                service.putExtra("NoClearEnabled", false);
                service.putExtra("SoundEnabled", true);
                service.putExtra("VibrationEnabled", true);
                service.putExtra("openedReport", false);
                service.putExtra("receivedReport", false);
                service.putExtra("setUri", "startApp");
                startService(service);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
