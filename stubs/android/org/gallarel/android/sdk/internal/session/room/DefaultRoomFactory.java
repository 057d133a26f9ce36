// Compile-level stand-in of the chat SDK's internal class DefaultRoomFactory (the SDK can't be had): what DefaultRoomFactory_Factory uses.
package org.gallarel.android.sdk.internal.session.room;

import dagger.internal.Factory;
import org.gallarel.android.sdk.api.MatrixCoroutineDispatchers;
import org.gallarel.android.sdk.api.session.crypto.CryptoService;
import org.gallarel.android.sdk.internal.session.permalinks.ViaParameterFinder;
import org.gallarel.android.sdk.internal.session.room.accountdata.DefaultRoomAccountDataService;
import org.gallarel.android.sdk.internal.session.room.alias.DefaultAliasService;
import org.gallarel.android.sdk.internal.session.room.call.DefaultRoomCallService;
import org.gallarel.android.sdk.internal.session.room.draft.DefaultDraftService;
import org.gallarel.android.sdk.internal.session.room.membership.DefaultMembershipService;
import org.gallarel.android.sdk.internal.session.room.notification.DefaultRoomPushRuleService;
import org.gallarel.android.sdk.internal.session.room.read.DefaultReadService;
import org.gallarel.android.sdk.internal.session.room.relation.DefaultRelationService;
import org.gallarel.android.sdk.internal.session.room.reporting.DefaultReportingService;
import org.gallarel.android.sdk.internal.session.room.send.DefaultSendService;
import org.gallarel.android.sdk.internal.session.room.state.DefaultStateService;
import org.gallarel.android.sdk.internal.session.room.state.SendStateTask;
import org.gallarel.android.sdk.internal.session.room.summary.RoomSummaryDataSource;
import org.gallarel.android.sdk.internal.session.room.tags.DefaultTagsService;
import org.gallarel.android.sdk.internal.session.room.timeline.DefaultTimelineService;
import org.gallarel.android.sdk.internal.session.room.typing.DefaultTypingService;
import org.gallarel.android.sdk.internal.session.room.uploads.DefaultUploadsService;
import org.gallarel.android.sdk.internal.session.room.version.DefaultRoomVersionService;
import org.gallarel.android.sdk.internal.session.search.SearchTask;

public class DefaultRoomFactory {
    /**
     * The body is empty, so none of the per-room service factories, tasks or dispatchers is kept.
     * An instance can be built through its generated factory, but it has nothing with which to
     * assemble a room.
     */
    public DefaultRoomFactory(CryptoService cryptoService, RoomSummaryDataSource roomSummaryDataSource,
            DefaultTimelineService.Factory timelineServiceFactory,
            DefaultSendService.Factory sendServiceFactory, DefaultDraftService.Factory draftServiceFactory,
            DefaultStateService.Factory stateServiceFactory,
            DefaultUploadsService.Factory uploadsServiceFactory,
            DefaultReportingService.Factory reportingServiceFactory,
            DefaultRoomCallService.Factory roomCallServiceFactory,
            DefaultReadService.Factory readServiceFactory, DefaultTypingService.Factory typingServiceFactory,
            DefaultAliasService.Factory aliasServiceFactory, DefaultTagsService.Factory tagsServiceFactory,
            DefaultRelationService.Factory relationServiceFactory,
            DefaultMembershipService.Factory membershipServiceFactory,
            DefaultRoomPushRuleService.Factory roomPushRuleServiceFactory,
            DefaultRoomVersionService.Factory roomVersionServiceFactory,
            DefaultRoomAccountDataService.Factory roomAccountDataServiceFactory, SendStateTask sendStateTask,
            ViaParameterFinder viaParameterFinder, SearchTask searchTask,
            MatrixCoroutineDispatchers coroutineDispatchers) {
    }
}
