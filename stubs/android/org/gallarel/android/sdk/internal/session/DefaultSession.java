// Compile-level stand-in of the chat SDK's internal class DefaultSession (the SDK can't be had): what DefaultSession_Factory uses.
package org.gallarel.android.sdk.internal.session;

import dagger.Lazy;
import io.realm.RealmConfiguration;
import java.util.Set;
import javax.inject.Provider;
import okhttp3.OkHttpClient;
import org.gallarel.android.sdk.api.MatrixCoroutineDispatchers;
import org.gallarel.android.sdk.api.auth.data.SessionParams;
import org.gallarel.android.sdk.api.federation.FederationService;
import org.gallarel.android.sdk.api.pushrules.PushRuleService;
import org.gallarel.android.sdk.api.session.SessionLifecycleObserver;
import org.gallarel.android.sdk.api.session.account.AccountService;
import org.gallarel.android.sdk.api.session.accountdata.SessionAccountDataService;
import org.gallarel.android.sdk.api.session.cache.CacheService;
import org.gallarel.android.sdk.api.session.call.CallSignalingService;
import org.gallarel.android.sdk.api.session.content.ContentUploadStateTracker;
import org.gallarel.android.sdk.api.session.content.ContentUrlResolver;
import org.gallarel.android.sdk.api.session.events.EventService;
import org.gallarel.android.sdk.api.session.file.ContentDownloadStateTracker;
import org.gallarel.android.sdk.api.session.file.FileService;
import org.gallarel.android.sdk.api.session.group.GroupService;
import org.gallarel.android.sdk.api.session.homeserver.HomeServerCapabilitiesService;
import org.gallarel.android.sdk.api.session.identity.IdentityService;
import org.gallarel.android.sdk.api.session.initsync.SyncStatusService;
import org.gallarel.android.sdk.api.session.integrationmanager.IntegrationManagerService;
import org.gallarel.android.sdk.api.session.media.MediaService;
import org.gallarel.android.sdk.api.session.openid.OpenIdService;
import org.gallarel.android.sdk.api.session.permalinks.PermalinkService;
import org.gallarel.android.sdk.api.session.presence.PresenceService;
import org.gallarel.android.sdk.api.session.profile.ProfileService;
import org.gallarel.android.sdk.api.session.pushers.PushersService;
import org.gallarel.android.sdk.api.session.room.RoomDirectoryService;
import org.gallarel.android.sdk.api.session.room.RoomService;
import org.gallarel.android.sdk.api.session.search.SearchService;
import org.gallarel.android.sdk.api.session.securestorage.SecureStorageService;
import org.gallarel.android.sdk.api.session.securestorage.SharedSecretStorageService;
import org.gallarel.android.sdk.api.session.signout.SignOutService;
import org.gallarel.android.sdk.api.session.space.SpaceService;
import org.gallarel.android.sdk.api.session.sync.FilterService;
import org.gallarel.android.sdk.api.session.terms.TermsService;
import org.gallarel.android.sdk.api.session.thirdparty.ThirdPartyService;
import org.gallarel.android.sdk.api.session.typing.TypingUsersTracker;
import org.gallarel.android.sdk.api.session.user.UserService;
import org.gallarel.android.sdk.api.session.widgets.WidgetService;
import org.gallarel.android.sdk.internal.auth.SessionParamsStore;
import org.gallarel.android.sdk.internal.crypto.DefaultCryptoService;
import org.gallarel.android.sdk.internal.di.WorkManagerProvider;
import org.gallarel.android.sdk.internal.network.GlobalErrorHandler;
import org.gallarel.android.sdk.internal.session.sync.SyncTokenStore;
import org.gallarel.android.sdk.internal.session.sync.job.SyncThread;

public class DefaultSession {
    /**
     * The body is empty, so every argument is dropped and none of the Lazy or Provider wrappers is
     * ever asked for its value. Building this object therefore creates none of the services it is
     * handed, and the class offers no members to reach them.
     */
    public DefaultSession(SessionParams sessionParams, WorkManagerProvider workManagerProvider,
            GlobalErrorHandler globalErrorHandler, String sessionId,
            MatrixCoroutineDispatchers coroutineDispatchers, RealmConfiguration realmConfiguration,
            Set<SessionLifecycleObserver> lifecycleObservers, SessionListeners sessionListeners,
            Lazy<RoomService> roomService, Lazy<RoomDirectoryService> roomDirectoryService,
            Lazy<GroupService> groupService, Lazy<UserService> userService, Lazy<FilterService> filterService,
            Lazy<FederationService> federationService, Lazy<CacheService> cacheService,
            Lazy<SignOutService> signOutService, Lazy<PushRuleService> pushRuleService,
            Lazy<PushersService> pushersService, Lazy<TermsService> termsService,
            Lazy<SearchService> searchService, Lazy<DefaultCryptoService> cryptoService,
            Lazy<FileService> fileService, Lazy<PermalinkService> permalinkService,
            Lazy<SecureStorageService> secureStorageService, Lazy<ProfileService> profileService,
            Lazy<MediaService> mediaService, Lazy<WidgetService> widgetService,
            Provider<SyncThread> syncThreadProvider, ContentUrlResolver contentUrlResolver,
            SyncTokenStore syncTokenStore, SessionParamsStore sessionParamsStore,
            ContentUploadStateTracker contentUploadProgressTracker, TypingUsersTracker typingUsersTracker,
            ContentDownloadStateTracker contentDownloadStateTracker,
            Lazy<SyncStatusService> syncStatusService,
            Lazy<HomeServerCapabilitiesService> homeServerCapabilitiesService,
            Lazy<SessionAccountDataService> accountDataService,
            Lazy<SharedSecretStorageService> sharedSecretStorageService, Lazy<AccountService> accountService,
            Lazy<EventService> eventService, IdentityService identityService,
            IntegrationManagerService integrationManagerService, Lazy<ThirdPartyService> thirdPartyService,
            Lazy<CallSignalingService> callSignalingService, Lazy<SpaceService> spaceService,
            Lazy<OpenIdService> openIdService, Lazy<PresenceService> presenceService,
            Lazy<OkHttpClient> unauthenticatedWithCertificateOkHttpClient) {
    }
}
