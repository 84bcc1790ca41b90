// Stand-in for Google Play services' AdvertisingIdClient, which can't run off a device. Compiled into
// the tests ahead of the real class: it answers one random id a run, limit-ad-tracking off unless a
// test switches it on.
package com.google.android.gms.ads.identifier

import android.content.Context
import java.util.UUID

class AdvertisingIdClient {
    class Info(val id: String?, val isLimitAdTrackingEnabled: Boolean)

    companion object {
        private val advertisingId = UUID.randomUUID().toString()

        var limitAdTracking = false

        @JvmStatic
        fun getAdvertisingIdInfo(context: Context): Info = Info(advertisingId, limitAdTracking)
    }
}
