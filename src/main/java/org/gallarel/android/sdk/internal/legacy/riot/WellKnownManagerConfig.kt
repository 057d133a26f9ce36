/*
 * Data class holding an API URL and a UI URL, both non-null.
 */
package org.gallarel.android.sdk.internal.legacy.riot

data class WellKnownManagerConfig(
        val apiUrl: String,
        val uiUrl: String
)
