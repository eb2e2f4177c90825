// Host for the app: Robolectric stands in for an Android device, which can't be had here. It starts
// MainActivity from the manifest's launcher intent against the game server on this machine (the
// stand-in of stubs.server, started here when none is listening), lets it run a while, visiting
// each lobby tab, prints what the screen shows and saves a picture of the window.
//
//     mvn test -Dtest=StartApp [-Dstart.seconds=30]      (picture: target/lobby.png)
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.activities.MainActivity;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nkdata.android.chessclient.R;

import java.io.FileOutputStream;
import java.net.Socket;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp")
public class StartApp
{
	private static final int[] LISTS = { R.id.list_seeks, R.id.list_messages, R.id.list_games,
		R.id.list_tournaments, R.id.list_events };

	@Test
	public void run() throws Exception
	{
		StandInServer server = null;
		try (Socket s = new Socket("localhost", StandInServer.PORT))
		{
			System.out.println("Using the game server on port " + StandInServer.PORT);
		}
		catch (Exception e)
		{
			server = StandInServer.start(StandInServer.PORT);
		}
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().visible().get();
		ActionBar bar = activity.getActionBar();

		int seconds = Integer.getInteger("start.seconds", 20);
		for (int i = 0; i < bar.getTabCount(); i++)
		{
			bar.selectTab(bar.getTabAt(i));
			run(seconds * 1000 / bar.getTabCount());
			System.out.println("== " + bar.getTabAt(i).getText() + " (" + ((TextView)activity.findViewById(R.id.info)).getText() + ")");
			ListView list = (ListView)activity.findViewById(LISTS[i]);
			ListAdapter adapter = list == null ? null : list.getAdapter();
			for (int row = 0; adapter != null && row < adapter.getCount(); row++)
				System.out.println("  " + text(adapter.getView(row, null, list)));
			if (i == 0)
				picture(activity);
		}

		if (server != null)
			server.stop();
	}

	/** Saves a picture of the window, as the screen shows it now. */
	private static void picture(MainActivity activity) throws Exception
	{
		View window = activity.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(picture);
		window.draw(canvas);
		try (FileOutputStream out = new FileOutputStream("target/lobby.png"))
		{
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/lobby.png");
	}

	/** Lets the app's main thread run for the given time. */
	private static void run(long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** The texts a row shows, in order. */
	private static String text(View view)
	{
		if (view.getVisibility() != View.VISIBLE)
			return "";
		if (view instanceof TextView)
			return ((TextView)view).getText().toString();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++)
		{
			String t = text(((ViewGroup)view).getChildAt(i));
			if (!t.isEmpty())
				sb.append(sb.length() > 0 ? " | " : "").append(t);
		}
		return sb.toString();
	}
}
