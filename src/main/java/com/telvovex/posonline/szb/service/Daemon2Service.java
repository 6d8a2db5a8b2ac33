/*
 * Second member of the daemon pair; it only points its partner back at DaemonService.
 */
package com.telvovex.posonline.szb.service;

import android.app.Service;

/**
 * 守护服务二，守护 DaemonService
 */
public class Daemon2Service extends DaemonService {
    @Override
    protected Class<? extends Service> getPartner() {
        return DaemonService.class;
    }
}
