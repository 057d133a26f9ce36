// Compile-level stand-in of the chat SDK's internal class RoomSummaryDataSource (the SDK can't be had): what RoomSummaryDataSource_Factory uses.
package org.gallarel.android.sdk.internal.session.room.summary;

import com.zhuinden.monarchy.Monarchy;
import org.gallarel.android.sdk.internal.database.mapper.RoomSummaryMapper;
import org.gallarel.android.sdk.internal.query.QueryStringValueProcessor;

public class RoomSummaryDataSource {
    public RoomSummaryDataSource(Monarchy monarchy, RoomSummaryMapper roomSummaryMapper,
            QueryStringValueProcessor queryStringValueProcessor) {
    }
}
