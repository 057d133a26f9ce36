/*
 * Deletes one of the signed-in user's devices through the current session's crypto service and
 * reports the outcome on the given MatrixCallback. The session comes from MtrxControl.instance. A
 * missing session fails early, and so does a request to delete the device this session runs on.
 * Otherwise the deletion runs in a coroutine on Dispatchers.Default. If the server asks for
 * user-interactive auth, the interceptor answers a password stage with the login type and password
 * held in MtrxControl's matrixAttributes.
 */
package com.galvevik.vera.mtrxwrapper.utils

import com.galvevik.vera.mtrxwrapper.MtrxControl
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.gallarel.android.sdk.api.MatrixCallback
import org.gallarel.android.sdk.api.auth.UIABaseAuth
import org.gallarel.android.sdk.api.auth.UserInteractiveAuthInterceptor
import org.gallarel.android.sdk.api.auth.UserPasswordAuth
import org.gallarel.android.sdk.api.auth.data.LoginFlowTypes
import org.gallarel.android.sdk.api.auth.registration.RegistrationFlowResponse
import org.gallarel.android.sdk.api.auth.registration.nextUncompletedStage
import org.gallarel.android.sdk.api.session.Session

object DeviceUtil {

    // Delete a device
    internal fun deleteDevice(
        deviceId: String,
        callback: MatrixCallback<Unit>
    ) {
        // Null when MtrxControl has no instance or no current session; both cases take the failure
        // path below.
        val session = MtrxControl.instance?.currentSession


        if (session == null) {
            Logger.d("Session is null!")
            // The failure is posted from a Default-dispatcher coroutine, so onFailure here runs on
            // a background thread rather than inline in the caller.
            CoroutineScope(Dispatchers.Default).launch {
                callback.onFailure(Throwable("Session is null. Unexpected"))
            }
            return
        }

        val myDevice = session.cryptoService().getMyDevice()

        val currentDeviceId = myDevice.deviceId


        // The device running this session is refused; only the user's other devices are sent to
        // the server for deletion.
        if (currentDeviceId == deviceId) {

            CoroutineScope(Dispatchers.Default).launch {
                callback.onFailure(Throwable("Cannot delete current device"))
            }

        } else {


            CoroutineScope(Dispatchers.Default).launch {
                session.cryptoService().deleteDevice(deviceId,
                    object : UserInteractiveAuthInterceptor {
                        // Called by the SDK when the server requires user-interactive auth; how
                        // promise is resumed decides whether the deletion goes on or stops.
                        override fun performStage(
                            flowResponse: RegistrationFlowResponse,
                            errCode: String?,
                            promise: Continuation<UIABaseAuth>
                        ) {
                            Logger.d("Try to delete Device on that mess performStage")

                            // Only a pending password stage with no error code is answered, using
                            // the stored login type and password. Anything else resumes the promise
                            // with an error, which reaches onFailure.
                            if ((errCode == null) && (flowResponse.nextUncompletedStage() == LoginFlowTypes.PASSWORD)) {
                                promise.resume(
                                    // session is a local val and is not null here
                                    UserPasswordAuth(
                                        session = flowResponse.session,
                                        type = MtrxControl.instance?.matrixAttributes?.loginType,
                                        user = session.myUserId,
                                        password = MtrxControl.instance?.matrixAttributes?.password
                                    )
                                )
                            } else {
                                Logger.w("Error deleting device errorCode : $errCode ")
                                // Failing the promise aborts the deletion; errCode is put in the
                                // message so the callback's failure shows which error the server
                                // reported.
                                promise.resumeWithException(Throwable("Error deleting device. Error Code $errCode"))
                            }

                        }
                    }, callback)
            }

        }


    }


}
