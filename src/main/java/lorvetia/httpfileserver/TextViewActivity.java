/*
 * Shows either a bundled asset or the live application log as text, taking the title and the HTML
 * flag from the launching intent. For the log, it shows the buffer's current contents and
 * registers a TextViewUpdater, holding the text view and its scroll view, on AppLogger.logBuffer.
 * onDestroy clears that listener again.
 */
package lorvetia.httpfileserver;


import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import logging.AppLogger;
import logging.LogBuffer;

public class TextViewActivity extends AppCompatActivity
{
	public volatile boolean paused = false;
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_textview);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		String asset = getIntent().getStringExtra("asset");
		setTitle(getIntent().getStringExtra("title"));
		boolean html = getIntent().getBooleanExtra("isHtml", false);

		TextView t = findViewById(R.id.textViewTv);;
		ScrollView sv = findViewById(R.id.textViewSv);

		insets.InsetsListener toolbarInsets = new insets.InsetsListener(1);
		if (Build.VERSION.SDK_INT >= 21) {
			ViewCompat.setOnApplyWindowInsetsListener(toolbar, toolbarInsets);
		}
		insets.InsetsListener contentInsets = new insets.InsetsListener(2);
		if (Build.VERSION.SDK_INT >= 21) {
			ViewCompat.setOnApplyWindowInsetsListener(t, contentInsets);
		}

		String text;
		// The reserved asset name log selects the log buffer instead of an asset file.
		if ("log".equals(asset)) {
			//Log
			t.setTextIsSelectable(true);
			LogBuffer lb = AppLogger.logBuffer;
			text = lb.text.toString();
			// The buffer holds a single listener, so the most recently opened log viewer is the
			// one that receives updates.
			lb.listener = new TextViewUpdater(this, t, sv);
		} else {
			//Asset
			text = About.readAsset(this, asset);
		}

		// When isHtml is set, the text is rendered through Html.fromHtml; otherwise it is shown as
		// plain text.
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
