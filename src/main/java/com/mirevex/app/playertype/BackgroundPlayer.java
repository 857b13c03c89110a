/*
 * Runs media playback as a foreground service with no visible player, driven by the extras of each
 * start intent. Each start posts a notification, replaces any previous player, starts playback
 * through Helper.playMedia and begins polling the stream title every ten seconds on a timer.
 * Progress is broadcast on the backgroundPlayerStatus action with Status values started, playing
 * and stopped. The service stops itself on playback state 4, on a player error, on the stop
 * broadcast sent by tapping the notification, or when the phone starts ringing. onDestroy then
 * releases the player, timers and receivers and broadcasts stopped.
 */
package com.mirevex.app.playertype;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.webkit.URLUtil;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ac;
import com.google.android.exoplayer2.ad;
import com.google.android.exoplayer2.d.a;
import com.google.android.exoplayer2.d.c;
import com.google.android.exoplayer2.d.g;
import com.google.android.exoplayer2.t;
import com.google.android.exoplayer2.upstream.i;
import com.google.android.exoplayer2.v;
import com.mirevex.app.R;
import com.mirevex.app.util.StreamTitleFetcher;
import com.mirevex.app.util.Helper;

import java.util.Timer;
import java.util.TimerTask;

public class BackgroundPlayer extends Service 
{
	/**
	 * Kept as a field so the title thread can rebuild and repost the notification after each
	 * fetch.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private Notification notification;
	private ac player;
	private Timer stopTimer = new Timer();
	private Timer titleTimer = new Timer();
	/**
	 * Set on each start and read by the title thread and by the final broadcast in onDestroy.
	 */
	private String mediaUrl;
	private String mediaNo;
	/**
	 * Static, so other classes can read the media name of the current start.
	 */
	public static String mediaName = "";
	/**
	 * Static and written from the title thread; reset to the app name on each start.
	 */
	public static String fullTitle = "";
    /**
     * Static, so it is shared by every instance of this class; it holds the last phone state seen
     * so that repeated broadcasts of the same state are ignored, and onDestroy resets it.
     */
    private static String lastPhoneState;
    /**
     * Guards the timer so that a tick starts no new fetch thread while one is still running; the
     * thread clears it in its finally block.
     */
    private boolean titleFetching = false;
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
	}

	@SuppressWarnings("deprecation")
	@Override
	public int onStartCommand(final Intent serviceIntent, int flags, int startId) 
	{
		// A null intent does nothing here, and START_NOT_STICKY below asks the system not to
		// recreate the service after it is killed.
		if(serviceIntent != null) 
		{
			mediaNo = serviceIntent.getStringExtra("MediaNo");
			mediaName = serviceIntent.getStringExtra("MediaName");
			mediaUrl = serviceIntent.getStringExtra("MediaUrl");
			String headers = serviceIntent.getStringExtra("Headers");
			String userAgent = serviceIntent.getStringExtra("UserAgent");
			String autoStart = serviceIntent.getStringExtra("AutoStart");
			// A missing AutoStart extra becomes the string "false", which goes to Helper.playMedia
			// as a string.
			autoStart = (autoStart == null ? "false" : autoStart);
			// Until the first fetch completes, the reported title is the app name.
			fullTitle = getString(R.string.app_name);
			Intent intent = new Intent();
            intent.setAction(getPackageName() + ".receiver.backgroundPlayerStatus");
            intent.putExtra("MediaNo", mediaNo);
            intent.putExtra("MediaName", mediaName);
            intent.putExtra("FullTitle", fullTitle);
            intent.putExtra("Status", "started"); 
			// Listeners learn of the start before playback begins; the same action later carries
			// playing and stopped.
			sendBroadcast(intent);
			// Tapping the notification sends BackgroundPlayerStop, which stopReceiver, registered
			// further down, turns into stopService; FLAG_UPDATE_CURRENT reuses any existing
			// PendingIntent with request code 0.
			PendingIntent backgroundPlayerStopIntent = PendingIntent.getBroadcast(this, 0, new Intent(getPackageName() + ".receiver.BackgroundPlayerStop"), PendingIntent.FLAG_UPDATE_CURRENT);
			notificationBuilder = new NotificationCompat.Builder(this, "BackgroundPlayer")
				.setTicker(this.getString(R.string.playerservice_Ticker))
				.setContentTitle(mediaName)
				.setContentText(this.getString(R.string.playerservice_ContentText))
				.setSmallIcon(R.drawable.ic_stat_launcher)
				.setAutoCancel(true)
				.setContentIntent(backgroundPlayerStopIntent)
				.setGroupSummary(true)
				.setWhen(System.currentTimeMillis());
			
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
			{
                // VISIBILITY_PUBLIC shows the full notification on the lock screen.
                notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
			} 
			// On Android O and later the notification's channel must exist before it is posted;
			// calling this on every start reuses the channel when it already exists.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
			{
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				if(notificationManager != null) 
				{
					NotificationChannel notificationChannel = new NotificationChannel("BackgroundPlayer", "Background Player", NotificationManager.IMPORTANCE_MIN);
					notificationManager.createNotificationChannel(notificationChannel);
				}
			}
			
			notification = notificationBuilder.build();
			// FLAG_NO_CLEAR keeps the notification from being removed when the user clears all
			// notifications.
			notification.flags |= Notification.FLAG_NO_CLEAR;
			// Id 1 is reused by the title thread to replace this notification; PopupPlayer uses id
			// 2.
			startForeground(1, notification);
			// A new start replaces the playing media, so the previous player is stopped and released.
			if(player != null)
			{
				player.j();
				player.i();
			}
			i bandwidthMeter = new i();
			a.a_2 videoTrackSelectionFactory = new a.a_2(bandwidthMeter);
			player = com.google.android.exoplayer2.i.a(this, new c(videoTrackSelectionFactory));
			// Only two callbacks act: the one receiving a playback state stops the service on
			// state 4, and the one receiving an ExoPlaybackException stops it on error; the rest
			// are empty.
			player.a(new v.b() 
			{
				@Override
		        public void a(boolean playWhenReady, int playbackState) 
				{
		            switch(playbackState) 
		            {
		                // playback ended
		                case 4:
		                    stopService(new Intent(BackgroundPlayer.this, BackgroundPlayer.class));
		                	break;
		                default:
		                	break;
		            }
		        }
		
		        @Override
		        public void a() 
		        {
		        }
		
		        @Override
		        public void a(ad timeline, Object manifest, int reason) 
		        {
		        }
		
		        @Override
		        public void a(com.google.android.exoplayer2.source.v trackGroups, g trackSelections) 
		        {
		        }
		
		        @Override
		        public void a(boolean isLoading) 
		        {
		        }
		
		        @Override
		        public void a(t playbackParameters) 
		        {
		        }
		
		        @Override
		        public void a(ExoPlaybackException error) 
		        {
                    stopService(new Intent(BackgroundPlayer.this, BackgroundPlayer.class));
		        }
				
		        @Override
		        public void a_(int repeatMode) 
		        {
		        }
		        
		        @Override
		        public void b(boolean shuffleModeEnabled)
		        {
		        }
		        
		        @Override
		        public void b(int position)
		        {
		        }
			});
			// Headers, user agent and the autoStart string go to Helper.playMedia unchanged; a
			// missing extra stays null.
			Helper.playMedia(this, player, mediaUrl, headers, userAgent, autoStart);
			// Replaces any earlier title polling with polling for the new mediaUrl.
			fetchTitle();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(getPackageName() + ".receiver.BackgroundPlayerStop");
			// Registered here and unregistered in onDestroy, each unregister inside its own try
			// block.
			registerReceiver(stopReceiver, intentFilter);
	        IntentFilter phoneStateIntentFilter = new IntentFilter();
	        phoneStateIntentFilter.addAction("android.intent.action.PHONE_STATE");
	        registerReceiver(phoneStateReceiver, phoneStateIntentFilter);			
		}
		// After a kill the system does not recreate the service unless new start intents are
		// pending.
		return Service.START_NOT_STICKY;
	}
	
	/**
	 * Receives the notification's stop broadcast; stopService leads to onDestroy, which does all
	 * the teardown.
	 */
	BroadcastReceiver stopReceiver = new BroadcastReceiver()
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
            context.stopService(new Intent(context, BackgroundPlayer.class));     
	    }
	};
	
    /**
     * Stops the service when the phone starts ringing, reacting only to a change of state: for
     * IDLE, RINGING, RINGING, OFFHOOK the second RINGING is skipped, and only the first one stops
     * the service.
     */
    BroadcastReceiver phoneStateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                String phoneState;
                Bundle extras = intent.getExtras();
                if(extras != null)
                {
                    phoneState = extras.getString(TelephonyManager.EXTRA_STATE);
                    if(phoneState != null && !phoneState.equals(lastPhoneState))
                    {
                        lastPhoneState = phoneState;
                        if(phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING))
                        {
                        	context.stopService(new Intent(context, BackgroundPlayer.class));                            
                        }
                    }
                }
            }
            catch(Exception ex)
            {
                // A failure while reading the extras is printed and ignored, leaving playback
                // running.
                ex.printStackTrace();
            }
        }
    };
	
	/**
	 * Polls the stream title for the current mediaUrl: the task runs at once and then every 10000
	 * ms, and each tick starts at most one worker thread that fetches, re-decodes and broadcasts
	 * the title and reposts the notification.
	 */
	private void fetchTitle()
	{
		// A new start polls for its own media only, on a fresh timer: the previous one may be
		// polling the old URL or already cancelled by a failed fetch.
		if(titleTimer != null)
		{
		    titleTimer.cancel();
		}
		titleTimer = new Timer();
		if(URLUtil.isValidUrl(mediaUrl) && URLUtil.isHttpUrl(mediaUrl) && Patterns.WEB_URL.matcher(mediaUrl).matches())
		{
		    final StreamTitleFetcher fetcher = new StreamTitleFetcher(mediaUrl);
		    titleTimer.schedule(new TimerTask()
		    {
		        @Override
		        public void run()
		        {
		            // A tick that arrives while a fetch is still running is skipped instead of
		            // queued.
		            if(!titleFetching)
                    {
                        titleFetching = true;
                        new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    // An exception from either fetcher call ends polling through
                                    // the catch below.
                                    fetcher.refreshMetadata();
                                    fullTitle = fetcher.getStreamTitle();
                                    if(!fullTitle.equals(""))
                                    {
                                        // Re-decode the raw title bytes, preferring UTF-8 when it yields a shorter string
                                        String title_utf_8 = new String(fullTitle.getBytes("ISO-8859-1"), "UTF-8");
                                        String title_iso_8859_9 = new String(fullTitle.getBytes("ISO-8859-1"), "ISO-8859-9");
                                        // getBytes with ISO-8859-1 turns each char back into one
                                        // byte; if those bytes are UTF-8, decoding shortens the
                                        // string, e.g. the two chars "Ã©" become the one char "é",
                                        // so 1 < 2 picks the UTF-8 form, while an equal length
                                        // falls back to ISO-8859-9, which keeps one char per byte.
                                        if(title_utf_8.length() < fullTitle.length())
                                        {
                                            fullTitle = title_utf_8;
                                        }
                                        else
                                        {
                                            fullTitle = title_iso_8859_9;
                                        }
                                    }
                                    else
                                    {
                                        // An empty title is shown as the Playing string rather
                                        // than left blank.
                                        fullTitle = getString(R.string.playerservice_Playing);
                                    }
                                    // Sent after every successful fetch, even when the title has
                                    // not changed since the last one.
                                    Intent intent = new Intent();
                                    intent.setAction(getPackageName() + ".receiver.backgroundPlayerStatus");
                                    intent.putExtra("MediaNo", mediaNo);
                                    intent.putExtra("MediaName", mediaName);
                                    intent.putExtra("FullTitle", fullTitle);
                                    intent.putExtra("Status", "playing");
                                    // onDestroy clears titleTimer: a stopped service sends no "playing".
                                    if(titleTimer != null)
                                    {
                                        sendBroadcast(intent);
                                    }
                                }
                                catch(Exception | OutOfMemoryError ex)
                                {
                                    // An exception or OutOfMemoryError ends polling: the timer is
                                    // cancelled and cleared, so the finally block skips the
                                    // notification update and no later tick runs until a new start
                                    // calls fetchTitle.
                                    if(titleTimer != null)
                                    {
                                        titleTimer.cancel();
                                        titleTimer = null;
                                    }
                                }
                                finally
                                {
                                    // Calling startForeground again with the same id 1 replaces
                                    // the posted notification, unless the service has stopped
                                    // or stopped polling meanwhile.
                                    if(titleTimer != null)
                                    {
                                        notificationBuilder.setContentText(getString(R.string.playerservice_ContentText));
                                        notification = notificationBuilder.build();
                                        notification.flags |= Notification.FLAG_NO_CLEAR;
                                        startForeground(1, notification);
                                    }
                                    // Cleared last, whether the fetch succeeded or failed, so the
                                    // next tick can start a fetch.
                                    titleFetching = false;
                                }
                            }
                        }).start();
                    }
		        }
		    }, 0 , 10000);	
		}
	}

	@Override
	public IBinder onBind(Intent intent) 
	{
		// Returning null means clients cannot bind; the service is driven only by start intents.
		return null;
	}

	/**
	 * Tears down in order: player, timers, phone-state memory, receivers, foreground notification,
	 * then the stopped broadcast with an empty FullTitle. Clearing titleTimer here makes a fetch
	 * thread that is still running skip its playing broadcast and its notification update.
	 */
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		if(player != null) 
		{
			player.j();
			player.i();
		}	
		if(stopTimer != null)
		{
			stopTimer.cancel();
			stopTimer = null;
		}
		if(titleTimer != null)
		{
			titleTimer.cancel();
			titleTimer = null;
		}
        // Resetting the shared state to "" makes the next instance treat the first phone state it
        // receives as a change.
        if(lastPhoneState != null && !lastPhoneState.equals(""))
        {
            lastPhoneState = "";
        }
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, for example after a start with a null intent; the exception is printed and
        // teardown continues.
        try
        {
			unregisterReceiver(stopReceiver); 
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        try
        {
        	unregisterReceiver(phoneStateReceiver);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }	
		
		// true removes the notification along with the foreground state.
		stopForeground(true);
		
		// Tells listeners that playback ended, with an empty title.
		Intent intent = new Intent();
        intent.setAction(getPackageName() + ".receiver.backgroundPlayerStatus");
        intent.putExtra("MediaNo", mediaNo);
        intent.putExtra("MediaName", mediaName);
        intent.putExtra("FullTitle", "");
        intent.putExtra("Status", "stopped");
		sendBroadcast(intent);
	}
	
}
