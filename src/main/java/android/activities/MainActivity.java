/*
 * Runs the main screen: five swipeable pages kept in step with action-bar tabs, plus buttons to
 * send or withdraw a game seek and to log in or out. Most state is held in public static fields,
 * so network callbacks and dialogs can update buttons, info text and connection state without a
 * reference to the instance. The first onCreate in a process builds the fragments and their
 * adapters, loads saved login and seek settings from shared preferences, and starts the client
 * connection. Later recreations only rebuild views and the alert dialog. Selecting the games,
 * tournaments or events tab requests a fresh list whenever a connection exists.
 */
package android.activities;

import android.adapters.ChatAdapter;
import android.adapters.EventsAdapter;
import android.adapters.GamesAdapter;
import android.adapters.SeeksAdapter;
import android.adapters.TournamentsAdapter;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.dialogs.LoginDialog;
import android.dialogs.LogoutDialog;
import android.dialogs.RestrictionDialog;
import android.dialogs.SeekDialog;
import android.fragments.ChatFragment;
import android.fragments.EventsFragment;
import android.fragments.GamesFragment;
import android.fragments.SeeksFragment;
import android.fragments.TournamentsFragment;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import b21.util.LogSystem;

import b21client.Client;
import b21client.Reto;

import com.nkdata.android.chessclient.R;

import java.lang.reflect.Method;

/**
 * The activity is its own tab listener: tapping a tab moves the pager, and the pager's page
 * listener set in onCreate selects the tab back, so both stay on the same index.
 */
public class MainActivity extends FragmentActivity implements ActionBar.TabListener{
    
	/**
	 * Set in onCreate to the newest instance. Static methods use it as the Context for
	 * preferences, toasts and the restriction dialog, so they need onCreate to have run first.
	 */
	public static Activity mainActivity;
	
    public static MainPagerAdapter mainPagerAdapter;
    ViewPager mViewPager;
    
    /**
     * Index of the current tab, from 0 to 4, matching the MainPagerAdapter positions. backToGraph
     * and the tab callbacks read it to choose which list to request.
     */
    public static int selectedTab=0;
    /**
     * Static, so it survives activity recreation within the process. It guards the one-time setup
     * block at the end of onCreate.
     */
    static boolean connectionStarted=false;
    
    /**
     * Loaded from preferences on first start, written back by saveLogin, and reset to empty
     * strings by disconnect.
     */
    public static String nickname="";
    public static String password="";
    /**
     * Read only by connectedAsUser, where it decides whether the credentials are persisted.
     */
    public static boolean remember=false;
    
    /**
     * Loaded from preferences with default 0 and stored by savePortIdx.
     */
    public static int portIdx = 0;
    
    /**
     * These static buttons point at the views of the most recently created activity.
     * connectedAsGuest, connectedAsUser, sendSeek and removeSeek use them without null checks, so
     * those methods must run only after onCreate has assigned them.
     */
    public static Button loginButton=null;
    public static Button logoutButton=null;
    public static Button playButton=null;
    public static Button removeButton=null;
    /**
     * True from sendSeek until removeSeek or backToGraph. onCreate reads it to restore whether the
     * play or the remove button is shown.
     */
    public static boolean seekSent=false;
    
    public static TextView infoView=null;
    
    /**
     * onTabSelected, onTabReselected and backToGraph treat every state except NOT_CONNECTED as
     * able to send list requests.
     */
    public enum ConnectionState{
    	NOT_CONNECTED,
    	NOT_LOGGED,
    	CONNECTED_AS_GUEST,
    	CONNECTED_AS_USER
    };
    public static ConnectionState connectionState;
    /**
     * Created on first open and reused for every later open.
     */
    public static LoginDialog loginDialog;
    public static LogoutDialog logoutDialog;
    
    public static AlertDialog alertDialog=null;
    
    /**
     * These initial values match the preference defaults read in onCreate. sendSeek overwrites the
     * time, clubis, game type and rated values from the sent Reto and saves them together with the
     * rank flags.
     */
    public static int seekMin = 5, seekSec = 0, seekClubis = 0, seekGameType=0;
    public static boolean seekRankNewbie = true, seekRankBeginner = true, seekRankClub = true,
	seekRankAdvanced = true, seekRankExpert = true, seekRankMaster = true,
	seekRankProfessional = true, seekRankStar = true;
    
