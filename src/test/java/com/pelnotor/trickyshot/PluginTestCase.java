package com.pelnotor.trickyshot;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the game as the launcher does, with the plug-ins as a new run finds them, and reads what
 * Unity was sent.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestCase {
	protected MainActivity activity;

	@Before
	public void startGame() throws Exception {
		newRun();
	}

	/** A new run of the game: the plug-ins' singletons are gone, the stored preferences stay. */
	protected void newRun() throws Exception {
		// Any plug-in left out of this list would carry its state from the previous test into the
		// next.
		for (Class<?> plugin : new Class<?>[] {ToastPlugin.class, AdMobPlugin.class, AmazonAdsPlugin.class,
				FBPlugin.class, GameServicesPlugin.class}) {
			// Each plug-in keeps its instance in a static field named mSingleton; renaming that
			// field breaks this reflection.
			Field singleton = plugin.getDeclaredField("mSingleton");
			singleton.setAccessible(true);
			singleton.set(null, null);
		}
		// The activity is built anew, but its preferences are not cleared, as after a restart.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** The messages Unity got, each as GameObject.Method(parameter). */
	protected static List<String> unityMessages() {
		// The test setup logs each message to Unity under the tag "Unity".
		return logs("Unity");
	}

	/** What was logged under the tag, oldest first. */
	protected static List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected SharedPreferences gamePreferences() {
		// The activity's own preferences, where the plug-ins keep their remembered logins.
		return activity.getPreferences(Context.MODE_PRIVATE);
	}
}
