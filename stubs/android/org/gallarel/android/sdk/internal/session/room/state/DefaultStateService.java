// Compile-level stand-in of the chat SDK's internal class DefaultStateService (the SDK can't be had): what DefaultStateService_Factory uses.
package org.gallarel.android.sdk.internal.session.room.state;

import org.gallarel.android.sdk.internal.session.content.FileUploader;
import org.gallarel.android.sdk.internal.session.permalinks.ViaParameterFinder;

public class DefaultStateService {
    public DefaultStateService(String roomId, StateEventDataSource stateEventDataSource,
            SendStateTask sendStateTask, FileUploader fileUploader, ViaParameterFinder viaParameterFinder) {
    }

    public interface Factory {
    }
}
