// Stand-in for the chat SDK (org.gallarel.android.sdk), which no registry serves: written from the
// app's calls (only the members the app uses), backed by the in-memory home server in internal.inmemory.
package org.gallarel.android.sdk.api.listeners

interface StepProgressListener {

    /** toString() carries the progress, e.g. "ImportingKey(progress=50, total=100)". */
    sealed class Step {
        data class ImportingKey(val progress: Int, val total: Int) : Step()
    }

    fun onStepProgress(step: Step)
}

interface ProgressListener {
    fun onProgress(progress: Int, total: Int)
}
