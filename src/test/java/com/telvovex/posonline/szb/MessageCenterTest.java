/*
 * Robolectric tests of the message centre. Alarms reach the list from the poll broadcast, from the
 * store and from a pushed payload, and afterwards the list, badge, store and server settings are
 * checked. Each test starts a fresh CompanyServer. store writes alarms straight to PushMsgPollDao,
 * and reportNewAlarms sends the broadcast PollGetService would, so the screen can be driven
 * without the service running. rows and badge are read inside waitFor, because fetches run on
 * other threads.
 */
package com.telvovex.posonline.szb;

import static com.telvovex.posonline.szb.AppTestSupport.alarm;
import static com.telvovex.posonline.szb.AppTestSupport.launch;
import static com.telvovex.posonline.szb.AppTestSupport.startServer;
import static com.telvovex.posonline.szb.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.telvovex.posonline.szb.application.MyApplication;
import com.telvovex.posonline.szb.dao.poll.getpush.PushMsgPollDao;
import com.telvovex.posonline.szb.entity.PushMsgPollEntity;
import com.telvovex.posonline.szb.service.GeTuiReceiveIntentService;
import com.telvovex.posonline.szb.service.PollGetService;
import com.telvovex.posonline.szb.util.HttpUtil;
import com.telvovex.posonline.szb.util.SPUtils;
import com.telvovex.posonline.szb.util.TimeUtil;
import com.telvovex.posonline.szb.util.Tools;
import com.telvovex.posonline.szb.view.mainytmb.MainActivity;
import com.telvovex.posonline.szb.view.mainytmb.message.MainPollGetMsgCenterFragment;
import com.telvovex.posonline.szb.view.mainytmb.message.msgset.MsgSettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.CompanyServer;

