/*
 * Plays a script of plug-in calls against the game as Unity and the user would. After each line it
 * prints what appeared: toasts, dialogs, views over the game, activities started or finished, and
 * screens waiting for a result. A line is one of three kinds. "result CODE key=value..." ends the
 * newest waiting screen, and "click yes|no|back" presses the latest dialog. Anything else names a
 * plug-in class and method with their arguments. After each step settle drains the UI thread and
 * follows started activities until nothing changes; printScreen then reports only what differs
 * from before, using counters and lists kept across lines.
 */
package com.pelnotor.trickyshot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Does Unity's and the device's part: starts MainActivity as the launcher would, then plays the
 * calls of a file (-Dcalls, default examples/calls.txt) a line at a time and prints what the
 * screen shows after each. Run it with: mvn -q test -Dtest=UnityHostExample -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	/** The activities on the screen, the game's at the bottom. */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/** The screens started for a result and not yet ended: the activity, the request code, the screen. */
	private final List<Object[]> pending = new ArrayList<>();
	/**
	 * The last intent-sender request seen for each activity. Keeping it means one request is
	 * reported and queued only once, even though the shadow keeps returning it.
	 */
	private final Map<Activity, ShadowActivity.IntentSenderRequest> senderRequests = new HashMap<>();
	/**
	 * Dialogs already reported as shown and not yet reported as closed.
	 */
	private final List<Dialog> openDialogs = new ArrayList<>();
	/**
	 * How many shown dialogs and toasts have been reported already; the shadow lists they count
	 * grow over the whole run.
	 */
	private int shownDialogs = 0;
	private int shownToasts = 0;
	/**
	 * The last printed description of the content view's children. A change is printed only when
	 * the new one differs, and "" means no views.
	 */
	private String overTheGame = "";
	/**
	 * Set by print, so run can tell whether a step printed anything.
	 */
	private boolean printed;

	@Test
	public void run() throws Exception {
		// Copies every log line to standard output, so the plug-ins' log lines, the Unity messages
		// among them, appear between the script lines.
		ShadowLog.stream = System.out;
		// Android records the signing certificate when it installs the app.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("com.pelnotor.trickyshot").signatures =
				new Signature[] {new Signature("trickyshot debug certificate".getBytes(StandardCharsets.UTF_8))};
		// The game's activity sits at the bottom of the stack. It is never removed, because
		// settle's finish loop stops before index 0.
		stack.add(Robolectric.buildActivity(MainActivity.class).setup());

		String file = System.getProperty("calls", "examples/calls.txt");
		for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.trim().startsWith("#")) {
				continue;
			}
			System.out.println("> " + line.trim());
			// Log count before the step. If neither print nor a new log line happens, the step is
			// reported as showing nothing.
			int logs = ShadowLog.getLogs().size();
			printed = false;
			List<String> words = split(line);
			if (words.get(0).equals("result")) {
				endScreen(words);
			} else if (words.get(0).equals("click")) {
				click(words.get(1));
			} else {
				call(words);
			}
			settle();
			printScreen();
			if (!printed && ShadowLog.getLogs().size() == logs) {
				System.out.println("(nothing shown, no message to Unity)");
			}
		}
	}

	/** Unity's C#: the plug-in's instance(), then the method found by name and argument count. */
	private void call(List<String> words) throws Exception {
		// The first word must be a simple class name in this package. For example, "AdMobPlugin
		// init unit-1" calls AdMobPlugin.instance().init("unit-1").
		Class<?> plugin = Class.forName("com.pelnotor.trickyshot." + words.get(0));
		Object instance = plugin.getMethod("instance").invoke(null);
		for (Method method : plugin.getMethods()) {
			Class<?>[] types = method.getParameterTypes();
			// Methods are told apart only by name and argument count; the first match in
			// getMethods order is the one called.
			if (!method.getName().equals(words.get(1)) || types.length != words.size() - 2) {
				continue;
			}
			Object[] args = new Object[types.length];
			for (int i = 0; i < types.length; i++) {
				String word = words.get(i + 2);
				// A word becomes an Integer for an int parameter and a Long for a long, so "1200"
				// gives 1200 either way. Any other parameter gets the word itself, which keeps a
				// quoted phrase from split whole.
				args[i] = types[i] == int.class ? Integer.valueOf(word)
						: types[i] == long.class ? (Object) Long.valueOf(word) : word;
			}
			Object result = method.invoke(instance, args);
			// Results of non-void methods are printed, for example "= true".
			if (method.getReturnType() != void.class) {
				print("= " + result);
			}
			return;
		}
		throw new IllegalArgumentException("No method " + words.get(1) + " with " + (words.size() - 2) + " arguments");
	}

	/** The user ends the screen last started for a result: its result goes to the activity that started it. */
	private void endScreen(List<String> words) {
		if (pending.isEmpty()) {
			print("(no screen is waiting for a result)");
			return;
		}
		// The newest waiting screen is ended first, as on a stack.
		Object[] screen = pending.remove(pending.size() - 1);
		String code = words.get(1);
		// OK and CANCELED map to Android's constants; any other word is parsed as an integer, as
		// in "result 10001".
		int resultCode = code.equals("OK") ? Activity.RESULT_OK
				: code.equals("CANCELED") ? Activity.RESULT_CANCELED : Integer.parseInt(code);
		Intent data = null;
		// Each word after the code is split at its first '=' into a String extra. With no extras
		// the result data stays null, so "result OK access_token=T" gives an Intent with
		// access_token "T".
		for (String extra : words.subList(2, words.size())) {
			data = data == null ? new Intent() : data;
			data.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
		}
		print("screen ended with " + code + ": " + screen[2]);
		// The result is delivered to the activity that started the screen, with the request code
		// it used.
		shadowOf((Activity) screen[0]).callOnActivityResult((Integer) screen[1], resultCode, data);
	}

	private void click(String button) {
		// Only the latest dialog is pressed. Any word other than "yes" and "back" presses the
		// negative button.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing()) {
			print("(no dialog is showing)");
		} else if (button.equals("back")) {
			dialog.onBackPressed();
		} else {
			((AlertDialog) dialog).getButton(button.equals("yes")
					? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
		}
	}

	/**
	 * Runs the UI thread's pending work and does what Android would with the activities started
	 * meanwhile: the app's own are created over the others, the rest are screens of other apps.
	 */
	private void settle() {
		// Passes repeat until one finds no new activity and nothing finished. Creating or
		// finishing an activity can queue more work or start more screens.
		boolean changed = true;
		while (changed) {
			changed = false;
			ShadowLooper.idleMainLooper();
			Activity top = stack.get(stack.size() - 1).get();
			ShadowActivity.IntentForResult started;
			while ((started = shadowOf(top).getNextStartedActivityForResult()) != null) {
				changed = true;
				Intent intent = started.intent;
				// An intent naming a class in this app's package is built as a new activity on
				// top. The break lets the next pass idle it and read that activity's own starts.
				if (intent.getComponent() != null && intent.getComponent().getPackageName().equals("com.pelnotor.trickyshot")) {
					print("activity started: " + intent.getComponent().getShortClassName() + " " + intent.getExtras());
					stack.add(Robolectric.buildActivity(classOf(intent), intent).setup());
					break;
				} else {
					print("screen started" + (started.requestCode >= 0 ? " for a result" : "") + ": " + intent.getAction() + " " + intent.getExtras());
					// A negative request code means a plain startActivity, so only starts with a
					// code of 0 or more wait for a result. Each one records its starter, code and
					// action for endScreen.
					if (started.requestCode >= 0) {
						pending.add(new Object[] {top, started.requestCode, intent.getAction()});
					}
				}
			}
			for (ActivityController<? extends Activity> controller : stack) {
				Activity activity = controller.get();
				ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
				// The request is compared by identity with the last one seen, since the shadow
				// keeps returning the last request until a new one replaces it.
				if (request != null && request != senderRequests.get(activity)) {
					senderRequests.put(activity, request);
					print("screen started for a result: " + request.intentSender);
					pending.add(new Object[] {activity, request.requestCode, request.intentSender});
				}
			}
			// Runs down to index 1 so the game's activity is never removed. Removing from the top
			// down keeps the lower indexes valid.
			for (int i = stack.size() - 1; i > 0; i--) {
				if (stack.get(i).get().isFinishing()) {
					print("activity finished: " + stack.get(i).get().getLocalClassName());
					// A finished activity is taken through pause, stop and destroy, as Android
					// would do after finish.
					stack.remove(i).pause().stop().destroy();
					changed = true;
				}
			}
		}
	}

	private void print(String text) {
		printed = true;
		System.out.println(text);
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private void printScreen() {
		// Only the latest toast is printed, even if several were shown during the step.
		if (ShadowToast.shownToastCount() > shownToasts) {
			shownToasts = ShadowToast.shownToastCount();
			Toast toast = ShadowToast.getLatestToast();
			print("toast (" + (toast.getDuration() == Toast.LENGTH_LONG ? "long" : "short") + "): "
					+ ShadowToast.getTextOfLatestToast());
		}
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// shownDialogs indexes into the run-wide list, so each dialog is reported once, in the
		// order it was shown.
		for (; shownDialogs < shown.size(); shownDialogs++) {
			Dialog dialog = shown.get(shownDialogs);
			openDialogs.add(dialog);
			print("dialog shown: " + describe(dialog));
		}
		// Iterates over a copy, because closed dialogs are removed from openDialogs inside the
		// loop.
		for (Dialog dialog : new ArrayList<>(openDialogs)) {
			if (!dialog.isShowing()) {
				openDialogs.remove(dialog);
				print("dialog closed: " + describe(dialog));
			}
		}
		// Reads the content view of UnityPlayer.currentActivity, the layer where the ad tests find
		// the banners.
		ViewGroup content = UnityPlayer.currentActivity.findViewById(android.R.id.content);
		StringBuilder views = new StringBuilder();
		for (int i = 0; i < content.getChildCount(); i++) {
			View view = content.getChildAt(i);
			// Each child adds a part such as " [AdView visible, wraps its content at (0,0)]".
			views.append(" [").append(view.getClass().getSimpleName())
					.append(view.getVisibility() == View.VISIBLE ? " visible" : " invisible")
					.append(view.getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT ? ", full width" : ", wraps its content")
					.append(" at (").append(view.getLeft()).append(",").append(view.getTop()).append(")]");
		}
		if (!views.toString().equals(overTheGame)) {
			overTheGame = views.toString();
			print("over the game:" + (overTheGame.isEmpty() ? " nothing" : overTheGame));
		}
	}

	/** The texts a dialog shows, its buttons in brackets. */
	private static String describe(Dialog dialog) {
		StringBuilder text = new StringBuilder();
		List<View> views = new ArrayList<>();
		views.add(dialog.getWindow().getDecorView());
		// Depth-first walk in on-screen order. Children are pushed to the front in reverse, so the
		// first child is visited next. An invisible view is skipped together with everything
		// inside it.
		while (!views.isEmpty()) {
			View view = views.remove(0);
			if (view.getVisibility() != View.VISIBLE) {
				continue;
			} else if (view instanceof ViewGroup) {
				for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
					views.add(0, ((ViewGroup) view).getChildAt(i));
				}
			} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				CharSequence words = ((TextView) view).getText();
				// Button texts are bracketed and other texts quoted; empty texts were skipped
				// above.
				text.append(view instanceof Button ? " [" + words + "]" : " \"" + words + "\"");
			}
		}
		return text.toString().trim();
	}

	/** Splits a line into words; double quotes group words. */
	private static List<String> split(String line) {
		List<String> words = new ArrayList<>();
		// A quoted run becomes group 1 without its quotes, and any other run of non-space
		// characters becomes group 2. So ToastPlugin showToast "Game over" gives three words. A
		// quote with no partner stays part of its word.
		Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
		while (m.find()) {
			words.add(m.group(1) != null ? m.group(1) : m.group(2));
		}
		return words;
	}
}
