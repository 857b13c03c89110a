/*
 * Plays media in a small floating overlay window drawn above other apps, run as a foreground
 * service. Each start reads the media name, URL, headers and user agent from the "DB" shared
 * preferences instead of the intent, posts a notification, replaces any previous overlay and
 * player, and starts playback through Helper.playMedia with auto-start on. The overlay is dragged
 * by its drag button and closed by its close button, both shown only while the player controls are
 * visible. Playback state 4, a player error, an empty URL, a missing inflater or the
 * notification's stop broadcast stops the service, while a ringing phone only pauses.
 */
package com.mirevex.app.playertype;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ac;
import com.google.android.exoplayer2.ad;
import com.google.android.exoplayer2.d.a;
import com.google.android.exoplayer2.d.c;
import com.google.android.exoplayer2.d.g;
import com.google.android.exoplayer2.t;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.b;
import com.google.android.exoplayer2.upstream.i;
import com.google.android.exoplayer2.v;
import com.mirevex.app.R;
import com.mirevex.app.util.Helper;

public class PopupPlayer extends Service
{
    /**
     * Replaced on each start and read by the phone-state receiver.
     */
    private ac player;
    /**
     * Kept together with windowManager so that a later start or onDestroy can remove the overlay.
     */
    private View popupView;
    private WindowManager windowManager;
    /**
     * Shared with the drag listener, which moves the window by changing x and y and reapplying
     * these params.
     */
    private WindowManager.LayoutParams layoutParams;
    private ImageButton closeButton;
    private ImageButton dragButton;
    /**
     * Shown in every playback state other than 3 and 4, hidden once state 3 arrives with
     * playWhenReady set.
     */
    private ProgressBar progressBar;
    /**
     * Static last phone state seen, shared by every instance of this class and kept apart from the
     * background player's copy.
     */
    private static String lastPhoneState;
	
