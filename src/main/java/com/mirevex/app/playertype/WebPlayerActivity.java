/*
 * Shows a media URL in a full-screen WebView with JavaScript on and caching off, optionally
 * sending a custom user agent and extra request headers given as a JSON object string. The
 * activity closes itself when there is no network at start or when loading reports an error, and
 * it blocks link navigation while offline. Pull-to-refresh reloads the page, and the spinner stops
 * when a page finishes loading.
 */
package com.mirevex.app.playertype;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.mirevex.app.R;
import com.mirevex.app.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WebPlayerActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener
{
	private WebView webView;
	private SwipeRefreshLayout swipeRefreshLayout;
    
	@SuppressLint("SetJavaScriptEnabled")
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webplayer);
        Utils.setFullscreen(true, this.getWindow());
        Utils.keepScreenOn(this.getWindow());
        Intent intent = getIntent();
        String mediaUrl = intent.getStringExtra("MediaUrl");
        String headers = intent.getStringExtra("Headers");
        String userAgent = intent.getStringExtra("UserAgent");
        webView = (WebView) findViewById(R.id.webBrowser);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // An empty or missing UserAgent keeps the WebView's default.
        if(userAgent != null && !userAgent.equals(""))
        {
        	webView.getSettings().setUserAgentString(userAgent);
        }
        // Each opening starts with no cache, form data or history; true also deletes the cached
        // files on disk.
        webView.clearCache(true);
        webView.clearFormData();
        webView.clearHistory();
        webView.setScrollbarFadingEnabled(false);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setWebChromeClient(new WebChromeClient());
        // Back walks the page history first; when there is none the key is left to the activity,
        // which closes it.
        webView.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if(keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack())
                {
                    webView.goBack();
                    return true;
                }
                return false;
            }
        });
        webView.setWebViewClient(new WebViewClient() 
        {
        	@Override
        	public void onPageFinished(WebView view, String url) 
        	{ 
                super.onPageFinished(view, url);
                // swipeRefreshLayout is assigned at the end of onCreate, after loading has been
                // started.
                swipeRefreshLayout.setRefreshing(false);
            }
        	
        	@Override
        	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        	{
        		// Any error reported here closes the player after a toast.
        		Toast.makeText(WebPlayerActivity.this, WebPlayerActivity.this.getString(R.string.webplayer_connection_Error), Toast.LENGTH_LONG).show();
        		finish();
        	}
        	
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) 
            {
            	// Returning true cancels the navigation, so links do nothing while offline;
            	// online, false lets the WebView load them itself.
            	return !Utils.isNetworkConnected(WebPlayerActivity.this);
            }
        });
        Map<String, String> headersMap = new HashMap<String, String>();
        if(headers != null && !headers.equals(""))
        {
	        try 
	        {
	            JSONObject headersJson = new JSONObject(headers);
	            // Each key maps to its value's text: {"Referer":"x","Id":5} gives Referer=x and
	            // Id=5. Invalid JSON clears the map, dropping any headers already copied, so the
	            // page loads with none.
	            for(int i = 0; i < headersJson.length(); i++) 
	            {
	            	headersMap.put(headersJson.names().getString(i), headersJson.get(headersJson.names().getString(i)).toString());
	            }
	        } 
	        catch (JSONException ignored)  
	        {
	        	headersMap.clear();
	        }
        }
        // With no network the activity closes without loading; the lines below still run before it
        // goes.
        if(!Utils.isNetworkConnected(this))
        {
        	finish();
        }
        else
        {
            // Headers are sent only when at least one was parsed.
            if(headersMap.size() > 0)
            {
            	webView.loadUrl(mediaUrl, headersMap);
            }
            else
            {
            	webView.loadUrl(mediaUrl);
            }
        }
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
	}
    
	@Override
	protected void onResume()
	{
	    super.onResume();
	    webView.onResume();
	    // Restarts the JavaScript timers that onPause paused.
	    webView.resumeTimers();
	}

    @Override
    protected void onPause()
    {
        super.onPause();
        webView.onPause();
        // pauseTimers pauses timers of every WebView in the process, not only this one, which is
        // why onResume restarts them.
        webView.pauseTimers();
    }
    
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	finish();
    }

	@Override
	public void onRefresh() 
	{
		// The reload's onPageFinished stops the refresh spinner.
		webView.reload();
	}
}
