package com.galvevik.vera.core.domain.calls;

/**
 * EventBus event posted by SoftphoneWrapper when the softphone's microphone is muted or unmuted.
 */
public class SoftphoneStateEvent {
    public final boolean isMuted;

    public SoftphoneStateEvent(boolean isMuted) {
        this.isMuted = isMuted;
    }

    @Override
    public String toString() {
        return "SoftphoneStateEvent isMuted " + isMuted;
    }
}
