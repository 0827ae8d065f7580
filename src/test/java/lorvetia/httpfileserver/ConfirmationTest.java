/*
 * With ipConfirmation on, checks that an unknown client gets 503 and a notification with id 10
 * offering Confirm and Deny. The 503 persists after the notification is cancelled, and no new
 * notification is posted. Firing Confirm turns later requests into 200, firing Deny turns them
 * into 403, and the denial still holds after the preference is switched off.
 */
package lorvetia.httpfileserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ConfirmationTest extends AppTestBase {

    @Test
    public void newClientWaitsUntilConfirmedAndDeniedOneIsRefused() throws Exception {
        prefs().put("ipConfirmation", true);
        launch();
        String url = "http://127.0.0.1:" + startServer() + "/files/";
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        ShadowNotificationManager notifications = shadowOf(manager);
        assertEquals(503, open(url).getResponseCode());
        Notification n = notifications.getNotification(10);
        assertEquals("Confirm", n.actions[0].title.toString());
        assertEquals("Deny", n.actions[1].title.toString());

        // Dismissing the notification does not answer it: the client keeps waiting.
        manager.cancelAll();
        assertEquals(503, open(url).getResponseCode());
        assertNull(notifications.getNotification(10));

        // Fires the action's PendingIntent directly; idle then runs the broadcast on the main
        // looper.
        n.actions[0].actionIntent.send();
        idle();
        assertEquals(200, open(url).getResponseCode());

        n.actions[1].actionIntent.send();
        idle();
        assertEquals(403, open(url).getResponseCode());
        prefs().put("ipConfirmation", false);
        // The denial outlasts turning confirmation off.
        assertEquals(403, open(url).getResponseCode());
    }
}
