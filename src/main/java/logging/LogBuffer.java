package logging;

/**
 * The short server log shown by TextViewActivity: HTML lines, and a listener run on each new line.
 */
public final class LogBuffer {
    public final StringBuffer text = new StringBuffer();
    public volatile Runnable listener;

    public void append(String line) {
        text.append(line);
        // Read into a local once, so a listener cleared by another thread is never run as null.
        Runnable l = listener;
        if (l != null) l.run();
    }
}
