// Stand-in for the native SIP/media stack's Java layer (com.beldanix.amsip): the remote-video
// display. The stand-in produces no video, so there is nothing to draw or pause.
package com.beldanix.amsip;

public class GLSVVideoDisplay {
    public void onPauseVideoDisplay() {
    }
}
