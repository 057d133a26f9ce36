// Compile-level stand-in of the chat SDK's internal class DefaultAuthenticationService (the SDK can't be had): what DefaultAuthenticationService_Factory uses.
package org.gallarel.android.sdk.internal.auth;

import dagger.Lazy;
import okhttp3.OkHttpClient;
import org.gallarel.android.sdk.internal.SessionManager;
import org.gallarel.android.sdk.internal.auth.login.DirectLoginTask;
import org.gallarel.android.sdk.internal.network.RetrofitFactory;
import org.gallarel.android.sdk.internal.wellknown.GetWellknownTask;

public class DefaultAuthenticationService {
    public DefaultAuthenticationService(Lazy<OkHttpClient> okHttpClient, RetrofitFactory retrofitFactory,
            SessionParamsStore sessionParamsStore, SessionManager sessionManager,
            SessionCreator sessionCreator, PendingSessionStore pendingSessionData,
            GetWellknownTask getWellknownTask, DirectLoginTask loginTask) {
    }
}
