// Compile-level stand-in of the chat SDK's internal class DefaultSearchTask (the SDK can't be had): what DefaultSearchTask_Factory uses.
package org.gallarel.android.sdk.internal.session.search;

import org.gallarel.android.sdk.internal.network.GlobalErrorReceiver;

public class DefaultSearchTask {
    public DefaultSearchTask(SearchAPI searchAPI, GlobalErrorReceiver globalErrorReceiver) {
    }
}
