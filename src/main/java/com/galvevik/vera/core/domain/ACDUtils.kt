/*
 * Derives operator counts from the raw counters of an ACDGroupDetail or a GroupSummary, with the
 * same four formulas written once per type. computeFee builds on computeWorking and computePause,
 * so changing either changes its result.
 */
package com.galvevik.vera.core.domain

import com.galvevik.vera.core.models.groups.ACDGroupDetail
import com.galvevik.vera.core.models.groups.GroupSummary

class ACDUtils {

    companion object {

        /* Group detail informations helpers. These methods are used to retrieve computed number of operators */
        @JvmStatic
        fun computeOffline(acdDetail: ACDGroupDetail): Int {
            // Operators counted but not logged in: 10 operators with 7 logged gives 3.
            return acdDetail.nbOperators - acdDetail.nbLoggedOperators
        }

        @JvmStatic
        fun computeWorking(acdDetail: ACDGroupDetail): Int {
            return acdDetail.nbLoggedOperators
        }

        @JvmStatic
        fun computeFee(acdDetail: ACDGroupDetail): Int {
            // Logged operators minus those paused and those in a call: 8 logged, 2 paused, 1
            // syndical pause and 3 in call gives 8 - (3 + 3) = 2.
            return computeWorking(acdDetail) - (computePause(acdDetail) + acdDetail.nbInCallOperators)
        }

        @JvmStatic
        fun computePause(acdDetail: ACDGroupDetail): Int {
            // Both pause kinds are summed, so computeFee subtracts them as one.
            return acdDetail.nbInSyndicalPauseOperators + acdDetail.nbInPauseOperators
        }

        /* Group summary informations helpers. These methods are used to retrieve computed number of operators */
        @JvmStatic
        fun computeOffline(acdDetail: GroupSummary): Int {
            return acdDetail.nbOperators - acdDetail.nbLoggedOperators
        }

        @JvmStatic
        fun computeWorking(acdDetail: GroupSummary): Int {
            return acdDetail.nbLoggedOperators
        }

        @JvmStatic
        fun computeFee(acdDetail: GroupSummary): Int {
            // Same formula as the ACDGroupDetail overload.
            return computeWorking(acdDetail) - (computePause(acdDetail) + acdDetail.nbInCallOperators)
        }

        @JvmStatic
        fun computePause(acdDetail: GroupSummary): Int {
            return acdDetail.nbInSyndicalPauseOperators + acdDetail.nbInPauseOperators
        }
    }
}
