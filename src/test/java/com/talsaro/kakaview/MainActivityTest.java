package com.talsaro.kakaview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.DownloadServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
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

	private void firstUsedDaysAgo(int days) {
		app.getSharedPreferences("AddSetting", Context.MODE_PRIVATE).edit()
				.putBoolean("isFirstTime", false).putInt("lastDay", today() - days).commit();
	}

	private MainActivity launch() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private AlertDialog pressBack(MainActivity activity) {
		activity.onBackPressed();
		idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private List<View> adPictures() {
		ViewPager pager = ShadowDialog.getLatestDialog().findViewById(R.id.chaping_viewpager);
		return ((ADDManager.MyPagerAdapter) pager.getAdapter()).mListViews;
	}

	private int drawableOf(View image) {
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void adsShowFromThreeDaysAfterFirstUse() {
		launch();
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(today(), app.getSharedPreferences("AddSetting", 0).getInt("lastDay", -1));
		firstUsedDaysAgo(2);
		launch();
		assertNull(ShadowDialog.getLatestDialog());
		firstUsedDaysAgo(3);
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
		Animation fade = shadowOf(delete).getAnimations().get(0);
		fade.reset();
		fade.setStartTime(0);
		fade.getTransformation(1, new Transformation());
		assertEquals(View.INVISIBLE, delete.getVisibility());
		fade.getTransformation(2500, new Transformation());
		assertEquals(View.VISIBLE, delete.getVisibility());
		pictures.get(2).performClick();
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
}
