package com.mellelor.accounts;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Hands the system the authenticator of {@link CShAccount#accountType}. */
public class CShAccountService extends Service {

    private CShAccount authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new CShAccount(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
