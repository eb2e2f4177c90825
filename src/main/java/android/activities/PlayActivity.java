/*
 * Shows a running game as two swipeable pages, the board fragment and the chat fragment, and keeps
 * them in step with the action bar tabs: a page swipe selects the matching tab, and a tab tap
 * moves the pager. Static fields hold the current activity, its pager adapter, both fragments and
 * one shared message dialog, so the static helpers alert, clearChat and forceToGraph can be called
 * without an activity reference. Those helpers depend on onCreate having run, because they read
 * fields that only onCreate fills. The menu button, the back key and onBackPressed all lead to
 * backToGraph, which checks Client's active status before it leaves for MainActivity.
 */
package android.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.dialogs.DrawDialog;
import android.dialogs.RematchDialog;
import android.dialogs.ResignDialog;
import android.fragments.ChatFragment;
import android.fragments.PlayFragment;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import b21.util.LogSystem;
import b21.util.Util;

import b21client.Client;
import b21client.GameManager;

import b21db.chessboard.ChessBoard2D;

import com.nkdata.android.chessclient.R;

public class PlayActivity extends FragmentActivity implements ActionBar.TabListener {
	
	/**
	 * Set in onCreate. forceToGraph uses it to start MainActivity from static code.
	 */
	public static PlayActivity playActivity;
	/**
	 * Replaced on every onCreate. Its context is the activity that built it, and backToGraph and
	 * forceToGraph use that context for their intents.
	 */
	public static PlayPagerAdapter playPagerAdapter;
	
