// Compile-level stand-in of the chat SDK's internal class DefaultContentUrlResolver (the SDK can't be had): what DefaultContentUrlResolver_Factory uses.
package org.gallarel.android.sdk.internal.session.content;

import org.gallarel.android.sdk.api.auth.data.HomeServerConnectionConfig;

public class DefaultContentUrlResolver {
    public DefaultContentUrlResolver(HomeServerConnectionConfig homeServerConnectionConfig) {
    }
}
