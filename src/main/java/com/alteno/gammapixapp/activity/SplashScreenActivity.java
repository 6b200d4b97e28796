/*
 * Shows a splash layout for one second, then starts the main activity chosen by the build's app
 * variant and finishes itself. A Timer schedules SplashScreenTimerTask, which cancels the timer
 * and calls Launch on the timer's thread; onDestroy cancels the timer too, so leaving early stops
 * the pending launch. onResume and onPause switch UIStateFactory's shared instance on and off with
 * this activity's visibility.
 */
package com.alteno.gammapixapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.alteno.AppConfig;
import com.alteno.gammapix.UIStateFactory;
import com.alteno.gammapixapp.R;

import java.util.Timer;
import java.util.TimerTask;

public class SplashScreenActivity extends Activity
{
	private Timer mTimer;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen);

		mTimer = new Timer();
		mTimer.schedule(new SplashScreenTimerTask(), 1000);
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
		if (mTimer != null)
		{
			mTimer.cancel();
			mTimer = null;
		}

		super.onDestroy();
	}

	protected void Launch()
	{
		try
		{
			// Launch the main activity for this app variant
			Class<?> clss = null;
			// Activities are loaded by class name, so neither variant's class is referenced
			// directly; a missing class is logged and the splash stays on screen without
			// launching.
			if (AppConfig.get().APP_VARIANT.contains("PomodoroApp"))
            {
                clss = Class.forName("com.alteno.pomodoroapp.Activity.MainActivity");
            }
            else
            {
                clss = Class.forName("com.alteno.gammapixapp.activity.GammaPixActivity");
            }
			Intent intentMainActivity = new Intent(SplashScreenActivity.this, clss);
			startActivity(intentMainActivity);

			// End this activity so that it won't show back up again if the user navigates back
			finish();
		}
		catch (ClassNotFoundException e)
		{
			Log.e(getLocalClassName(), e.toString());
			return;
		}
	}

	public class SplashScreenTimerTask extends TimerTask
	{
		@Override
		public void run()
		{
			// Cancelling after the single run ends the timer's thread; mTimer is shared with
			// onDestroy, which does the same if the activity is destroyed first.
			if (mTimer != null)
			{
				mTimer.cancel();
				mTimer = null;
			}

			Launch();
		}
	}
}
