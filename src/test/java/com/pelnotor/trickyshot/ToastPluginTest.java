/*
 * Checks ToastPlugin's screen helpers: short and long toasts, the quit dialog and the answer it
 * sends Unity, the dialog's Portuguese text, the Facebook app check and the logged hash of each
 * signing certificate. A dialog click sends its message to Unity through queued work, so every
 * click is followed by idle before the "Unity" log is read.
 */
package com.pelnotor.trickyshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.widget.Toast;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

public class ToastPluginTest extends PluginTestCase {

	@Test
	public void showsShortAndLongToasts() {
		ToastPlugin.instance().showToast("Goal!");
		assertEquals("Goal!", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());

		ToastPlugin.instance().showToastLong("Game over");
		assertEquals("Game over", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
	}

	@Test
	public void quitDialogYesOnlyConfirms() {
		// The plug-in builds and shows the dialog itself, so the latest AlertDialog is taken to be
		// its own.
		AlertDialog dialog = showQuitDialog();
		assertEquals("Are you sure you want to quit?", shadowOf(dialog).getMessage().toString());
		assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Yes sends only OnQuitConfirmed; nothing else reaches Unity.
		assertEquals(Arrays.asList("ApplicationManager.OnQuitConfirmed(notused)"), unityMessages());
	}

	@Test
	public void quitDialogNoAndBackOnlyAbort() {
		showQuitDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(Arrays.asList("ApplicationManager.OnQuitAborted(notused)"), unityMessages());

		// Clears the No answer so the back press's message is checked on its own; back answers the
		// same as No.
		ShadowLog.clear();
		showQuitDialog().onBackPressed();
		idle();
		assertEquals(Arrays.asList("ApplicationManager.OnQuitAborted(notused)"), unityMessages());
	}

	@Test
	public void quitDialogSpeaksPortugueseWhereTheLanguageIsPortuguese() {
		Locale locale = Locale.getDefault();
		// The locale is switched before the dialog is built. It is restored in finally so a failed
		// assertion cannot leave later tests running in Portuguese.
		Locale.setDefault(new Locale("pt", "BR"));
		try {
			AlertDialog dialog = showQuitDialog();
			assertEquals("Tem certeza que deseja sair?", shadowOf(dialog).getMessage().toString());
			assertEquals("Sim", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
			assertEquals("Não", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void facebookIsInstalledOnlyWithItsPackage() {
		// A fresh run has no package of that name installed, so the check is false until the one
		// below is added.
		assertFalse(ToastPlugin.instance().isFacebookInstalled());

		PackageInfo facebook = new PackageInfo();
		facebook.packageName = "com.facebook.katana";
		shadowOf(activity.getPackageManager()).installPackage(facebook);
		assertTrue(ToastPlugin.instance().isFacebookInstalled());
	}

	@Test
	public void logsTheHashOfEachSigningCertificate() throws Exception {
		byte[] certificate = "a signing certificate".getBytes("UTF-8");
		// Replaces the app's own signatures with one known certificate so the expected hash can be
		// computed here.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.pelnotor.trickyshot").signatures =
				new Signature[] {new Signature(certificate)};

		ToastPlugin.instance().showPackageHashKey();

		// The expected line is the SHA-1 of the certificate bytes in standard Base64, prefixed
		// with "HASH KEY = " and ending in a newline. It must be the first line logged under
		// "Tricky Shot".
		String hash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(certificate));
		assertEquals("HASH KEY = " + hash + "\n", ShadowLog.getLogsForTag("Tricky Shot").get(0).msg);
	}

	private static AlertDialog showQuitDialog() {
		// Returns the latest AlertDialog, so showQuitDialog must have shown it before returning.
		ToastPlugin.instance().showQuitDialog();
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
