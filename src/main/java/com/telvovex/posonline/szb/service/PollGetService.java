/*
 * Polls the server for the count of new alarms for one user. onStartCommand records the user, the
 * start of the query window and the sound settings, then starts a single loop. Each round runs
 * poll on a new thread, which asks for the count from mStartTime plus one second to now, notifies
 * when it is above zero, broadcasts it and schedules the next round. mReceiver moves the window
 * start and sound settings meanwhile, and clearing the static isRun ends the loop.
 */
package com.telvovex.posonline.szb.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.telvovex.posonline.szb.R;
import com.telvovex.posonline.szb.entity.MsgWarn;
import com.telvovex.posonline.szb.util.EntityUtil;
import com.telvovex.posonline.szb.util.HttpUtil;
import com.telvovex.posonline.szb.util.LogUtil;
import com.telvovex.posonline.szb.util.SPUtils;
import com.telvovex.posonline.szb.util.TimeUtil;
import com.telvovex.posonline.szb.view.mainytmb.message.MainPollGetMsgCenterFragment;
import com.telvovex.posonline.szb.view.mainytmb.message.msgset.MsgSettingActivity;

import java.net.URLEncoder;
import java.util.HashMap;

/**
 * get 轮询方式：定时向平台查询开始时间之后的新报警数量，通知消息中心
 */
public class PollGetService extends Service {
    public static boolean isRun;
    private static final String ACTION = "com.telvovex.posonline.szb.service.PollGetService";
    private static final long POLL_INTERVAL = 1000 * 10;
    // 没有给出开始时间时，与消息中心一样查询近 2 天
    private static final long OLD_TIME = 1000L * 60 * 60 * 24 * 2;
    private final Handler mHandler = new Handler();
    private HttpUtil mHttpUtil;
    private String userId;
    /**
     * volatile because the receiver writes it on the main thread while poll reads it on a worker
     * thread.
     */
    private volatile long mStartTime;
    private boolean isVoice;
    private boolean isVibrate;
    private boolean isPolling;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 消息中心已取到该时间之前的报警
            if (intent.hasExtra("RefreshStartTime")) {
                mStartTime = intent.getLongExtra("RefreshStartTime", mStartTime);
            }
            if (intent.getBooleanExtra("from_voice_set", false)) {
                String id = intent.getStringExtra("UserId");
                // The keys take the UserId extra as prefix, the same value_voice and value_vibrate
                // keys read in onStartCommand.
                isVoice = intent.getBooleanExtra(id + "value_voice", isVoice);
                isVibrate = intent.getBooleanExtra(id + "value_vibrate", isVibrate);
            }
        }
    };

    private final Runnable mPollRunnable = new Runnable() {
        @Override
        public void run() {
            // isPolling is cleared so a later start can begin a new loop.
            if (!isRun) {
                isPolling = false;
                return;
            }
            new Thread() {
                @Override
                public void run() {
                    poll();
                    // Posted only after poll returns, so rounds never overlap; slow requests
                    // stretch the spacing beyond 10 s.
                    mHandler.postDelayed(mPollRunnable, POLL_INTERVAL);
                }
            }.start();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mHttpUtil = new HttpUtil(getApplicationContext());
        registerReceiver(mReceiver, new IntentFilter(ACTION));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or stopRun set to true ends polling and stops the service instead of
        // starting a loop.
        if (intent == null || intent.getBooleanExtra("stopRun", false)) {
            isRun = false;
            stopSelf();
            return START_NOT_STICKY;
        }
        userId = intent.getStringExtra("userId");
        // Repeated starts replace the user and the window; the isPolling check below keeps them
        // from starting a second loop.
        mStartTime = intent.getLongExtra("RefreshStartTime", System.currentTimeMillis() - OLD_TIME);
        // 声音和震动按已保存的设置，之后由广播更新
        isVoice = MsgSettingActivity.getVoiceSetting(this, userId + "value_voice");
        isVibrate = MsgSettingActivity.getVoiceSetting(this, userId + "value_vibrate");
        isRun = true;
        if (!isPolling) {
            isPolling = true;
            mHandler.post(mPollRunnable);
        }
        return START_NOT_STICKY;
    }

    private void poll() {
        try {
            // One second is added so the second already covered is not counted twice; formatting
            // drops milliseconds, so 12:00:00.400 becomes a query from 12:00:01.
            String startTime = TimeUtil.getStringFromLong(mStartTime + 1000);
            String endTime = TimeUtil.getStringDate();
            String json = mHttpUtil.executeVolley("get", "TerAlarm/GetNewCountByUserId?UserId=" + userId + "&StartTime=" + URLEncoder.encode(startTime) + "&EndTime=" + URLEncoder.encode(endTime) + "&condition=" + getCondition() + "&key=" + "YOUR_API_KEY", null);
            // The body must be a bare integer; anything else throws, is caught below, and the
            // round broadcasts nothing.
            int count = Integer.parseInt(json.trim());
            LogUtil.e("PollGetService", "新报警数量=" + count + "，开始时间=" + startTime + "，结束时间=" + endTime);
            if (count > 0) {
                // The window grows from mStartTime, which only a RefreshStartTime broadcast moves,
                // so the same alarms keep notifying each round until then.
                notifyAlarm(this, userId, getString(R.string.new_alarm_count, count), isVoice, isVibrate);
            }
            Intent intent = new Intent(this, MainPollGetMsgCenterFragment.MsgCountToSpReceiver.class);
            intent.putExtra("AlertCount", count);
            intent.putExtra("mStartTime", startTime);
            intent.putExtra("mEndTime", endTime);
            sendBroadcast(intent);
            // The first broadcast targets the receiver class directly; the copy drops the
            // component and sets an action so receivers registered by action also get it.
            sendBroadcast(new Intent(intent).setComponent(null).setAction("com.telvovex.posonline.szb.view.mainytmb.message.PollGetBroadcastReceiver"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 与消息中心相同：有关闭的报警类型时只查开着的类型，否则全部
    private String getCondition() {
        String msgCustomOnoff = SPUtils.getString(this, userId + "msg_custom_onoff", null);
        if (msgCustomOnoff == null) {
            return "";
        }
        HashMap<String, MsgWarn> map = (HashMap<String, MsgWarn>) EntityUtil.stringToObject(msgCustomOnoff);
        for (MsgWarn warn : map.values()) {
            // Any closed type switches to the list of open codes: d open and u closed gives "d";
            // all open returns "".
            if (warn.getIsOpen() == 0) {
                return MsgWarn.joinOpenCodes(map.values());
            }
        }
        return "";
    }

    // 报警通知（id 0），免打扰时不通知
    public static void notifyAlarm(Context context, String userId, String text, boolean voice, boolean vibrate) {
        // The key is the user id plus mian_da_rao_value; a missing or different value lets the
        // notification through.
        if ("open".equals(SPUtils.getString(context, userId + "mian_da_rao_value", ""))) {
            return;
        }
        // Because the id is fixed, each alarm replaces the previous one. Defaults combine as bits:
        // voice only gives DEFAULT_SOUND, both add DEFAULT_VIBRATE, neither gives 0, a silent
        // notification.
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.unread)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setAutoCancel(true)
                .setDefaults((voice ? Notification.DEFAULT_SOUND : 0) | (vibrate ? Notification.DEFAULT_VIBRATE : 0))
                .build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(0, notification);
    }

    @Override
    public void onDestroy() {
        // Cleared first because a worker thread already inside poll still posts another round,
        // which then ends at the isRun check.
        isRun = false;
        mHandler.removeCallbacks(mPollRunnable);
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
