/*
 * Stateless static helpers: resolving a link against a base URL, formatting the current local
 * time, building a com.google.android.exoplayer2 media source chosen from the URL's scheme and
 * extension and handing it to a player, building an AdMob request that honours non-personalized
 * consent, and showing a consent dialog that records the choice and then calls back. No method
 * depends on another being called first.
 */
package com.mirevex.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.exoplayer2.ac;
import com.google.android.exoplayer2.source.a_2;
import com.google.android.exoplayer2.upstream.m;
import com.google.android.exoplayer2.util.y;
import com.google.android.gms.ads.AdRequest;
import com.mirevex.app.R;
import com.mirevex.app.adapter.AdProviderAdapter;
import com.mirevex.app.adapter.AdProviderItem;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Helper {
    public static String resolveUrl(String baseUrl, String relativeLink) {
        if (relativeLink==null || relativeLink.equals("")) {
            return "error";
        }
        if (relativeLink.startsWith("http://") || relativeLink.startsWith("https://")) {
            return relativeLink;
        }

        try {
            URL base = new URL(baseUrl);

            String simpleBase = base.getProtocol()+"://"+base.getHost();
            if (base.getPort() > 0)
                simpleBase += ":"+base.getPort();

            if (!relativeLink.startsWith("/")) {
                String path = base.getPath();
                // Keeps the base path up to and including its last slash, so "/a/b.html" becomes
                // "/a/".
                int startPos = path.lastIndexOf("/");
                path = path.substring(0, startPos + 1) + relativeLink;
                relativeLink = simpleBase + new File(path).getCanonicalPath();
            } else {
                // A link starting with "/" is rooted at the host, and the base path is ignored.
                // One starting with "//" names its own host and takes only the base's scheme.
                relativeLink = (relativeLink.startsWith("//") ? base.getProtocol() + ":" : simpleBase) + relativeLink;
            }

            return relativeLink;
        } catch (Exception e) {
            e.printStackTrace();
            return "error";
        }
    }

    public static String currentTimestamp() {
        // A new SimpleDateFormat is built per call because the class is not thread-safe; the
        // output uses the device's default time zone and locale.
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
        return format.format(new Date());
    }

    /**
     * The scheme picks the data source factory: "http" (which also matches https) uses m with the
     * user agent and optional JSON headers, "rtmp" uses c.a.b, and anything else uses k with the
     * context and user agent. The URL text then picks HLS, DASH or the default source builder. url
     * and autoPlay must be non-null.
     */
    public static void playMedia(Context context, ac player, String url, String headers, String userAgentString, String autoPlay) {
        a_2 mediaSource;
        // A null or empty user agent is replaced by y.a built from the app name.
        if (userAgentString == null || userAgentString.equals(""))
            userAgentString = y.a(context, context.getString(R.string.app_name));

        if (url.startsWith("http")) {
            m mediaDataSourceFactory = new m(userAgentString);

            // Extra request headers from JSON; Range and User-Agent are left out
            if (headers != null && !headers.equals("")) {
                try {
                    JSONObject mHeaders = new JSONObject(headers);
                    // Names are compared lowercased, so {"Referer":"x","RANGE":"bytes=0-"} adds
                    // only Referer; values go through toString(), so numbers are sent as text.
                    // Malformed JSON fails in the constructor and is caught, so playback goes on
                    // with no extra headers.
                    for (int i = 0; i < mHeaders.length(); i++) {
                        if (!mHeaders.names().getString(i).toLowerCase(Locale.ENGLISH).equals("range") && !mHeaders.names().getString(i).toLowerCase(Locale.ENGLISH).equals("user-agent"))
                            mediaDataSourceFactory.c().a(mHeaders.names().getString(i), mHeaders.get(mHeaders.names().getString(i)).toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Checks run in order on substrings, so a URL containing both ".m3u8" and ".mpd" goes
            // to HLS; "/hls/" counts only in this http branch.
            if (url.contains(".m3u8") || url.contains("/hls/"))
                mediaSource = new com.google.android.exoplayer2.source.hls.j.a(mediaDataSourceFactory).a(Uri.parse(url));
            else if (url.contains(".mpd"))
                mediaSource = new com.google.android.exoplayer2.source.dash.c.c_2(
                        new com.google.android.exoplayer2.source.dash.f.a(mediaDataSourceFactory), mediaDataSourceFactory).a(Uri.parse(url));
            else
                mediaSource = new com.google.android.exoplayer2.source.j.a(mediaDataSourceFactory).a(Uri.parse(url));
        } else if (url.startsWith("rtmp")) {
            // RTMP URLs always use the default source builder, with no headers or user agent
            // applied.
            com.google.android.exoplayer2.c.a.b dataSourceFactory = new com.google.android.exoplayer2.c.a.b();
            mediaSource = new com.google.android.exoplayer2.source.j.a(dataSourceFactory).a(Uri.parse(url));
        } else {
            // Any other scheme, including a path without one, ends up here; HLS is recognised only
            // by ".m3u8".
            com.google.android.exoplayer2.upstream.k dataSourceFactory = new com.google.android.exoplayer2.upstream.k(context, userAgentString);

            if (url.contains(".m3u8"))
                mediaSource = new com.google.android.exoplayer2.source.hls.j.a(dataSourceFactory).a(Uri.parse(url));
            else if (url.contains(".mpd"))
                mediaSource = new com.google.android.exoplayer2.source.dash.c.c_2(
                        new com.google.android.exoplayer2.source.dash.f.a(dataSourceFactory), dataSourceFactory).a(Uri.parse(url));
            else
                mediaSource = new com.google.android.exoplayer2.source.j.a(dataSourceFactory).a(Uri.parse(url));
        }

        player.a(mediaSource);

        // Only the exact string "true" starts playback; "TRUE" or "1" leave the player prepared
        // but not playing.
        if (autoPlay.equals("true"))
            player.a(true);
    }

    /**
     * Only NON_PERSONALIZED adds the "npa"="1" extra through AdMobAdapter; every other status gets
     * a plain request.
     */
    public static AdRequest buildAdRequest(Context context) {
        if (ConsentInformation.getInstance(context).f() == ConsentStatus.NON_PERSONALIZED) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            return new AdRequest.a()
                    .a(AdMobAdapter.class, extras)
                    .a();
        }

        return new AdRequest.a().a();
    }

    /**
     * Shows a non-cancelable dialog in which accept records PERSONALIZED and reject records
     * NON_PERSONALIZED; each dismisses the dialog and then calls callback with an empty Message.
     * Details and back only swap between the consent form and the provider list inside the same
     * dialog, and tapping a provider opens its privacy policy URL.
     */
    public static void showConsentDialog(final Activity activity, List<AdProvider> adProviders, final ConsentInformation consentInformation, final Handler.Callback callback) {
        final List<AdProviderItem> adProviderItems = new ArrayList<>();

        for (AdProvider provider : adProviders)
            adProviderItems.add(new AdProviderItem(provider.a(), provider.b(), provider.c()));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setView(R.layout.dialog_admob_consentform);
        final AlertDialog dialog = builder.create();
        // The dialog's views exist only after show() inflates the layout, so the lookups below
        // must come after this call.
        dialog.show();

        final LinearLayout consentFormLayout = dialog.findViewById(R.id.adMobConsentForm);
        final RelativeLayout providerLayout = dialog.findViewById(R.id.adMobProviderLayout);
        final ListView providerList = dialog.findViewById(R.id.adProviders);
        Button acceptButton = dialog.findViewById(R.id.accept);
        Button backButton = dialog.findViewById(R.id.back);
        Button rejectButton = dialog.findViewById(R.id.reject);
        TextView detailsView = dialog.findViewById(R.id.details);

        // The layout must contain all seven views; if one is missing, the dialog stays on screen
        // with no listeners and callback is never called.
        if (consentFormLayout == null || providerLayout == null || providerList == null || acceptButton == null
                || backButton == null || rejectButton == null || detailsView == null)
            return;

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                consentInformation.setConsentStatus(ConsentStatus.PERSONALIZED);
                callback.handleMessage(new Message());
            }
        });

        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                consentInformation.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                callback.handleMessage(new Message());
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                consentFormLayout.setVisibility(View.VISIBLE);
                providerLayout.setVisibility(View.GONE);
            }
        });

        detailsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                consentFormLayout.setVisibility(View.GONE);
                providerLayout.setVisibility(View.VISIBLE);
            }
        });

        // The adapter gets the same list that the click handler indexes, so position maps directly
        // to the tapped provider.
        providerList.setAdapter(new AdProviderAdapter(activity, adProviderItems));

        providerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(adProviderItems.get(position).getPrivacyPolicyUrl()));
                activity.startActivity(browserIntent);
            }
        });
    }
}
