package com.galvevik.vera.core.models;

/**
 * What the history lists need of any of their items (a call log, a voicemail).
 */
public interface HistoryItemInterface {

    String getIdentifier();

    /**
     * @return milliseconds since the epoch, as text.
     */
    String getTimeStamp();

    boolean getRead();
}
