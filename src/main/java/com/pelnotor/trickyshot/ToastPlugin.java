/*
 * Bridges a Unity Android game to native Android UI. It finds Unity's player class by reflection,
 * reads its static current-activity field to reach the running Activity, and posts toasts and a
 * quit dialog to that Activity's UI thread. The player's answer to the dialog goes back to the
 * game through the reflected UnitySendMessage call, aimed at the ApplicationManager object. Other
 * helpers check whether the Facebook app package is installed and log hashes of this app's signing
 * certificates. Every method except instance() depends on the reflected handles that the
 * constructor sets.
 */
package com.pelnotor.trickyshot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

public class ToastPlugin {
	
	/**
	 * Cached instance handed out by instance(); the constructor is public, so callers can still
	 * create separate instances.
	 */
	private static ToastPlugin mSingleton = null;
	
    private Class mUnityPlayer = null;
    /**
     * Static field, so get() ignores the object passed to it and returns the class-wide value.
     */
    private Field mUnityPlayerActivity;
    private Method mUnitySendMessageMethod;

	private static String TAG = "ToastPlugin";
	
	/**
	 * Name of the Unity GameObject that receives every message sent back from this class.
	 */
	private static String targetGO= "ApplicationManager";
	
    /**
     * Creates the shared instance on the first call and returns that same object on later calls.
     */
    public static ToastPlugin instance() {
        if (mSingleton == null) {
            mSingleton = new ToastPlugin();
        }

        return mSingleton;
    }
    
