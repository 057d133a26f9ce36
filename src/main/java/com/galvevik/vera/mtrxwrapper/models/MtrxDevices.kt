/*
 * Loads the signed-in user's devices from the current session's crypto service, merges each with
 * its crypto record into MtrxDevice objects, and delivers the result over the default EventBus.
 * fetch runs the lookup in a background coroutine, caches the sorted list in shared companion
 * state, and uses an atomic flag so only one lookup runs at a time. Each MtrxDevice can revoke or
 * verify itself, and both methods report their outcome by posting an MtrxDeviceEvent rather than
 * returning a value.
 */
package com.galvevik.vera.mtrxwrapper.models

import com.galvevik.vera.mtrxwrapper.MtrxControl
import com.galvevik.vera.mtrxwrapper.utils.DeviceUtil
import com.galvevik.vera.mtrxwrapper.utils.Logger
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.gallarel.android.sdk.api.MatrixCallback
import org.gallarel.android.sdk.internal.crypto.crosssigning.DeviceTrustLevel

class MtrxDevices {
    companion object {
        /**
         * The caller that wins compareAndSet sets this flag, and both the success and the failure
         * branch clear it, so a later fetch can start again.
         */
        private val synchronizerFetch = AtomicBoolean(false)
        /**
         * The coroutine writes this field and callers of fetch read it on other threads, so
         * Volatile makes the newly assigned list visible to them.
         */
        @Volatile
        private var devicesList = DevicesList()

        @JvmStatic
        fun fetch(force: Boolean) {
            // When not forced, a cached list is posted at once, but the method still goes on to
            // start a fresh lookup, so subscribers can receive two lists.
            if (force == false && devicesList.isNotEmpty()) {
                EventBus.getDefault().post(devicesList)
            }

            val currentSession = MtrxControl.getInstance()?.getCurrentSession()
            if (currentSession == null) {
                Logger.d("Session is null!")
                return
            }

            // A second call made while a lookup is pending returns here, and its subscribers get
            // the list posted when the pending lookup finishes.
            if (!synchronizerFetch.compareAndSet(false, true)) {
                Logger.d("Get device list already pending")
                return
            }

            val cryptoService = currentSession.cryptoService()
            // The shared list is replaced by an empty one before the coroutine builds a new list,
            // so on failure it stays empty and nothing is posted.
            devicesList = DevicesList()

            CoroutineScope(Dispatchers.Default).launch {
                val newList = DevicesList()
                runCatching {
                    val deviceInfo = cryptoService.getMyDevicesInfo()
                    val deviceCryptoInfo = cryptoService.getCryptoDeviceInfo(currentSession.myUserId)

                    val deviceId = currentSession.cryptoService().getMyDevice().deviceId
                    Logger.d("deviceInfo list size ${deviceInfo.size} deviceCryptoInfo list size ${deviceCryptoInfo.size}")

                    deviceInfo.forEach {
                        // A device with no matching crypto record is left out of newList.
                        val c = deviceCryptoInfo.filter { c -> c.deviceId == it.deviceId }
                        if (c.isEmpty()) {
                            Logger.d("Cannot find crypto device ${it.deviceId}, just deleted! still exists in the list.")
                        } else {
                            val dd = c[0]
                            // Values from the device info win, and the crypto record fills in any
                            // nulls; the first-seen local time stands in when no last-seen time
                            // exists.
                            val id = it.deviceId ?: dd.deviceId
                            val userID = it.userId ?: dd.userId
                            val lastTimestamp = it.lastSeenTs ?: dd.firstTimeSeenLocalTs

                            val d = MtrxDevice(
                                deviceID = id,
                                displayName = it.displayName,
                                userID = userID,
                                lastConnectionTimestamp = lastTimestamp,
                                lastIPAddress = it.lastSeenIp
                            )

                            d.isUnknown = dd.isUnknown
                            d.isVerified = dd.isVerified
                            // Compares against the id of the device this session runs on.
                            d.isMine = deviceId == it.deviceId

                            newList.add(d)
                        }
                    }
                }.onSuccess {
                    Logger.i("Get devices success! " + newList.size)

                    if (newList.size > 1)
                        // Null timestamps sort last, so timestamps 100, null, 300 come out as 300,
                        // 100, null.
                        newList.sortByDescending { it.lastConnectionTimestamp }

                    // The cache is set before the flag is cleared, so a fetch(false) that starts
                    // right after this sees the new list.
                    devicesList = newList
                    synchronizerFetch.set(false)
                    EventBus.getDefault().post(newList)
                }.onFailure {
                    Logger.e("Get devices Fail! ${it.printStackTrace()}")
                    synchronizerFetch.set(false)
                }
            }
        }

        /**
         * revoke and verify post this event: a failure carries isFailed true with an error text,
         * and a success carries false with an empty one.
         */
        class MtrxDeviceEvent(@JvmField var isFailed: Boolean, @JvmField var error: String)
    }

    class MtrxDevice(
            @JvmField val deviceID: String,
            @JvmField val displayName: String?,
            val userID: String,
            @JvmField val lastConnectionTimestamp: Long?,
            val lastIPAddress: String?
    ) {
        @JvmField var isMine: Boolean = false
        @JvmField var isVerified: Boolean = false
        /**
         * With these defaults a device counts as unknown, unverified and not its own until fetch
         * copies the flags from its crypto record.
         */
        @JvmField var isUnknown: Boolean = true

        /**
         * The deletion is handed to DeviceUtil, and the result arrives later through the callback,
         * not as a return value.
         */
        fun revoke() {
            Logger.enter("Revoke device ${deviceID}")

            val callback = object : MatrixCallback<Unit> {
                override fun onFailure(failure: Throwable) {
                    Logger.d("deleteDevice onFailure $failure")
                    EventBus.getDefault().post(MtrxDeviceEvent(isFailed = true, error = "isNotReady"))
                }

                override fun onSuccess(data: Unit) {
                    Logger.d("deleteDevice onSuccess. Delay by 2 seconds refresh.")
                    // The two-second wait runs in a coroutine, so the callback thread is not held
                    // while waiting.
                    CoroutineScope(Dispatchers.Default).launch {
                        async {
                            delay(2000)
                            // notify listeners once the delay has passed
                            EventBus.getDefault().post(MtrxDeviceEvent(isFailed = false, error = ""))
                        }
                    }
                }
            }

            DeviceUtil.deleteDevice(deviceID, callback)
        }

        /**
         * Sets the device's trust level through the crypto service; runCatching catches any
         * exception thrown and turns it into a failed event.
         */
        fun verify() {
            val currentSession = MtrxControl.getInstance()?.getCurrentSession()
            if (currentSession == null) {
                Logger.d("Session is null!")
                return
            }

            runCatching {
                currentSession.cryptoService().setDeviceVerification(
                        DeviceTrustLevel(false, true),
                        userID,
                        deviceID
                )
            }.onSuccess {
                Logger.i("Get device ${deviceID} verified Success!")
                EventBus.getDefault().post(MtrxDeviceEvent(isFailed = false, error = ""))
            }.onFailure {
                Logger.e("Get device ${deviceID} verified Fail! ${it.cause} ${it.message}")
                EventBus.getDefault().post(MtrxDeviceEvent(isFailed = true, error = "isNotReady"))
            }
        }
    }

    /**
     * The named subclass gives EventBus a distinct event type, so subscribers to DevicesList
     * receive the posted lists.
     */
    class DevicesList : ArrayList<MtrxDevice>()
}
