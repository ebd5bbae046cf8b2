/*
 * Shows the bundled help page in a WebView scrolled to the section named by an optional
 * "helpAnchor" extra, and closes the screen when the action bar's home button is pressed.
 */
package com.solrora.deesha2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.webkit.WebView;

public class ActivityHelp extends Activity
{
	@SuppressLint("NewApi")
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_help );
		
		Thread.setDefaultUncaughtExceptionHandler( new CrashHandler( this ) );
		
		String pageUrl = "file:///android_asset/deesha_help.htm" + ( getIntent().hasExtra( "helpAnchor" ) ? "#" + getIntent().getStringExtra( "helpAnchor" ) : "" );
		WebView myWebView = new WebView( getApplicationContext() );
		// Replaces the layout set just above, so the WebView alone fills the window.
		setContentView( myWebView );
		myWebView.setBackgroundColor( Color.TRANSPARENT );
		myWebView.getSettings().setBuiltInZoomControls( true );
		myWebView.setWebViewClient( new HelpWebViewClient( this ) );
		
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
		{
			getActionBar().setDisplayHomeAsUpEnabled( true );
			// do it now
			myWebView.loadUrl( pageUrl );
		}
		else
		{
			// On older APIs, load the page after a short delay
			Handler handler = new Handler();
			// The load runs 500 ms after onCreate returns.
			handler.postDelayed( new WebViewLoadRunnable( this, myWebView, pageUrl ), 500 );
		}
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		switch( item.getItemId() )
		{
			case android.R.id.home:
			{
				finish();
			}
		}
		// Home finishes the activity, but the value returned is still whatever the superclass
		// reports.
		return super.onOptionsItemSelected( item );
	}
}
