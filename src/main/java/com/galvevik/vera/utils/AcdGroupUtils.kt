/*
 * Turns an ACD group's queue state into one of six integer display codes, and turns a ring-pattern
 * identifier into a localized label. Both are stateless companion functions that compare against
 * the constants declared at the end of the companion.
 */
package com.galvevik.vera.utils

import com.galvevik.vera.App
import com.galvevik.vera.R

import java.util.Locale

class AcdGroupUtils {

    companion object {

        /**
         * Closed checks come first: not open gives queueCalendarClose, and open but inactive gives
         * queueManualClose. Integer halving then sorts the rest: queueSize 10 gives half 5, so 10
         * clients is full, 1 to 5 is below half, 6 to 9 or above 10 is above half, and 0 or fewer
         * is free. queueSize 0 with 0 clients counts as full.
         */
        fun getSquareToDisplay(nbClientsInQueue: Int, queueSize: Int, isOpen: Boolean, active: Boolean): Int {
            var disabled = isOpen && active
            if (!disabled) {
                return if (!isOpen) queueCalendarClose else queueManualClose
            }
            if (nbClientsInQueue == queueSize) return queueFull
            val halfQueueSize = queueSize / 2
            if (1 <= nbClientsInQueue && nbClientsInQueue <= halfQueueSize)
                return queueInferior50
            else if (nbClientsInQueue > halfQueueSize)
                return queueSuperior50
            return queueFree
        }

        fun getRingPatternText(ringPattern: String?): String {
            // Lowercasing with the default locale makes matching case-insensitive. An unmatched
            // value is returned unchanged in its original case, and null becomes an empty string.
            val myRingPattern = ringPattern?.lowercase(Locale.getDefault())
            when (myRingPattern) {
                ringPatternSequential -> return App.getAppContext().getString(R.string.acd_group_detail_ring_pattern_sequential)
                ringPatternUnisson -> return App.getAppContext().getString(R.string.acd_group_detail_ring_pattern_unisson)
                ringPatternSelectivePickup -> return App.getAppContext().getString(R.string.acd_group_detail_ring_pattern_selective_pickup)
                ringPatternCyclic -> return App.getAppContext().getString(R.string.acd_group_detail_ring_pattern_cyclic)
                ringPatternOldesIdle -> return App.getAppContext().getString(R.string.acd_group_detail_ring_pattern_oldes_idle)
            }
            return ringPattern ?: ""
        }

        /**
         * Display codes returned by getSquareToDisplay.
         */
        const val queueManualClose = 0
        const val queueCalendarClose = 1
        const val queueFull = 2
        const val queueInferior50 = 3
        const val queueSuperior50 = 4
        const val queueFree = 5

        const val ringPatternSequential = "sequential"
        const val ringPatternUnisson = "unisson"
        const val ringPatternSelectivePickup = "pickup"
        const val ringPatternCyclic = "cyclic"
        const val ringPatternOldesIdle = "oldestidle"
    }


}
