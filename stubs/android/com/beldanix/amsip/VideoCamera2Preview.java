// Stand-in for the native SIP/media stack's Java layer (com.beldanix.amsip): the local camera
// preview. The app only passes it through; the stand-in produces no video.
package com.beldanix.amsip;

public class VideoCamera2Preview {
}
