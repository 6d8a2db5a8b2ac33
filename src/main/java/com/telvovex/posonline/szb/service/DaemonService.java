/*
 * Both pair members run this code: getPartner names the other class, and keepPartner starts and
 * binds it on creation and again whenever the binding drops.
 */
package com.telvovex.posonline.szb.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

/**
 * 守护服务：与 Daemon2Service 互相绑定，一方被杀死时另一方将其重新启动，进程（和推送）因此常驻
 */
public class DaemonService extends Service {
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The connection drops when the partner's process goes away; starting and binding
            // again brings it back.
            keepPartner();
        }
    };

    protected Class<? extends Service> getPartner() {
        return Daemon2Service.class;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        keepPartner();
    }

    private void keepPartner() {
        Intent intent = new Intent(this, getPartner());
        startService(intent);
        // Starting as well as binding keeps the partner running even after this side unbinds in
        // onDestroy.
        bindService(intent, mConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate this service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The binder carries no interface; it only gives the partner a connection to watch.
        return new Binder();
    }

    @Override
    public void onDestroy() {
        unbindService(mConnection);
        super.onDestroy();
    }
}
