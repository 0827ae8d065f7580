package lorvetia.httpfileserver;

import G.M;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import logging.AppLogger;
import logging.LogBuffer;

/**
 * Shows either a bundled asset or the live log buffer, as plain text or HTML.
 */
public class TextViewActivity extends e.j_2
{
	public volatile boolean paused = false;
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_textview);
		Toolbar toolbar = findViewById(R.id.toolbar);
		u(toolbar);
		String asset = getIntent().getStringExtra("asset");
		setTitle(getIntent().getStringExtra("title"));
		boolean html = getIntent().getBooleanExtra("isHtml", false);

		TextView t = findViewById(R.id.textViewTv);;
		ScrollView sv = findViewById(R.id.textViewSv);

		f0.p_2 toolbarInsets = new f0.p_2(1);
		if (Build.VERSION.SDK_INT >= 21) {
			M.u(toolbar, toolbarInsets);
		}
		f0.p_2 contentInsets = new f0.p_2(2);
		if (Build.VERSION.SDK_INT >= 21) {
			M.u(t, contentInsets);
		}

		String text;
		if ("log".equals(asset)) {
			//Log
			t.setTextIsSelectable(true);
			LogBuffer lb = AppLogger.logBuffer;
			text = lb.text.toString();
			// The listener gets new log lines while this screen is open; onDestroy removes it so
			// the buffer no longer holds onto this activity.
			lb.listener = new LogUpdateListener(this, t, sv);
		} else {
			//Asset
			text = About.readAsset(this, asset);
		}

		if (html) {
			t.setText(Html.fromHtml(text));
		} else {
			t.setText(text);
		}
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		AppLogger.logBuffer.listener = null;
	}
}
