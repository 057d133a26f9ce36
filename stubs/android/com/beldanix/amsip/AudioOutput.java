// Stand-in for the native SIP/media stack's Java layer (com.beldanix.amsip): the playback side of
// the audio path. Only the state the app writes is kept; nothing is played.
package com.beldanix.amsip;

public class AudioOutput {
    public static boolean beready;
}
