// Compile-level stand-in of the chat SDK's internal class CallSignalingHandler (the SDK can't be had): what CallSignalingHandler_Factory uses.
package org.gallarel.android.sdk.internal.session.call;

public class CallSignalingHandler {
    public CallSignalingHandler(ActiveCallHandler activeCallHandler, MxCallFactory mxCallFactory,
            String userId) {
    }
}
