// Compile-level stand-in of the chat SDK's internal class RoomSummaryUpdater (the SDK can't be had): what RoomSummaryUpdater_Factory uses.
package org.gallarel.android.sdk.internal.session.room.summary;

import org.gallarel.android.sdk.internal.crypto.EventDecryptor;
import org.gallarel.android.sdk.internal.crypto.crosssigning.DefaultCrossSigningService;
import org.gallarel.android.sdk.internal.session.room.RoomAvatarResolver;
import org.gallarel.android.sdk.internal.session.room.accountdata.RoomAccountDataDataSource;
import org.gallarel.android.sdk.internal.session.room.membership.RoomDisplayNameResolver;
import org.gallarel.android.sdk.internal.util.Normalizer;

public class RoomSummaryUpdater {
    /**
     * The constructor body is empty in this stub, so no argument is kept, unlike the SDK class,
     * which holds them.
     */
    public RoomSummaryUpdater(String userId, RoomDisplayNameResolver roomDisplayNameResolver,
            RoomAvatarResolver roomAvatarResolver, EventDecryptor eventDecryptor,
            DefaultCrossSigningService crossSigningService,
            RoomAccountDataDataSource roomAccountDataDataSource, Normalizer normalizer) {
    }
}
