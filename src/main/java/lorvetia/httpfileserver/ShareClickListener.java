/*
 * Handles ShareActivity's buttons: code 0 closes the activity, and any other code opens a system
 * file picker for any MIME type.
 */
package lorvetia.httpfileserver;

import android.content.Intent;
import android.os.Build;
import android.view.View;

public final class ShareClickListener implements View.OnClickListener {
    public final int action;
    public final ShareActivity activity;
    public ShareClickListener(ShareActivity a, int act) {
        action = act;
        activity = a;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
            case 0:
                activity.finish();
                break;
            default:
                Intent intent;
                // API 19 and later use ACTION_OPEN_DOCUMENT, older versions ACTION_GET_CONTENT;
                // multiple selection is requested only from API 18.
                if (Build.VERSION.SDK_INT >= 19) {
                    intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                } else {
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                }
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if (Build.VERSION.SDK_INT >= 18) {
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                }
                // The chosen files come back to ShareActivity under request code 12.
                activity.startActivityForResult(intent, 12);
                break;
        }
    }
}
