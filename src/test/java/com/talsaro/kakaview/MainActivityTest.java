/*
 * Robolectric tests of the ad flow that MainActivity hands to ADDManager: whether the interstitial
 * appears, which pictures it pages, the exit dialog before and from day three, and the
 * DownloadService run that a tapped ad starts. Helpers write the AddSetting preferences and idle
 * the main looper, where dialog clicks and DownloadService's posted completion run. They also
 * serve a fake apk through DownloadServer, so the service's real HTTP code fetches it. A download
 * is driven by hand: the recorded start intent is fed to a built service, and its thread is
 * joined.
 */
package com.talsaro.kakaview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.wukong.app.onetowqrcode.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;

import server.DownloadServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Larger than DownloadService's 8192-byte buffer, so the copy takes several reads. tapAd sets
	 * one byte so that the content check would notice a file of zeros.
	 */
	private final byte[] apk = new byte[50000];
	private HttpServer server;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	private int today() {
		return Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * The file name and keys must match the preferences the app writes, as the first test checks.
	 * lastDay may fall to zero or below early in the year, and the year-wrap case relies on this.
	 */
	private void firstUsedDaysAgo(int days) {
		app.getSharedPreferences("AddSetting", Context.MODE_PRIVATE).edit()
				.putBoolean("isFirstTime", false).putInt("lastDay", today() - days).commit();
	}

	private MainActivity launch() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Posted work runs only here. After a download thread is joined, its URL stays in threadcache
	 * until idle() runs finishDownload.
	 */
	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private AlertDialog pressBack(MainActivity activity) {
		activity.onBackPressed();
		idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Reads ADDManager's adapter field directly, so the interstitial must be the latest dialog
	 * shown.
	 */
	private List<View> adPictures() {
		ViewPager pager = ShadowDialog.getLatestDialog().findViewById(R.id.chaping_viewpager);
		return ((ADDManager.MyPagerAdapter) pager.getAdapter()).mListViews;
	}

	private int drawableOf(View image) {
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	/**
	 * getIdentifier gives 0 for a name that does not exist.
	 */
	private int resource(String name, String type) {
		return app.getResources().getIdentifier(name, type, app.getPackageName());
	}

	private String text(String name) {
		return app.getString(resource(name, "string"));
	}

	@Test
	public void adsShowFromThreeDaysAfterFirstUse() {
		launch();
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(today(), app.getSharedPreferences("AddSetting", Context.MODE_PRIVATE).getInt("lastDay", -1));
		firstUsedDaysAgo(2);
		launch();
		assertNull(ShadowDialog.getLatestDialog());
		firstUsedDaysAgo(3);
		launch();
		assertNotNull(ShadowDialog.getLatestDialog());
		// Clears the remembered dialog, so the next assertion proves that the year-wrap launch
		// showed its own.
		ShadowDialog.reset();
		Calendar lastYear = Calendar.getInstance();
		lastYear.add(Calendar.YEAR, -1);
		// first used on 29 or 30 December of last year
		firstUsedDaysAgo(today() - lastYear.getActualMaximum(Calendar.DAY_OF_YEAR) + 2);
		launch();
		assertNotNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void interstitialPagesTheAdsAndClosesAfterFadingIn() {
		firstUsedDaysAgo(3);
		launch();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertFalse(shadowOf(dialog).isCancelable());
		int[] order = { R.drawable.shuqixiaoshuo, R.drawable.fuhaozhajinhua, R.drawable.baidu, R.drawable.pptv };
		List<View> pictures = adPictures();
		for (int i = 0; i < order.length; i++) {
			assertEquals(order[i], drawableOf(pictures.get(i)));
		}
		ImageView delete = dialog.findViewById(R.id.chaping_delete);
		// The fade is replayed by hand from time 0. The button is still invisible 1 ms in and is
		// visible by 2500 ms.
		Animation fade = shadowOf(delete).getAnimations().get(0);
		fade.reset();
		fade.setStartTime(0);
		fade.getTransformation(1, new Transformation());
		assertEquals(View.INVISIBLE, delete.getVisibility());
		fade.getTransformation(2500, new Transformation());
		assertEquals(View.VISIBLE, delete.getVisibility());
		pictures.get(2).performClick();
		// Picture index 2 is the baidu ad. Its click asks for DownloadService with that app's URL.
		assertEquals(ContextData.baidusousuo, shadowOf(app).getNextStartedService().getStringExtra("url"));
		delete.performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void exitConfirmsBeforeDayThree() {
		MainActivity activity = launch();
		AlertDialog dialog = pressBack(activity);
		ShadowAlertDialog shadow = shadowOf(dialog);
		assertEquals("Exit", shadow.getTitle());
		assertEquals(app.getString(R.string.exit_msg) + app.getString(R.string.app_name), shadow.getMessage());
		// The negative button keeps the activity, and the positive button finishes it.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(activity.isFinishing());
		pressBack(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void exitOffersAppsToDownloadFromDayThree() {
		firstUsedDaysAgo(3);
		MainActivity activity = launch();
		AlertDialog dialog = pressBack(activity);
		ListView list = dialog.findViewById(R.id.exit_listView);
		View first = list.getAdapter().getView(0, null, list);
		// Row 0 starts with exit_normal and row 1 with exit_selete. Tapping row 0 switches its
		// image, and OK then requests a download for both rows in list order and finishes.
		assertEquals(R.drawable.exit_normal, drawableOf(first.findViewById(R.id.exit_itme_seleteimg)));
		assertEquals(R.drawable.shuqixiaoshuo_icon, drawableOf(first.findViewById(R.id.exit_itme_icon)));
		assertEquals(app.getString(R.string.shuqixiaoshuo),
				((TextView) first.findViewById(R.id.exit_itme_title)).getText().toString());
		View second = list.getAdapter().getView(1, null, list);
		assertEquals(R.drawable.exit_selete, drawableOf(second.findViewById(R.id.exit_itme_seleteimg)));
		assertEquals(app.getString(R.string.baidusousuo_msg),
				((TextView) second.findViewById(R.id.exit_itme_msg)).getText().toString());
		list.performItemClick(first, 0, 0);
		assertEquals(R.drawable.exit_selete,
				drawableOf(list.getAdapter().getView(0, first, list).findViewById(R.id.exit_itme_seleteimg)));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(ContextData.shuqixiaoshuo, shadowOf(app).getNextStartedService().getStringExtra("url"));
		assertEquals(ContextData.baidusousuo, shadowOf(app).getNextStartedService().getStringExtra("url"));
		assertTrue(activity.isFinishing());
	}

	/** Serves PPTV.apk alone, shows the interstitial and taps its picture number picture. */
	private void tapAd(int picture) throws Exception {
		File folder = Files.createTempDirectory("server").toFile();
		new File(folder, "apk").mkdir();
		apk[7] = 42;
		// Only apk/PPTV.apk exists, so requests for other apps' paths get 404 from DownloadServer.
		Files.write(new File(folder, "apk/PPTV.apk").toPath(), apk);
		// Kept in the field so that stopServer ends it. start also points this JVM's HTTP proxy at
		// it, which is how ContextData's URLs reach the folder.
		server = DownloadServer.start(folder);
		firstUsedDaysAgo(3);
		launch();
		adPictures().get(picture).performClick();
	}

	/** Runs DownloadService as the host would for the request ADDManager sent, until its thread ends. */
	private ServiceController<DownloadService> download(String url) throws Exception {
		ServiceController<DownloadService> service = Robolectric
				.buildService(DownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// join returns when the network work ends, but finishDownload is only posted, so callers
		// must still idle().
		DownloadService.threadcache.get(url).join();
		return service;
	}

	@Test
	public void tapOnAnAdDownloadsTheAppAndOpensTheInstaller() throws Exception {
		tapAd(3);
		ServiceController<DownloadService> service = download(ContextData.pptv);
		// Still cached after the join because finishDownload has not run yet. Tapping again
		// therefore starts no second service.
		assertTrue(DownloadService.threadcache.containsKey(ContextData.pptv));
		adPictures().get(3).performClick();
		assertNull(shadowOf(app).getNextStartedService());
		idle();
		assertFalse(DownloadService.threadcache.containsKey(ContextData.pptv));
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		File file = new File(install.getData().getPath());
		// The lower-case name comes from the filename extra sent with the request, not from the
		// server's PPTV.apk.
		assertEquals("pptv.apk", file.getName());
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		// threadcache was empty after the removal, so finishDownload called stopSelf.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void downloadNeedsANetworkAndForgetsAFileTheServerLacks() throws Exception {
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		ShadowConnectivityManager connectivity = shadowOf(manager);
		connectivity.setActiveNetworkInfo(null);
		tapAd(1);
		// Without an active network, the tap sends no start request.
		assertNull(shadowOf(app).getNextStartedService());
		connectivity.setActiveNetworkInfo(network);
		adPictures().get(1).performClick();
		download(ContextData.fuhaozhajinhua);
		// The 404 fails the download. The URL is dropped, no installer opens, and the progress
		// notification is cancelled.
		idle();
		assertFalse(DownloadService.threadcache.containsKey(ContextData.fuhaozhajinhua));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
	}

	@Test
	public void notificationOpensTheDetailsOfTheApp() throws Exception {
		tapAd(3);
		download(ContextData.pptv);
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		Intent show = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(ContextData.pptv, show.getStringExtra("url"));
		// The notification has to be read before idle(), because finishDownload cancels it.
		idle();
		// Each row holds a URL, a string-resource base and a drawable base. Only the baidu row's
		// drawable base differs from its string base.
		String[][] apps = { { ContextData.shuqixiaoshuo, "shuqixiaoshuo", "shuqixiaoshuo" },
				{ ContextData.fuhaozhajinhua, "fuhaozhajinhua", "fuhaozhajinhua" },
				{ ContextData.baidusousuo, "baidusousuo", "baidu" }, { ContextData.pptv, "pptv", "pptv" } };
		for (String[] shown : apps) {
			ShowDownloadActivity details = Robolectric.buildActivity(ShowDownloadActivity.class,
					new Intent(show).putExtra("url", shown[0])).setup().get();
			for (int title : new int[] { R.id.showdownload_title, R.id.showdownload_title2 }) {
				assertEquals(text(shown[1]), ((TextView) details.findViewById(title)).getText().toString());
			}
			assertEquals(text(shown[1] + "_msg"), ((TextView) details.findViewById(R.id.showdownload_msg)).getText().toString());
			assertEquals(resource(shown[2] + "_icon", "drawable"), drawableOf(details.findViewById(R.id.showdownload_icon)));
			assertEquals(resource(shown[2] + "_img", "drawable"), drawableOf(details.findViewById(R.id.showdownload_img)));
			details.findViewById(R.id.showdownload_back).performClick();
			assertTrue(details.isFinishing());
		}
	}
}
