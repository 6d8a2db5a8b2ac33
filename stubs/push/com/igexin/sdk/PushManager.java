// Stand-in for the push SDK's PushManager (the SDK is served by no registry here). There is no
// push server: the client id is made here, and a message arrives when something starts the
// registered intent service with a "payload" extra, as the SDK would.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();
    private final String clientId = UUID.randomUUID().toString().replace("-", "");
    private Class pushService;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    // starts the app's push service
    public void initialize(Context context, Class userPushService) {
        pushService = userPushService;
        context.startService(new Intent(context, userPushService));
    }

    // remembers the intent service and hands it this install's client id
    public void registerPushIntentService(Context context, Class intentService) {
        context.startService(new Intent(context, intentService).putExtra("clientid", clientId));
    }

    public void stopService(Context context) {
        if (pushService != null) {
            context.stopService(new Intent(context, pushService));
        }
    }
}