    /**
     * The lookups run in order, and a failure skips the ones after it, so those fields stay null;
     * exceptions are only logged.
     */
    public ToastPlugin() {
        try {
            mUnityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
            mUnityPlayerActivity = mUnityPlayer.getField("currentActivity");

            mUnitySendMessageMethod = mUnityPlayer.getMethod("UnitySendMessage", 
                String.class, String.class, String.class);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "Cannot find class com.unity3d.player.UnityPlayer");
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "Cannot find method UnitySendMessage");
        } catch (NoSuchFieldException e) {
            Log.e(TAG, "Cannot find field currentActivity");
        }
    }
    
    /**
     * Returns null if reading the field fails; callers use the result directly without checking.
     */
    public Activity getCurrentActivity()
    {
        Activity r = null;
        try
    	{
    		r = (Activity)mUnityPlayerActivity.get(mUnityPlayer);
    	}
        catch (IllegalArgumentException e)
        {
        	Log.e(TAG, "Cannot cast field mUnityPlayerActivity at class mUnityPlayer to Activity");
        }
        catch (IllegalAccessException e)
        {
        	Log.e(TAG, "Cannot access field instance");	
        }
        
        return r;
    }
    
    /**
     * Toasts must be created on the UI thread, so the work is posted there; runOnUiThread runs it
     * at once if already on that thread.
     */
    public void showToast(final String message)
    {
    	getCurrentActivity().runOnUiThread(new Runnable() {
    		public void run()
    		{
		    	Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
    		}
	    });
    }
    
    public void showToastLong(final String message)
    {
    	getCurrentActivity().runOnUiThread(new Runnable() {
    		public void run()
    		{
		    	Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_LONG).show();
    		}
	    });
    }
    
    public void showQuitDialog()
    {
    	// A single listener serves both buttons and tells them apart by the button code in which;
    	// other codes send nothing.
    	final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
    	    @Override
    	    public void onClick(DialogInterface dialog, int which) {
    	        switch (which){
    	        case DialogInterface.BUTTON_POSITIVE:
    	            //Yes button clicked
    	        	unitySendMessageWrapper(targetGO, "OnQuitConfirmed", "notused");
    	            break;
    	        case DialogInterface.BUTTON_NEGATIVE:
        	        //No button clicked
    	        	unitySendMessageWrapper(targetGO, "OnQuitAborted", "notused");
    	            break;
    	        }
    	    }
    	};
    	
    	String quitMsg = "Are you sure you want to quit?";
    	String yesMsg = "Yes";
    	String noMsg = "No";
    	
    	// getLanguage() returns only the language part, so both pt-BR and pt-PT match and get the
    	// Portuguese texts.
    	if (Locale.getDefault().getLanguage().contains("pt"))
    	{
    		quitMsg = "Tem certeza que deseja sair?";
    		yesMsg = "Sim";
    		noMsg = "Não";
    	}

    	// The anonymous Runnable can capture only final locals, so the chosen texts are copied
    	// into final variables.
    	final String quitMsgFinal = quitMsg;
    	final String yesMsgFinal = yesMsg;
    	final String noMsgFinal = noMsg;
    	
    	getCurrentActivity().runOnUiThread(new Runnable() {
    		public void run()
    		{
		    	// The Activity is fetched again at run time rather than captured from the caller.
		    	AlertDialog.Builder builder = new AlertDialog.Builder(getCurrentActivity());
		    	builder.setMessage(quitMsgFinal).setPositiveButton(yesMsgFinal, dialogClickListener)
		    	    .setNegativeButton(noMsgFinal, dialogClickListener);
		    	
		    	AlertDialog dialog = builder.create();
		    	// Runs on back press or touching outside, but not after a Yes or No click.
		    	dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    	unitySendMessageWrapper(targetGO, "OnQuitAborted", "notused");
                    }
                });
		    	
		    	dialog.show();
    		}
    	});
    }
    
    /**
     * Scans every installed application and compares package names case-insensitively, stopping at
     * the first match; returns false if none matches.
     */
    public boolean isFacebookInstalled()
    {
    	boolean facebookInstalled = false;
    	
    	PackageManager pm = getCurrentActivity().getPackageManager(); 
    	List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo applicationInfo : packages) {
            if(applicationInfo.packageName.equalsIgnoreCase("com.facebook.katana")){
                facebookInstalled = true;
                break;
            }
        }
        
    	return facebookInstalled;
    }
    
    /**
     * Returns the content frame that holds the Activity's own layout inside the window's decor
     * view.
     */
    private ViewGroup getRootView(){
        return getCurrentActivity().getWindow().getDecorView().findViewById(android.R.id.content);
    }
    
    public void showPackageHashKey()
    {
    	try 
    	{
	    	// Looks up this app's own package by its fixed name and requests its signing
	    	// certificates.
	    	PackageInfo info = 	getCurrentActivity().getPackageManager().getPackageInfo(
	    						"com.pelnotor.trickyshot", 
	    						PackageManager.GET_SIGNATURES);
	    	
	    	for (Signature signature : info.signatures)
	    	{
	    		// Each signing certificate is hashed with SHA and then Base64-encoded.
	    		// Base64.DEFAULT adds a trailing newline to the logged text.
	    		MessageDigest md = MessageDigest.getInstance("SHA");
		    	md.update(signature.toByteArray());
		    	String hashKey = new String(Base64.encode(md.digest(), Base64.DEFAULT));
		    	
		    	Log.e("Tricky Shot", "HASH KEY = " + hashKey);
	    	}
    	} 
    	catch (PackageManager.NameNotFoundException e)
    	{
    		Log.e("NameNotFoundException", e.toString());
    	} 
    	catch (NoSuchAlgorithmException e)
    	{
    		Log.e("NoSuchAlgorithmException", e.toString());
    	} 
    	catch (Exception e)
    	{
    		Log.e("Exception", e.toString());
    	}
    }
    
    /**
     * UnitySendMessage is static, so it is invoked with a null receiver; on failure the message is
     * dropped and only a log line is written.
     */
    private void unitySendMessageWrapper(String gameObject, String method, String param) {
        try {
            mUnitySendMessageMethod.invoke(null, gameObject, method, param);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Cannot send message to Unity");
        } catch (IllegalAccessException e) {
            Log.e(TAG, "Cannot send message to Unity");
        } catch (InvocationTargetException e) {
            Log.e(TAG, "Cannot send message to Unity");
        }
    }
    
}
