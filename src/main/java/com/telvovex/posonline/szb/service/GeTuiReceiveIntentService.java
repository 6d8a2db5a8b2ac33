/*
 * Handles push SDK callbacks. A new client id is reported to the server in the background. Each
 * pass-through message is parsed as one alarm, stored, shown as a notification with the current
 * user's sound and vibration settings, then rebroadcast with the alarm attached.
 */
package com.telvovex.posonline.szb.service;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTTransmitMessage;
import com.telvovex.posonline.szb.application.MyApplication;
import com.telvovex.posonline.szb.dao.poll.getpush.PushMsgPollDao;
import com.telvovex.posonline.szb.entity.PushMsgPollEntity;
import com.telvovex.posonline.szb.util.HttpUtil;
import com.telvovex.posonline.szb.util.LogUtil;
import com.telvovex.posonline.szb.util.Tools;
import com.telvovex.posonline.szb.view.mainytmb.message.MainPollGetMsgCenterFragment;
import com.telvovex.posonline.szb.view.mainytmb.message.msgset.MsgSettingActivity;

import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * 接收个推的 clientid 和透传消息（一条报警，服务器的 JSON）
 */
public class GeTuiReceiveIntentService extends GTIntentService {

    @Override
    public void onReceiveClientId(Context context, String clientid) {
        LogUtil.e(MainPollGetMsgCenterFragment.TAG, "clientid=" + clientid);
        // Runs on the shared thread pool so the request does not block the callback; the response
        // is never read.
        new MyAsyncTask(0, clientid).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
        // The payload bytes are decoded as UTF-8 before Gson maps the JSON keys onto the entity
        // fields.
        PushMsgPollEntity entity = new Gson().fromJson(new String(msg.getPayload(), Charset.forName("UTF-8")), PushMsgPollEntity.class);
        ArrayList<PushMsgPollEntity> list = new ArrayList<>();
        list.add(entity);
        // Stored before notifying; a repeated alarm id for the same user is skipped by the table's
        // unique key.
        new PushMsgPollDao(context).insertTable(list);

        String userId = MyApplication.userId;
        // The settings keys are the user id followed by value_voice or value_vibrate, the same
        // keys PollGetService reads.
        PollGetService.notifyAlarm(context, userId, entity.TerName.trim() + ":" + entity.AlarmContent,
                MsgSettingActivity.getVoiceSetting(context, userId + "value_voice"), MsgSettingActivity.getVoiceSetting(context, userId + "value_vibrate"));

        Intent intent = new Intent("com.telvovex.posonline.szb.view.mainytmb.message.GeTuiMsgReceiver");
        intent.putExtra("content", entity);
        context.sendBroadcast(intent);
    }

    /**
     * type 0：把 clientid 发给服务器；type 1：把推送状态发给服务器（切换到 get 轮询时为 close）
     */
    public static class MyAsyncTask extends AsyncTask<String, String, Object> {
        private int type;
        private String value;

        public MyAsyncTask(int type, String value) {
            this.type = type;
            this.value = value;
        }

        @Override
        protected Object doInBackground(String... params) {
            // type 0 reports the client id and any other type the push state; only value is
            // URL-encoded, the user and device ids are appended as they are.
            String path = type == 0 ? "UserDeviceSetting/setClientId?ClientId=" : "UserDeviceSetting/setPushState?State=";
            try {
                return new HttpUtil(MyApplication.context).executeVolley("get", path + URLEncoder.encode(value) + "&userId=" + MyApplication.userId + "&DeviceId=" + Tools.getMyUUID(MyApplication.context) + "&key=" + "YOUR_API_KEY", null);
            } catch (Exception e) {
                e.printStackTrace();
                // A failure only prints a stack trace and yields null; nothing is retried.
                return null;
            }
        }
    }
}
