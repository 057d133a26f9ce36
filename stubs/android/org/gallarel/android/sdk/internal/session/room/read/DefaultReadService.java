// Compile-level stand-in of the chat SDK's internal class DefaultReadService (the SDK can't be had): what DefaultReadService_Factory uses.
package org.gallarel.android.sdk.internal.session.room.read;

import com.zhuinden.monarchy.Monarchy;
import org.gallarel.android.sdk.internal.database.mapper.ReadReceiptsSummaryMapper;
import org.gallarel.android.sdk.internal.task.TaskExecutor;

public class DefaultReadService {
    public DefaultReadService(String roomId, Monarchy monarchy, TaskExecutor taskExecutor,
            SetReadMarkersTask setReadMarkersTask, ReadReceiptsSummaryMapper readReceiptsSummaryMapper,
            String userId) {
    }

    public interface Factory {
    }
}
