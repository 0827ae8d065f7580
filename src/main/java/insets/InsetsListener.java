package insets;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * Pads a view by the system bars: mode 1 (toolbar) at the top and sides, mode 2 (content) at the
 * bottom and sides.
 */
public final class InsetsListener implements OnApplyWindowInsetsListener {
    public final int mode;

    public InsetsListener(int mode) {
        this.mode = mode;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        // Each mode keeps its own padding on the edge it does not own, so padding set there in the
        // layout survives.
        if (mode == 1) {
            v.setPadding(bars.left, bars.top, bars.right, v.getPaddingBottom());
        } else {
            v.setPadding(bars.left, v.getPaddingTop(), bars.right, bars.bottom);
        }
        // Returned unconsumed, so the insets still reach other views.
        return insets;
    }
}
