package com.nkdata.android.chessclient;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.activities.MainActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import b21client.Client;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StandInServer;

/**
 * Starts the stand-in server and the app as a user starts it: MainActivity from the launcher intent,
 * which connects and logs in as a guest. The app keeps its state in static fields, so each test
 * starts from the values they hold when the process is new.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LobbyTestBase
{
	protected static StandInServer server;
	protected MainActivity activity;

	@Before
	public void startLobby() throws Exception
	{
		if (server == null)
			server = StandInServer.start(StandInServer.PORT);
		resetApp();
		activity = launch();
		waitFor("guest login", () -> MainActivity.connectionState == MainActivity.ConnectionState.CONNECTED_AS_GUEST);
	}

	@After
	public void closeConnection() throws InterruptedException
	{
		String nick = Client.user == null ? null : Client.user.nickname;
		// As LoginDialogListener does before it drops a connection.
		MainActivity.connectionState = MainActivity.ConnectionState.NOT_CONNECTED;
		if (Client.connection != null)
			Client.connection.disconnect();
		idle();
		// The next test may log in as the same user, which the server refuses while this one is on.
		if (nick != null)
			waitFor("the server to let " + nick + " go", () -> !server.isOnline(nick));
	}

	/** The static state of a new process. */
	protected static void resetApp() throws Exception
	{
		setStatic(MainActivity.class, "connectionStarted", false);
		MainActivity.nickname = "";
		MainActivity.password = "";
		MainActivity.remember = false;
		MainActivity.portIdx = 0;
		MainActivity.seekSent = false;
		MainActivity.loginDialog = null;
		MainActivity.logoutDialog = null;
		MainActivity.alertDialog = null;
		MainActivity.selectedTab = 0;
		Client.failedCount = 0;
		Client.tournamentDialogPending = false;
		Client.tournamentDialog = null;
		Client.isTournamentReady = false;
		Client.isTournamentWindow = false;
		setStatic(Client.class, "activeStatus", -1);
		setStatic(Client.class, "userRetoNum", 0);
	}

	protected static MainActivity launch()
	{
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
	}

	protected static void setStatic(Class<?> c, String name, Object value) throws Exception
	{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Runs what the network threads posted to the main thread. */
	protected static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main thread run until the condition holds, for at most 15 seconds. */
	protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end)
		{
			idle();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		idle();
		assertTrue("timed out waiting for " + what, condition.getAsBoolean());
	}
}
