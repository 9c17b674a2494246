package com.pelnotor.trickyshot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.OnSignOutCompleteListener;
import com.google.android.gms.games.multiplayer.Invitation;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class GameServicesPlugin implements
        GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, OnSignOutCompleteListener {
    
    private Handler mHandler;
    public static final int CLIENT_NONE = 0x00;
    public static final int CLIENT_GAMES = 0x01;
    private static GameServicesPlugin mSingleton = null; 
    private static String TAG = "GameServicesPlugin";
    private static String targetGO = "SocialManager";


    private GamesClient mGamesClient = null;
  
    /**
     * These are bitmasks of CLIENT_ values, and CLIENT_GAMES is the only bit defined.
     */
    int mRequestedClients = CLIENT_NONE;
    int mConnectedClients = CLIENT_NONE;
    int mClientCurrentlyConnecting = CLIENT_NONE;
    
    ProgressDialog mProgressDialog = null;
   
    boolean mAutoSignIn = true;
    
    boolean mSignInError = false;
   
    boolean mExpectingActivityResult = false;
    
    boolean mSignedIn = false;
 
    String mSigningInMessage = "Signing in - Game Services...";
 
    String mSigningOutMessage = "Signing out - Game Services...";
  
    String mUnknownErrorMessage = "Unknown error";
    
    // OAuth scopes to request.
    private String[] mScopes; 

    // Stores the invitation ID in case we are launched in response to a notification
    String mInvitationId;
  
    // Request codes for activities started for a result
    static final int RC_RESOLVE = 9001;
    static final int RC_UNUSED = 9002;
    static final int RC_LEAD_AC = 9003;


    ConnectionResult mConnectionResult = null;
    boolean mUserInitiatedSignIn = false;
    
    private Class mUnityPlayer = null;
    private Field mUnityPlayerActivity = null;
    private Method mUnitySendMessageMethod = null;

    /**
     * Created lazily on the first call. Later calls return the same object.
     */
    public static GameServicesPlugin instance() { 
        if (mSingleton == null) {
            mSingleton = new GameServicesPlugin();
        }
        return mSingleton;
   }
    
    public GameServicesPlugin () {
        
        // Each lookup needs the one before it. After a failure, the later reflection fields stay
        // null.
        try {
            mUnityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
            mUnityPlayerActivity = mUnityPlayer.getField("currentActivity");
            mUnitySendMessageMethod = mUnityPlayer.getMethod("UnitySendMessage", String.class, String.class, String.class);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "Cannot find class com.unity3d.player.UnityPlayer");
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "Cannot find method UnitySendMessage");
        } catch (NoSuchFieldException e) {
            Log.e(TAG, "Cannot find field currentActivity");
        }
        Activity a = getCurrentActivity();
        if (a != null) {
            // new Handler() binds to the looper of the thread it is created on, so it is built on
            // the UI thread. mHandler stays null until this runs, and stays null if there is no
            // activity.
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mHandler = new Handler();
                }
            });
        }
    }

    
    public Activity getCurrentActivity() {
        Activity r = null;
        try {
            // The field is static, so the object passed to get is ignored. The result is null when
            // the lookup fails or no activity is current yet.
            r = (Activity)mUnityPlayerActivity.get(mUnityPlayer);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Cannot cast field mUnityPlayerActivity at class mUnityPlayer to Activity");
        } catch (IllegalAccessException e) {
            Log.e(TAG, "Cannot access field instance");
        }
        return r;
    }

    Context getContext() {
        return getCurrentActivity();
    }
    
    public void init() {
        // Create the client to power games services.
        mScopes = new String[1];
        mScopes[0] = Scopes.GAMES;

        mRequestedClients = CLIENT_GAMES;
        
        mGamesClient = new GamesClient.Builder(getContext(), this, this)
                .setGravityForPopups(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM).setScopes(mScopes).create();
        
        // Connects at startup only when the previous session ended signed in. Otherwise sign-in
        // waits for beginUserInitiatedSignIn.
        SharedPreferences prefs = getCurrentActivity().getPreferences(Context.MODE_PRIVATE);
        boolean lastSessionLogged = prefs.getBoolean(KEY_LOGGED, false);
        
        if (lastSessionLogged) {
            mClientCurrentlyConnecting = CLIENT_GAMES;
            mGamesClient.connect();
        }  
    }

    /**
     * Retrieve the games client instance used to access game data and achievements. You must request the CLIENT_GAMES
     * client at setup.
     */
    public GamesClient getGamesClient() {
        if (mGamesClient == null) {
            throw new IllegalStateException("No GamesClient. Did you request it at setup?");
        }
        return mGamesClient;
    }

    /**
     * Sign out and disconnect from the APIs.
     */
    public void signOut() {
        
        // Clear connect state
        mConnectionResult = null;

        // Don't try to re-start if connection is dropped
        mAutoSignIn = false;

        mSignedIn = false;

        mSignInError = false;

        if (mGamesClient != null && mGamesClient.isConnected()) {
            showProgressDialog(false);
 
            mGamesClient.signOut(this);
            
        } 
    }

    
    /**
     * Clears local state and disconnects without calling GamesClient.signOut.
     */
    private void forciblySignOut() {
        
        mConnectionResult = null;
        
        mAutoSignIn = false;
        mSignedIn = false;
        mSignInError = false;
        
        onSignOutComplete();
       
    }
    /**
     * Show progress dialog with a message indicating whether we're signing in or out.
     */
    void showProgressDialog(boolean signingIn) {
        String message = signingIn ? mSigningInMessage : mSigningOutMessage;
        // The dialog is created once per sign-in or sign-out and reused. No dialog appears when
        // there is no context.
        if (mProgressDialog == null) {
            if (getContext() == null) {
                return;
            }
            mProgressDialog = new ProgressDialog(getContext());
        }

        mProgressDialog.setMessage(message == null ? "" : message);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.show();
    }
    

    /**
     * Dismiss the "signing in" progress dialog.
     */
    void dismissDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        // Cleared so the next dialog is built for whatever activity is current then.
        mProgressDialog = null;
    }

    /**
     * Starts connecting the next client.
     */
    void connectNextClient() {
        // Figure out which to start next.
        int remaining = mRequestedClients & ~mConnectedClients;
        if (remaining == CLIENT_NONE) {
            // We're all set! This means we have successfully signed in to everything that was requested.
            succeedSignIn();
            return;
        }

        // At this point, there is at least one service that we need to sign in to.
        showProgressDialog(true);
 
        // When the client is null, mClientCurrentlyConnecting keeps its old value. With
        // CLIENT_NONE, connectCurrentClient does nothing and the progress dialog stays up.
        if (mGamesClient != null && (remaining & CLIENT_GAMES) != 0) {
            mClientCurrentlyConnecting = CLIENT_GAMES;
        } 
         
        connectCurrentClient();
    }

    /**
     * Connects the client that is currently selected for connecting.
     */
    void connectCurrentClient() {
        // Only CLIENT_GAMES has a case. CLIENT_NONE connects nothing.
        switch (mClientCurrentlyConnecting) {
            case CLIENT_GAMES:
                mGamesClient.connect();
 
                break;
        }
    }

    /**
     * Disconnect all the APIs managed by this helper. When one of these clients
     * disconnects,  we will receive a callback to onDisconnected()
     */
    void killConnections(int whatClients) {
        if ((whatClients & CLIENT_GAMES) != 0
                && mGamesClient != null && mGamesClient.isConnected()) {
            // Clearing the bit first makes a later connectNextClient treat the games client as
            // still to connect.
            mConnectedClients &= ~CLIENT_GAMES;
            mGamesClient.disconnect();
        }
        
    }

    /**
     * Re-connect to the APIs managed by this helper.
     */
    public void reconnectClients(int whatClients) {
        showProgressDialog(true);
 
        if ((whatClients & CLIENT_GAMES) != 0
            && mGamesClient != null && mGamesClient.isConnected()) {
            // Only a connected client is reconnected. The progress dialog above is shown either
            // way.
            mConnectedClients &= ~CLIENT_GAMES;
            mGamesClient.reconnect();
        }
        
    }
   
    private void unitySendMessageWrapper(String gameObject, String methodName, String parameter) {
        
        try {
            // The method is static, so the receiver is null. Any reflection failure drops the
            // message with no retry.
            mUnitySendMessageMethod.invoke(null, gameObject, methodName, parameter);
        } catch (IllegalArgumentException e) {
            // Message could not be delivered to Unity; ignored.
        } catch (IllegalAccessException e) {
            // Message could not be delivered to Unity; ignored.
        } catch (InvocationTargetException e) {
            // Message could not be delivered to Unity; ignored.
        }
    }
    
    
    
    /**
     * Report a sign-in success.
     */
    void succeedSignIn() {
        // notifySignInSuccess reads mUserInitiatedSignIn, so it must run before that flag is
        // cleared below. Otherwise Unity would never get ShowLeaderBoard.
        dismissDialog();
        
        mSignedIn = true;
        mSignInError = false;
        notifySignInSuccess();
        
        mAutoSignIn = true;
        mUserInitiatedSignIn = false;
    }

   

    /**
     * Called when the asynchronous sign-out has completed; disconnects the client
     * and forgets that the user was logged in.
     */
    @Override
    public void onSignOutComplete() {
        // Also reached from forciblySignOut. Disconnecting here leads to onDisconnected, which
        // resets the remaining flags.
        dismissDialog();
        
        if (mGamesClient != null && mGamesClient.isConnected()) {
            mGamesClient.disconnect();
        }

        saveLastState(false);
      
    }

    private static final String KEY_LOGGED = "gplus-logged";

    public void startLoginProcess() {
        Intent intent = new Intent(getCurrentActivity(), GameServicesActivity.class);
        intent.putExtra("MODE", "login");
        getCurrentActivity().startActivity(intent);
        
    }

    private void startResolveProcess() {
        Intent intent = new Intent(getCurrentActivity(), GameServicesActivity.class);
        intent.putExtra("MODE", "resolve");
        getCurrentActivity().startActivity(intent);
    }
    /**
     * Initiates an explicit (user-initiated) sign-in flow. Here we connect to the
     * API and enable signing in.
     */
    public void beginUserInitiatedSignIn(Activity a) {
   
        // Already signed in: the calling activity is closed and nothing reconnects.
        if (mSignedIn) {
            a.finish();
            return;
        }

        mAutoSignIn = true;

        // Check that Google Play services is available
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getContext());
        if (result != ConnectionResult.SUCCESS) {
            // Google Play services is not available.
            Dialog errorDialog = getErrorDialog(result);
            errorDialog.show();
            // Clears the saved login, so startup does not retry while Play services is
            // unavailable.
            notifySignInFailed();
        } else {
            // Can continue
            mUserInitiatedSignIn = true;
            if (mConnectionResult != null) {
                // We have a pending connection result from a previous failure, attempt to resolve it.
                showProgressDialog(true);
                // Resolution needs an activity to receive the result, so it runs inside
                // GameServicesActivity in resolve mode.
                startResolveProcess();
            } else {
                // We have no pending connection result, so start the sign in process.
                startConnections();
            }
        }
    }

    /**
     * Starts the initial sessions to the selected clients.
     */
    void startConnections() {
        // Every requested client connects again, and an invitation from an earlier session is
        // dropped.
        mConnectedClients = CLIENT_NONE;
        mInvitationId = null;
        connectNextClient();
    }

    /**
     * Called when a connection attempt fails.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // The failed client is the one that is currently connecting.
        mConnectionResult = result;
        dismissDialog();

        if (!mUserInitiatedSignIn) {
            // Save the result to be resolved later, if the user wants to sign in
            
            mConnectionResult = result;
            notifySignInFailed();
        } else {
            // resolve it now
            startResolveProcess();
        }
        
    }

    /**
     * Attempt to resolve a connection failure. This will usually involve
     * starting a UI flow to ask the user to take action.
     */
    void resolveConnectionResult(Activity a) {
        
        // A failed resolution intent retries the same client instead of giving up.
        if (mConnectionResult != null && mConnectionResult.hasResolution()) {
            try {
                mExpectingActivityResult = true;
                mConnectionResult.startResolutionForResult(a, RC_RESOLVE);
            } catch (IntentSender.SendIntentException e) {
               // Try connecting again
               connectCurrentClient();
            }
        } else {
            // not resolvable... so show an error message
            giveUp();
        }

    }


    /**
     * Called when a required resolution failed.
     */
    void giveUp() {
        mSignInError = true;
        mAutoSignIn = false;
        dismissDialog();
        
        // The error dialog and the failure notice only appear when a connection result is pending.
        if (mConnectionResult != null) {
            getErrorDialog(mConnectionResult.getErrorCode()).show();
            notifySignInFailed();
        }
    }

    /**
     * Gets an error dialog from Google Play services suitable for the given
     * error code.
     */
    Dialog getErrorDialog(int errorCode) {
        // The services helper gives no dialog for some codes. A plain message with an OK button is
        // used then.
        Dialog dg = GooglePlayServicesUtil.getErrorDialog(errorCode, getCurrentActivity(), RC_UNUSED, null);
        if (dg == null) {
            // get fallback dialog
            dg = new AlertDialog.Builder(getContext()).setMessage(mUnknownErrorMessage)
                  .setNeutralButton(android.R.string.ok, null).create();
        }
        return dg;
    }

    /** Called when we successfully obtain a connection to a client. */
    @Override
    public void onConnected(Bundle connectionHint) {
        // Mark the current client as connected
        mConnectedClients |= mClientCurrentlyConnecting;

        // If this was an invitation notification, save its ID so we can accept it later
        if (mClientCurrentlyConnecting == CLIENT_GAMES) {
           if (connectionHint != null) {
               // A launch from an invitation carries it under this key. Its ID is kept until the
               // next startConnections or disconnect.
               Invitation inv = connectionHint.getParcelable("invitation");
               if (inv != null && inv.getInvitationId() != null) {
                   mInvitationId = inv.getInvitationId();
               }
           }
        } 
   
        // Connect to the next service
        connectNextClient();
    }

    /** Called when we are disconnected from the Google Play services. */
    @Override
    public void onDisconnected() {
        // Any disconnect resets all sign-in state and clears the saved login. The next init then
        // does not auto-connect.
        mConnectionResult = null;
        mAutoSignIn = false;

        mSignedIn = false;
  
        mSignInError = false;
       
        mInvitationId = null;
        mConnectedClients = CLIENT_NONE;
        
        notifySignInFailed();
 
    }

    public void onActivityResult(int requestCode, int responseCode, Intent inte) {

        if (requestCode == RC_RESOLVE) {
            // We're coming back from an activity that was launched to resolve a
            // connection problem. For example, the sign-in UI.
            mExpectingActivityResult = false;
            // RESULT_OK retries the same client that failed. Any other code ends the attempt with
            // an error dialog.
            if (responseCode == Activity.RESULT_OK) {
                // Ready to try to connect again.
                connectCurrentClient();
            } else {
                // Whatever the problem we were trying to solve, it was not
                // solved. So give up and show an error message.
                giveUp();
            }
        } else if (requestCode == RC_LEAD_AC) {
            // The games UI reports that a reconnect is required (the user signed out there)
            if (responseCode == 10001) forciblySignOut();
        }
    }
    

    /**
     * Sign-in succeeded; ask Unity to show the leaderboard if the user started it,
     * and remember the login.
     */
    private void notifySignInSuccess() {
        if (mUserInitiatedSignIn) {
            unitySendMessageWrapper(targetGO, "ShowLeaderBoard", "unused");
        }
        saveLastState(true);
    }

    

    /**
     * Sign-in failed; forget the login.
     */
    private void notifySignInFailed() {
        saveLastState(false);
    }
    
    /**
     * Unlike signOut, this shows no dialog and leaves mSignedIn and mAutoSignIn unchanged until
     * the callbacks run.
     */
    public void runLogout() {
        if (mGamesClient != null) {
            mGamesClient.signOut(this);
        }
        
    }
    
    
    /**
     * Scores are dropped, not queued, while signed out.
     */
    public void submitScore(String leaderBoard, long score) {
        if (mGamesClient != null && isLogged()) {
            mGamesClient.submitScore(leaderBoard, score);
        }
        
    }

    public boolean isLogged() {
        // False whenever no client exists, whatever mSignedIn holds.
        return (mGamesClient != null) ? mSignedIn : false;
    }

    
    public void showLeaderboard(String leaderBoard) {
        Activity a = getCurrentActivity();
        
        if (a != null && mGamesClient != null && isLogged()) {
            a.startActivityForResult(mGamesClient.getLeaderboardIntent(leaderBoard),
                    RC_LEAD_AC);
        }
    }
    
    /**
     * Goes through GameServicesActivity, which calls the overload below with its own activity.
     */
    public void showAllLeaderboards() {
        Intent intent = new Intent(getCurrentActivity(), GameServicesActivity.class);
        intent.putExtra("MODE", "showAllLeaderboards");
        getCurrentActivity().startActivity(intent);
        
    }
    
    
    public void showAllLeaderboards(Activity a) {

        // Started for a result under RC_LEAD_AC, so onActivityResult can see what the games screen
        // returned.
        if (a != null && mGamesClient != null && isLogged()) {
            a.startActivityForResult(mGamesClient.getAllLeaderboardsIntent(),
                    RC_LEAD_AC);
        }
    }
    
    public void showAchievementPage() {
        Activity a = getCurrentActivity();
        
        if (a != null && mGamesClient != null && isLogged()) {
            a.startActivityForResult(mGamesClient.getAchievementsIntent(),
                    RC_LEAD_AC);
        }
    }
    
    /**
     * Unlocks are dropped, not queued, while signed out.
     */
    public void unlockAchievement(String achievement) {
        if (mGamesClient != null && isLogged()) {

            mGamesClient.unlockAchievement(achievement);

        }
    }

    /**
     * Steps are dropped, not queued, while signed out.
     */
    public void unlockIncrementalAchievement(String achievement, int steps) {
        if (mGamesClient != null && isLogged()) {
            
            mGamesClient.incrementAchievement(achievement, steps);

        }
    }
       
    /**
     * getPreferences keys the file by the current activity's class. The flag read in init
     * therefore only matches one written while the same activity was current.
     */
    private void saveLastState(boolean logged) {
        
        final SharedPreferences prefs = getCurrentActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();

        edit.putBoolean(KEY_LOGGED, logged);
        // commit writes synchronously, so the flag is on disk before the next init can read it.
        edit.commit();
    }
    
              
}
