/*
 * Runs PollGetService on its own and checks what it reports. The service starts with a start time
 * two hours back. Simulated time then passes one second per step until two broadcasts arrive. The
 * test then moves the start time with the RefreshStartTime broadcast and turns on do-not-disturb,
 * to see how the count and the notification change.
 */
package com.telvovex.posonline.szb;

import static com.telvovex.posonline.szb.AppTestSupport.startServer;
import static com.telvovex.posonline.szb.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.telvovex.posonline.szb.service.PollGetService;
import com.telvovex.posonline.szb.util.SPUtils;
import com.telvovex.posonline.szb.util.TimeUtil;
import com.telvovex.posonline.szb.view.mainytmb.message.MainPollGetMsgCenterFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.CompanyServer;

@RunWith(RobolectricTestRunner.class)
public class PollGetServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Lets time pass until the service reports, and returns its two broadcasts. */
    private List<Intent> nextReport() throws Exception {
        // Cleared first, so only this round's broadcasts are seen: the first goes to
        // MsgCountToSpReceiver, and the second carries the count.
        shadowOf(app).clearBroadcastIntents();
        waitFor(() -> {
            // One second of looper time per step, so the service's timer can fire.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return shadowOf(app).getBroadcastIntents().size() >= 2;
        });
        return shadowOf(app).getBroadcastIntents();
    }

    private void refreshStartTime(long startTime) {
        // Uses the same action as the settings screen, here carrying only a new start time.
        app.sendBroadcast(new Intent("com.telvovex.posonline.szb.service.PollGetService").putExtra("RefreshStartTime", startTime));
    }

    @Test
    public void countsNewAlarmsSinceItsStartTimeAndFollowsRefreshStartTime() throws Exception {
        CompanyServer server = startServer();
        // the seed's newest alarm of user 1001 came now; this one too; the others are hours older
        server.addAlarm("T1002", "DD", "断电报警");
        long start = System.currentTimeMillis() - 2 * 3600 * 1000;
        Intent intent = new Intent(app, PollGetService.class).putExtra("userName", "zhangsan").putExtra("password", "123456")
                .putExtra("userId", "1001").putExtra("RefreshStartTime", start);
        Robolectric.buildService(PollGetService.class, intent).create().startCommand(0, 1);

        List<Intent> report = nextReport();
        assertEquals(MainPollGetMsgCenterFragment.MsgCountToSpReceiver.class.getName(), report.get(0).getComponent().getClassName());
        Intent count = report.get(1);
        assertEquals("com.telvovex.posonline.szb.view.mainytmb.message.PollGetBroadcastReceiver", count.getAction());
        // Two alarms fall in the window: the seed's newest alarm of user 1001 and the one just
        // added.
        assertEquals(2, count.getIntExtra("AlertCount", -1));
        // The reported window starts one second after the given start time: for a start time S the
        // text is S plus 1000 ms, formatted.
        assertEquals(TimeUtil.getStringFromLong(start + 1000), count.getStringExtra("mStartTime"));
        assertNotNull(count.getStringExtra("mEndTime"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification with id 0 is posted for the new alarms.
        assertNotNull(shadowOf(notifications).getNotification(0));

        // the message centre has fetched them
        refreshStartTime(System.currentTimeMillis());
        // With the start time set to now, nothing newer is counted.
        assertEquals(0, nextReport().get(1).getIntExtra("AlertCount", -1));

        // do-not-disturb: counted, not notified
        notifications.cancelAll();
        SPUtils.putString(app, "1001mian_da_rao_value", "open");
        refreshStartTime(start);
        // Back at the old start time the same two alarms are counted, but with do-not-disturb open
        // no notification is posted.
        assertEquals(2, nextReport().get(1).getIntExtra("AlertCount", -1));
        assertNull(shadowOf(notifications).getNotification(0));
    }
}