@RunWith(RobolectricTestRunner.class)
public class MessageCenterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CompanyServer server;

    @Before
    public void setUp() throws Exception {
        // Kept, so that tests can add alarms and read back the settings the app sent.
        server = startServer();
    }

    private static List<String> rows(MainActivity activity) {
        ListView listView = (ListView) activity.findViewById(R.id.lv_details);
        // Unwrapped, so header and footer items are not counted; each row view is built just to
        // read its description text.
        ListAdapter adapter = ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(((TextView) adapter.getView(i, null, listView).findViewById(R.id.tv_pushdesc)).getText().toString());
        }
        return rows;
    }

    private static String badge(MainActivity activity) {
        // An empty string when the badge is hidden, so tests compare plain text.
        return activity.tv_alert_count.getVisibility() == View.VISIBLE ? activity.tv_alert_count.getText().toString() : "";
    }

    /** Stores alarms 1..count of the user, a minute apart, the last the newest. */
    private void store(String userId, int count) {
        MyApplication.userId = userId;
        List<PushMsgPollEntity> list = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (int i = 1; i <= count; i++) {
            // With count 3 the ids are 1, 2 and 3, the times are now minus two minutes, now minus
            // one minute and now, and the texts run from 报警1 to 报警3.
            list.add(alarm(i, "报警" + i, now - (count - i) * 60000L));
        }
        new PushMsgPollDao(app).insertTable(list);
    }

    private void reportNewAlarms(int count, long startTime) {
        // Sends what PollGetService would: a count and the time window it counted in, ending now.
        app.sendBroadcast(new Intent("com.telvovex.posonline.szb.view.mainytmb.message.PollGetBroadcastReceiver")
                .putExtra("AlertCount", count)
                .putExtra("mStartTime", TimeUtil.getStringFromLong(startTime))
                .putExtra("mEndTime", TimeUtil.getStringDate()));
    }

    @Test
    public void pollModeFetchesCountedAlarmsIntoListAndStore() throws Exception {
        final MainActivity activity = launch("1001", "zhangsan", "agent", "T1001").get();
        // The tab is switched first, so the report arrives while the message centre is hidden and
        // only the badge changes.
        activity.findViewById(R.id.tv_mine).performClick();
        // as PollGetService reports four new alarms of the last two days while the other tab shows
        reportNewAlarms(4, System.currentTimeMillis() - 2L * 24 * 3600 * 1000);
        // The receiver runs when the main looper delivers the broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("4", badge(activity));

        // Coming back to the message centre fetches the counted alarms; the badge clears once they
        // are in the list.
        activity.findViewById(R.id.rl_msg).performClick();

        waitFor(() -> rows(activity).size() == 4 && badge(activity).isEmpty());
        List<String> rows = rows(activity);
        // The newest row comes first: plate, colon, date and time, then the alarm text.
        assertTrue(rows.get(0), rows.get(0).matches("粤B12345:\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d进入围栏：家"));
        assertTrue(rows.get(1).endsWith("紧急报警"));
        assertTrue(rows.get(2).startsWith("粤B67890:") && rows.get(2).endsWith("断电报警"));
        assertTrue(rows.get(3).endsWith("超速报警，时速 125km/h"));
        // Fetched alarms are stored as unread.
        assertEquals(4, new PushMsgPollDao(app).getPushMsgNoReadNumForUserId("1001"));
    }

    @Test
    public void pushModeListsStoreShowsFilterAndTakesPushedAlarm() throws Exception {
        store("1001", 3);
        // Sets the user's alarm filter on the server before launch, as the settings screen would
        // send it, with the same device id the app uses.
        new HttpUtil(app).executeVolley("get", "UserDeviceSetting/setWarnSetting?userId=1001&DeviceId=" + Tools.getMyUUID(app) + "&SettingValue=SOS,CS", null);
        final MainActivity activity = launch("1001", "zhangsan", "owner", "T1001").get();
        final TextView hint = (TextView) activity.findViewById(R.id.tv_custom_msg);
        // The rows come from the local store; the hint names the alarm types the filter lets
        // through.
        waitFor(() -> rows(activity).size() == 3 && hint.getVisibility() == View.VISIBLE);
        assertTrue(rows(activity).get(0).endsWith("报警3"));
        assertEquals("3", badge(activity));
        assertTrue(hint.getText().toString().matches("(紧急报警,超速报警|超速报警,紧急报警)"));

        // The server creates the alarm and returns the payload a push would carry, which is handed
        // to the receive service as UTF-8 bytes.
        String pushed = server.addAlarm("T1001", "SOS", "紧急报警：推送");
        Robolectric.buildIntentService(GeTuiReceiveIntentService.class, new Intent().putExtra("payload", pushed.getBytes("UTF-8")))
                .create().startCommand(0, 1);
        waitFor(() -> rows(activity).size() == 4);
        assertTrue(rows(activity).get(0).endsWith("紧急报警：推送"));
        // The pushed alarm joins the list at the top and raises the badge from 3 to 4.
        assertEquals("4", badge(activity));
        assertEquals(4, new PushMsgPollDao(app).getPushMsgNumForUserId("1001"));
    }

    @Test
    public void healthCheckSwitchesToPollModeAfterTwoMissedCounts() throws Exception {
        MyApplication.userId = "1001";
        // One stored alarm, an hour old, older than the seed's newest alarm.
        new PushMsgPollDao(app).insertTable(Arrays.asList(alarm(1, "报警", System.currentTimeMillis() - 3600 * 1000)));
        final MainActivity activity = launch("1001", "zhangsan", "owner", "T1001").get();
        waitFor(() -> rows(activity).size() == 1);
        // the seed's newest alarm came within the hour and was never pushed
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        waitFor(() -> SPUtils.getInt(app, "1001turnToPollGetMsgCount", 0) > 0);
        assertEquals(MainPollGetMsgCenterFragment.TYPE_GE_TUI, MainPollGetMsgCenterFragment.mPushType);
        // The second missed count turns push off on the server and switches the fragment to poll
        // mode.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        waitFor(() -> "close".equals(server.setting("setPushState", "1001", Tools.getMyUUID(app))));
        assertEquals(MainPollGetMsgCenterFragment.TYPE_POLL_GET, MainPollGetMsgCenterFragment.mPushType);
        Intent poll = null;
        // Keeps the last PollGetService intent recorded, which must say where the service starts
        // counting.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            poll = intent.getComponent().getClassName().equals(PollGetService.class.getName()) ? intent : poll;
        }
        assertTrue(poll.hasExtra("RefreshStartTime"));
    }

    @Test
    public void clearAllEmptiesListAndStoreThenSaysNoMessages() throws Exception {
        store("1001", 3);
        final MainActivity activity = launch("1001", "zhangsan", "agent", "T1001").get();
        waitFor(() -> rows(activity).size() == 3);
        // The delete button asks first; pressing the positive button confirms.
        activity.findViewById(R.id.tv_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rows(activity).size());
        assertEquals(0, new PushMsgPollDao(app).getPushMsgNumForUserId("1001"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_null_msg).getVisibility());
        // With nothing left, a second delete only shows a toast.
        activity.findViewById(R.id.tv_delete).performClick();
        assertEquals("暂无消息", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadMoreThenNoMoreNewMessagesButtonAndPullToRefresh() throws Exception {
        // 120 alarms load in pages of 50: first 50 rows, then 100, then the last 20.
        store("1002", 120);
        final MainActivity activity = launch("1002", "lisi", "agent", "T2001").get();
        final ListView listView = (ListView) activity.findViewById(R.id.lv_details);
        waitFor(() -> rows(activity).size() == 50);
        for (final int expected : new int[]{100, 120}) {
            // Selecting the second-to-last item scrolls near the end, which loads the next page.
            listView.setSelection(listView.getCount() - 2);
            waitFor(() -> rows(activity).size() == expected);
        }
        listView.setSelection(listView.getCount() - 2);
        // One more scroll finds nothing further and says so in the footer.
        waitFor(() -> AppTestSupport.texts(listView).contains("没有更多数据了"));

        // a new alarm reported while scrolled down shows the button instead of jumping to it
        server.addAlarm("T2001", "SOS", "紧急报警：新");
        reportNewAlarms(1, System.currentTimeMillis() - 60000);
        final View button = activity.findViewById(R.id.btn_refresh);
        // The button appears because the list is not at the top; clicking it fetches the new alarm
        // and scrolls back to position 0.
        waitFor(() -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        waitFor(() -> rows(activity).get(0).endsWith("紧急报警：新"));
        assertEquals(0, listView.getFirstVisiblePosition());

        // pull down from the top
        View refresh = activity.findViewById(R.id.srf_refresh);
        long t = SystemClock.uptimeMillis();
        // A drag from y 20 to y 600 in 40 px steps, far enough to start the refresh.
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 600; y += 40) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 600, 0));
        // Robolectric draws no frames, so it never tells the spinner that its animation ended, as drawing would
        Method onAnimationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        onAnimationEnd.setAccessible(true);
        // Every child except the list is told its animation ended.
        for (int i = 0; i < ((ViewGroup) refresh).getChildCount(); i++) {
            if (((ViewGroup) refresh).getChildAt(i) != listView) {
                onAnimationEnd.invoke(((ViewGroup) refresh).getChildAt(i));
            }
        }
        // The refresh marks all of user 1002's alarms as read.
        waitFor(() -> new PushMsgPollDao(app).getPushMsgNoReadNumForUserId("1002") == 0);
    }

    @Test
    public void settingsSaveSwitchesThatTheListShows() throws Exception {
        ActivityController<MainActivity> main = launch("1001", "zhangsan", "owner", "T1001");
        // The main screen stores the alarm types after launch, and the settings screen builds its
        // switches from them.
        waitFor(() -> SPUtils.getString(app, "1001msg_custom_onoff", null) != null);
        main.get().findViewById(R.id.tv_setting).performClick();
        MsgSettingActivity settings = Robolectric.buildActivity(MsgSettingActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The main screen is paused now, so that resume() later makes it read the settings again.
        main.pause();
        LinearLayout types = (LinearLayout) settings.findViewById(R.id.ll_warn);
        // Four alarm types, all open at first; clicking the speeding switch turns it off.
        assertEquals(4, types.getChildCount());
        for (int i = 0; i < types.getChildCount(); i++) {
            if (((Switch) types.getChildAt(i)).getText().equals("超速报警")) {
                types.getChildAt(i).performClick();
            }
        }
        // Do-not-disturb goes on; sound goes off, because for role owner it defaults to on.
        settings.findViewById(R.id.sw_mian_da_rao).performClick();
        settings.findViewById(R.id.sw_voice).performClick();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The sound change is the last broadcast, and it carries the value just written under the
        // per-user key.
        Intent voice = sent.get(sent.size() - 1);
        assertEquals("com.telvovex.posonline.szb.service.PollGetService", voice.getAction());
        assertFalse(voice.getBooleanExtra("1001value_voice", true));
        // The server request runs on its own thread, so the test waits for it; the speeding code
        // is absent.
        waitFor(() -> server.setting("setWarnSetting", "1001", Tools.getMyUUID(app)) != null);
        assertEquals(new HashSet<>(Arrays.asList("SOS", "DD", "WL")),
                new HashSet<>(Arrays.asList(server.setting("setWarnSetting", "1001", Tools.getMyUUID(app)).split(","))));
        settings.findViewById(R.id.tv_return).performClick();
        assertTrue(settings.isFinishing());

        // Resuming reads the settings again: the hint lists the three open types, and the
        // do-not-disturb hint shows.
        main.resume();
        String hint = ((TextView) main.get().findViewById(R.id.tv_custom_msg)).getText().toString();
        assertTrue(hint, hint.contains("紧急报警") && hint.contains("断电报警") && hint.contains("围栏报警") && !hint.contains("超速"));
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.tv_custom_msg_mian_da_rao).getVisibility());
    }

    @Test
    public void leavingTabMarksReadAndClosingStopsPolling() throws Exception {
        store("1001", 2);
        ActivityController<MainActivity> main = launch("1001", "zhangsan", "agent", "T1001");
        waitFor(() -> rows(main.get()).size() == 2);
        main.get().findViewById(R.id.tv_mine).performClick();
        // Leaving the tab marks the stored alarms as read.
        waitFor(() -> new PushMsgPollDao(app).getPushMsgNoReadNumForUserId("1001") == 0);
        // Empties the queue of stopped services, so only the ones stopped when the screen closes
        // remain.
        while (shadowOf(app).getNextStoppedService() != null) {
        }
        main.pause().stop().destroy();
        // Destroying the activity stops the poll service.
        assertEquals(PollGetService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
