/*
 * Shows no layout of its own. onCreate hands itself to ADDManager's chaping, and Back calls
 * ADDManager's exit without super, so Back never finishes the activity directly.
 */
package com.talsaro.kakaview;

import android.app.Activity;
import android.os.Bundle;

/**
 * 启动界面: 显示插屏广告, 返回键时显示退出对话框
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ADDManager.getaDDManager(this).chaping(this);
	}

	@Override
	public void onBackPressed() {
		ADDManager.getaDDManager(this).exit(this);
	}
}
