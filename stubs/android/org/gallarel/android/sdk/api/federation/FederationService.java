// Compile-level stand-in of the chat SDK's interface FederationService (the SDK can't be had): a type that the generated Dagger code names.
package org.gallarel.android.sdk.api.federation;

public interface FederationService {
}
