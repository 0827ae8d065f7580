/*
 * Shows the about screen and offers a helper that reads a bundled asset as text. onCreate sets up
 * the toolbar, renders the about_text resource as HTML and hands link taps to
 * AboutLinkMovementMethod. readAsset copies the asset through a 4 KB buffer and decodes it as
 * UTF-8. When reading fails it logs the error and returns a message instead of throwing.
 */
package lorvetia.httpfileserver;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import logging.AppLogger;

/**
 * The about text; its links are handled by AboutLinkMovementMethod.
 */
public class About extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.about);
        TextView text = findViewById(R.id.aboutText);
        text.setText(Html.fromHtml(getString(R.string.about_text)));
        text.setMovementMethod(new AboutLinkMovementMethod(this));
    }

    /** An asset's text, or the error when it cannot be read. */
    public static String readAsset(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
            // Decoding once after all bytes are collected keeps intact any multi-byte UTF-8
            // character that straddles two reads.
            return out.toString("UTF-8");
        } catch (IOException e) {
            AppLogger.error("About", "Cannot read asset " + name, e);
            return "Cannot read " + name;
        }
    }
}