    public static String seekInvitePlayer = null;
    public static boolean seekRated = true;
    
    //Fragments
    public static SeeksFragment seeksFragment;
    public static ChatFragment chatFragment;
    public static GamesFragment gamesFragment;
    public static TournamentsFragment tournamentsFragment;
    public static EventsFragment eventsFragment;
    
    /**
     * Holds the last toast from showInfo so that hideInfo can cancel it.
     */
    public static Toast infoToast;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception in onCreate is logged through LogSystem and then swallowed. Whatever came
        // after the failing step stays unset, for example static buttons left null.
        try{
        	super.onCreate(savedInstanceState);
        	setContentView(R.layout.activity_main);
            mainActivity=this;
        
	        // Create the adapter that will return a fragment for each of the
	        // sections of the app.
	        mainPagerAdapter = new MainPagerAdapter(getSupportFragmentManager(),this);
	
	        // Set up the action bar.
	        final ActionBar actionBar =  getActionBar();
	        // The custom view is shown only because DISPLAY_SHOW_CUSTOM is set further down.
	        actionBar.setCustomView(R.layout.action_bar_main);	        
	        
	        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS); 
	        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
	        
	        // Hiding the parent of the home view removes the icon row, so the custom view and tabs
	        // take the space.
	        View view = findViewById(android.R.id.home);
			((View) view.getParent()).setVisibility(View.GONE);
	
	        // Set up the ViewPager with the sections adapter.
	        mViewPager = (ViewPager) findViewById(R.id.pager);
	        mViewPager.setAdapter(mainPagerAdapter);
	        mViewPager.setOnPageChangeListener(
	                new ViewPager.SimpleOnPageChangeListener() {
	                    @Override
	                    public void onPageSelected(int position) {
	                        // When swiping between pages, select the corresponding tab.
	                        actionBar.setSelectedNavigationItem(position);
	                    }
	                }
	        );
	        
	        // For each of the sections in the app, add a tab to the action bar.
	        
	        for (int i = 0; i < mainPagerAdapter.getCount(); i++) {
	            // Create a tab with text corresponding to the page title defined by
	            // the adapter. Also specify this Activity object, which implements
	            // the TabListener interface, as the callback (listener) for when
	            // this tab is selected.
	            actionBar.addTab(
	                    actionBar.newTab()
	                            .setText(mainPagerAdapter.getPageTitle(i))
	                            .setTabListener(this));
	        }
	        
	        // Called after every tab has been added, so the change applies to the finished tab
	        // bar.
	        forceTabs();
	        
