// Compile-level stand-in of the chat SDK's interface FilterService (the SDK can't be had): a type that the generated Dagger code names.
package org.gallarel.android.sdk.api.session.sync;

public interface FilterService {
}
