/*
 * Takes any broadcast it is registered for and does nothing with it, since onReceive has an empty
 * body.
 */
package com.cyvoria.kfc.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
