// Stand-in for the native SIP/media stack's Java layer (com.beldanix.amsip): RTP statistics of a
// call's audio stream. The stand-in carries no media, so AmsipTask hands none out.
package com.beldanix.amsip;

public class AmsipRtpStats {
    public float download_rate;
    public float upload_rate;
    public float rtcp_download_rate;
    public float cur_packet_loss_fraction;
    public float remote_cur_packet_loss_fraction;
    public int incoming_received;
    public int incoming_packetloss;
    public int incoming_outoftime;
    public int incoming_notplayed;
    public int incoming_discarded;
    public int outgoing_sent;
}
