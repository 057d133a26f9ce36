package com.galvevik.vera.softphone.amsip;

/**
 * Listener of the softphone. Softphone converts every engine event (registration, call, audio
 * routing, network) into a Softphone.SoftphoneEvent and hands it to each registered listener: on
 * the main thread for the events of the engine's event loop, on the caller's thread for the state
 * replayed to a listener when it is added.
 */
public interface ISoftphoneEvent {
    void doOnSoftphoneEvent(Softphone.SoftphoneEvent event);
}
