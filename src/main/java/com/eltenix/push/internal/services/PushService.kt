package com.eltenix.push.internal.services

import com.eltenix.analytics.external.DTDLogLevel
import com.eltenix.analytics.internal.bridge.EventsRouter
import com.eltenix.push.internal.logic.FirebaseData
import com.eltenix.push.internal.platform.GoogleData
import com.eltenix.push.internal.platform.Platform

class PushService(private val platform: Platform) {

    fun checkGoogleServices(): Boolean {
        // Missing services are logged at Debug level and reported as false rather than thrown.
        return when(val data = platform.searchGoogleServices()) {
            is GoogleData.GoogleServicesNotFound -> {
                EventsRouter.sendLog(DTDLogLevel.Debug, data.message, data.exception)
                EventsRouter.sendLog(DTDLogLevel.Debug, "Play services not exist.", null)
                false
            }
            is GoogleData.GoogleServicesIsFound -> true
        }
    }

    fun obtainFireBaseToken(result: (Pair<String?, String?>) -> Unit) {
        this.platform.loadFirebaseToken(FirebaseTokenCallback(result))
    }

    fun loadFirebaseOptions(firebaseData: FirebaseData) = with(firebaseData) {
        // Arguments are positional, so this order must match the parameter order of the platform's
        // loadFirebaseOptions.
        this@PushService.platform.loadFirebaseOptions(senderId, projectId, mobilesdkIdApp, currentKey)
    }
}
