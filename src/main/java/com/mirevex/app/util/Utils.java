/*
 * Stateless static helpers for time-zone formatting, hashing, window flags, device accounts,
 * connectivity, running services, dialogs and video thumbnails. getAccountTypeMatch ties the
 * others together: it reads the AccountType string from the "DB" preferences that the splash
 * screen writes. It then hashes each email-like device account name, and the domain part of each,
 * with md5, and reports "1" or "0" for whether any hash appears in that string. No method keeps
 * anything between calls.
 */
package com.mirevex.app.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.util.Patterns;
import android.view.Window;
import android.view.WindowManager;

import com.mirevex.app.R;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

    /**
     * The Calendar is in GMT, but the SimpleDateFormat uses the default time zone, so "Z" yields
     * the device offset. For example, "+0300" becomes "+03:00" and "-0530" becomes "-05:30".
     */
    public static String getTimeZoneOffset() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.ENGLISH);

        String offset = new SimpleDateFormat("Z", Locale.ENGLISH).format(calendar.getTime());

        return offset.substring(0, 3) + ":" + offset.substring(3, 5);
    }

    /**
     * Hashes the bytes of str in the platform default charset and returns 32 lowercase hex
     * characters. Any exception, such as a null str, is printed and returns "".
     */
    public static String md5(String str) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");

            messageDigest.update(str.getBytes());

            byte messageDigestMD5[] = messageDigest.digest();

            StringBuilder hexString = new StringBuilder();

            for (byte aMessageDigestMD5 : messageDigestMD5) {
                // Masking maps the signed byte into 0..255; for example, byte -1 becomes 255,
                // which gives "ff".
                StringBuilder h = new StringBuilder(Integer.toHexString(0xFF & aMessageDigestMD5));

                // Pads single-digit values, so byte 10 gives "0a" rather than "a", keeping every
                // byte at two characters.
                while (h.length() < 2)
                    h.insert(0, "0");

                hexString.append(h);
            }

            return hexString.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Each branch sets one flag and clears the opposite one, so the window never keeps both.
     */
    public static void setFullscreen(boolean status, Window window) {
        if (status) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public static void keepScreenOn(Window window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Returns distinct account names that match the email pattern, in the order AccountManager
     * lists them. The list is empty when no account qualifies.
     */
    public static List<String> getAccountEmails(Context context) {
        List<String> emails = new ArrayList<>();

        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(context).getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                if (!emails.contains(account.name)) {
                    emails.add(account.name);
                }
            }
        }

        return emails;
    }

    public static String getAccountTypeMatch(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("DB", 0);
        String accountType = preferences.getString("AccountType", context.getString(R.string.account_Type));

        List<String> emails = new ArrayList<>();

        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(context).getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                if (!emails.contains(account.name)) {
                    // Duplicate names are skipped, so each address is hashed only once.
                    emails.add(account.name);

                    String md5Match = Utils.md5(account.name.trim());

                    // find() starts at the first '@', so "x@y@z" yields "@y@z" as the domain part.
                    Matcher m = Pattern.compile("@.*?$").matcher(account.name);
                    if (m.find() && (accountType.contains(md5Match) || accountType.contains(Utils.md5(m.group(0).trim())))) {
                        return "1";
                    }
                }
            }
        }

        return "0";
    }

    /**
     * Returns false when the service is unavailable or no network is active.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Compares fully qualified class names against each running service's component and returns
     * true at the first match.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        if (manager != null) {
            List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);

            String serviceClassName = serviceClass.getName();

            for (ActivityManager.RunningServiceInfo service : services) {
                if (serviceClassName.equals(service.service.getClassName())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The negative button is added only when its text is non-null. Either listener may be null, in
     * which case the button only dismisses.
     */
    public static void showConfirmDialog(Context context, String title, String message, String positiveButtonText, DialogInterface.OnClickListener positiveOnClickListener, String negativeButtonText, DialogInterface.OnClickListener negativeOnClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setTitle(title);

        builder.setPositiveButton(positiveButtonText, positiveOnClickListener);

        if (negativeButtonText != null) {
            builder.setNegativeButton(negativeButtonText, negativeOnClickListener);
        }

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Errors are printed and swallowed, so the caller cannot tell whether a thumbnail was written.
     */
    public static void saveVideoThumbnail(String videoPath, String thumbnailPath) {
        try {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            Bitmap thumbnailBitmap;
            try {
                mediaMetadataRetriever.setDataSource(videoPath);

                // A negative time lets the retriever pick a representative frame. A null frame
                // throws below, and nothing is written.
                thumbnailBitmap = mediaMetadataRetriever.getFrameAtTime(-1);
            } finally {
                // The retriever is released even when setDataSource or frame extraction throws.
                mediaMetadataRetriever.release();
            }

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The JPEG is encoded at quality 100 into memory before the file is opened, so a
            // failed encode leaves no file behind.
            thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

            byte[] byteArray = stream.toByteArray();

            // Creates or truncates the file at thumbnailPath; the finally block closes it even
            // when the write fails.
            FileOutputStream fileOutputStream = new FileOutputStream(thumbnailPath);

            try {
                fileOutputStream.write(byteArray);
            } finally {
                fileOutputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
