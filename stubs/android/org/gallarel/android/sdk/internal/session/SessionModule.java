// Compile-level stand-in of the chat SDK's internal class SessionModule (the SDK can't be had): what its generated Dagger factories use.
package org.gallarel.android.sdk.internal.session;

import okhttp3.OkHttpClient;
import org.gallarel.android.sdk.internal.network.token.AccessTokenProvider;
import org.gallarel.android.sdk.internal.session.download.DownloadProgressInterceptor;

/**
 * Each provider here, static or on Companion, throws instead of returning the OkHttpClient the
 * SDK's module supplies, so any factory calling one fails.
 */
public class SessionModule {
    public static OkHttpClient providesOkHttpClient(OkHttpClient okHttpClient,
            AccessTokenProvider accessTokenProvider, String sessionId, TestInterceptor testInterceptor) {
        throw new UnsupportedOperationException();
    }

    public static OkHttpClient providesProgressOkHttpClient(OkHttpClient okHttpClient,
            DownloadProgressInterceptor downloadProgressInterceptor) {
        throw new UnsupportedOperationException();
    }

    public static final Companion Companion = new Companion();

    public static final class Companion {
        public OkHttpClient providesOkHttpClient(OkHttpClient okHttpClient,
                AccessTokenProvider accessTokenProvider, String sessionId, TestInterceptor testInterceptor) {
            throw new UnsupportedOperationException();
        }

        public OkHttpClient providesProgressOkHttpClient(OkHttpClient okHttpClient,
                DownloadProgressInterceptor downloadProgressInterceptor) {
            throw new UnsupportedOperationException();
        }
    }
}
