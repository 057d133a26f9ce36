// Compile-level stand-in of the chat SDK's internal class WellKnownPreferredConfig (the SDK can't be had): what WellKnownPreferredConfigJsonAdapter uses.
package org.gallarel.android.sdk.internal.legacy.riot

class WellKnownPreferredConfig {
    var preferredDomain: String? = null
}
