/*
 * Covers the log screen and the About screen, both shown in TextViewActivity. The log test makes
 * requests, opens the log from the menu, and checks three things: new request lines appear while
 * the screen is open, the view follows the end while at the bottom, and it stays put once scrolled
 * away. The About test taps links in the rendered text by sending touches at each link's position
 * and checks what each opens. Native graphics mode gives the views real measured sizes, so
 * heights, scroll offsets and link positions exist.
 */
package lorvetia.httpfileserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class LogAboutTest extends AppTestBase {

    static TextView textOf(Intent intent) {
        // Returns the text view of a TextViewActivity built from the given intent.
        return Robolectric.buildActivity(TextViewActivity.class, intent).setup().get().findViewById(R.id.textViewTv);
    }

    @Test
    public void logScreenShowsRequestsAsTheyCome() throws Exception {
        launch();
        String url = "http://127.0.0.1:" + startServer() + "/files/";
        get(url);
        shadowOf(activity).clickMenuItem(R.id.action_servlog);
        TextView log = textOf(shadowOf(activity).getNextStartedActivity());
        // Each log line holds the level and tag, the client address, the method and the path.
        assertTrue(log.getText().toString().contains("I/HTTP: 127.0.0.1 GET /files/"));
        android.widget.ScrollView scroll = (android.widget.ScrollView) log.getParent();
        scroll.setSmoothScrollingEnabled(false); // no frames are drawn here to run a smooth scroll
        // Forty requests add enough lines to make the text taller than the scroll view.
        for (int i = 0; i < 40; i++) get(url + "missing.txt");
        // idleFor advances the main looper by 100 ms and runs the refreshes posted in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(log.getText().toString().contains("GET /files/missing.txt"));
        // Being at the bottom means the scroll offset equals the content height minus the viewport
        // height.
        assertEquals(log.getHeight() - scroll.getHeight(), scroll.getScrollY());
        // Scrolls halfway up; later refreshes must not pull the view back to the end.
        scroll.scrollTo(0, scroll.getScrollY() / 2);
        int middle = scroll.getScrollY();
        for (int i = 0; i < 3; i++) { // with no frames, a refresh within 250 ms of the last scrolls at once
            get(url);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(middle, scroll.getScrollY());
    }

    /** Taps the link to url in the About text. */
    static Intent tapLink(About about, String url) {
        TextView text = about.findViewById(R.id.aboutText);
        Spanned spanned = (Spanned) text.getText();
        for (URLSpan span : spanned.getSpans(0, spanned.length(), URLSpan.class)) {
            if (!span.getURL().equals(url)) continue;
            Layout layout = text.getLayout();
            // Aims one character inside the span, so the tap lands on the link and not on its
            // edge.
            int offset = spanned.getSpanStart(span) + 1;
            int line = layout.getLineForOffset(offset);
            float x = layout.getPrimaryHorizontal(offset) + text.getTotalPaddingLeft();
            // Targets the vertical middle of the line; both coordinates add the view's padding
            // because Layout works in text coordinates.
            float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + text.getTotalPaddingTop();
            long now = SystemClock.uptimeMillis();
            // Only an up event is sent, and the link is expected to open on it.
            text.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        }
        // Returns null if the tap opened nothing.
        return shadowOf(about).getNextStartedActivity();
    }

    @Test
    public void aboutLinksOpenTheirAssets() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        Intent security = tapLink(about, "security");
        assertEquals("security.html", security.getStringExtra("asset"));
        String shown = textOf(security).getText().toString();
        // The first 40 characters of the asset, rendered as HTML, must appear in what is shown.
        assertTrue(shown.contains(android.text.Html.fromHtml(About.readAsset(about, "security.html")).toString().trim().substring(0, 40)));
        // "Security" occurs at most once in the shown text.
        assertEquals(shown.indexOf("Security"), shown.lastIndexOf("Security"));
        Intent licence = tapLink(about, "licence://licences.txt");
        assertEquals(About.readAsset(about, "licences.txt"), textOf(licence).getText().toString());
        // The "faq" link leaves the app with ACTION_VIEW instead of opening an asset.
        assertEquals(Intent.ACTION_VIEW, tapLink(about, "faq").getAction());
    }
}
