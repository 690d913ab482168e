/*
 * Re-checks notification permission each time the app reaches the foreground. Every state change
 * is logged, and other states do nothing more.
 */
package com.moengage.pushbase.internal.observers

import android.content.Context
import com.moengage.core.LogLevel
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.appstate.AppState
import com.moengage.core.internal.notifier.appstate.AppStateData
import com.moengage.core.internal.notifier.appstate.AppStateObserver
import com.moengage.pushbase.internal.permission.PermissionHandler

internal class PushBaseAppStateObserver(
    private val context: Context,
    private val sdkInstance: SdkInstance
) : AppStateObserver {
    private val tag = "PushBase_9.3.0_PushBaseAppStateObserver"

    override fun onStateChange(data: AppStateData) {
        try {
            sdkInstance.logger.log { "$tag onStateChange() : $data" }
            when (data.state) {
                AppState.ON_FOREGROUND -> {
                    // A new PermissionHandler is built for each foreground event, so no handler
                    // state carries over between events.
                    PermissionHandler(sdkInstance).checkNotificationPermissionState(context)
                }
                else -> {

                }
            }
        } catch (e: Throwable) {
            // Catching Throwable also covers Errors, so nothing from logging or the permission
            // check reaches whatever delivers the state change.
            sdkInstance.logger.log(LogLevel.ERROR, e) {
                "$tag onStateChange() : "
            }
        }
    }
}