	ViewPager mViewPager;
	/**
	 * Label of the first tab, returned by getPageTitle(0). The tab text is read only when onCreate
	 * adds the tabs, so a later change does not relabel tabs that already exist.
	 */
	public static String gameTitle = "";
	/**
	 * Built once when the class loads and handed out by getItem for every adapter, so each
	 * PlayActivity instance reuses these same fragment objects.
	 */
	public static PlayFragment playFragment = new PlayFragment();
	public static ChatFragment chatFragment = new ChatFragment();
	/**
	 * One dialog that alert() fills with a new message each time it is shown. It stays null until
	 * onCreate reaches the point where it builds it.
	 */
	public static AlertDialog alertDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A failure anywhere in setup is logged and the remaining steps are skipped. For example,
		// if the exception comes before the dialog is built, alertDialog is not replaced by this
		// instance.
		try {
			super.onCreate(savedInstanceState);
			
			setContentView(R.layout.activity_play);
			
			// Must be assigned before anything calls forceToGraph.
			playActivity = this;
			
			playPagerAdapter = new PlayPagerAdapter(getSupportFragmentManager(), this);
			
			final ActionBar actionBar = getActionBar();
			
			// DISPLAY_SHOW_CUSTOM is what makes the action_bar_play layout visible, and tab
			// navigation is switched on for the loop below.
			actionBar.setCustomView(R.layout.action_bar_play);  
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			actionBar.setDisplayOptions(
		            ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
			
			//hide the home icon
			 View home = findViewById(android.R.id.home);
	            ((View) home.getParent()).setVisibility(View.GONE);
			
			mViewPager = (ViewPager) findViewById(R.id.pager_play);
			mViewPager.setAdapter(playPagerAdapter);
			// This is half of the two-way sync. onTabSelected does the reverse, moving the pager
			// when a tab is chosen.
			mViewPager
            .setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                	actionBar.setSelectedNavigationItem(position);
                }
            });

			// For each of the sections in the app, add a tab to the action bar.
			for (int i = 0; i < playPagerAdapter.getCount(); i++) {
				// Create a tab with text corresponding to the page title defined by
				// the adapter. Also specify this Activity object, which implements
				// the TabListener interface, as the listener for when this tab is
				// selected.
				actionBar.addTab(actionBar.newTab().setText(playPagerAdapter.getPageTitle(i)).setTabListener(this));
			}
			
			// The menu button behaves like the back key and goes through backToGraph with the same
			// status check.
			final Button backButton = (Button) findViewById(R.id.button_menu);
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					backToGraph();
				}
			});
			
			// A new options dialog is built on every click rather than reused.
			final Button settingsButton = (Button) findViewById(R.id.button_settings);
			settingsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog alert = openGameOptions();
					alert.show();
				}
			});
			
			// Because the dialog is not cancelable, the back key cannot close it, so only OK does.
			// The OK handler is empty because the button press already dismisses the dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("").setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			alertDialog = builder.create();
			
		} catch (Exception e) {
			LogSystem.exception("Error onCreate PlayActivity", e);
		}
	}
	
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * The list entries are matched by index in the listener: 0 is draw, 1 is resign, 2 is again
	 * (rematch), 3 is settings. Each of the first three opens its dialog only when its condition
	 * holds; otherwise it shows a message through alert.
	 */
	private final AlertDialog openGameOptions() {
		final CharSequence[] items = {
				getString(R.string.game_option_draw),
				getString(R.string.game_option_resign), 
				getString(R.string.game_option_again),
				getString(R.string.game_options)};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		        if (item == 0) {
		        	// The counter is raised each time the draw dialog is opened. With a limit of
		        	// N, the (N+1)th choice shows game_message_20 instead of the dialog.
		        	if (ChessBoard2D.isMyMove() && GameManager.drawCounter < GameManager.DRAW_OFFER_LIMIT) {
		        		GameManager.drawCounter++;
		        		DrawDialog dd = new DrawDialog();
		        		dd.show(getFragmentManager(), "dialog_draw");
		        	}
		        	else PlayActivity.alert(Util.getString(R.string.game_message_20));
		        } else if (item == 1) {
		        	// Resigning is allowed only in active status 1 or 4, the same statuses in
		        	// which backToGraph refuses to leave.
		        	if (Client.getActiveStatus() == 1 || Client.getActiveStatus() == 4) {
		        		ResignDialog rd = new ResignDialog();
		        		rd.show(getFragmentManager(), "dialog_resign");
		        	}
		        	else PlayActivity.alert(Util.getString(R.string.game_message_21));
		        } else if (item == 2) {
		        	// A rematch is offered only when the active status is 2.
		        	if (Client.getActiveStatus() == 2) {
		        		RematchDialog rd = new RematchDialog();
		        		rd.show(getFragmentManager(), "dialog_rematch");
		        	}
		        	else PlayActivity.alert(Util.getString(R.string.game_message_18));
		        } else if (item == 3) {
		        	Intent intent = new Intent(mViewPager.getContext(), SettingsActivity.class);
		 			startActivity(intent);
		        }
		        // Closes the list after any choice, including the ones that opened another dialog.
		        dialog.dismiss();
		    }
		});
		
		// The close button needs no action, because pressing an AlertDialog button dismisses the
		// dialog.
		builder.setPositiveButton(R.string.game_option_close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            } 
       });
		
		return builder.create();
	}
	
	/**
	 * Does nothing until onCreate has built the shared dialog. Any exception from setMessage or
	 * show is caught and dropped, so callers never see it.
	 */
	public static void alert (String msg) {
		try {
			if (alertDialog != null) {
				alertDialog.setMessage(msg);
				alertDialog.show(); 
			}
		}
		catch (Exception e) {
			
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        boolean handled = false;
        // Only the first back-key event is consumed here. Repeated events go to super.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
        	backToGraph();
        	handled = true;
        }
        if (!handled) handled = super.onKeyDown(keyCode, event);
        return handled;
    }
	
	@Override
	public void onBackPressed() {
		backToGraph();
	}
	
	/**
	 * ChatFragment.adapter is null until the chat fragment sets it. When it exists, its messages
	 * are removed and the list is redrawn.
	 */
	public static void clearChat() {
		if (ChatFragment.adapter != null) {
			ChatFragment.adapter.clear();
			ChatFragment.adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * In status 1 or 4 the user stays on this screen and gets game_message_18. Otherwise the
	 * status is set to 0 and the packet is sent only when setActiveStatus returns true. In both
	 * cases the chat is cleared and MainActivity is started. If MainActivity is already in the
	 * task, CLEAR_TOP finishes the activities above it, including this one.
	 */
	public void backToGraph() {
		if (Client.getActiveStatus() == 1 ||
			Client.getActiveStatus() == 4) {
			PlayActivity.alert(Util.getString(R.string.game_message_18));
		}
		else {
			if (Client.setActiveStatus(0)) {
				Client.packetProducer.sendBackToGraph();
			}
			clearChat();
			final Intent intent = new Intent(playPagerAdapter.context, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}
	
	/**
	 * Leaves for MainActivity the same way backToGraph does, but without the status check and
	 * without sending a packet. It is static, so it uses playActivity and playPagerAdapter, and
	 * both must already be set by onCreate.
	 */
	public static void forceToGraph() {
		clearChat();
		final Intent intent = new Intent(playPagerAdapter.context, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		playActivity.startActivity(intent);
	}

	/**
	 * Has exactly two pages: index 0 is the board and index 1 is the chat.
	 */
	public static class PlayPagerAdapter extends FragmentPagerAdapter {
		
		Context context = null;
		
		public PlayPagerAdapter(FragmentManager fm, Context nContext) {
			super(fm);
			context = nContext;
		}
		
		@Override
		public Fragment getItem(int i) {
			// Any index other than 0 or 1 returns null.
			Fragment fragment = null;
			switch (i) {
	            case 0:
	            	fragment = playFragment;
	                break;
	            case 1:
	            	fragment = chatFragment;
	                break;
	        }
			return fragment;
	    }

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Any position other than 0 or 1 gets an empty title.
			String result = "";
			switch (position) {
            case 0:
            	result = gameTitle;
            	break;
            case 1:
            	result = context.getString(R.string.chat);
            	break;
	        }
			return result;
		}
	}
}
