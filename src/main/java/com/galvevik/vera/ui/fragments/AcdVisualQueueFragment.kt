/*
 * A fragment subclass with no views, state or behaviour.
 */
package com.galvevik.vera.ui.fragments

import androidx.fragment.app.Fragment

class AcdVisualQueueFragment : Fragment() {
}
