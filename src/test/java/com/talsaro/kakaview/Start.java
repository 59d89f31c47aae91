package com.talsaro.kakaview;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.DownloadServer;

/** The host's part: starts the launcher activity, presses Back and prints each dialog shown. */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		DownloadServer.start(Files.createTempDirectory("apk").toFile());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		print(ShadowDialog.getLatestDialog());
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		print(ShadowDialog.getLatestDialog());
	}

	private void print(Dialog dialog) {
		if (dialog instanceof AlertDialog) {
			ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
			System.out.println("Dialog: " + shadow.getTitle() + " / " + shadow.getMessage() + " ["
					+ ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
					+ ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
		} else if (dialog != null) {
			System.out.println("Dialog: interstitial with " + dialog.findViewById(
					com.wukong.app.onetowqrcode.R.id.chaping_viewpager).getClass().getSimpleName());
		}
	}
}
