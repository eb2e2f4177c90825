/*
 * Runs a game event as a three-page swipe screen with a games list, a board page and a chat page,
 * each mirrored by an action bar tab. The page fragments and their adapters sit in static fields,
 * so static helpers such as alert, clearChat, clearGames and forceToGraph can reach them from
 * outside the activity. A settings button opens draw, resign, rematch and settings choices, each
 * gated by the client's game state. The back button, back key and menu button all leave through
 * backToGraph to MainActivity.
 */
package android.activities;

import android.adapters.ChatAdapter;
import android.adapters.EventGamesAdapter;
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
import android.fragments.EventGamesFragment;
import android.fragments.InfoFragment;
import android.fragments.PlayFragment;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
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

public class EventActivity extends FragmentActivity implements ActionBar.TabListener
{

	public static String info = "";
	/**
	 * Picks the board page's fragment each time getItem rebuilds it: true gives infoFragment,
	 * false gives playFragment.
	 */
	public static boolean infoSelected = false;
	
	/**
	 * Latest created instance; forceToGraph starts MainActivity from it, and onDestroy clears
	 * shared state only when the finishing activity is still this one.
	 */
	public static EventActivity eventActivity;
	public static PlayFragment playFragment;
	public static InfoFragment infoFragment;
	public static ChatFragment chatFragment;
	public static EventGamesFragment eventGamesFragment = null;
	
