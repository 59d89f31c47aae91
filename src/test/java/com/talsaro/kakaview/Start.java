/*
 * Prints what a user would see with fresh preferences, and asserts nothing. The first launch shows
 * no dialog, so the first print writes nothing. Back then prints the Exit dialog's title and
 * message.
 */
package com.talsaro.kakaview;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.DownloadServer;

/** The host's part: starts the launcher activity, presses Back and prints each dialog shown. */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		// The folder is empty, so any download started here gets 404. The server is never stopped.
		DownloadServer.start(Files.createTempDirectory("server").toFile());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		print(ShadowDialog.getLatestDialog());
		activity.onBackPressed();
		print(ShadowDialog.getLatestDialog());
	}

	private void print(Dialog dialog) {
		if (dialog instanceof AlertDialog) {
			System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getTitle() + ": "
					+ shadowOf((AlertDialog) dialog).getMessage());
		} else if (dialog != null) {
			System.out.println("Dialog: interstitial of four ad pictures");
		}
	}
}
