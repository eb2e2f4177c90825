/*
 * Starts the app from its launcher intent and checks that MainActivity opens as a lobby in tab
 * navigation, with five tabs named in order, and that the button bar is in its logged-out state.
 */
package com.nkdata.android.chessclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.activities.MainActivity;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void launcherOpensLobbyWithFiveTabsAndItsButtons() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

		// setup() takes the activity through create, start and resume, so the action bar and views
		// exist before they are read.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

		ActionBar bar = activity.getActionBar();
		assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
		String[] titles = { "Seeks", "Chat", "Games", "Tournaments", "Events" };
		assertEquals(titles.length, bar.getTabCount());
		for (int i = 0; i < titles.length; i++)
			assertEquals(titles[i], bar.getTabAt(i).getText().toString());

		// Before any login or seek, the seek and login buttons are visible and the remove and
		// logout buttons are gone.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.button_seek).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.button_login).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.button_remove).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.button_logout).getVisibility());
		assertNotNull(activity.findViewById(R.id.pager));
	}
}
