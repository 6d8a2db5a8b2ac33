/*
 * Robolectric tests of the start screen and the screens reached from its second tab. Each test
 * starts a fresh CompanyServer and launches MainActivity as a given user and role. The tests check
 * the tabs, the started services, the car info screen and the contact screen. clickAndGetStarted
 * and startedServices read the intents Robolectric records instead of starting anything, so a
 * started screen is built by hand from its intent.
 */
package com.telvovex.posonline.szb;

import static com.telvovex.posonline.szb.AppTestSupport.launch;
import static com.telvovex.posonline.szb.AppTestSupport.startServer;
import static com.telvovex.posonline.szb.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.telvovex.posonline.szb.view.mainytmb.MainActivity;
import com.telvovex.posonline.szb.view.mainytmb.main.CarInfoActivity;
import com.telvovex.posonline.szb.view.mainytmb.main.TelUsActivity;
import com.telvovex.posonline.szb.view.mainytmb.message.MainPollGetMsgCenterFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() throws Exception {
        // A fresh server for each test, so alarms added in one test are gone in the next.
        startServer();
    }

    private Intent clickAndGetStarted(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Robolectric records the intent instead of starting the screen; this takes it off the
        // queue, and returns null when the click started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startHostsMessageCentreAndTabsSwitch() {
        // With role "agent" the message centre is the first fragment, and no alert count shows
        // before any poll.
        MainActivity activity = launch("1001", "zhangsan", "agent", "T1001").get();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fl_content);
        assertTrue(fragment instanceof MainPollGetMsgCenterFragment);
        assertEquals("消息中心", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(View.GONE, activity.tv_alert_count.getVisibility());

        activity.findViewById(R.id.tv_mine).performClick();
        // Fragment transactions are committed asynchronously, so they are run now, before the
        // hidden state is checked.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(fragment.isHidden());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_mine).getVisibility());
        // The shortcuts on the second tab open the car info and contact screens.
        assertEquals(CarInfoActivity.class.getName(), clickAndGetStarted(activity, R.id.tv_car_info).getComponent().getClassName());
        assertEquals(TelUsActivity.class.getName(), clickAndGetStarted(activity, R.id.tv_tel_us).getComponent().getClassName());

        activity.findViewById(R.id.rl_msg).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertFalse(fragment.isHidden());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_mine).getVisibility());
    }

    private List<String> startedServices(Activity activity) {
        List<String> names = new ArrayList<>();
        // Drains the queue of started services, so a later call sees only the services started
        // since.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedService()) != null; ) {
            names.add(intent.getComponent().getShortClassName());
        }
        return names;
    }

    @Test
    public void pushModeStartsPushAndGrantedPermissionStartsItAgain() {
        // Role "owner" starts the push services together with the two daemon services.
        MainActivity activity = launch("1002", "lisi", "owner", "T2001").get();
        assertTrue(startedServices(activity).containsAll(Arrays.asList(".service.DaemonService", ".service.Daemon2Service",
                ".service.GeTuiPushService", ".service.GeTuiReceiveIntentService")));
        String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
        // With one of the two permissions denied nothing is started again; only when both are
        // granted is the push service started once more.
        activity.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(startedServices(activity).isEmpty());
        activity.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(startedServices(activity).contains(".service.GeTuiPushService"));
    }

    private CarInfoActivity openCarInfo(String terId) {
        MainActivity main = launch("1001", "zhangsan", "agent", terId).get();
        main.findViewById(R.id.tv_mine).performClick();
        // Built from the intent MainActivity produced, so whatever extras it put there reach the
        // car info screen.
        return Robolectric.buildActivity(CarInfoActivity.class, clickAndGetStarted(main, R.id.tv_car_info)).setup().get();
    }

    @Test
    public void carInfoShowsFieldsAndBlankForNull() throws Exception {
        final CarInfoActivity activity = openCarInfo("T1002");
        final TextView plateNo = (TextView) activity.findViewById(R.id.car_info_PlateNo);
        // The details arrive from the server on another thread, so the test waits until the plate
        // number is filled.
        waitFor(() -> plateNo.length() > 0);
        assertEquals("粤B67890", plateNo.getText().toString());
        assertEquals("HR16778812", ((TextView) activity.findViewById(R.id.car_info_EngineNumber)).getText().toString());
        // Fields the server sends as null are shown as empty text.
        assertEquals("", ((TextView) activity.findViewById(R.id.car_info_Color)).getText().toString());
        assertEquals("", ((TextView) activity.findViewById(R.id.car_info_Remark)).getText().toString());
        // The loading dialog must be dismissed once the data has arrived.
        assertFalse(activity.load.isShowing());
    }

    @Test
    public void carInfoOfUnknownTerminalShowsDisconnect() throws Exception {
        // T9999 is unknown to the server, and the screen answers with its network failure toast.
        openCarInfo("T9999");
        waitFor(() -> "网络连接失败，请检查网络".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void contactOpensWebsiteAndBackFinishes() {
        MainActivity main = launch("1001", "zhangsan", "agent", "T1001").get();
        TelUsActivity activity = Robolectric.buildActivity(TelUsActivity.class, clickAndGetStarted(main, R.id.tv_tel_us)).setup().get();
        assertEquals("联系我们", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_clear).getVisibility());
        // The web site row opens an ACTION_VIEW intent for the site's address; the back button
        // then finishes the screen.
        Intent web = clickAndGetStarted(activity, R.id.ll_wangzhan);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.example.com", web.getDataString());
        activity.findViewById(R.id.tv_return).performClick();
        assertTrue(activity.isFinishing());
    }
}
