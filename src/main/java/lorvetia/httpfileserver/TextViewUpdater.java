package lorvetia.httpfileserver;

import android.text.Html;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import logging.AppLogger;

public final class TextViewUpdater implements Runnable {
    public final int mode;
    public final TextViewActivity activity;
    public final ScrollView scrollView;
    public final TextView textView;

    /**
     * Argument order selects the mode: TextView first gives mode 0, ScrollView first gives mode 1.
     */
    public TextViewUpdater(TextViewActivity a, TextView tv, ScrollView sv) {
        mode = 0;
        activity = a;
        textView = tv;
        scrollView = sv;
    }

    public TextViewUpdater(TextViewActivity a, ScrollView sv, TextView tv) {
        mode = 1;
        activity = a;
        scrollView = sv;
        textView = tv;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                if (!activity.paused) { //Schedule a single delayed refresh
                    activity.paused = true;
                    // While paused is set, further mode-0 calls are dropped, so a burst of log
                    // lines causes one redraw 50 ms later.
                    textView.postDelayed(new TextViewUpdater(activity, scrollView, textView),
                            50L);
                }
                break;
            }
            default:
            case 1: {
                TextViewActivity a = activity;
                ScrollView sv = scrollView;
                TextView tv = textView;
                // Clearing paused first lets the next log line schedule another refresh.
                a.paused = false;
                int y = sv.getScrollY();
                boolean atEnd = y >= tv.getMeasuredHeight() - sv.getHeight();
                // The whole log history is re-rendered as HTML on each refresh. Setting it moves
                // the selection to 0, which scrolls to the top; a reader who scrolled up is put
                // back where they were.
                tv.setText(Html.fromHtml(AppLogger.logBuffer.text.toString()));
                sv.post(() -> { if (atEnd) sv.fullScroll(View.FOCUS_DOWN); else sv.smoothScrollTo(0, y); });
                break;
            }
        }
    }
}