	public static ViewPager mViewPager;
	public static EventPagerAdapter eventPagerAdapter;
	/**
	 * One reusable message box built in onCreate; alert swaps its text, so it is null until
	 * onCreate reaches that step.
	 */
	public static AlertDialog alertDialog = null;
	public static String boardTitle = Util.getString(R.string.board);

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		try
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_event);
			eventActivity = this;
			
			// Fragments left by an earlier instance that did not finish are kept with their
			// contents; a new set is made only after onDestroy cleared them.
			if(eventGamesFragment == null)
			{
				eventGamesFragment = new EventGamesFragment();
				eventGamesFragment.adapter = new EventGamesAdapter(this);
				playFragment = new PlayFragment();
				infoFragment = new InfoFragment();
				chatFragment = new ChatFragment();
				chatFragment.adapter = new ChatAdapter(this);
			}
			
			// The adapter keeps this activity as its context, and backToGraph starts MainActivity
			// from it.
			eventPagerAdapter = new EventPagerAdapter(getSupportFragmentManager(),this);
		
			final ActionBar actionBar = getActionBar();
			actionBar.setCustomView(R.layout.action_bar_play);
	        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
	        
	        View homeIcon = findViewById(android.R.id.home);
	     	((View) homeIcon.getParent()).setVisibility(View.GONE);
		
			mViewPager = (ViewPager) findViewById(R.id.pager_event);
			mViewPager.setAdapter(eventPagerAdapter);
			// Keeps tabs in step with swipes; selecting a tab calls onTabSelected, which sets the
			// pager to the page it already shows.
			mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() 
			{
				@Override
				public void onPageSelected(int position) 
				{
					actionBar.setSelectedNavigationItem(position);
				}
			});
			
			// One tab per page in page order, so tab position i matches pager page i, which
			// onTabSelected relies on.
			for (int i = 0; i < eventPagerAdapter.getCount(); i++) 
			{
				actionBar.addTab(actionBar.newTab().setText(eventPagerAdapter.getPageTitle(i)).setTabListener(this));
			}
			
			final Button backButton =(Button)this.findViewById(R.id.button_menu);
			
			backButton.setOnClickListener(new View.OnClickListener() 
	        {
		        public void onClick(View v) 
		        {
		        	backToGraph();
		        }
	        });
			
			
			final Button settingsButton=(Button)this.findViewById(R.id.button_settings);
			
			settingsButton.setOnClickListener(new View.OnClickListener() 
	        {
		        public void onClick(View v) 
		        {
		        	AlertDialog alert = openGameOptions();
		        	alert.show();
		        }
	        });
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("").setCancelable(false).setPositiveButton("OK",new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) {}
			});
		          
			alertDialog = builder.create();
			
		}
		catch(Exception err)
		{
			// A failure is logged, and setup stops at that step; for example alertDialog stays
			// null, so alert then shows nothing.
			LogSystem.exception("Error onCreate PlayActivity", err);
		}
		
	}
	
		
	/**
	 * A closed event screen lets go of its fragments and adapters, so the next one makes its own
	 * in onCreate instead of reusing those bound to this destroyed activity.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(isFinishing() && eventActivity == this)
		{
			eventGamesFragment = null;
			EventGamesFragment.adapter = null;
		}
	}
	
	public static class EventPagerAdapter extends FragmentStatePagerAdapter 
	{
		Context context;

		public EventPagerAdapter(FragmentManager fm, Context nContext) 
		{
			super(fm);
			context = nContext;
		}

		@Override
		public Fragment getItem(int i) 
		{
			Fragment fragment = null;
			switch (i)
			{
				case 0:
					fragment = eventGamesFragment;
					break;
				case 1:
					if(infoSelected)
					{
						fragment = infoFragment;
					}
					else
					{
						fragment = playFragment;
					}
					break;
				case 2:
					fragment = chatFragment;
					break;
				default:
					break;
			}
			return fragment;
		}

		@Override
		public int getCount() 
		{
			return 3;
		}

		@Override
		public CharSequence getPageTitle(int position) 
		{
			String title = "";
			switch (position)
			{
				case 0:
					title = context.getString(R.string.games);
					break;
				case 1:
					title = boardTitle;
					break;
				case 2:
					title = context.getString(R.string.chat);
					break;
				default:
					break;
			}
			return title;
		}

		@Override
		public int getItemPosition(Object object) 
		{	
			// No page keeps its place, so after notifyDataSetChanged the pager rebuilds every page
			// and getItem can swap the board page between play and info.
			return POSITION_NONE;
		}
		
	}
	
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) 
	{
		// The board tab shows the default board text when left and shows boardTitle only while
		// selected.
		if(tab.getPosition() == 1)
		{
			tab.setText(Util.getString(R.string.board));
		}
	}

	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) 
	{
		mViewPager.setCurrentItem(tab.getPosition());
		if(tab.getPosition() == 1)
		{
			tab.setText(boardTitle);
		}
	}

	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) 
	{
		
	}
		
	@Override 
	public boolean onOptionsItemSelected (MenuItem item)
	{	
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) 
	{
        super.onConfigurationChanged(newConfig);
    }
	
	private final AlertDialog openGameOptions() 
	{
		CharSequence[] items = {getString(R.string.game_option_draw),getString(R.string.game_option_resign),getString(R.string.game_option_again),getString(R.string.game_options)};
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    
	    builder.setItems(items, new DialogInterface.OnClickListener() 
	    {
	    	public void onClick(DialogInterface dialog, int item) 
	        {
	    		if(item == 0)//Draw
	    		{
	    			// A draw offer needs our move and fewer than DRAW_OFFER_LIMIT earlier offers.
	    			// The count rises before the dialog opens, so with a limit of 3 the tries at
	    			// counts 0, 1 and 2 open it and the fourth shows the refusal.
	    			if(ChessBoard2D.isMyMove() && GameManager.drawCounter < GameManager.DRAW_OFFER_LIMIT)
	    			{
	    				GameManager.drawCounter += 1;
	    				DrawDialog drawDialog = new DrawDialog();
	    				drawDialog.show(getFragmentManager(), "dialog_draw");
	    			}
	    			else
	    			{				
	    				alert(Util.getString(R.string.game_message_20));
	    			}
	    		}
	    		else if(item == 1)//Resign
	    		{
	    			// Resign works only in active status 1 or 4, and rematch only in status 2;
	    			// other statuses show the matching message instead.
	    			if(Client.getActiveStatus() == 1 || Client.getActiveStatus() == 4)
	    			{
	    				ResignDialog resignDialog = new ResignDialog();
	    				resignDialog.show(getFragmentManager(), "dialog_resign");
	    			}
	    			else
	    			{
	    				alert(Util.getString(R.string.game_message_21));
	    			}
	    		}
	    		else if(item == 2)//Again
	    		{
	    			if(Client.getActiveStatus() == 2)
	    			{
	    				RematchDialog rematchDialog = new RematchDialog();
	    				rematchDialog.show(getFragmentManager(), "dialog_rematch");
	    			}
	    			else
	    			{
	    				alert(Util.getString(R.string.game_message_18));
	    			}
	    	    }
	    		else if(item == 3)//Settings
	    		{
	    			Intent intent = new Intent(mViewPager.getContext(), EventSettingsActivity.class);
	    			EventActivity.this.startActivity(intent);
	    		}
	    		
	    		// Runs after every choice, refused ones included, so the list closes and leaves
	    		// the opened dialog or message on screen.
	    		dialog.dismiss();
	        }
	    });
	    
	    builder.setPositiveButton(R.string.game_option_close,new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) {}
		});
	    
	    return builder.create();
	}
	
	public static void alert(String text)
	{
		try
		{
			// Shows nothing before onCreate builds the dialog, and show errors are swallowed, so
			// callers get no sign of failure.
			if(alertDialog != null)
			{
				alertDialog.setMessage(text);
				alertDialog.show();
			}
		}
		catch(Exception err){}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Handles only the first press; held-key repeats go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) 
		{		
			backToGraph();
            return true;
		}
		return super.onKeyDown(keyCode, event);
	}
		
	@Override
	public void onBackPressed()
	{	
		backToGraph();
	}
	
	public static void clearChat()
	{
		if(ChatFragment.adapter != null)
		{
			ChatFragment.adapter.clear();
			ChatFragment.adapter.notifyDataSetChanged();
		}
	}

    public void backToGraph() 
    {
    	// The leave packet is sent only when setting status 0 succeeds, but the chat is cleared
    	// and MainActivity started either way.
    	if(Client.setActiveStatus(0))
    	{
	    	Client.packetProducer.sendBackToGraph();
    	}
    	EventActivity.clearChat();
		Intent intent = new Intent(eventPagerAdapter.context, MainActivity.class);
		// When MainActivity is already in the task, CLEAR_TOP closes the activities above it,
		// including this one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(intent);
    }
    
	/**
	 * Returns like backToGraph but sends no packet and leaves the status unchanged, starting
	 * MainActivity from the static eventActivity.
	 */
	public static void forceToGraph() 
    {
    	EventActivity.clearChat();
		Intent intent = new Intent(eventPagerAdapter.context, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		eventActivity.startActivity(intent);
    }
	
	public static void clearGames()
	{
		// Does nothing when the games adapter was never made or was dropped in onDestroy.
		if(EventGamesFragment.adapter != null)
		{
			EventGamesFragment.adapter.clear();
		}
	}
	
}