	        playButton = (Button)findViewById(R.id.button_seek);
	        playButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
			    	openSeekDialog(v);
				}
	        }); 
	        
	        removeButton = (Button)findViewById(R.id.button_remove);
	        removeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
	            	removeSeek();
				}
	        }); 
	        
	        // A recreated activity gets fresh views, so which seek button is visible is restored
	        // from the static seekSent.
	        if(!seekSent){
	        	removeButton.setVisibility(View.GONE);
	        	playButton.setVisibility(View.VISIBLE);
	        }
	        else{
	        	removeButton.setVisibility(View.VISIBLE);
		        playButton.setVisibility(View.GONE);
	        }
	        
	        infoView = (TextView)findViewById(R.id.info);
	        infoView.setText(nickname);
	        	
	        
	        logoutButton = (Button)findViewById(R.id.button_logout);
	        logoutButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
	            	openLogoutDialog(v);
				}
	        });
	        
	        // The login and logout buttons are mutually exclusive. Only CONNECTED_AS_USER shows
	        // logout, and every other state, including null before the first setup, shows login.
	        if(connectionState==ConnectionState.CONNECTED_AS_USER)
	        	logoutButton.setVisibility(View.VISIBLE);
	        else
	        	logoutButton.setVisibility(View.GONE);

	        
	        loginButton = (Button)findViewById(R.id.button_login);
	        loginButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
	            	openLoginDialog(v);
				}
	        });
	        
	        if(connectionState==ConnectionState.CONNECTED_AS_USER)
	        	loginButton.setVisibility(View.GONE);
	        else
	        	loginButton.setVisibility(View.VISIBLE);
	        

	        // Built again for each new activity, since a dialog of a destroyed one no longer shows;
	        // alert() only replaces the message and shows it again.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The message starts empty and alert() fills it in. The dialog cannot be cancelled
                // with back, so the OK button, whose listener does nothing, is the only way to
                // close it.
                builder.setMessage("").setCancelable(false)
                       .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                           }
                       });
                alertDialog=builder.create();

            
    		// Runs once per process. connectionStarted is set only after Client.init and
    		// startConnection return, so if any step throws, the next onCreate repeats the whole
    		// block, including building new fragments.
    		if(!connectionStarted){

    			connectionState=ConnectionState.NOT_CONNECTED;
    			
    			// The fragments and their adapters are created here with this activity as context.
    			// getItem creates a fragment only when one is missing. disconnect reaches the same
    			// adapter fields through the fragment classes.
    			seeksFragment = new SeeksFragment();
    			seeksFragment.adapter= new SeeksAdapter(this);

    			chatFragment = new ChatFragment();
    			chatFragment.adapter= new ChatAdapter(this);
    			
    			gamesFragment = new GamesFragment();
    			gamesFragment.adapter= new GamesAdapter(this);

    			tournamentsFragment = new TournamentsFragment();
    			tournamentsFragment.adapter = new TournamentsAdapter(this,R.layout.raw_list_tournaments);

    			eventsFragment = new EventsFragment();
    			eventsFragment.adapter= new EventsAdapter(this);

    			// If a key is missing, the defaults give an empty nickname and password, port
    			// index 0, and the same seek values as the field initializers.
    			SharedPreferences prefs=mainActivity.getSharedPreferences("com.buho21.app",Activity.MODE_PRIVATE); 
    			nickname=prefs.getString("com.buho21.app.nickname","");
    			password=prefs.getString("com.buho21.app.password","");
    			portIdx=prefs.getInt("com.buho21.app.portIdx",0);
    			
    			seekMin = prefs.getInt("com.buho21.app.seekMin", 5); 
    			seekSec = prefs.getInt("com.buho21.app.seekSec", 0); 
    			seekClubis = prefs.getInt("com.buho21.app.seekClubis", 0); 
    			seekGameType = prefs.getInt("com.buho21.app.seekGameType", 0);
    			
    			seekRankNewbie = prefs.getBoolean("com.buho21.app.seekRankNewbie", true);
    			seekRankBeginner = prefs.getBoolean("com.buho21.app.seekRankBeginner", true);
    			seekRankClub = prefs.getBoolean("com.buho21.app.seekRankClub", true);
    			seekRankAdvanced = prefs.getBoolean("com.buho21.app.seekRankAdvanced", true);
    			seekRankExpert = prefs.getBoolean("com.buho21.app.seekRankExpert", true);
    			seekRankMaster = prefs.getBoolean("com.buho21.app.seekRankMaster", true);
    			seekRankProfessional = prefs.getBoolean("com.buho21.app.seekRankProfessional", true);
    			seekRankStar = prefs.getBoolean("com.buho21.app.seekRankStar", true);
    			
    			seekRated = prefs.getBoolean("com.buho21.app.seekRated", true);
    			
    			// init is called before startConnection. connectionState was already set to
    			// NOT_CONNECTED, so the tab callbacks send no requests until a connected callback
    			// changes it.
    			Client.init();
    			Client.startConnection();
    			
    			connectionStarted=true;
    		}
        
        }catch (Exception e){
        	LogSystem.exception("Error onCreate MainActivity", e);
        }
    } 
        
    
    public void openSeekDialog(View view){
    	SeekDialog sdialog = new SeekDialog();
    	sdialog.show(this.getFragmentManager(),"dialog_seek");
    }
    
    /**
     * Sends the removal and then swaps the buttons back, so the play button returns even though no
     * reply is awaited here.
     */
    public static void removeSeek() {
    	Client.packetProducer.sendSeekRemove();
    	removeButton.setVisibility(View.GONE);
    	playButton.setVisibility(View.VISIBLE);
		seekSent=false;
	}
    
    /**
     * Sends the seek, shows the remove button, and records the seek's settings as defaults for
     * later. For example, a Reto with min 3 and sec 2 leaves seekMin 3 and seekSec 2 both in
     * memory and in preferences.
     */
    public static void sendSeek(Reto reto){
    	Client.packetProducer.sendSeek(reto);
    	playButton.setVisibility(View.GONE);
		removeButton.setVisibility(View.VISIBLE);
		seekSent=true;
		seekMin = reto.min;
		seekSec = reto.sec;
		seekClubis = reto.clubis;
		seekGameType = reto.gameType;
		seekRated = reto.withRating;
		SharedPreferences prefs = mainActivity.getSharedPreferences("com.buho21.app",Activity.MODE_PRIVATE);
		// Each key uses its own editor and apply(), which writes in the background. All thirteen
		// keys go to the same preferences file that onCreate reads.
		prefs.edit().putInt("com.buho21.app.seekMin", seekMin).apply();
		prefs.edit().putInt("com.buho21.app.seekSec", seekSec).apply();
		prefs.edit().putInt("com.buho21.app.seekClubis", seekClubis).apply();
		prefs.edit().putInt("com.buho21.app.seekGameType", seekGameType).apply();
		prefs.edit().putBoolean("com.buho21.app.seekRankNewbie", seekRankNewbie).apply();
		prefs.edit().putBoolean("com.buho21.app.seekRankBeginner", seekRankBeginner).apply();
		prefs.edit().putBoolean("com.buho21.app.seekRankClub", seekRankClub).apply();
		prefs.edit().putBoolean("com.buho21.app.seekRankAdvanced", seekRankAdvanced).apply();
		prefs.edit().putBoolean("com.buho21.app.seekRankExpert", seekRankExpert).apply();
		prefs.edit().putBoolean("com.buho21.app.seekRankMaster", seekRankMaster).apply();
		prefs.edit().putBoolean("com.buho21.app.seekRankProfessional", seekRankProfessional).apply();
		prefs.edit().putBoolean("com.buho21.app.seekRankStar", seekRankStar).apply();
		prefs.edit().putBoolean("com.buho21.app.seekRated", seekRated).apply();
    	
    }
		
	/**
	 * Shown through the framework fragment manager, not the support manager that the pager uses.
	 */
	public void openLoginDialog(View view){
    	if (loginDialog==null)
    		loginDialog = new LoginDialog();
    	loginDialog.show(this.getFragmentManager(),"dialog_login");
	}
	
	public void openLogoutDialog(View view){
    	if (logoutDialog==null)
    		logoutDialog = new LogoutDialog();
    	logoutDialog.show(this.getFragmentManager(),"dialog_logout");
	}
	
	/**
	 * Does nothing until onCreate has built alertDialog. Any exception from setMessage or show is
	 * caught and ignored, so a failed alert is silent.
	 */
	public static void alert(String message) {
		try{
	    	if(alertDialog!=null){
	    		alertDialog.setMessage(message);
		    	alertDialog.show();
	    	}
		}catch(Exception e){
			
		}
	}

	/**
	 * A guest keeps the login button so they can still log in as a user. Dismiss errors are
	 * ignored because the dialog may not be showing.
	 */
	public static void connectedAsGuest() {
		connectionState=ConnectionState.CONNECTED_AS_GUEST;
		
		if(loginDialog!=null)
			try{loginDialog.dismiss();}catch(Exception e){}
		
    	logoutButton.setVisibility(View.GONE);
    	loginButton.setVisibility(View.VISIBLE);
    	// A guest's nickname is given by the server, so it is read from Client.user.
    	infoView.setText(Client.user.nickname);
	}
	
	/**
	 * Shows the nickname held locally from the login rather than one from the server. Credentials
	 * are written to preferences only when remember is true.
	 */
	public static void connectedAsUser() {
		connectionState=ConnectionState.CONNECTED_AS_USER;
		
		if(loginDialog!=null)
			try{loginDialog.dismiss();}catch(Exception e){}
		
    	loginButton.setVisibility(View.GONE);
    	logoutButton.setVisibility(View.VISIBLE);
    	infoView.setText(nickname);
    	if(remember)
    		saveLogin();
	}
	
	/**
	 * Only a user session is reset here. From the guest state or any other state, nothing changes,
	 * not even connectionState.
	 */
	public static void disconnected() {

		if(connectionState==ConnectionState.CONNECTED_AS_USER){
			
			connectionState=ConnectionState.NOT_CONNECTED;
	
			infoView.setText("");
	
	    	logoutButton.setVisibility(View.GONE);
	    	loginButton.setVisibility(View.VISIBLE);
		}

	}
	
	/**
	 * Writes under the same keys that onCreate reads at first start, so the saved login is loaded
	 * on the next launch.
	 */
	public static void saveLogin(){
		SharedPreferences prefs=mainActivity.getSharedPreferences("com.buho21.app",Activity.MODE_PRIVATE); 
		prefs.edit().putString("com.buho21.app.nickname",nickname).apply();
		prefs.edit().putString("com.buho21.app.password",password).apply();
	}
	
	public static void savePortIdx(){
		SharedPreferences prefs=mainActivity.getSharedPreferences("com.buho21.app",Activity.MODE_PRIVATE); 
		prefs.edit().putInt("com.buho21.app.portIdx",portIdx).apply();
	}

	/**
	 * Returns the seek buttons to the not-sent state and re-sends the list request for the current
	 * tab, the same request onTabSelected sends. The null checks allow it to run before onCreate,
	 * and every exception is swallowed.
	 */
	public static void backToGraph(){
		try{
			seekSent=false;
			if(removeButton!=null)
				removeButton.setVisibility(View.GONE);
			if(playButton!=null)
				playButton.setVisibility(View.VISIBLE);
			
			// Tabs 0 and 1 send no request.
			if(connectionState!=ConnectionState.NOT_CONNECTED){
				if(selectedTab==2){
					Client.packetProducer.sendGamesListRequest(3, false, 6, 2);				
				}
				else if(selectedTab==3){
					Client.packetProducer.sendTournamentListRequest(0, true, 2, 2, true);
				}
				else if(selectedTab==4){
					Client.packetProducer.sendActividadListRequest(true);
				}
			}
		}catch(Exception e){
			
		}
	}
	
	/**
	 * Static nested class, so it holds only the Context it is given, not an implicit reference to
	 * the activity.
	 */
	public static class MainPagerAdapter extends FragmentPagerAdapter{
		
		Context context;
		public MainPagerAdapter(FragmentManager fm,Context nContext) {
            super(fm);
            context=nContext;
        }

        /**
         * Returns the shared static fragment for each position, creating a bare one only when
         * onCreate's setup did not. Positions outside 0 to 4 give null, but getCount keeps the
         * pager within that range.
         */
        @Override
        public Fragment getItem(int position) {
        	Fragment result = null;
            switch (position){
            case 0:
            	if (seeksFragment==null)
            		seeksFragment = new SeeksFragment();
            	result = seeksFragment;
            	break;
            case 1:
            	if (chatFragment==null)
            		chatFragment = new ChatFragment();
            	result = chatFragment;
            	break;
            case 2:
            	if (gamesFragment==null)
            		gamesFragment = new GamesFragment();
            	result = gamesFragment;
            	break;
            case 3:
            	if (tournamentsFragment==null)
            		tournamentsFragment = new TournamentsFragment();
            	result = tournamentsFragment;
            	break;
            case 4:
            	if (eventsFragment==null)
            		eventsFragment = new EventsFragment();
            	result = eventsFragment;
            	break;
            }
            return result;
        }

        @Override
        public int getCount() {
            return 5;
        }

        /**
         * Titles come from string resources through the stored context. Any other position gives
         * an empty string.
         */
        @Override
        public CharSequence getPageTitle(int position) {
        	String result = "";
            switch (position) {
            case 0:
                result = getString(R.string.seeks);
                break;
            case 1:
                result = getString(R.string.chat);
                break;
            case 2:
                result = getString(R.string.games);
                break;
            case 3:
                result = getString(R.string.tournaments);
                break;
            case 4:
                result = getString(R.string.events);
                break;
            }
            return result;
        }

        public String getString(int resId) {
            return context.getString(resId);
        }
    }
	
	// Keeps the tabs in their own row by calling the hidden setHasEmbeddedTabs method
	public void forceTabs(){
    	try {
	    	final ActionBar bar = getActionBar();
	    	// getDeclaredMethod looks only at the runtime class of the action bar. If that class
	    	// does not declare the method, the exception message is logged and the tabs keep their
	    	// default layout.
	    	Method m =bar.getClass().getDeclaredMethod("setHasEmbeddedTabs", boolean.class);
	    	m.setAccessible(true);
	    	m.invoke(bar, false);
    	} catch (Exception e) {
    		Log.e("Ajedrez",String.valueOf(e.getMessage()));
    	} 
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		
	}

	/**
	 * Records the tab and moves the pager to it. Because of the page listener, both swiping and
	 * tapping end here, so every page change also triggers the list request below.
	 */
	@Override
	public void onTabSelected(ActionBar.Tab tab,FragmentTransaction fragmentTransaction) {
		selectedTab=tab.getPosition();
        mViewPager.setCurrentItem(selectedTab);
        
        if(connectionState!=ConnectionState.NOT_CONNECTED){
			if(selectedTab==2){
				Client.packetProducer.sendGamesListRequest(3, false, 6, 2);				
			}
			else if(selectedTab==3){
				Client.packetProducer.sendTournamentListRequest(0, true, 2, 2, true);
			}
			else if(selectedTab==4){
				Client.packetProducer.sendActividadListRequest(true);
			}
		}
        
	}

	/**
	 * Tapping the current tab again repeats the list request, which works as a manual refresh of
	 * that list.
	 */
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		
		if(connectionState!=ConnectionState.NOT_CONNECTED){
			if(tab.getPosition()==2){
				Client.packetProducer.sendGamesListRequest(3, false, 6, 2);				
			}
			else if(selectedTab==3){
				Client.packetProducer.sendTournamentListRequest(0, true, 2, 2, true);
			}
			else if(selectedTab==4){
				Client.packetProducer.sendActividadListRequest(true);
			}
		}
	}
	
	/**
	 * Closes the connection, clears the credentials in memory only (the saved preferences are
	 * kept), and empties every list adapter. The notify calls make the visible lists redraw. It
	 * needs the adapters that onCreate's first-start block creates.
	 */
	public static void disconnect() {
		
		Client.connection.disconnect();
		
    	nickname="";
    	password="";
    	
    	ChatFragment.adapter.clear();
    	ChatFragment.adapter.notifyDataSetChanged();
    	SeeksFragment.adapter.clear();
    	SeeksFragment.adapter.notifyDataSetChanged();
    	GamesFragment.adapter.clear();
    	GamesFragment.adapter.notifyDataSetChanged();
    	TournamentsFragment.adapter.clear();
    	TournamentsFragment.adapter.notifyDataSetChanged();
    	EventsFragment.adapter.clear();
    	EventsFragment.adapter.notifyDataSetChanged();
	}

	
	
	/**
	 * A status of 0 from Client.getActiveStatus shows the dialog over this activity. Any other
	 * value shows it over PlayActivity's static instance, which must then exist.
	 */
	public static void showRestrictionWindow(){
		RestrictionDialog restriction=new RestrictionDialog();
		if(Client.getActiveStatus()==0)
			restriction.show(mainActivity.getFragmentManager(),"restriction");
		else
			restriction.show(PlayActivity.playActivity.getFragmentManager(),"restriction");
	}


	/**
	 * Each call replaces infoToast, so hideInfo can cancel only the most recent toast.
	 */
	public static void showInfo(String message) {
    	infoToast = Toast.makeText(mainActivity, message, Toast.LENGTH_LONG);
    	infoToast.show();
	}


	public static void hideInfo() {
		if(infoToast != null)
			infoToast.cancel();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}

	/**
	 * A tournament dialog that Client has flagged as pending is shown when this activity resumes.
	 * The flag is then cleared so the next resume does not show it again.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(Client.tournamentDialogPending == true) {
			b21client.Client.tournamentDialog.show(getFragmentManager(), "tournament_dialog");
			Client.tournamentDialogPending = false;
		}
	}
	
}
