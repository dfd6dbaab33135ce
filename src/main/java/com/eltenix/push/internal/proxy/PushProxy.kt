package com.eltenix.push.internal.proxy

import android.content.Context
import android.content.Intent
import android.util.Log
import com.eltenix.push.external.DTDPushListener
import com.eltenix.push.internal.logic.IUserPushLogic
import com.eltenix.push.internal.utils.ConfigData
import org.json.JSONException

/**
 * Every call made before initialize logs an error and returns a neutral value (nothing, null or
 * false) instead of throwing.
 */
internal class PushProxy : IPushProxy {
    private var userPushLogic: IUserPushLogic? = null

    override fun setIntent(intent: Intent) {
        if (userPushLogic == null) {
            logNotInitializedError("setIntent")
            return
        }

        userPushLogic!!.setIntent(intent)
    }

    override fun setPushListener(pushListener: DTDPushListener) {
        if (userPushLogic == null) {
            logNotInitializedError("setPushListener")
            return
        }

        userPushLogic!!.setPushListener(pushListener)
    }

    override fun setPushNotificationsAllowed(value: Boolean?) {
        if (userPushLogic == null) {
            logNotInitializedError("pushNotificationsAllowed")
            return
        }
        // A null value is dropped after the initialization check, so it never changes the stored
        // push permission.
        if (value == null) {
            return
        }

        userPushLogic!!.pushIsAllowed(value)
    }

    @Throws(JSONException::class)
    override fun startPushService() {
        if (userPushLogic == null) {
            logNotInitializedError("pushNotificationsEnabled")
            return
        }

        userPushLogic!!.startPushService()
    }

    /**
     * Reads the same pushState as getPushState, so null here only means initialize has not run
     * yet.
     */
    override fun getPushNotificationsAllowed(): Boolean? {
        if (userPushLogic == null) {
            logNotInitializedError("pushNotificationsAllowed")
            return null
        }

        return userPushLogic!!.pushState
    }

    override fun getPushState(): Boolean {
        if (userPushLogic == null) {
            logNotInitializedError("getPushState")
            return false
        }

        return userPushLogic!!.pushState
    }

    override fun getToken(): String? {
        if (userPushLogic == null) {
            logNotInitializedError("deviceId")
            return null
        }

        return userPushLogic!!.devicePushToken
    }

    /**
     * Calling initialize again replaces the logic, and later calls go to the newest one.
     */
    override fun initialize(userPushLogic: IUserPushLogic, context: Context) {
        this.userPushLogic = userPushLogic
    }

    companion object {

        private fun logNotInitializedError(methodName: String) {
            Log.e(ConfigData.elteNixTag, "In the $methodName method an error has occurred: The PUSH is not initialized yet!")
        }
    }
}
