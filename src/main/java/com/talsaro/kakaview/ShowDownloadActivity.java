/*
 * Shows a detail screen for one app. It reads the "url" intent extra and matches it against the
 * four ContextData URLs to fill the two titles, the description, the icon and the large image from
 * that app's resources. A URL matching none leaves the layout's own content. The back image closes
 * the screen.
 */
package com.talsaro.kakaview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.wukong.app.onetowqrcode.R;

public class ShowDownloadActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before setContentView, or the window rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_shoudown);
		Intent intent = getIntent();
		System.out.println("Get intent:"+intent);
		// The intent must carry a "url" extra, since equals is called on it below. Matching is by
		// exact string, so a URL differing even in letter case finds no branch.
		String url = intent.getStringExtra("url");
		TextView title = findViewById(R.id.showdownload_title);
		TextView title2 = findViewById(R.id.showdownload_title2);
		TextView msg = findViewById(R.id.showdownload_msg);
		ImageView icon = findViewById(R.id.showdownload_icon);
		ImageView img = findViewById(R.id.showdownload_img);
		if (url.equals(ContextData.shuqixiaoshuo)) {
			title.setText(getResources().getString(R.string.shuqixiaoshuo));
			title2.setText(getResources().getString(R.string.shuqixiaoshuo));
			msg.setText(getResources().getString(R.string.shuqixiaoshuo_msg));
			icon.setImageResource(R.drawable.shuqixiaoshuo_icon);
			img.setImageResource(R.drawable.shuqixiaoshuo_img);
		} else if (url.equals(ContextData.fuhaozhajinhua)) {
			title.setText(getResources().getString(R.string.fuhaozhajinhua));
			title2.setText(getResources().getString(R.string.fuhaozhajinhua));
			msg.setText(getResources().getString(R.string.fuhaozhajinhua_msg));
			icon.setImageResource(R.drawable.fuhaozhajinhua_icon);
			img.setImageResource(R.drawable.fuhaozhajinhua_img);
		} else if (url.equals(ContextData.baidusousuo)) {
			title.setText(getResources().getString(R.string.baidusousuo));
			title2.setText(getResources().getString(R.string.baidusousuo));
			msg.setText(getResources().getString(R.string.baidusousuo_msg));
			icon.setImageResource(R.drawable.baidu_icon);
			img.setImageResource(R.drawable.baidu_img);
		}else if (url.equals(ContextData.pptv)) {
			title.setText(getResources().getString(R.string.pptv));
			title2.setText(getResources().getString(R.string.pptv));
			msg.setText(getResources().getString(R.string.pptv_msg));
			icon.setImageResource(R.drawable.pptv_icon);
			img.setImageResource(R.drawable.pptv_img);
		}
		// Finishing is the only action; the screen saves no state.
		ImageView back = findViewById(R.id.showdownload_back);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

}
