// Compile-level stand-in of the chat SDK's interface AccountService (the SDK can't be had): a type that the generated Dagger code names.
package org.gallarel.android.sdk.api.session.account;

public interface AccountService {
}
