// Compile-level stand-in of the chat SDK's internal class DefaultGetProfileInfoTask (the SDK can't be had): what DefaultGetProfileInfoTask_Factory uses.
package org.gallarel.android.sdk.internal.session.profile;

import org.gallarel.android.sdk.internal.network.GlobalErrorReceiver;

public class DefaultGetProfileInfoTask {
    public DefaultGetProfileInfoTask(ProfileAPI profileAPI, GlobalErrorReceiver globalErrorReceiver) {
    }
}
