/*
 * Shows the signed-in user's alarm messages from a local database and keeps that list current
 * through one of two delivery modes. In the push-SDK mode (TYPE_GE_TUI), single messages arrive
 * through GeTuiMsgReceiver, and a watchdog polls the server every 30 seconds; it switches to
 * polling when two checks in a row report new messages. In polling mode (TYPE_POLL_GET),
 * PollGetService broadcasts counts and time windows. The fragment then fetches pages over HTTP,
 * stores them through PushMsgPollDao and reloads the first page from the database. MyAsyncTask
 * does all background work, selected by a type code from 1 to 4. The fragment, the services and
 * the receivers share state through SharedPreferences keys prefixed with the user id, such as
 * "newMsgCount", "mStartTime", "mEndTime" and "msg_custom_onoff".
 */
package com.telvovex.posonline.szb.view.mainytmb.message;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.igexin.sdk.PushManager;
import com.telvovex.posonline.szb.R;
import com.telvovex.posonline.szb.application.MyApplication;
import com.telvovex.posonline.szb.base.MyBaseAdapter;
import com.telvovex.posonline.szb.custom.EduSohoIconView;
import com.telvovex.posonline.szb.custom.LoadingDialog;
import com.telvovex.posonline.szb.custom.MyToast;
import com.telvovex.posonline.szb.custom.RefreshLayout;
import com.telvovex.posonline.szb.dao.poll.getpush.PushMsgPollDao;
import com.telvovex.posonline.szb.entity.MsgWarn;
import com.telvovex.posonline.szb.entity.PushMsgPollEntity;
import com.telvovex.posonline.szb.service.Daemon2Service;
import com.telvovex.posonline.szb.service.DaemonService;
import com.telvovex.posonline.szb.service.GeTuiPushService;
import com.telvovex.posonline.szb.service.GeTuiReceiveIntentService;
import com.telvovex.posonline.szb.service.PollGetService;
import com.telvovex.posonline.szb.util.DensityUtil;
import com.telvovex.posonline.szb.util.EntityUtil;
import com.telvovex.posonline.szb.util.HttpUtil;
import com.telvovex.posonline.szb.util.LogUtil;
import com.telvovex.posonline.szb.util.PhoneSystemUtil;
import com.telvovex.posonline.szb.util.SPUtils;
import com.telvovex.posonline.szb.util.TimeUtil;
import com.telvovex.posonline.szb.util.Tools;
import com.telvovex.posonline.szb.view.mainytmb.MainActivity;
import com.telvovex.posonline.szb.view.mainytmb.message.msgset.MsgSettingActivity;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainPollGetMsgCenterFragment extends Fragment {
    public static final String TAG = "GetuiSdkDemo";
    private ListView mPollMsgLv;
    private TextView tv_alert_count;
    private TextView tv_custom_msg;
    /**
     * End of the HTTP query window, held as a "yyyy-MM-dd HH:mm:ss" string; resetStartEndTime sets
     * it before any type 2 task starts.
     */
    private String mEndTime;
    /**
     * Start of the HTTP query window, in the same format; it comes from the saved "mStartTime" or
     * defaults to toOldDayCount days back.
     */
    private String mStartTime;
    private DetailsAdapter mAdapter;
    private Context context;
    /**
     * Backing list for the ListView, shared by reference with DetailsAdapter; every change to it
     * must be followed by notifyDataSetChanged on the UI thread.
     */
    private ArrayList<PushMsgPollEntity> mDatas = new ArrayList<>();
    private View view;
    private EduSohoIconView tv_setting;
    private EduSohoIconView tv_delete;
    /**
     * One-based database page for type 1 loads; resetStartEndTime and the HTTP path set it back to
     * 1, and refreshLvFootState advances it.
     */
    private int pageIndex = 1;
    /**
     * True while a load-more page is pending, so onPostExecute appends that page instead of
     * replacing the list.
     */
    private boolean isLoadMore;
    /**
     * Total rows stored for the user, refreshed by initPushMsgCountForUserId; refreshLvFootState
     * compares the list size against it to decide whether more pages exist.
     */
    public int mPushMsgNumForUserId;
    private RefreshLayout srl_refresh;
    private PushMsgPollDao mPushMsgPollDao;
    private Button btn_refresh;
    private TextView tv_null_msg;

    private PollGetBroadcastReceiver mPollGetBroadcastReceiver;
    private TextView tv_title;
    public HttpUtil mHttpUtil;
    /**
     * Set at the start of every type 2 task and cleared in its onPostExecute; while it is set,
     * resetStartEndTime starts no second HTTP fetch and skips the count refresh.
     */
    public boolean isInternetLoading;
    public boolean isDbLoading;
    /**
     * Set after an HTTP batch is inserted and cleared on failure or when the follow-up reload with
     * isNeedInit finishes; while it is set, load-more does nothing.
     */
    public boolean isLocked;
    /**
     * Day offset added to today when no start time is saved, so the default window starts two days
     * back.
     */
    private static final int toOldDayCount = -2;

    // 每次从数据库查询 50条
    private int mSqlPageSize = 50;

    private int mGetNormalPageSize = 1000;

    /**
     * The delivery mode is static, so it is shared by every instance and outlives the fragment;
     * onCreateView picks it from the role, and turnToPollGetService changes it.
     */
    public static final int TYPE_GE_TUI = 0;
    public static final int TYPE_POLL_GET = 1;
    public static int mPushType = TYPE_GE_TUI;
    /**
     * Service class passed to PushManager.initialize in initGeTuiPushService.
     */
    private static Class userPushService = GeTuiPushService.class;
    private GeTuiMsgReceiver mGeTuiMsgReceiver;
    private Handler mHandler = new Handler();

    /**
     * Watchdog interval in milliseconds: 1000 × 30 = 30,000.
     */
    private long checkGeTuiGoodRunTime = 1000 * 30;

    /**
     * Reposts itself after each run, so the check repeats until onDestroy or a switch to polling
     * removes it; each run starts a type 4 count check.
     */
    private Runnable mCheckGeTuiIsGoodRunning = new Runnable() {
        @Override
        public void run() {
            // Runs on the thread pool so the check does not wait behind tasks queued with plain
            // execute().
            new MyAsyncTask(4, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            mHandler.postDelayed(mCheckGeTuiIsGoodRunning, checkGeTuiGoodRunTime);
        }
    };
    /**
     * True only between onResume and onPause; autoRefreshMsg reloads immediately only while it is
     * set.
     */
    private boolean isResume;

    /**
     * At creation isResume is still false, so the autoRefreshMsg call inside initData only toggles
     * btn_refresh. Actual loading happens through the type 1 task below or from onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = View.inflate(getActivity(), R.layout.activity_detailmsg, null);
        // Falls back to the application context when no activity is attached, so later SPUtils
        // calls get a non-null context.
        try {
            context = getActivity();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (context == null) {
            context = MyApplication.context;
        }
        // Resets the watchdog counter, so each new fragment needs two fresh positive counts before
        // it switches to polling.
        SPUtils.putInt(context, MyApplication.userId + "turnToPollGetMsgCount", 0);
        initView();
        initData();
        initListen();
        initListView();
        //注册poll_get广播接收器
        if (mPollGetBroadcastReceiver == null) {
            mPollGetBroadcastReceiver = new PollGetBroadcastReceiver();
        }
        // The action strings must match what the senders broadcast; both receivers stay registered
        // on the activity until onDestroy.
        IntentFilter filter = new IntentFilter("com.telvovex.posonline.szb.view.mainytmb.message.PollGetBroadcastReceiver");
        getActivity().registerReceiver(mPollGetBroadcastReceiver, filter);

        //注册 个推 广播接收器
        if (mGeTuiMsgReceiver == null) {
            mGeTuiMsgReceiver = new GeTuiMsgReceiver();
        }
        IntentFilter geTuiFilter = new IntentFilter("com.telvovex.posonline.szb.view.mainytmb.message.GeTuiMsgReceiver");
        getActivity().registerReceiver(mGeTuiMsgReceiver, geTuiFilter);

        // A null role or "agent" in any letter case selects polling and stops the push SDK; any
        // other role uses the push SDK plus the 30-second watchdog.
        if (MyApplication.role == null || MyApplication.role.equalsIgnoreCase("agent")) {
            mPushType = TYPE_POLL_GET;
            PushManager.getInstance().stopService(getActivity());
            initPollgetService();
        } else {
            mPushType = TYPE_GE_TUI;
            initGeTuiPushService(getActivity());
            // 每 30 秒检查一次个推是否有效
            mHandler.postDelayed(mCheckGeTuiIsGoodRunning, checkGeTuiGoodRunTime);
        }

        // 个推方式时，先从本地数据库加载消息
        if (mPushType == TYPE_GE_TUI) {
            // In push mode the first database page is loaded right away, because new rows only
            // arrive one by one through GeTuiMsgReceiver.
            new MyAsyncTask(1, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return view;
    }

    // 切换到 get 方式推送
    private void turnToPollGetService() {
        // Setting the mode first makes later type 2 tasks fetch over HTTP and makes onPostExecute
        // stop saving start times for the push path.
        mPushType = TYPE_POLL_GET;
        new GeTuiReceiveIntentService.MyAsyncTask(1, "close").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        PushManager.getInstance().stopService(getActivity());
        // 启动 get 推送
        Intent intent = new Intent(getActivity(), PollGetService.class);
        intent.putExtra("userName", MyApplication.userName);
        intent.putExtra("password", MyApplication.passWord);
        intent.putExtra("userId", MyApplication.userId);
        // The saved "mStartTime" is the newest message time seen, so polling resumes from there
        // instead of from the default two-day window.
        String lastCreateTime = SPUtils.getString(MyApplication.context, MyApplication.userId + "mStartTime",
                null);
        LogUtil.e(TAG, "停止个推并启动get轮询，开始时间：" + lastCreateTime);
        if (lastCreateTime != null) {
            intent.putExtra("RefreshStartTime", TimeUtil.convertTimeToLong(lastCreateTime));
        }
        getActivity().startService(intent);
    }

    public static final int REQUEST_PERMISSION = 0;

    /**
     * 请求权限兼容低版本
     *
     * @param activity
     * @param permissions 请求的权限
     */
    public static void requestPermission(Activity activity, @NonNull String... permissions) {
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_PERMISSION);
    }

    private void initPollgetService() {
        // Starts polling with the stored credentials, then sends the voice and vibrate settings by
        // broadcast 888 ms later.
        Intent intent = new Intent(getActivity(), PollGetService.class);
        intent.putExtra("userName", MyApplication.userName);
        intent.putExtra("password", MyApplication.passWord);
        intent.putExtra("userId", MyApplication.userId);
        getActivity().startService(intent);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent voiceSetIntent = new Intent("com.telvovex.posonline.szb.service.PollGetService");
                String keyVoice = MyApplication.userId + "value_voice";
                String keyVibrate = MyApplication.userId + "value_vibrate";
                boolean defaultValue;
                // The voice and vibrate defaults are true unless the role is exactly "agent"; this
                // check is case-sensitive, unlike the one in onCreateView.
                if (MyApplication.role == null || !MyApplication.role.equals("agent")) {
                    defaultValue = true;
                } else {
                    defaultValue = false;
                }
                if (context != null) {
                    // The extra names are themselves prefixed with the user id, so the receiving
                    // side must build the same keys to read them.
                    voiceSetIntent.putExtra("UserId", MyApplication.userId);
                    voiceSetIntent.putExtra("from_voice_set", true);
                    voiceSetIntent.putExtra(keyVoice, SPUtils.getBoolean(context, keyVoice, defaultValue));
                    voiceSetIntent.putExtra(keyVibrate, SPUtils.getBoolean(context, keyVibrate, defaultValue));
                    context.sendBroadcast(voiceSetIntent);
                }
            }
        }, 888);
    }

    private void initView() {

        RelativeLayout rl_head = (RelativeLayout) view.findViewById(R.id.head);
        // Below KitKat the header height is fixed at 48dp, converted to pixels.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {//4.3
            ViewGroup.LayoutParams lp = rl_head.getLayoutParams();
            lp.height = DensityUtil.dip2px(getActivity(), 48);
            rl_head.setLayoutParams(lp);
        }
        tv_title = (TextView) view.findViewById(R.id.tv_title);
        tv_title.setText(R.string.msg_center_text);

        // The cast requires MainActivity as host; the badge belongs to the activity, so
        // initRedCircleCount updates the activity's view.
        MainActivity mainActivity = (MainActivity) getActivity();
        tv_alert_count = mainActivity.tv_alert_count;

        tv_custom_msg = (TextView) view.findViewById(R.id.tv_custom_msg);

        tv_null_msg = (TextView) view.findViewById(R.id.tv_null_msg);

        mPollMsgLv = (ListView) view.findViewById(R.id.lv_details);
        btn_refresh = (Button) view.findViewById(R.id.btn_refresh);

        // This layout handles both pull-to-refresh (onRefresh) and bottom load-more (onLoad).
        srl_refresh = (RefreshLayout) view.findViewById(R.id.srf_refresh);
        srl_refresh.setColorSchemeResources(R.color.main_light_blue, R.color.refresh, R.color.main_light_blue, R.color.refresh);

        tv_setting = (EduSohoIconView) view.findViewById(R.id.tv_setting);
        tv_delete = (EduSohoIconView) view.findViewById(R.id.tv_delete);

    }

    //初始化数据库
    private void initData() {
        // The DAO must exist before any type 1 or type 2 task runs, because both use it without a
        // null check.
        mPushMsgPollDao = new PushMsgPollDao(getActivity());
        // 刷新报警消息列表
        autoRefreshMsg(true);
    }

    //初始化监听
    private void initListen() {
        tv_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //跳转消息设置界面
                context.startActivity(new Intent(context, MsgSettingActivity.class));//跳转界面
            }
        });
        // With an empty list only the badge is zeroed; otherwise a confirmation dialog deletes all
        // stored rows for the user, empties the list and shows the empty placeholder.
        tv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDatas.size() == 0) {
                    MyToast.makeText(getResources().getString(R.string.nullmessage));
                    SPUtils.putInt(getActivity(), MyApplication.userId + "newMsgCount", 0);
                    initRedCircleCount();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(getResources().getString(R.string.clearmessage));
                    builder.setPositiveButton(getResources().getString(R.string.confirm),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // 删除表中数据
                                    mPushMsgPollDao.deleteByUserId(MyApplication.userId);
                                    // 清空集合和消息个数
                                    mDatas.clear();
                                    mAdapter.notifyDataSetChanged();
                                    SPUtils.putInt(getActivity(), MyApplication.userId + "newMsgCount", 0);
                                    initRedCircleCount();
                                    btn_refresh.setVisibility(View.GONE);
                                    tv_null_msg.setVisibility(View.VISIBLE);
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.cancel), null)
                            .show();
                }
            }
        });
        // Load-more at the bottom of the list is handled by refreshLvFootState.
        srl_refresh.setOnLoadListener(new RefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                refreshLvFootState();
            }
        });

        // Pull-to-refresh marks all messages read on a worker thread and zeroes the badge, then
        // rebuilds the window and reloads. The spinner stops at once here, and type 2 shows it
        // again only if it actually fetches.
        srl_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new Thread() {
                    @Override
                    public void run() {
                        if (mDatas.size() > 0) {
                            mPushMsgPollDao.updataIsreadForUserId(MyApplication.userId);
                            SPUtils.putInt(getActivity(), MyApplication.userId + "newMsgCount", 0);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    initRedCircleCount();
                                }
                            });
                        }
                    }
                }.start();
                resetStartEndTime(false);
                srl_refresh.setRefreshing(false);
            }
        });
        btn_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scrolls to the top first, so later autoRefreshMsg calls see position 0 and
                // reload directly.
                mPollMsgLv.setSelection(0);
                resetStartEndTime(true);//重置时间
            }
        });

        mPollMsgLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
    }

    //初始化listview
    private void initListView() {
        // The adapter receives mDatas itself, not a copy, so changes to the list show up after
        // notifyDataSetChanged.
        mAdapter = new DetailsAdapter(getActivity(), mDatas);
        mPollMsgLv.setAdapter(mAdapter);

    }

    // 重置时间
    private void resetStartEndTime(final boolean isShowDialog) {
        if (!isInternetLoading) {
            new Thread() {
                @Override
                public void run() {
                    LogUtil.e("initPushMsgCountForUserId", "213");
                    initPushMsgCountForUserId();
                }
            }.start();
        }
        String startTime = SPUtils.getString(getActivity(), MyApplication.userId + "mStartTime", null);
        if (startTime == null) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_YEAR, toOldDayCount);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            mStartTime = formatter.format(c.getTime());
        } else {
            mStartTime = startTime;
        }
        String endTime = SPUtils.getString(getActivity(), MyApplication.userId + "mEndTime", null);

        if (endTime == null) {
            mEndTime = TimeUtil.getStringDate();
        } else {
            mEndTime = endTime;
        }

        pageIndex = 1;
        new MyAsyncTask(1, isShowDialog).execute();
        //只有get轮询才去互联网查取数据
        if (!isInternetLoading) {
            new MyAsyncTask(2, isShowDialog).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // Hides the floating refresh button 300 ms later, after the reload has started.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                btn_refresh.setVisibility(View.GONE);
            }
        }, 300);
    }

    /**
     * Static so it can run from any Context: it stops PollGetService and starts the daemon
     * services unless PhoneSystemUtil reports "sys_emui". It then either asks for permissions or
     * initializes PushManager, and it always registers GeTuiReceiveIntentService.
     */
    public static void initGeTuiPushService(Context context) {
        Intent intent = new Intent(context, PollGetService.class);
        context.stopService(intent);
        //启动个推推送
        if (!PhoneSystemUtil.getSystem().equals("sys_emui")) {
            // 启动守护服务
            Intent daemonIntent = new Intent(context, DaemonService.class);
            context.startService(daemonIntent);
            Intent daemon2Intent = new Intent(context, Daemon2Service.class);
            context.startService(daemon2Intent);
            SPUtils.putBoolean(context, "isRunService", true);
        }

        // SDK初始化，第三方程序启动时，都要进行SDK初始化工作
        PackageManager pkgManager = context.getPackageManager();

        // 读写sd卡权限, android6.0默认禁止的, 初始化之前先请求该权限
        boolean sdCardWritePermission =
                pkgManager.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;

        // read phone state用于获取 imei 设备信息
        boolean phoneStatePermission =
                pkgManager.checkPermission(Manifest.permission.READ_PHONE_STATE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        // Permissions can only be requested from an Activity; with any other context the code
        // always initializes.
        boolean isActivity = Activity.class.isAssignableFrom(context.getClass());
        // && binds tighter than ||, so the test reads ((API ≥ M and no storage permission) or no
        // phone-state permission) and an Activity context. For example, below M with phone-state
        // granted the SDK is initialized; with phone-state missing from an Activity, permissions
        // are requested instead.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !sdCardWritePermission || !phoneStatePermission) && isActivity) {
            requestPermission((Activity) context, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        } else {
            PushManager.getInstance().initialize(context.getApplicationContext(), userPushService);
        }

        // 注册接收个推消息的 IntentService
        PushManager.getInstance().registerPushIntentService(context.getApplicationContext(), GeTuiReceiveIntentService.class);
    }

    /**
     * Orders unread messages (isRead 0) before read ones, then newest first by CreateTime string.
     * If lhs is read and rhs unread, the result is 1, so lhs sorts after rhs. With equal read
     * states, rhs.compareTo(lhs) puts the larger, later timestamp first; string order matches time
     * order only for timestamps of the same fixed-width format.
     */
    class SortComparator implements Comparator<PushMsgPollEntity> {
        @Override
        public int compare(PushMsgPollEntity lhs, PushMsgPollEntity rhs) {
            return rhs.getIsRead() < lhs.getIsRead() ? 1 : (rhs.getIsRead() > lhs.getIsRead() ? -1 : rhs.CreateTime.compareTo(lhs.CreateTime));
        }
    }

    /**
     * Renders each row with a read or unread icon and text color, plus the alarm text, optionally
     * prefixed with the terminal name and time.
     */
    private class DetailsAdapter extends MyBaseAdapter<PushMsgPollEntity> {

        private Context mContext;
        /**
         * Shadows the fragment's list; the constructor replaces it with the shared list, so both
         * refer to the same object.
         */
        private List<PushMsgPollEntity> mDatas = new ArrayList<>();

        public DetailsAdapter(Context context, ArrayList<PushMsgPollEntity> datas) {
            this.mContext = context;
            this.mDatas = datas;
        }

        @Override
        public int getCount() {

            return mDatas.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // Reuses recycled rows through the ViewHolder tag, so lookups by view id happen only
            // when a row is first inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(mContext, R.layout.item_msg, null);
                holder.iv_pushIcon = (ImageView) convertView.findViewById(R.id.iv_pushicon);
                holder.tv_pushDesc = (TextView) convertView.findViewById(R.id.tv_pushdesc);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            PushMsgPollEntity item = mDatas.get(position);

            if (item.getIsRead() == 1) {
                holder.iv_pushIcon.setImageResource(R.drawable.read);
                holder.tv_pushDesc.setTextColor(mContext.getResources().getColor(R.color.text_read));
            } else {
                holder.iv_pushIcon.setImageResource(R.drawable.unread);
                holder.tv_pushDesc.setTextColor(mContext.getResources().getColor(R.color.text_unread));
            }
            // The prefix is added only when StartTime is non-null and contains "T". It uses
            // TerName plus CreateTime with "T" replaced by a space and cut to 19 characters, so
            // "yyyy-MM-ddTHH:mm:ss.fff" becomes "yyyy-MM-dd HH:mm:ss".
            String startText = "";
            if (item.StartTime != null) {
                if (item.StartTime.contains("T")) {
                    startText = item.TerName.trim() + ":" + item.CreateTime.replace("T", " ").substring(0, 19);
                }
            }
            holder.tv_pushDesc.setText(startText + item.AlarmContent);
            return convertView;
        }

        private class ViewHolder {
            ImageView iv_pushIcon;
            TextView tv_pushDesc;

        }
    }

    /**
     * Type codes: 1 loads one database page, 2 fetches new alarms over HTTP and stores them, 3
     * downloads the alarm on/off settings, 4 asks the server for a new-alarm count for the
     * watchdog. isNeedInit marks a reload that must replace the list, stop the spinner and clear
     * isLocked.
     */
    private class MyAsyncTask extends AsyncTask<String, String, Object> {

        private int type;
        private boolean isShowDialog;
        private LoadingDialog mDialog;
        private boolean isNeedInit;

        public MyAsyncTask(int type, boolean isShowDialog) {
            this.type = type;
            this.isShowDialog = isShowDialog;
        }

        public MyAsyncTask(int type, boolean isShowDialog, boolean isNeedInit) {
            this.type = type;
            this.isShowDialog = isShowDialog;
            this.isNeedInit = isNeedInit;
        }

        @Override
        protected void onPreExecute() {
            // Creates the shared HttpUtil lazily on the UI thread before doInBackground uses it;
            // onDestroy cancels its requests.
            if (mHttpUtil == null) {
                mHttpUtil = new HttpUtil(getActivity().getApplicationContext());
            }
            if (mDialog == null) {
                mDialog = new LoadingDialog(getActivity());
            }
        }

        @Override
        protected Object doInBackground(String... params) {
            try {
                JSONArray optJSONArray = null;
                // Refreshes the row count first, which may trim the table, then reads page
                // pageIndex of mSqlPageSize rows and sorts it before returning it.
                if (type == 1) {
                    isDbLoading = true;
                    LogUtil.e("initPushMsgCountForUserId", "491");
                    initPushMsgCountForUserId();
                    ArrayList<PushMsgPollEntity> list = mPushMsgPollDao.getAllPushMsgByUserId(MyApplication.userId, mSqlPageSize, pageIndex);
                    sortList(list);
                    return list;
                } else if (type == 2) {
                    // The fetch runs only when there is a pending count, the first page is
                    // requested and polling is active. Otherwise the branch falls through to
                    // return null, so onPostExecute only clears isInternetLoading. For example, a
                    // newMsgCount of 0 skips the network entirely.
                    isInternetLoading = true;
                    int newMsgCount = SPUtils.getInt(getActivity(), MyApplication.userId + "newMsgCount", 0);
                    if (newMsgCount > 0 && pageIndex == 1 && mPushType == TYPE_POLL_GET) {
                        // The refresh spinner is shown by posting to the view, because
                        // doInBackground runs off the UI thread.
                        srl_refresh.post(new Runnable() {
                            @Override
                            public void run() {
                                srl_refresh.setProgressViewOffset(false, 0, 120);
                                srl_refresh.setRefreshing(true);
                            }
                        });

                        // At most 500 alarms are requested per call.
                        int getPageSize = 500;

                        LogUtil.e("PollGetServiceA", "报警内容 开始时间=" + mStartTime + ",结束时间=" + mEndTime);
                        // mCondition limits results to the enabled alarm codes; an empty value
                        // sends no filter.
                        String json = mHttpUtil.executeVolley("get", "TerAlarm/GetPagingByUserId?UserId=" + MyApplication.userId + "&timeflag=-1&starttime=" + URLEncoder.encode(mStartTime) + "&endtime=" + URLEncoder.encode(mEndTime) + "&pageIndex=" + pageIndex + "&pageSize=" + getPageSize + "&condition=" + mCondition + "&key=" + "YOUR_API_KEY", null);
                        if (json != null) {
                            JSONObject jsonObject = new JSONObject(json);
                            int totalItems = jsonObject.optInt("TotalItems");
                            optJSONArray = jsonObject.optJSONArray("Items");

                            Gson gson = new Gson();
                            ArrayList<PushMsgPollEntity> list = new ArrayList<>();
                            // Each item is parsed with Gson and stamped with the response's
                            // TotalItems before the whole batch is inserted.
                            for (int i = 0; i < optJSONArray.length(); i++) {
                                PushMsgPollEntity entity = gson.fromJson(optJSONArray.getString(i), PushMsgPollEntity.class);
                                entity.setTotalItems(totalItems);
                                list.add(entity);
                            }
                            // 插入数据库
                            mPushMsgPollDao.insertTable(list);

                            // Locks load-more until the follow-up isNeedInit reload finishes, so
                            // the footer cannot page through the table while it is being rebuilt.
                            isLocked = true;

                            ArrayList<PushMsgPollEntity> allPushMsgByUserIdList;
                            // A failed read is retried once after 2 seconds; a second failure goes
                            // to the outer catch.
                            try {
                                allPushMsgByUserIdList = mPushMsgPollDao.getAllPushMsgByUserId(MyApplication.userId, mSqlPageSize, 1);
                            } catch (Exception e) {
                                e.printStackTrace();
                                SystemClock.sleep(2000);
                                allPushMsgByUserIdList = mPushMsgPollDao.getAllPushMsgByUserId(MyApplication.userId, mSqlPageSize, 1);
                            }
                            // Broadcasts the CreateTime of the first stored row to PollGetService
                            // as its new start. An empty result throws at get(0) and ends in the
                            // catch below, which unlocks and stops the spinner.
                            Intent refreshStartTimeIntent = new Intent("com.telvovex.posonline.szb.service.PollGetService");
                            refreshStartTimeIntent.putExtra("RefreshStartTime", TimeUtil.convertTimeToLong(allPushMsgByUserIdList.get(0).CreateTime));
                            getActivity().sendBroadcast(refreshStartTimeIntent);

                            // The pending count is zeroed because the fetched rows are now in the
                            // database.
                            SPUtils.putInt(getActivity(), MyApplication.userId + "newMsgCount", 0);

                            // 延迟3秒后清空通知栏
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        NotificationManager manager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                                        manager.cancel(0);
                                        manager.cancelAll();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, 3000);

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    initRedCircleCount();
                                }
                            });
                        } else {
                            LogUtil.e("PollGetService", "平台返回 NULL");
                        }

                        LogUtil.e("PollGetService", "平台返回报警内容=" + (optJSONArray == null ? 0 : optJSONArray.length()) + ",结束时间=" + mEndTime);

                        // Resets paging, so the reload started in onPostExecute reads page 1.
                        isLoadMore = false;
                        pageIndex = 1;
                        return "ok";
                    }
                } else if (3 == type) {
                    // SettingValue holds the enabled alarm codes as a comma-separated list, for
                    // example "d,u".
                    String customAlertOnOffJson = mHttpUtil.executeVolley("get", "UserDeviceSetting/getWarnSetting?userId=" + MyApplication.userId + "&DeviceId=" + Tools.getMyUUID(MyApplication.context) + "&key=" + "YOUR_API_KEY", null);
                    JSONArray jsonArray = new JSONArray(customAlertOnOffJson);
                    JSONObject jsonObject = (JSONObject) jsonArray.get(0);
                    String settingValue = jsonObject.optString("SettingValue");

                    HashMap<String, MsgWarn> customDataWeb = new HashMap<>();
                    // 开中包含多个报警，如  d,u
                    if (settingValue.contains(",")) {
                        String[] alertCodes = settingValue.split(",");
                        for (int i = 0; i < alertCodes.length; i++) {
                            MsgWarn warn = new MsgWarn();
                            warn.setIsOpen(1);
                            warn.setCode(alertCodes[i]);
                            customDataWeb.put(alertCodes[i], warn);
                        }
                    } else if (settingValue.length() > 0) {//开中包含一个报警，如  d
                        MsgWarn warn = new MsgWarn();
                        warn.setIsOpen(1);
                        warn.setCode(settingValue);
                        customDataWeb.put(settingValue, warn);
                    }

                    //查询全部的报警包括开和关
                    String allAlertOnOffJson = mHttpUtil.executeVolley("get", "usersetting/getwarnsetting?account=" + MyApplication.userName + "&key=" + "YOUR_API_KEY", null);
                    HashMap<String, MsgWarn> allCustomData = new HashMap<>();
                    JSONArray ja = new JSONArray(allAlertOnOffJson);
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject jb = ja.getJSONObject(i);//遍历jsonarray数组，把每一个对象转成json对象
                        MsgWarn warn = new MsgWarn();
                        warn.setId(jb.getInt("Id"));
                        warn.setCode(jb.getString("Code"));
                        warn.setText(jb.getString("Text"));
                        warn.setIsOpen(1);//默认所有报警都是open
                        if (!warn.getCode().equals("QTGJ")) {
                            // 处理开或者关   customData 中没有的开需要修改成close，warn中默认是open
                            if (customDataWeb.get(warn.getCode()) == null) {
                                if (!settingValue.isEmpty()) {
                                    warn.setIsOpen(0);
                                }
                                allCustomData.put(warn.getCode(), warn);
                            } else {
                                allCustomData.put(warn.getCode(), warn);
                            }
                        }
                    }

                    //序列化对象成字符串保存Sp中
                    String objectToString = EntityUtil.objectToString(allCustomData);
                    SPUtils.putString(MyApplication.context, MyApplication.userId + "msg_custom_onoff", objectToString);
                    return "ok";
                } else if (4 == type) {
                    // 读取本地保存的报警过滤条件
                    String msgCustomOnoff = SPUtils.getString(getActivity(), MyApplication.userId + "msg_custom_onoff", null);
                    if (msgCustomOnoff != null) {
                        HashMap<String, MsgWarn> msgWarnHashMap = (HashMap<String, MsgWarn>) EntityUtil.stringToObject(msgCustomOnoff);
                        initCondition(msgWarnHashMap);
                    }

                    String lastCreateTime = SPUtils.getString(MyApplication.context, MyApplication.userId + "mStartTime",
                            null);
                    long newMsgStartTime;
                    // With no saved start, the start is now minus 2 seconds and is saved, so later
                    // checks reuse it.
                    if (lastCreateTime == null) {
                        newMsgStartTime = System.currentTimeMillis() - 1000 * 2;
                        SPUtils.putString(MyApplication.context, MyApplication.userId + "mStartTime",
                                TimeUtil.getStringFromLong(newMsgStartTime));
                    } else {
                        newMsgStartTime = TimeUtil.convertTimeToLong(lastCreateTime);
                    }
                    // The query begins 1 second after the saved time to leave out the message at
                    // that exact time: a saved 12:00:00 gives a window from 12:00:01 to now.
                    String startTime = TimeUtil.getStringFromLong(newMsgStartTime + 1000);

                    String endTime = TimeUtil.getStringFromLong(System.currentTimeMillis());
                    String json = mHttpUtil.executeVolley("get", "TerAlarm/GetNewCountByUserId?UserId=" + MyApplication.userId + "&StartTime=" + URLEncoder.encode(startTime) + "&EndTime=" + URLEncoder.encode(endTime) + "&condition=" + mCondition + "&key=" + "YOUR_API_KEY", null);
                    Log.e("TAGG", "判断个推是否失效.报警数量 开始时间=" + startTime + ",结束时间=" + endTime + "======" + json);
                    // The raw body is returned; onPostExecute parses it as an integer.
                    return json;
                }
            } catch (Exception e) {
                // Any failure unlocks load-more, stops the spinner and returns null, so
                // onPostExecute does no result-specific work.
                e.printStackTrace();
                isLocked = false;
                srl_refresh.post(new Runnable() {
                    @Override
                    public void run() {
                        srl_refresh.setRefreshing(false);
                    }
                });

            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            try {
                if (type == 1) {
                    ArrayList<PushMsgPollEntity> list = (ArrayList<PushMsgPollEntity>) result;
                    if (list != null) {

                        // The list is replaced unless this is a load-more page past page 1 without
                        // isNeedInit. For example, page 2 with isLoadMore true is appended after
                        // the 50 rows already shown; each page is sorted on its own.
                        if (!isLoadMore || pageIndex == 1 || isNeedInit) {
                            mPollMsgLv.setSelection(0);
                            mDatas.clear();
                        }

                        mDatas.addAll(list);
                        mAdapter.notifyDataSetChanged();
                    }

                    // An empty list shows the placeholder and zeroes the badge.
                    if (mDatas.size() == 0) {
                        tv_null_msg.setVisibility(View.VISIBLE);
                        SPUtils.putInt(getActivity(), MyApplication.userId + "newMsgCount", 0);
                        initRedCircleCount();
                    } else {
                        tv_null_msg.setVisibility(View.GONE);
                        // 个推方式
                        if (mPushType == TYPE_GE_TUI) {
                            saveStartTimeToPollGet();
                            long startT = System.currentTimeMillis();
                            // 查询未读消息数量，并保存
                            int noReadCount = mPushMsgPollDao.getPushMsgNoReadNumForUserId(MyApplication.userId);
                            long endT = System.currentTimeMillis();
                            LogUtil.e("TAGG", "未读消息数量=" + noReadCount + "，耗费时间=" + (endT - startT));
                            SPUtils.putInt(MyApplication.context, MyApplication.userId + "newMsgCount", noReadCount);
                            initRedCircleCount();
                        }
                    }
                    // Closes the load-more footer and clears both load flags on every type 1
                    // result, including null.
                    srl_refresh.setLoading(false);
                    isLoadMore = false;
                    isDbLoading = false;
                } else if (type == 2) {
                    // A non-null result means rows were fetched; reloading page 1 with isNeedInit
                    // replaces the list, stops the spinner and clears isLocked.
                    if (result != null) {
                        new MyAsyncTask(1, false, true).execute();
                    }
                    isInternetLoading = false;
                } else if (3 == type) {
                    if (result != null && result.equals("ok")) {
                        // Refreshes the filter hint once the new settings are stored.
                        initNativeMsgCustom();
                    }
                } else if (4 == type) {
                    // 切换到 get 方式
                    if (result != null && getActivity() != null) {
                        // A body that is not an integer throws here and is caught below.
                        int newCount = Integer.valueOf((String) result);
                        int turnToPollGetMsgCount = SPUtils.getInt(getActivity(), MyApplication.userId + "turnToPollGetMsgCount", 0);

                        // The switch to polling happens only when this check and the previous
                        // stored one both saw new messages. Otherwise the current count is stored,
                        // so 0 resets the sequence and 3 arms the next check.
                        if (newCount > 0 && turnToPollGetMsgCount > 0) {
                            // 切换到 get 方式推送
                            turnToPollGetService();
                            mHandler.removeCallbacks(mCheckGeTuiIsGoodRunning);
                            Log.e("TAGG", "判断个推已失效，切换为get轮询服务！！！");
                        } else {
                            SPUtils.putInt(getActivity(), MyApplication.userId + "turnToPollGetMsgCount", newCount);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs even after an exception, so an isNeedInit reload always ends the refresh and
            // unlocks load-more.
            if (isNeedInit) {
                srl_refresh.setRefreshing(false);
                isLocked = false;
            }
        }
    }

    //报警记录消息接收的广播接收器
    public class GeTuiMsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            int messageCount = SPUtils.getInt(context, MyApplication.userId + "newMsgCount", 0);
            messageCount += 1;
            SPUtils.putInt(context, MyApplication.userId + "newMsgCount", messageCount);
            initRedCircleCount();
            PushMsgPollEntity entity = (PushMsgPollEntity) intent.getSerializableExtra("content");
            mDatas.add(0, entity);
            sortList(mDatas);

            saveStartTimeToPollGet();
            mAdapter.notifyDataSetChanged();
            if (tv_null_msg != null && tv_null_msg.getVisibility() == View.VISIBLE) {
                tv_null_msg.setVisibility(View.GONE);
            }
        }
    }

    //报警记录消息接收的广播接收器
    public class PollGetBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            int newMsgCount = intent.getIntExtra("AlertCount", 0);
            String startTime = intent.getStringExtra("mStartTime");
            String endTime = intent.getStringExtra("mEndTime");
            // The end is moved 1 second later, so 10:00:00 becomes 10:00:01 and the upper boundary
            // is included.
            endTime = TimeUtil.getStringFromLong(TimeUtil.getLongFromString1(endTime) + 1000);
            SPUtils.putInt(context, MyApplication.userId + "newMsgCount", newMsgCount);
            SPUtils.putString(context, MyApplication.userId + "mStartTime", startTime);
            SPUtils.putString(context, MyApplication.userId + "mEndTime", endTime);
            initRedCircleCount();
            autoRefreshMsg(false);
        }
    }

    /**
     * Static, with no fragment reference, so it only saves the count and window to preferences;
     * unlike PollGetBroadcastReceiver, it does not shift the end time.
     */
    public static class MsgCountToSpReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int newMsgCount = intent.getIntExtra("AlertCount", 0);
            String startTime = intent.getStringExtra("mStartTime");
            String endTime = intent.getStringExtra("mEndTime");
            SPUtils.putInt(context, MyApplication.userId + "newMsgCount", newMsgCount);
            SPUtils.putString(context, MyApplication.userId + "mStartTime", startTime);
            SPUtils.putString(context, MyApplication.userId + "mEndTime", endTime);
        }
    }


    //刷新liestview最底部状态.    加载数据          没数据提示
    private void refreshLvFootState() {
        if (isLocked) {
            srl_refresh.setLoading(false);
        } else if (mDatas.size() == 0 || mDatas.size() >= mPushMsgNumForUserId) {
            //listview始终没有数据,或数据库中没有数据啦
            srl_refresh.setNoMoreData();
        } else {
            //数据库加载数据
            pageIndex += 1;
            isLoadMore = true;
            new MyAsyncTask(1, false).execute();
        }
    }

    /**
     * 查询数据库中有几条记录
     */
    private void initPushMsgCountForUserId() {
        try {
            mPushMsgNumForUserId = mPushMsgPollDao.getPushMsgNumForUserId(MyApplication.userId);
            LogUtil.e("PollGetServiceE", "userName=" + MyApplication.userName + ",userId= " + MyApplication.userId + " , 本地数据库有 " + mPushMsgNumForUserId + " 条报警");
            // 删除多余的数据
            int maxSize = 5000;
            if (mPushMsgNumForUserId > maxSize) {
                int startIndex = mPushMsgNumForUserId / 2;
                mPushMsgPollDao.deletePushMsgNumForUserId(MyApplication.userId, startIndex, mPushMsgNumForUserId);
                LogUtil.e("PollGetServiceE", "报警数据大于" + maxSize + "条，删除" + startIndex + "到" + mPushMsgNumForUserId + "条，理论删除" + (mPushMsgNumForUserId - startIndex) + "条");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 初始化红色圆圈
    private void initRedCircleCount() {
        if (getActivity() != null && MyApplication.userId != null) {
            int newMsgCount = SPUtils.getInt(getActivity(), MyApplication.userId + "newMsgCount", 0);
            if (newMsgCount > 99) {
                tv_alert_count.setText("99+");
            } else {
                tv_alert_count.setText(newMsgCount + "");
            }

            if (tv_alert_count.getText().equals("0")) {
                tv_alert_count.setVisibility(View.GONE);
            } else {
                tv_alert_count.setVisibility(View.VISIBLE);
            }
        } else {
            tv_alert_count.setVisibility(View.GONE);
        }
    }

    // 是否立即刷新报警消息列表
    private void autoRefreshMsg(boolean isShowDialog) {
        if (mPollMsgLv.getFirstVisiblePosition() == 0 && !isHidden() && isResume) {
            resetStartEndTime(isShowDialog);
        } else {
            int newCount = SPUtils.getInt(getActivity(), MyApplication.userId + "newMsgCount", 0);
            if (newCount > 0 && mPollMsgLv.getFirstVisiblePosition() != 0) {
                btn_refresh.setVisibility(View.VISIBLE);
            } else {
                btn_refresh.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Comma-joined enabled alarm codes sent as the condition parameter; empty means no filter.
     */
    private String mCondition = "";
    /**
     * Makes the type 3 settings download run only once per fragment instance.
     */
    private boolean mIsMsgCustomInit = false;

    /**
     * If any alarm is closed, the condition becomes the enabled codes and the returned hint
     * becomes their texts. If all are open, both are empty. For example, {d open, u closed} gives
     * condition "d" and d's text as the hint. HashMap iteration makes the order of codes
     * unspecified.
     */
    private String initCondition(HashMap<String, MsgWarn> customMsgMap) {
        boolean isAddCondition = false;
        String tempCondition = "";
        String customMsgHint = "";
        for (String s : customMsgMap.keySet()) {
            MsgWarn value = customMsgMap.get(s);
            if (value.getIsOpen() == 0) {
                isAddCondition = true;
            } else {
                if (tempCondition.length() > 0) {
                    tempCondition += "," + value.getCode();
                    customMsgHint += "," + value.getText();
                } else {
                    tempCondition += value.getCode();
                    customMsgHint += value.getText();
                }
            }
        }
        if (isAddCondition) {
            mCondition = tempCondition;
        } else {
            mCondition = "";
            customMsgHint = "";
        }
        return customMsgHint;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // On hiding, up to the first five items are checked for unread messages; a list of 3
        // checks 3. If any is unread, all are marked read on a worker thread and the badge is
        // zeroed.
        if (hidden) {
            // 设置未读消息为已读
            int index = 5;
            if (mDatas.size() <= 5) {
                index = mDatas.size();
            }
            boolean haveNoRead = false;
            for (int i = 0; i < index; i++) {
                if (mDatas.get(i).getIsRead() == 0) {
                    haveNoRead = true;
                    break;
                }
            }
            if (mDatas.size() > 0 && haveNoRead) {
                new Thread() {
                    @Override
                    public void run() {
                        mPushMsgPollDao.updataIsreadForUserId(MyApplication.userId);
                        SPUtils.putInt(getActivity(), MyApplication.userId + "newMsgCount", 0);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                initRedCircleCount();
                            }
                        });
                    }
                }.start();
            }
        } else {
            // 重新显示，需要更新
            if (mDatas.size() == 0 || mDatas.get(0).getIsRead() == 0) {
                autoRefreshMsg(true);
            } else {
                autoRefreshMsg(false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // isResume must be set before autoRefreshMsg so the reload condition can pass.
        isResume = true;
        initRedCircleCount();
        autoRefreshMsg(false);
        initNativeMsgCustom();
        initNativeMsgMianDaRaoCustom();
        if (mPushType == TYPE_GE_TUI && mIsMsgCustomInit == false) {
            // In push mode the alarm settings are downloaded once; polling mode does not start
            // this task.
            new MyAsyncTask(3, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            mIsMsgCustomInit = true;
        }
        NotificationManager manager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // 清空报警推送
        manager.cancelAll();
    }

    /**
     * Applies the stored on/off settings to mCondition and shows their hint text, or hides the
     * hint when nothing is filtered or nothing is stored.
     */
    private void initNativeMsgCustom() {

        String msgCustomOnoff = SPUtils.getString(getActivity(), MyApplication.userId + "msg_custom_onoff", null);
        if (msgCustomOnoff != null) {
            HashMap<String, MsgWarn> msgWarnHashMap = (HashMap<String, MsgWarn>) EntityUtil.stringToObject(msgCustomOnoff);
            String customMsgHint = initCondition(msgWarnHashMap);
            if (TextUtils.isEmpty(customMsgHint)) {
                tv_custom_msg.setVisibility(View.GONE);
            } else {
                tv_custom_msg.setVisibility(View.VISIBLE);
                tv_custom_msg.setText(customMsgHint);
            }
        } else {
            tv_custom_msg.setVisibility(View.GONE);
        }
    }

    private void initNativeMsgMianDaRaoCustom() {
        View tv_custom_msg_mian_da_rao = view.findViewById(R.id.tv_custom_msg_mian_da_rao);
        String yesOrNo = SPUtils.getString(getActivity(), MyApplication.userId + "mian_da_rao_value", "");
        // The view is shown only when the stored value is exactly "open".
        if (yesOrNo.equals("open")) {
            tv_custom_msg_mian_da_rao.setVisibility(View.VISIBLE);
        } else {
            tv_custom_msg_mian_da_rao.setVisibility(View.GONE);
        }
    }

    /**
     * Requires a non-empty mDatas; both callers run it only after the list has at least one item.
     */
    private void saveStartTimeToPollGet() {
        // 保存未读消息的最新时间, 给 个推 切换到 get 方式推送使用
        String lastCreateTime = mDatas.get(0).CreateTime;
        // Longer timestamps are cut to 19 characters, the "yyyy-MM-dd HH:mm:ss" length, so
        // TimeUtil can parse them later.
        if (lastCreateTime.length() > 19) {
            lastCreateTime = lastCreateTime.substring(0, 19);
        }

        // 保存第一次时间，将来第一次拉取互联网时，就不用拉取 近2天的数据，只拉 这个时间点后的.
        SPUtils.putString(MyApplication.context, MyApplication.userId + "mStartTime",
                lastCreateTime);
    }

    @Override
    public void onPause() {
        super.onPause();
        isResume = false;
    }

    @Override
    public void onDestroy() {

        // Stops the watchdog first, so no type 4 task starts while the fragment is torn down.
        mHandler.removeCallbacks(mCheckGeTuiIsGoodRunning);
        new Thread() {
            @Override
            public void run() {
                // 如果第一条消息未读，就把消息全部设为已读
                if (mDatas.size() > 0 && mDatas.get(0).getIsRead() == 0) {
                    mPushMsgPollDao.updataIsreadForUserId(MyApplication.userId);
                    SPUtils.putInt(MyApplication.context, MyApplication.userId + "newMsgCount", 0);
                }
            }
        }.start();

        super.onDestroy();
        // PollGetService.isRun is cleared and the stop intent carries "stopRun" before the service
        // is stopped.
        PollGetService.isRun = false;
        Intent intent = new Intent(getActivity(), PollGetService.class);
        intent.putExtra("stopRun", true);
        getActivity().stopService(intent);
        // Unregisters both receivers registered in onCreateView, on the same activity.
        if (mPollGetBroadcastReceiver != null) {
            getActivity().unregisterReceiver(mPollGetBroadcastReceiver);
        }
        if (mGeTuiMsgReceiver != null) {
            getActivity().unregisterReceiver(mGeTuiMsgReceiver);
        }
        // 取消网络请求
        if (mHttpUtil != null) {
            mHttpUtil.cancleHttpRequest();
        }
    }

    // 对集合进行排序
    private void sortList(ArrayList<PushMsgPollEntity> mDatas) {
        // Sorts the given list in place with SortComparator, unread first and then newest first.
        Comparator comp = new SortComparator();
        Collections.sort(mDatas, comp);
    }
}
