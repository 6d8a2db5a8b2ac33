/*
 * Helpers the tests and the start class share. startServer opens a fresh CompanyServer on the port
 * taken from the app's base_url. launch starts MainActivity with the extras a sign-in passes.
 * waitFor steps the main looper while real time passes, so network threads can finish before texts
 * reads what the screen shows.
 */
package com.telvovex.posonline.szb;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvovex.posonline.szb.entity.PushMsgPollEntity;
import com.telvovex.posonline.szb.util.TimeUtil;
import com.telvovex.posonline.szb.view.mainytmb.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.CompanyServer;

/** What the tests and the start share: the stand-in server, the launch, waiting and reading the screen. */
public class AppTestSupport {
    /** The stand-in server at the address the app's server setting names, with fresh seed data. */
    public static CompanyServer startServer() throws Exception {
        // Only the port of base_url is used; the server listens on it in-process, so the app's
        // requests reach it unchanged.
        return CompanyServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.base_url)).getPort());
    }

    /** An alarm as the server sends it. */
    public static PushMsgPollEntity alarm(long id, String content, long createTime) {
        PushMsgPollEntity alarm = new PushMsgPollEntity();
        alarm.Id = id;
        alarm.TerName = "粤B12345 ";
        alarm.AlarmContent = content;
        // Both times get the same formatted value, with the space between date and time replaced
        // by 'T'.
        alarm.StartTime = alarm.CreateTime = TimeUtil.getStringFromLong(createTime).replace(' ', 'T');
        return alarm;
    }

    /** Launches the app's start screen with a signed-in user, as the sign-in would. */
    public static ActivityController<MainActivity> launch(String userId, String userName, String role, String terId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("userId", userId).putExtra("userName", userName).putExtra("passWord", "123456")
                .putExtra("role", role).putExtra("terId", terId);
        // setup() takes the activity through create, start, resume and visible, so the screen is
        // ready for clicks once this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Runs the main looper, 10 ms a step, until the condition holds, while background threads do their work. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The 15 second limit is wall-clock time, not looper time; each pass advances the looper
        // by 10 ms and then sleeps 20 ms so that background threads can post their results.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // The looper is stepped before the first check, so even a condition that is already
            // true costs one step.
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** The texts of the shown text views under a view, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Both INVISIBLE and GONE views are skipped, together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Empty texts are left out; a Switch or Button is a TextView, so its label is included, in
        // the order of a depth-first walk with the parent before its children.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
