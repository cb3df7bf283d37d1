/*
 * Starts a BaseService subclass under Robolectric and checks that starting it puts the service in
 * the foreground. The notification id must be the subclass's getId value, the notification's
 * channel id must be that value as text, and the channel must be registered.
 */
package garleno.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseServiceTest {

    /**
     * Supplies only getId; the assertions below expect 7 as the notification id and "7" as the
     * channel id.
     */
    public static class RingService extends BaseService {
        @Override
        protected int getId() {
            return 7;
        }
    }

    @Test
    public void startedServiceGoesToForegroundOnItsOwnChannel() {
        RingService service = Robolectric.buildService(RingService.class).create().startCommand(0, 1).get();

        assertEquals(7, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("7", shadowOf(service).getLastForegroundNotification().getChannelId());
        assertNotNull(service.getSystemService(NotificationManager.class).getNotificationChannel("7"));
    }
}
