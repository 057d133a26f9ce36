// Compile-level stand-in of the chat SDK's internal class WellKnownBaseConfig (the SDK can't be had): what WellKnownBaseConfigJsonAdapter uses.
package org.gallarel.android.sdk.internal.legacy.riot

class WellKnownBaseConfig {
    var baseURL: String? = null
}