	@Override
	@SuppressLint({ "ClickableViewAccessibility" })
	public int onStartCommand(final Intent serviceIntent, int flags, int startId) 
	{
		// Only a non-null intent triggers work; its extras are not read, and a key missing from
		// the preferences reads as the empty string.
		if(serviceIntent != null)
		{
			SharedPreferences sharedPreferences = getSharedPreferences("DB", MODE_PRIVATE);
			String mediaName = sharedPreferences.getString("PopupPlayer_MediaName", "");
			String mediaUrl = sharedPreferences.getString("PopupPlayer_MediaUrl", "");
			String headers = sharedPreferences.getString("PopupPlayer_Headers", "");
			String userAgent = sharedPreferences.getString("PopupPlayer_UserAgent", "");
	        // Tapping the notification sends PopupPlayerStop, which stopReceiver turns into
	        // stopService.
	        PendingIntent popupPlayerStopIntent = PendingIntent.getBroadcast(this, 0, new Intent(getPackageName() + ".receiver.PopupPlayerStop"), PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "PopupPlayer")
				.setContentTitle(mediaName)
				.setContentText(getString(R.string.standoutplayer_NotificationMessage))
				.setSmallIcon(R.drawable.ic_stat_launcher)
				.setAutoCancel(true)
				.setContentIntent(popupPlayerStopIntent)
				.setGroupSummary(true)
				.setWhen(System.currentTimeMillis());
			
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
			{
                // VISIBILITY_PUBLIC shows the full notification on the lock screen.
                notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
			} 
			// On Android O and later the channel must exist before the notification is posted; an
			// existing channel with the same id is reused.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
			{
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				if(notificationManager != null) 
				{
					NotificationChannel notificationChannel = new NotificationChannel("PopupPlayer", "Popup Player", NotificationManager.IMPORTANCE_MIN);
					notificationManager.createNotificationChannel(notificationChannel);
				}
			}
			
			Notification notification = notificationBuilder.build();
			notification.flags |= Notification.FLAG_NO_CLEAR;
			// Id 2 differs from the background player's id 1, so the two notifications do not
			// replace each other.
			startForeground(2, notification);
	        
	        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        	// Without an inflater no overlay can be built, and the else branch stops the service.
        	if(layoutInflater != null)
        	{
		        // A new start replaces the overlay of the previous one.
		        if(windowManager != null && popupView != null)
		        {
		        	windowManager.removeView(popupView);
		        }
		        popupView = layoutInflater.inflate(R.layout.popup_player, null);
		        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);	
		        int layoutType;
		        
		        // Android O and later need TYPE_APPLICATION_OVERLAY for windows over other apps,
		        // older versions TYPE_SYSTEM_ALERT; addView below throws if the app may not draw
		        // over other apps.
		        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		        {
		            layoutType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		        }
		        else
		        {
		            layoutType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		        }
		        // FLAG_NOT_FOCUSABLE keeps key input, such as the back key, going to whatever is
		        // behind the overlay, while touches on the overlay still reach it.
		        layoutParams = new WindowManager.LayoutParams(
		    			WindowManager.LayoutParams.WRAP_CONTENT, 
		    			WindowManager.LayoutParams.WRAP_CONTENT, 
		    			layoutType, 
		    			WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, 
		    			PixelFormat.TRANSLUCENT
		    	);	        
		    	// TOP|START makes x and y offsets from the top-left corner, which the drag
		    	// listener relies on; the window starts 5 px in from each edge.
		    	layoutParams.gravity = Gravity.TOP | Gravity.START;        
		        layoutParams.x = 5;
		        layoutParams.y = 5;
		        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		        // Width is two thirds of the shorter screen side, so it is the same in both
		        // orientations: 1080 x 1920 gives 1080 * 2 / 3 = 720 px either way; height follows
		        // the content.
		        if(displayMetrics.widthPixels > displayMetrics.heightPixels)
		        {
		        	layoutParams.width = displayMetrics.heightPixels * 2/3; 
		        }
		        else
		        {
		        	layoutParams.width = displayMetrics.widthPixels * 2/3; 
		        }
		        
		        // The overlay is added before the URL is checked, so an empty URL still shows it
		        // until onDestroy removes it.
		        windowManager.addView(popupView, layoutParams);
		        
		        closeButton = (ImageButton) popupView.findViewById(R.id.closeButton);
		    	// Closing goes through stopService, so onDestroy does all the cleanup.
		    	closeButton.setOnClickListener(new View.OnClickListener() 
		    	{
		            @Override
		            public void onClick(View view) 
		            {
		                stopService(new Intent(PopupPlayer.this, PopupPlayer.class));
		            }
		        }); 
		    	
		        dragButton = (ImageButton) popupView.findViewById(R.id.dragButton);
		    	// Moves the window by the finger's travel since touch-down, using raw screen
		    	// coordinates so the window's own motion does not skew the delta: x 5 and touch
		    	// 100 at down, touch 160 on move, gives x = 5 + 60 = 65.
		    	dragButton.setOnTouchListener(new View.OnTouchListener() 
		    	{
		            private int startLayoutX;
		            private int startLayoutY;
		            private float startTouchX;
		            private float startTouchY;
		        
		            @Override
		            public boolean onTouch(View v, MotionEvent event) 
		            {
		                switch (event.getAction()) 
		                {
		                    case MotionEvent.ACTION_DOWN: 
		                    	startLayoutX = layoutParams.x;
		                    	startLayoutY = layoutParams.y;
		                    	startTouchX = event.getRawX();
		                    	startTouchY = event.getRawY();
		                    	// Consuming ACTION_DOWN is what lets the following MOVE and UP
		                    	// events reach this listener.
		                    	return true;
		                    case MotionEvent.ACTION_MOVE: 
		                    	layoutParams.x = startLayoutX + (int) (event.getRawX() - startTouchX);
		                    	layoutParams.y = startLayoutY + (int) (event.getRawY() - startTouchY);
		                        windowManager.updateViewLayout(popupView, layoutParams);
		                        return true;
		                    case MotionEvent.ACTION_UP:
		                        return true;
		                }
		                // Other actions, such as ACTION_CANCEL, are not consumed.
		                return false;
		            }
		        });
		    	
		    	// An empty URL, including one never saved, stops the service after the buttons
		    	// have already been wired.
		    	if(mediaUrl.equals(""))
			    {
			    	stopService(new Intent(PopupPlayer.this, PopupPlayer.class));      
			    }
			    else
			    { 
			    	progressBar = (ProgressBar) popupView.findViewById(R.id.progressBar);
			        PlayerView playerView = (PlayerView) popupView.findViewById(R.id.playerView);
			        playerView.requestFocus();
			        // Ties the close and drag buttons to the player controls: they appear with the
			        // controls and are removed from layout with GONE when the controls hide.
			        playerView.setControllerVisibilityListener(new b.b_2()
			        {
			            @Override
			            public void a(int visibility) 
			            {
			                if(visibility == View.VISIBLE)
			                {
			                    closeButton.setVisibility(View.VISIBLE);
			                    dragButton.setVisibility(View.VISIBLE);
			                }
			                else
			                {
			                    closeButton.setVisibility(View.GONE);
			                    dragButton.setVisibility(View.GONE);
			                }
			            }
			        });
			        // The previous start's player is stopped and released before it is replaced.
			        if(player != null)
			        {
			        	player.j();
			        	player.i();
			        }
			        i bandwidthMeter = new i();
			       	a.a_2 videoTrackSelectionFactory = new a.a_2(bandwidthMeter);
			       	player = com.google.android.exoplayer2.i.a(this, new c(videoTrackSelectionFactory));
			    	// State 3 hides the progress bar only when playWhenReady is set, state 4 stops
			    	// the service, and any other state shows the bar again; the callback receiving
			    	// an ExoPlaybackException stops the service.
			    	player.a(new v.b()
			        {
			        	@Override
				        public void a(boolean playWhenReady, int playbackState) 
				        {
				            switch(playbackState) 
				            {
				                // ready to play
				                case 3:
				                    if(playWhenReady) 
				                    {
				                    	progressBar.setVisibility(View.GONE);
				                    }
				                	break;
				                // playback ended
				                case 4:
				                    stopService(new Intent(PopupPlayer.this, PopupPlayer.class));
				                	break;
				                default:
				                	progressBar.setVisibility(View.VISIBLE);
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
		                	stopService(new Intent(PopupPlayer.this, PopupPlayer.class));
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
			        playerView.setPlayer(player);
			        // Unlike the background player, auto-start is always the string "true" here.
			        Helper.playMedia(this, player, mediaUrl, headers, userAgent, "true");
			    }
        	}
        	else
        	{
        		stopService(new Intent(PopupPlayer.this, PopupPlayer.class));
        	}
            // Registered on every start, including the paths that called stopService above;
            // onDestroy unregisters both, each inside its own try block.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(getPackageName() + ".receiver.PopupPlayerStop");
            registerReceiver(stopReceiver, intentFilter);
	        IntentFilter phoneStateIntentFilter = new IntentFilter();
	        phoneStateIntentFilter.addAction("android.intent.action.PHONE_STATE");
	        registerReceiver(phoneStateReceiver, phoneStateIntentFilter);	        		
	    }	    
	    return Service.START_NOT_STICKY;
	}
	
	BroadcastReceiver stopReceiver = new BroadcastReceiver()
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
            context.stopService(new Intent(context, PopupPlayer.class));	    		
	    }
	};
	
    /**
     * On a change to RINGING this receiver does not stop the service: when player.e() returns true
     * it calls a(false) on the player and shows the player_Paused toast. Repeats of the same state
     * are skipped by comparing with lastPhoneState.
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
                if (extras != null)
                {
                    phoneState = extras.getString(TelephonyManager.EXTRA_STATE);
                    if (phoneState != null && !phoneState.equals(lastPhoneState))
                    {
                        lastPhoneState = phoneState;
                        if(phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING))
                        {
                            if(player != null && player.e())
                            {
                            	player.a(false);                              
                                Toast.makeText(context, context.getString(R.string.player_Paused), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            } 
            catch(Exception ex)
            {
                // A failure while reading the extras is printed and ignored.
                ex.printStackTrace();
            }
        }
    };
    
	@Override
	public IBinder onBind(Intent intent) 
	{
		// Returning null means clients cannot bind; the service is driven only by start intents.
		return null;
	}

	/**
	 * Releases the player, removes the overlay, resets the phone-state memory, unregisters both
	 * receivers and removes the notification; no status broadcast is sent. The overlay is removed
	 * only when one was added, so a start that lacked an inflater skips removeView.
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
		if(windowManager != null && popupView != null)
	    {
        	windowManager.removeView(popupView);
	    }
        // Resetting the shared state to "" makes the next instance treat the first phone state it
        // receives as a change.
        if(lastPhoneState != null && !lastPhoneState.equals(""))
        {
            lastPhoneState = "";
        }
        try
        {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered; the exception is printed and teardown continues.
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
	}
}
