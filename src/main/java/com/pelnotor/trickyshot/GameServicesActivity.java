/*
 * Short-lived activity that passes itself to one GameServicesPlugin call chosen by the MODE extra,
 * which is compared case-insensitively. "login" finishes at once. "resolve" and
 * "showAllLeaderboards" keep the activity alive until a result arrives, then forward that result
 * to the plugin and finish.
 */
package com.pelnotor.trickyshot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class GameServicesActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Intent i = getIntent();
      if (i.getStringExtra("MODE").equalsIgnoreCase("login")){
    	  Log.d("GameServicesActivity", "beginUserInitiatedSignIn ()");
    	  GameServicesPlugin.instance().beginUserInitiatedSignIn(this);
    	  // Finished right away, so this mode does not wait for onActivityResult.
    	  this.finish();
      }
      else if (i.getStringExtra("MODE").equalsIgnoreCase("resolve")){
    	  Log.d("GameServicesActivity", "resolveConnectionResult ()");
    	  GameServicesPlugin.instance().resolveConnectionResult(this);
      }
      else if (i.getStringExtra("MODE").equalsIgnoreCase("showAllLeaderboards")){
    	  Log.d("GameServicesActivity", "showAllLeaderboards ()");
    	  GameServicesPlugin.instance().showAllLeaderboards(this);
      }
  }

  @Override
  protected void onActivityResult(int request, int response, Intent data) {
	
	  Log.d("GameServicesActivity", "onActivityResult ()");
	  super.onActivityResult(request, response, data);
	  // Forwards the result to the plugin before finishing, so the activity lives for only one
	  // result round trip.
	  GameServicesPlugin.instance().onActivityResult(request, response, data);
	  Log.d("GameServicesActivity", "finish()");
	  this.finish();
  }
}
