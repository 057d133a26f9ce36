// Stand-in for the chat SDK (org.gallarel.android.sdk), which no registry serves: written from the
// app's calls (only the members the app uses), backed by the in-memory home server in internal.inmemory.
package org.gallarel.android.sdk.internal.di

import com.squareup.moshi.Moshi
import org.gallarel.android.sdk.internal.inmemory.ModelMapper

object MoshiProvider {
    private val moshi: Moshi = Moshi.Builder().add(ModelMapper.jsonAdapterFactory).build()

    /** A Moshi that adapts the SDK model classes with their Matrix JSON names. */
    fun providesMoshi(): Moshi = moshi
}
