// Compile-level stand-in of the chat SDK's internal class MXOlmEncryptionFactory (the SDK can't be had): a type that the generated Dagger code names.
package org.gallarel.android.sdk.internal.crypto.algorithms.olm;

public class MXOlmEncryptionFactory {
}
