// Compile-level stand-in of the chat SDK's internal class DefaultGetTurnServerTask (the SDK can't be had): what DefaultGetTurnServerTask_Factory uses.
package org.gallarel.android.sdk.internal.session.call;

import org.gallarel.android.sdk.internal.network.GlobalErrorReceiver;

public class DefaultGetTurnServerTask {
    public DefaultGetTurnServerTask(VoipApi voipAPI, GlobalErrorReceiver globalErrorReceiver) {
    }
}
