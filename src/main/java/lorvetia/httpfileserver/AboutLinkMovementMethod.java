/*
 * Turns taps on links in the About screen's text into navigation. When a finger lifts, it maps the
 * touch point to a character offset and reads the first URLSpan there. It then builds an intent
 * from that span's URL: licence and security links open TextViewActivity with an asset to show,
 * while the privacy, store, changelog and FAQ links open a web page.
 */
package lorvetia.httpfileserver;

import android.content.Intent;
import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public final class AboutLinkMovementMethod extends android.text.method.LinkMovementMethod {
	/**
	 * Supplies the context for building and starting every intent, so it must stay valid for as
	 * long as the text can be tapped.
	 */
	public final About about;
	public AboutLinkMovementMethod(About about) {
		this.about = about;
	}

	@Override
	public final boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event){

		int action = event.getAction();

		if (action == MotionEvent.ACTION_UP) {
			int x = (int) event.getX();
			int y = (int) event.getY();

			// Touch coordinates are relative to the view. Removing the padding and adding the
			// scroll offset gives coordinates inside the text layout, which is what
			// getLineForVertical and getOffsetForHorizontal expect.
			x -= widget.getTotalPaddingLeft();
			y -= widget.getTotalPaddingTop();

			x += widget.getScrollX();
			y += widget.getScrollY();

			Layout layout = widget.getLayout();
			int line = layout.getLineForVertical(y);
			int off = layout.getOffsetForHorizontal(line, x);

			URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);
			if (link.length != 0) {
				String url = link[0].getURL();
				// Starts as the licence viewer intent. A URL that matches none of the branches
				// below opens this viewer with only the title and no asset.
				Intent intent = new Intent(about.getApplicationContext(), TextViewActivity.class);
				intent.putExtra("title", about.getString(R.string.licences));
				if (url.startsWith("licence://")) {
					intent.putExtra("asset", url.replace("licence://", ""));
				} else if (url.equals("security")) {
					intent.putExtra("title", about.getString(R.string.title_security_report));
					intent.putExtra("isHtml", true);
					intent.putExtra("asset", "security.html");
				} else if (url.equals("privacy")) {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-site.example/httpfileserver/privacy/"));
				} else if (url.equals("warpinator")) {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.warpinator"));
				} else if (url.equals("changelog")) {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-site.example/httpfileserver/changelog/"));
				} else if (url.equals("faq")) {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-site.example/httpfileserver/"));
				}

				about.startActivity(intent);
			}
			// Every finger lift is consumed here, whether or not a link was hit, so the base class
			// never handles the release.
			return true;
		}
		return super.onTouchEvent(widget, buffer, event);
	}
}

// vim: set sw=4 ts=4
