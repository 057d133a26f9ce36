// Compile-level stand-in of the chat SDK's internal class EnsureOlmSessionsForDevicesAction (the SDK can't be had): what EnsureOlmSessionsForDevicesAction_Factory uses.
package org.gallarel.android.sdk.internal.crypto.actions;

import org.gallarel.android.sdk.internal.crypto.MXOlmDevice;
import org.gallarel.android.sdk.internal.crypto.tasks.ClaimOneTimeKeysForUsersDeviceTask;

public class EnsureOlmSessionsForDevicesAction {
    public EnsureOlmSessionsForDevicesAction(MXOlmDevice olmDevice,
            ClaimOneTimeKeysForUsersDeviceTask oneTimeKeysForUsersDeviceTask) {
    }
}
