/*
 * Shows the splash layout for one second, then opens GammaPixActivity and finishes. A one-shot
 * Timer runs SplashScreenTimerTask on its own thread, and onDestroy cancels a timer still pending.
 * onResume and onPause activate and deactivate the shared UIStateFactory instance.
 */
package com.alteno.gammapix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.alteno.gammapix.R;
import com.alteno.gammapix.UIStateFactory;

import java.util.Timer;
import java.util.TimerTask;

public class SplashScreenActivity extends Activity
{
	@Nullable private Timer mTimer;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		setContentView( R.layout.splash_screen );

		mTimer = new Timer();
		mTimer.schedule( new SplashScreenTimerTask(), 1000 );
	}

	@Override
	public void onResume()
	{
		super.onResume();
		UIStateFactory.getInstance().activate();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		UIStateFactory.getInstance().deactivate();
	}

	@Override
	public void onDestroy()
	{
		// A splash screen left before the delay launches nothing. The task may be clearing the
		// field on the timer thread, so it is read once.
		final Timer timer = mTimer;
		if( timer != null )
		{
			timer.cancel();
		}
		super.onDestroy();
	}

	protected void Launch()
	{
		startActivity( new Intent( this, GammaPixActivity.class ) );
		finish();
	}

	public class SplashScreenTimerTask extends TimerTask
	{

		@Override
		public void run()
		{
			if( mTimer != null )
			{
				// Cancelling ends the timer's thread after its single task; clearing the field
				// lets onDestroy skip it.
				mTimer.cancel();
				mTimer = null;
			}
			Launch();
		}
	}
}
