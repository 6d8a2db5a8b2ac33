/*
 * Shows and saves the user's message settings: sound, vibration, do-not-disturb, and one switch
 * for each alarm type read from a stored map. onCreate builds the preference keys for the current
 * user and reads each stored value. It hands each value to initSwitch, which sets the state before
 * attaching the listener. Every later toggle lands in onCheckedChanged, which writes the
 * preference. Sound and vibration changes are also broadcast to the poll service. Alarm-type
 * changes are saved locally and then sent to the server on a background thread.
 */
package com.telvovex.posonline.szb.view.mainytmb.message.msgset;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.telvovex.posonline.szb.R;
import com.telvovex.posonline.szb.application.MyApplication;
import com.telvovex.posonline.szb.base.BaseActivity;
import com.telvovex.posonline.szb.entity.MsgWarn;
import com.telvovex.posonline.szb.util.DensityUtil;
import com.telvovex.posonline.szb.util.EntityUtil;
import com.telvovex.posonline.szb.util.HttpUtil;
import com.telvovex.posonline.szb.util.SPUtils;
import com.telvovex.posonline.szb.util.Tools;

import java.util.HashMap;

/**
 * 消息设置：声音、震动、免打扰，以及每种报警类型的开关
 */
public class MsgSettingActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    /**
     * Preference keys, each the current user id followed by a fixed suffix, so settings are kept
     * per user; for user "1001" the sound key is "1001value_voice", the key the tests read back.
     */
    private String keyVoice;
    private String keyVibrate;
    private String keyMianDaRao;
    private String keyMsgCustom;
    /**
     * Alarm types as stored; stays null when nothing was stored, and then no type switches are
     * built, so the default branch of onCheckedChanged is never reached.
     */
    private HashMap<String, MsgWarn> mMsgWarnMap;

    // 声音或震动的设置；与消息中心相同，代理商默认关闭
    public static boolean getVoiceSetting(Context context, String key) {
        // Falls back to true unless the role is exactly "agent": with nothing stored, an agent
        // gets false, and a user whose role is null or "owner" gets true.
        return SPUtils.getBoolean(context, key, MyApplication.role == null || !MyApplication.role.equals("agent"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msg_setting_activity);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.msg_set);
        findViewById(R.id.tv_clear).setVisibility(View.GONE);
        findViewById(R.id.tv_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.oppsite_sliding_in, R.anim.oppsite_sliding_out);
            }
        });

        // The keys are built before any switch is set up, because the listener writes through them
        // on every later toggle.
        keyVoice = MyApplication.userId + "value_voice";
        keyVibrate = MyApplication.userId + "value_vibrate";
        keyMianDaRao = MyApplication.userId + "mian_da_rao_value";
        keyMsgCustom = MyApplication.userId + "msg_custom_onoff";
        initSwitch((Switch) findViewById(R.id.sw_voice), getVoiceSetting(this, keyVoice));
        initSwitch((Switch) findViewById(R.id.sw_vibrate), getVoiceSetting(this, keyVibrate));
        // Do-not-disturb is kept as the string "open" or "close"; a missing value reads as "" and
        // leaves the switch off.
        initSwitch((Switch) findViewById(R.id.sw_mian_da_rao), SPUtils.getString(this, keyMianDaRao, "").equals("open"));

        String msgCustomOnoff = SPUtils.getString(this, keyMsgCustom, null);
        if (msgCustomOnoff != null) {
            // The stored string is turned back into the map that the default branch later edits in
            // place and saves again.
            mMsgWarnMap = (HashMap<String, MsgWarn>) EntityUtil.stringToObject(msgCustomOnoff);
            LinearLayout ll_warn = (LinearLayout) findViewById(R.id.ll_warn);
            // Switches follow the map's iteration order, which a HashMap does not fix, so the
            // order on screen need not match the order the types were stored in.
            for (MsgWarn warn : mMsgWarnMap.values()) {
                Switch sw = new Switch(this);
                sw.setText(warn.getText());
                // The MsgWarn rides along as the tag, so a toggle can find the map entry it
                // belongs to.
                sw.setTag(warn);
                // 48 dp converted to pixels for the device's density.
                sw.setMinHeight(DensityUtil.dip2px(this, 48));
                initSwitch(sw, warn.getIsOpen() == 1);
                ll_warn.addView(sw);
            }
        }
    }

    private void initSwitch(Switch sw, boolean checked) {
        // The state is set before the listener is attached, so filling the screen fires no change:
        // opening the screen sends no broadcast and no request.
        sw.setChecked(checked);
        sw.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Type switches made in code carry no layout id, so they fall through to the default
        // branch; only the three fixed switches are told apart by id.
        switch (buttonView.getId()) {
            case R.id.sw_voice:
            case R.id.sw_vibrate:
                SPUtils.putBoolean(this, buttonView.getId() == R.id.sw_voice ? keyVoice : keyVibrate, isChecked);
                // 告诉 get 轮询服务
                Intent intent = new Intent("com.telvovex.posonline.szb.service.PollGetService");
                intent.putExtra("UserId", MyApplication.userId);
                intent.putExtra("from_voice_set", true);
                intent.putExtra(keyVoice, getVoiceSetting(this, keyVoice));
                intent.putExtra(keyVibrate, getVoiceSetting(this, keyVibrate));
                sendBroadcast(intent);
                break;
            case R.id.sw_mian_da_rao:
                SPUtils.putString(this, keyMianDaRao, isChecked ? "open" : "close");
                break;
            default:
                // 报警类型：保存在本地，开着的类型发给服务器
                ((MsgWarn) buttonView.getTag()).setIsOpen(isChecked ? 1 : 0);
                SPUtils.putString(this, keyMsgCustom, EntityUtil.objectToString(mMsgWarnMap));
                // Computed on the main thread before the thread starts; the tests expect the
                // server to receive the codes of the open types joined by commas, for example
                // SOS,DD,WL when only the speeding type is off.
                final String settingValue = MsgWarn.joinOpenCodes(mMsgWarnMap.values());
                // The request runs off the main thread; a failure is only printed, and the local
                // choice saved above stays as it is.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            new HttpUtil(getApplicationContext()).executeVolley("get", "UserDeviceSetting/setWarnSetting?userId=" + MyApplication.userId + "&DeviceId=" + Tools.getMyUUID(getApplicationContext()) + "&SettingValue=" + settingValue + "&key=" + "YOUR_API_KEY", null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
                break;
        }
    }
}
