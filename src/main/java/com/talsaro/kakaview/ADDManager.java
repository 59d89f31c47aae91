/*
 * Shows two dialogs that offer app downloads: a paged pop-up of four images (chaping) and an exit
 * dialog. Both depend on isShowAdd, which stays false until the third day after first use; before
 * then chaping does nothing and exit shows a plain confirm. Every image tap or confirmed choice
 * goes through goToDownload, which derives a lowercase file name from the URL and starts
 * DownloadService. It skips the download when the network is down or the URL is already a key in
 * DownloadService.threadcache. The first-use day is persisted in the "AddSetting" preferences, so
 * all calls share it.
 */
package com.talsaro.kakaview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.wukong.app.onetowqrcode.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 广告管理类
 * 
 */
public class ADDManager {
	/**
	 * Single shared instance held in a static field, created on the first getaDDManager call.
	 */
	private static ADDManager aDDManager;
	private int[] icons = { R.drawable.shuqixiaoshuo,
			R.drawable.fuhaozhajinhua, R.drawable.baidu, R.drawable.pptv };

	private ADDManager() {
	}

	/**
	 * Lazily creates the one instance; the context argument is not read.
	 */
	public static ADDManager getaDDManager(Context context) {
		if (aDDManager == null) {
			aDDManager = new ADDManager();
		}
		return aDDManager;
	}

