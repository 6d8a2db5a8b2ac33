/*
 * Starts the app once in Robolectric so a person can see what it shows for a given user. It relies
 * on the same helpers as the tests: startServer, launch, waitFor and texts. Its own work is
 * starting PollGetService from the recorded intent and the condition that decides when the screen
 * has settled.
 */
package com.telvovex.posonline.szb;

import static com.telvovex.posonline.szb.AppTestSupport.launch;
import static com.telvovex.posonline.szb.AppTestSupport.startServer;
import static com.telvovex.posonline.szb.AppTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.telvovex.posonline.szb.dao.poll.getpush.PushMsgPollDao;
import com.telvovex.posonline.szb.service.PollGetService;
import com.telvovex.posonline.szb.view.mainytmb.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (not a test): the stand-in server in-process, then MainActivity with the user given by
 * -DuserId, -DuserName, -Drole, -DterId, as the sign-in would hand it over. As Android would, it runs
 * the poll service that the app starts, lets the looper run until the first poll has come back and
 * the list shows it, and prints the texts of the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainStart {
    @Test
    public void start() throws Exception {
        startServer();
        // With no properties set, the defaults give user 1001, zhangsan, role agent and terminal
        // T1001.
        final String userId = System.getProperty("userId", "1001");
        final MainActivity activity = launch(userId, System.getProperty("userName", "zhangsan"),
                System.getProperty("role", "agent"), System.getProperty("terId", "T1001")).get();
        final Application app = RuntimeEnvironment.getApplication();
        boolean polling = false;
        // Robolectric only records startService calls; the poll service is built and started here
        // from its recorded intent with start id 1, while other recorded services are taken off
        // the queue and not run.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(PollGetService.class.getName())) {
                Robolectric.buildService(PollGetService.class, intent).create().startCommand(0, 1);
                polling = true;
            }
        }
        // A final copy, so the lambda can use it.
        final boolean waitForPoll = polling;
        final ListView list = (ListView) activity.findViewById(R.id.lv_details);
        final PushMsgPollDao dao = new PushMsgPollDao(app);
        waitFor(() -> {
            // -1 means no count report has arrived yet; when there are several reports, the last
            // one counts.
            int reported = -1;
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                if ("com.telvovex.posonline.szb.view.mainytmb.message.PollGetBroadcastReceiver".equals(intent.getAction())) {
                    reported = intent.getIntExtra("AlertCount", 0);
                }
            }
            int stored = dao.getPushMsgNumForUserId(userId);
            // Settled when a report has come in (or no poll service was started), the store holds
            // at least the reported alarms, and the list shows the stored alarms, capped at 50,
            // plus the one extra item of the wrapped adapter; with 120 stored that is 51 items.
            return (reported >= 0 || !waitForPoll) && stored >= reported && list.getAdapter().getCount() - 1 == Math.min(50, stored);
        });
        // Walks the whole window, so the title bar and the tabs are printed as well as the list.
        for (String text : AppTestSupport.texts(activity.getWindow().getDecorView())) {
            System.out.println(text);
        }
    }
}
