/*
 * Main screen with two tabs. onCreate copies the signed-in user from the launching intent into
 * MyApplication, then builds the layout and attaches the message-center fragment. The tabs swap by
 * showing or hiding that fragment and the ll_mine panel, and two more views open other screens. A
 * permission result for the fragment's request code restarts push setup once every permission is
 * granted.
 */
package com.telvovex.posonline.szb.view.mainytmb;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.telvovex.posonline.szb.R;
import com.telvovex.posonline.szb.application.MyApplication;
import com.telvovex.posonline.szb.base.BaseActivity;
import com.telvovex.posonline.szb.view.mainytmb.main.CarInfoActivity;
import com.telvovex.posonline.szb.view.mainytmb.main.TelUsActivity;
import com.telvovex.posonline.szb.view.mainytmb.message.MainPollGetMsgCenterFragment;

/**
 * 主界面：消息页签（消息中心）和“我的”页签
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    // 未读消息数的红色圆圈，由消息中心维护
    public TextView tv_alert_count;
    private Fragment mMsgFragment;
    private View ll_mine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 登录不属于本程序，登录用户由启动的 Intent 带来
        Intent intent = getIntent();
        // Set before the fragment is created, since GeTuiReceiveIntentService and its network task
        // take the user from MyApplication.userId; a missing extra leaves null.
        MyApplication.userId = intent.getStringExtra("userId");
        MyApplication.userName = intent.getStringExtra("userName");
        MyApplication.passWord = intent.getStringExtra("passWord");
        MyApplication.role = intent.getStringExtra("role");
        MyApplication.terId = intent.getStringExtra("terId");

        setContentView(R.layout.activity_main);
        tv_alert_count = (TextView) findViewById(R.id.tv_alert_count);
        ll_mine = findViewById(R.id.ll_mine);
        findViewById(R.id.rl_msg).setOnClickListener(this);
        findViewById(R.id.tv_mine).setOnClickListener(this);
        findViewById(R.id.tv_car_info).setOnClickListener(this);
        findViewById(R.id.tv_tel_us).setOnClickListener(this);

        // After a configuration change the fragment manager restores the fragment itself, so a new
        // one is added only when none exists; otherwise two would stack in fl_content.
        mMsgFragment = getSupportFragmentManager().findFragmentById(R.id.fl_content);
        if (mMsgFragment == null) {
            mMsgFragment = new MainPollGetMsgCenterFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fl_content, mMsgFragment).commit();
        }
        selectTab(true);
    }

    private void selectTab(boolean isMsg) {
        if (isMsg) {
            // show and hide keep the fragment alive with its list state, unlike replacing it.
            getSupportFragmentManager().beginTransaction().show(mMsgFragment).commit();
        } else {
            getSupportFragmentManager().beginTransaction().hide(mMsgFragment).commit();
        }
        // The mine panel is the inverse of the message fragment, so exactly one of them is shown.
        ll_mine.setVisibility(isMsg ? View.GONE : View.VISIBLE);
        int selected = getResources().getColor(R.color.main_light_blue);
        int normal = getResources().getColor(R.color.text_read);
        ((TextView) findViewById(R.id.tv_msg)).setTextColor(isMsg ? selected : normal);
        ((TextView) findViewById(R.id.tv_mine)).setTextColor(isMsg ? normal : selected);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_msg:
                selectTab(true);
                break;
            case R.id.tv_mine:
                selectTab(false);
                break;
            case R.id.tv_car_info:
                startActivity(new Intent(this, CarInfoActivity.class));
                break;
            case R.id.tv_tel_us:
                startActivity(new Intent(this, TelUsActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 权限请求由消息中心发起，允许后再次初始化推送
        if (requestCode != MainPollGetMsgCenterFragment.REQUEST_PERMISSION || grantResults.length == 0) {
            // An empty result array, which an interrupted request produces, also ends here.
            return;
        }
        // Example: two permissions with the second denied returns below, so push setup is skipped.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        MainPollGetMsgCenterFragment.initGeTuiPushService(this);
    }
}
