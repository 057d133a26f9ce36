/*
 * Namespace for a small immutable event that pairs a room id with a success flag for an invitation
 * outcome.
 */
package com.galvevik.vera.mtrxwrapper;

import androidx.annotation.NonNull;

public class MtrxCommunity {
    public static class EventInvitation {

        public final String roomId;
        public final boolean isOK;

        public EventInvitation(@NonNull final String roomId, final boolean isOK) {
            this.roomId = roomId;
            this.isOK = isOK;
        }
    }
}