	/**
	 * Does nothing unless isShowAdd is true. Otherwise it builds a dialog whose pager shows four
	 * images, each starting the download of its matching ContextData URL when tapped.
	 */
	public void chaping(final Context context) {
		if (isShowAdd(context)) {
			final Dialog chapingDialog = new Dialog(context,
					R.style.custom_dialog_style);
			chapingDialog.setContentView(R.layout.chaping);
			final ImageView delete = chapingDialog.findViewById(R.id.chaping_delete);
			delete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					chapingDialog.dismiss();
				}
			});
			// The close icon fades in over 2500 ms and stays invisible until the fade ends, so the
			// pager is on screen that long before the dialog can be closed.
			AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
			animation.setDuration(2500);
			animation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					delete.setVisibility(View.INVISIBLE);
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					delete.setVisibility(View.VISIBLE);
				}
			});
			delete.setAnimation(animation);
			
			// Each page view is built once here and handed to MyPagerAdapter, which adds and
			// removes these same instances as the user pages.
			ViewPager mPager = chapingDialog.findViewById(R.id.chaping_viewpager);
			ImageView view1 = new ImageView(context);
			view1.setImageResource(R.drawable.shuqixiaoshuo);
			view1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					goToDownload(context, ContextData.shuqixiaoshuo);

				}
			});
			ImageView view2 = new ImageView(context);
			view2.setImageResource(R.drawable.fuhaozhajinhua);
			view2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					goToDownload(context, ContextData.fuhaozhajinhua);

				}
			});
			ImageView view3 = new ImageView(context);
			view3.setImageResource(R.drawable.baidu);
			view3.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					goToDownload(context, ContextData.baidusousuo);

				}
			});
			ImageView view4 = new ImageView(context);
			view4.setImageResource(R.drawable.pptv);
			view4.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					goToDownload(context, ContextData.pptv);

				}
			});
			List<View> viewList = new ArrayList<View>();
			viewList.add(view1);
			viewList.add(view2);
			viewList.add(view3);
			viewList.add(view4);
			mPager.setAdapter(new MyPagerAdapter(viewList));
			mPager.setCurrentItem(0);
			
			// With cancel disabled, the back key and outside taps do not dismiss the dialog; only
			// the close icon's click does.
			chapingDialog.setCancelable(false);
			chapingDialog.show();

		}
	}

	/**
	 * Needs an Activity as context, since both branches cast it to finish the screen on OK. Before
	 * the isShowAdd threshold it shows a plain confirm; afterwards the dialog carries a two-app
	 * checklist, and OK downloads each checked app before finishing.
	 */
	public void exit(final Context context) {
		if (!isShowAdd(context)) {

			new AlertDialog.Builder(context)
					.setIcon(R.drawable.icon)
					.setTitle(context.getResources().getString(R.string.exit_title)) 
					.setMessage(
							context.getResources().getString(R.string.exit_msg)+context.getResources().getString(R.string.app_name))
					.setPositiveButton(
							context.getResources().getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									((Activity) context).finish();
								}
							})
					.setNegativeButton(
							context.getResources().getString(R.string.cancel),
							null).create().show();
		} else {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
			alertDialog.setIcon(R.drawable.icon)
					.setTitle(context.getResources().getString(R.string.exit_title));
			View layout = ((Activity) context).getLayoutInflater().inflate(R.layout.exit_context,
					null);
			ListView mListView = layout
					.findViewById(R.id.exit_listView);
			// Order matters: the OK handler maps index 0 to shuqixiaoshuo and index 1 to
			// baidusousuo, so adding or reordering entries means changing that mapping too. The
			// second entry starts checked and the first unchecked.
			final List<ExitModel> data = new ArrayList<ExitModel>();
			ExitModel model = new ExitModel();
			model.setDown(false);
			model.setImg(R.drawable.shuqixiaoshuo_icon);
			model.setTitle(context.getResources().getString(R.string.shuqixiaoshuo));
			model.setMsg(context.getResources().getString(R.string.shuqixiaoshuo_msg));
			ExitModel model2 = new ExitModel();
			model2.setDown(true);
			model2.setImg(R.drawable.baidu_icon);
			model2.setTitle(context.getResources().getString(R.string.baidusousuo));
			model2.setMsg(context.getResources().getString(R.string.baidusousuo_msg));
			data.add(model);
			data.add(model2);
			final ListViewAdapter adapter = new ListViewAdapter(context, data);
			mListView.setAdapter(adapter);
			// A tap only flips the tapped entry's flag; nothing is downloaded until OK.
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int postion, long id) {
					adapter.changeSelete(postion);

				}
			});
			alertDialog
					.setPositiveButton(
							context.getResources().getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// With the default flags and no taps, only index 1 is checked,
									// so OK starts the baidusousuo download and then finishes the
									// activity.
									for (int i = 0; i < data.size(); i++) {
										ExitModel model = data.get(i);
										if (model.isDown() == true) {
											if (i == 0) {
												goToDownload(context,
														ContextData.shuqixiaoshuo);
											} else if (i == 1) {
												goToDownload(
														context,
														ContextData.baidusousuo);
											}
										}
									}
									
									((Activity) context).finish();
								}
							})
					.setNegativeButton(
							context.getResources().getString(R.string.cancel),
							null);
			alertDialog.setView(layout);
			alertDialog.create().show();
		}

	}

	/**
	 * Backs the exit checklist and works on the same ExitModel list the OK handler reads, so
	 * toggles made here decide what gets downloaded.
	 */
	private class ListViewAdapter extends BaseAdapter {
		private Context context;
		private List<ExitModel> data;
		private LayoutInflater mInflater = null;

		private ListViewAdapter(Context context, List<ExitModel> data) {
			this.context = context;
			mInflater = LayoutInflater.from(context);
			this.data = data;
		}
		/**
		 * Flips isDown on the model at position, then notifies so getView redraws the check image.
		 */
		public void changeSelete(int position) {
			ExitModel model = data.get(position);
			model.setDown(!model.isDown());
			notifyDataSetChanged();
		}
		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated and its four child views are cached in a ViewHolder tag; a
			// recycled row just reads the tag back. Because rows are reused, every field is reset
			// below for the current position.
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.exit_contextitem, null);
				holder.selete = convertView.findViewById(R.id.exit_itme_seleteimg);
				holder.icon = convertView.findViewById(R.id.exit_itme_icon);
				holder.title = convertView.findViewById(R.id.exit_itme_title);
				holder.msg = convertView.findViewById(R.id.exit_itme_msg);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ExitModel model = data.get(position);
			// isDown picks the checked or unchecked marker image.
			if (model.isDown()) {
				holder.selete.setImageResource(R.drawable.exit_selete);
			} else {
				holder.selete.setImageResource(R.drawable.exit_normal);
			}
			holder.icon.setImageResource(model.getImg());
			holder.title.setText(model.getTitle());
			holder.msg.setText(model.getMsg());
			return convertView;
		}

		class ViewHolder {
			ImageView selete;
			ImageView icon;
			TextView title;
			TextView msg;

		}
	}

	/**
	 * Starts DownloadService with "url" and "filename" extras. It silently does nothing when there
	 * is no network or the URL is already a key of DownloadService.threadcache, so a URL in that
	 * map is not sent again.
	 */
	private void goToDownload(Context context, String url) {
		String filename = geturlfilename(url);
		boolean downloading = DownloadService.threadcache.containsKey(url);
		boolean networkAvailable = NetWorkState.isNetworkAvailable(context);
		// 无网络或已在下载时不启动下载
		if (!networkAvailable | downloading) {

		} else {
			Intent intent = new Intent(context, DownloadService.class);
			intent.putExtra("url", url);
			intent.putExtra("filename", filename);
			context.startService(intent);
		}
	}

	/**
	 * Takes the text after the last slash and lowercases it, so "a/b/PPTV.apk" gives "pptv.apk".
	 * With no slash, lastIndexOf returns -1 and the whole string is used.
	 */
	private String geturlfilename(String url) {
		int first = url.lastIndexOf("/") + 1;
		return url.substring(first, url.length()).toLowerCase();
	}

	/**
	 * Pages over a fixed list of prebuilt views; each view is its own page key, which is why
	 * isViewFromObject compares by identity.
	 */
	public class MyPagerAdapter extends PagerAdapter {
		public List<View> mListViews;

		public MyPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mListViews.get(position));
		}

		/**
		 * Adds the stored view to the pager and returns that same view as the key later passed to
		 * isViewFromObject and destroyItem.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mListViews.get(position), 0);
			return mListViews.get(position);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		/**
		 * This adapter saves nothing and restoreState ignores its input, so no adapter state
		 * survives recreation.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}

	/**
	 * 判断是否显示广告
	 */
	private boolean isShowAdd(Context context) {
		// lastDay is written only on the first call, so every later call measures from the
		// first-use day.
		SharedPreferences sp = context.getSharedPreferences("AddSetting",
				Context.MODE_PRIVATE);
		int lastDay = sp.getInt("lastDay", -1);
		boolean isFirst = sp.getBoolean("isFirstTime", true);
		boolean isShow = false;
		// The first call stores today's day of year, clears isFirstTime and returns false.
		if (isFirst == true) {
			lastDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
			sp.edit().putInt("lastDay", lastDay).commit();
			sp.edit().putBoolean("isFirstTime", false).commit();
			isShow = false;
		} else {
			int newDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
			// After a new year starts, today's day is smaller than the stored one, so the previous
			// year's length is added. For example, stored 364 and today 2 with a 365-day previous
			// year give 367 − 364 = 3, which passes the check below.
			if (newDay < lastDay) {// 跨年: 加上去年的天数
				Calendar lastYear = Calendar.getInstance();
				lastYear.add(Calendar.YEAR, -1);
				newDay += lastYear.getActualMaximum(Calendar.DAY_OF_YEAR);
			}
			// Stored 100 with today 102 gives 2 and false; today 103 gives 3 and true.
			if ((newDay - lastDay) >= 3) {// 首次使用三天后才显示
				isShow = true;
			} else {
				isShow = false;
			}
		}
		return isShow;
	}
}
