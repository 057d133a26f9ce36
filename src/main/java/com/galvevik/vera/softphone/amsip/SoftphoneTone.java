/*
 * Looks up a tone definition by two-letter country code and tone type, turns such a definition
 * into mono PCM samples, and plays those samples through an Android AudioTrack. The intended order
 * is phoneToneByCountry for the definition, then generateToneData to fill a new instance's buffer
 * and fields, then generateAudioTrack to play it. A definition is a frequency part followed by
 * semicolon-separated durations in seconds. The durations alternate sound and silence, starting
 * with sound. The frequency part is a single value, "a+b" for two averaged sines, or "axb" for a
 * modulated sine.
 */
package com.galvevik.vera.softphone.amsip;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

public class SoftphoneTone {

/**
 * Selects which table phoneToneByCountry searches.
 */
public enum sPhoneToneType { eToneRingback, eToneCallWaiting, eToneCallEnd, eToneNetworkSearch };

// Tones from ePhone
private static String[] ePhoneRingbackTones = { "al=425;1;4","dz=425;1.5;3.5","ao=425;1;5","ai=440+480;2;4","ag=440;2;4","ar=425;1;4","aw=425;1;4","ac=440;1;3","au=400x17;0.4;0.2;0.4;2","at=420;1;5","bs=400;2;4","bh=440;0.4;0.2;0.4;2","bb=440+480;2;4","by=425;0.8;3.2","be=425;1;3","bj=440;1.5;3.5","bm=440+480;2;4","bt=400+25;0.4;0.2;0.4;2.6","bw=400;0.4;0.2;0.4;2","br=425;1;4","io=440;1;3","vg=440+480;2;4","bn=400+450;0.4;0.3;0.4;2","bg=425;1;9","bf=425;1;4","bi=425;1.7;3.3","cm=440;1.7;3.3","ca=440+480;2;4","ky=425;1;4","cf=425;1.7;3.3","je=400+450;0.4;0.2;0.4;2","cl=400;1;3","cn=450;1;4","km=425;1.71;3.31","cr=425;1.2;4.6","ci=50;1.66;3.33","hr=425;1;4","cu=440+480;2;4","cy=425;1.5;3","cz=425;1;4","dk=425;1;4","dj=425;1.5;3.5","dm=440+480;2;4","do=400;0.4;0.2;0.4;2.2","ec=425;1.2;4.65","eg=425x50;2;1","sv=425;1.2;5","ee=425;1;4","et=425;1;4","fk=400+450;0.4;0.2","fo=425;1;4","fj=425x25;0.4;0.2;0.4;2","fi=425;1;4","fr=440;1.5;3.5","pf=440;1.5;3.5","ga=440;1.5;3","gm=425;1;4","de=425;0.25;4;1;4;1;4","gh=400;1;4","gi=400+450;0.4;0.2;0.4;2","gr=425;1;4","gl=445;1;4","gd=440+480;2;4","gp=440;1.5;3.5","gf=440;1.5;3.5","gn=450;0.4;0.2","gy=425;1.75;3.25","hn=440;0.5;4;2;4","hk=440+480;0.4;0.2;0.4;3","hu=425;1.2;3.7","is=425;1.2;4.7","in=400x25;0.4;0.2;0.4;2.6","id=425;1;4","ir=425;1;4","iq=400;2","iq=400;0.4;0.2;0.4;2","il=400;1;3","it=425;1;4","jm=440x480;2;4","jp=400x16;1;2","jo=420x40;1.2;4.8","ke=425;1;4;1;2;1;5;0.4;0.2","ki=425;0.4;0.2;0.4;2","kp=440+480;1;2","kr=440+480;1;2","kw=425;1;4","kg=425;0.8;3.2","la=425;1;4","lb=435;1.2;4.4","lr=425;1;4","it=425;0.8;3.2","lu=425;1;4","mo=425;1;4","mg=425;1.66;3.33","mw=425;1;4","my=425;0.4;0.2;0.4;2","mv=400;0.4;0.2;0.4;2","ml=425;1.7;3.3","mt=400+450;0.4;0.2;0.4;2","mq=440;1.5;3.5","mr=425;1.5;3.5","mu=425;1;4","yt=440;1.5;3.5","mx=425;1;4","md=425;0.8;3.2","ms=440+480;2;4","mc=425;1.66;3.33","mz=400;1;5","na=400x33;0.4;0.2;0.4;2","nr=400;1;4","np=425;1.1;3.1","nl=425;1;4","nc=440;1.5;3.5","nz=400+450;0.4;0.2;0.4;2","ne=440;1.7;3.3","ng=400;2;4","no=425;1;4","om=425;0.4;0.2;0.4;2","pk=450;1;4","pa=425;1.2;4.65","pg=425;0.4;0.2;0.4;2","py=425;1;4","ph=450;1;10","pl=425;1;4","pt=400;1;5","qa=400+450;0.4;0.2;0.4;2.2","re=440;1.5;3.5","ro=400x16;2;4","ru=425;0.8;3.2","rw=440;1.7;3.3","sh=400+450;0.4;0.2","kn=440+480;2;4","lc=425;0.375;0.25;0.375;2","pm=440;1.5;3.5","vc=400+450;0.2;0.4","sm=425;1;4","st=425;1;5","sa=425;1.2;4.6","sn=400;1.7;3.3","sc=425;0.4;0.2;0.4;2","sl=425;1;4","sg=425x24;0.4;0.2;0.4;2","sk=425;1;4","si=425;1;4","sb=400+450;0.4;0.2","za=400x33;0.4;0.2;0.4;2","es=425;1.5;3","lk=425;0.4;0.2","sr=425;15;0.5","sz=400;0.4;0.2;0.4;4","se=425;1;5","ch=425;1;4","sy=425;1;4","tj=425;0.8;3.2","tz=400;2","th=400;1;4","tt=440+480;2;4","tn=425;1.2;4.6","tr=450;2;4","tm=425;0.4;4","tc=440+480;2;4","ug=133+17;0.25;0.5;0.25;2","ae=400+450;0.4;0.2;0.4;2","gb=400+450;0.4;0.2;0.4;2","us=440+480;2;4","vi=440+480;2;4","uy=425;1;4","vu=425;1;4","wf=440;1.5;3.5","ws=425x25;0.375;0.25;0.375;2","yu=450x25;1;9","zm=425;1;4","zw=400x450;0.4;0.2;0.4;2" };
/**
 * Table entries have the form "code=definition". The lookup returns the first entry with a
 * matching prefix, so where a code appears more than once, as "iq" does, only its first entry can
 * be returned. These three tables hold only an "fr" entry, so every other country falls back to
 * the default code.
 */
private static String[] ePhoneCallWaitingTones = { "fr=425;0.2;0.2;0.2;5.0" };
private static String[] ePhoneCallEndTones = { "fr=440;0;0.2;0.1;0.2" };
private static String[] ePhoneNetworkSearchTones = { "fr=440;0.2;0.05" };

/**
 * Returns the definition with its "xx=" prefix removed, or "" if nothing is found. If
 * toneCountryCode is null or missing from the table, the method retries once with
 * defaultCountryCode, which must be two characters long, and passes "fr" as the next default.
 * Example: ("de", "us", eToneCallWaiting) misses "de", misses "us", then finds "fr" and returns
 * "425;0.2;0.2;0.2;5.0". With a null default, the same call returns "".
 */
public static String phoneToneByCountry(String toneCountryCode, String defaultCountryCode, sPhoneToneType toneType) {

    String[] toneArray = null;

        switch(toneType) {
            case eToneRingback:       toneArray = ePhoneRingbackTones; break;
            case eToneCallWaiting:    toneArray = ePhoneCallWaitingTones; break;
            case eToneCallEnd:        toneArray = ePhoneCallEndTones; break;
            case eToneNetworkSearch:  toneArray = ePhoneNetworkSearchTones; break;
            // Leaving toneArray null makes the method return "".
            default:
        }

        if (toneArray != null) {
            // Match tone country
            int i = 0;
            if (toneCountryCode != null) {
                // Lowercasing accepts "FR", and the trailing '=' keeps a short code from matching
                // a longer prefix.
                final String matchTone = toneCountryCode.toLowerCase()+"=";
                while ((i < toneArray.length) && !toneArray[i].startsWith(matchTone))
                    i++;
            } else {
                // No country code provided force default tone
                i = toneArray.length;
            }
            // i equal to the table length means no entry matched.
            if (i == toneArray.length) {
                if (defaultCountryCode != null && defaultCountryCode.length() == 2)
                    return phoneToneByCountry(defaultCountryCode, "fr", toneType);
                else
                    return "";
            } else {
                // Skips the two-letter code and the '='.
                return toneArray[i].substring(3);
            }
        }

        return "";
    }

    /**
     * These fields are set only by generateToneData; an instance built from an empty definition
     * keeps a null buffer.
     */
    private int fRate;          // Audio sample rate
    /**
     * 8 or 16 after generateToneData, since other depths are converted to 16.
     */
    private int fBitDepth;      // Number of bit
    private float fGain;
    /**
     * Total of all cadence durations, in milliseconds.
     */
    private int fDuration;
    private byte[] fBuffer = null;

    // methods

    public final int getRate() { return fRate; }
    public final int getBitDepth() { return fBitDepth; }
    public final float getGain() { return fGain; }
    public final int getDuration() { return fDuration; }
    public final boolean haveData() { return fBuffer != null; }

public final byte[] getData() {
    return fBuffer; }
    
    /**
     * Returns null when there is no data. The static track's buffer is exactly the sample data.
     * The loop end point is given in frames, which for mono means bytes divided by bytes per
     * sample: 96000 bytes at 16 bits gives 48000 frames. loopCount is passed to AudioTrack
     * unchanged, and when start is false the caller must call play.
     */
    public AudioTrack generateAudioTrack(int stream, int loopCount, boolean start) {
        
        AudioTrack at = null;
    
        if (haveData()) {
            at = new AudioTrack(stream,  fRate, AudioFormat.CHANNEL_OUT_MONO, fBitDepth == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT, fBuffer.length, 
                                    AudioTrack.MODE_STATIC);
            at.write(fBuffer, 0, fBuffer.length);
            at.setLoopPoints(0, (fBuffer.length / (fBitDepth/8)), loopCount);
            if (start)
                at.play();
        }
        return at;
    }
    
    /**
     * Example: "440+480;2;4" at 8000 Hz and 16 bits gives a cadence of [2000, 4000] ms and a
     * 96000-byte buffer. The first 16000 samples (32000 bytes) are the averaged sines, and the
     * last 32000 samples (64000 bytes) are silence.
     */
    public static SoftphoneTone generateToneData(String toneDef, int rate, int bitDepth, float gain) {
        
        SoftphoneTone tone = new SoftphoneTone();
        
        // An empty definition returns an instance with no buffer, so haveData is false.
        if (toneDef.length() <= 0)
            return tone;
        
        // maxLevel comes from the requested depth, so the attack step (maxLevel / 5) is 25 at 8
        // bits and 6553 otherwise.
        final int maxLevel= (bitDepth == 8 ? 127 : 32767);
        int level, endLevel;
        
            // endLevel is the silence level: the midpoint 127 for unsigned 8-bit and 0 for signed
            // 16-bit. Any depth other than 8 is produced as 16-bit.
            switch(bitDepth) {
                case 8: endLevel= 127; break;
                case 16: endLevel= 0; break;
                default:
                case 32: endLevel= 0; bitDepth= 16; break;
            }
            int bits = bitDepth / 8;

            // The definition must contain ';', or substring(0, -1) throws.
            String frequency = toneDef.substring(0, toneDef.indexOf(';'));
            int freq1 = 0;
            int freq2 = 0;
            // squaredWave is consulted only when freq2 is non-zero.
            boolean squaredWave = true;
            int attack= maxLevel / 5;
            int r;
            try {
                if (frequency.contains("x")) {
                    // use square sinus pulse modulation
                    squaredWave= true;
                    freq1 = Integer.parseInt(frequency.substring(0, frequency.indexOf('x')));
                    freq2 = Integer.parseInt(frequency.substring(frequency.indexOf('x')+1));
                } else if (frequency.contains("+")) {
                    // use common sinus interpolation
                    squaredWave= false;
                    freq1 = Integer.parseInt(frequency.substring(0, frequency.indexOf('+')));
                    freq2 = Integer.parseInt(frequency.substring(frequency.indexOf('+')+1));
                } else {
                    freq1 = Integer.parseInt(frequency);
                }
            } catch (Exception e) {
                Log.e("SoftphoneTone", "ParseError "+toneDef);
                // A parse failure leaves both frequencies at 0, so sin(0) makes every sound sample
                // the silence level while the cadence keeps its length.
                freq1 = 0;
                freq2 = 0;
            }
            // Durations become milliseconds: "0.4;0.2;0.4;2" gives [400, 200, 400, 2000], so d is
            // 3000. Any unparseable duration becomes 100 ms.
            String cadenceSpec[]= toneDef.substring(frequency.length()+1).split(";");
            int cadenceArray[]= new int[cadenceSpec.length];
            
            int d;
            for (r = d = 0; r < cadenceSpec.length; r++) {
                try { cadenceArray[r]= (int)(Float.parseFloat(cadenceSpec[r])*1000); } 
                catch (Exception e) { cadenceArray[r]= 100; Log.e("SoftphoneTone", "ParseError "+toneDef); }
                
                d += cadenceArray[r];
            }
        
            tone.fDuration= d;
            // The buffer size in bytes is milliseconds × rate × bytes per sample / 1000.
            tone.fBuffer = new byte[((int)(d * rate * (double)bits / 1000.0))*1];
            tone.fRate = rate;
            tone.fBitDepth = bitDepth;
            tone.fGain = gain;
    
            boolean nextStep= true;
            int n, p;
            // Even cadence indices are sound and odd indices are silence. level starts at the
            // silence level and later carries the last sound sample into the next silence.
            for (n = p = 0, level= endLevel; n < cadenceArray.length; n++) {
                if (nextStep) {
                    /* fill with sound */
                    for (int j = 0; j < cadenceArray[n]*(rate/1000); j++) {
                        
                        double frameAngle = 0.0;
                        // A single sine; the 'x' form shifts the freq1 phase by a freq2 sine
                        // scaled by j/len − 1, which runs from −1 toward 0 so the shift fades
                        // across the segment; the '+' form averages two sines so the result stays
                        // within [−1, 1].
                        if (freq2 == 0) {
                            frameAngle = Math.sin(2.0 * Math.PI * freq1 * j / rate);
                        } else if (squaredWave) {
                            frameAngle = Math.sin(2.0*Math.PI * freq1 * j / rate
                                                + (j/( (double)cadenceArray[n]*((double)rate/1000) ) - 1.0)
                                                * Math.sin((2.0  * Math.PI * freq2   * j / rate)));
                        } else {
                            frameAngle = (Math.sin(2.0*Math.PI * freq1 * j / rate)
                                                + Math.sin((2*Math.PI * freq2 * j / rate)))/2.0;
                        }
                        
                        switch(bitDepth) {
                            case 8:
                                // Unsigned 8-bit centred on 127; at gain 1 the range is 0 to 254,
                                // and values above 127 are stored as wrapped bytes.
                                tone.fBuffer[p] = (byte) (127 + frameAngle * 127 * gain);
                                break;
                            case 16:
                                // r is reused as scratch, and the sample is stored little-endian
                                // with the low byte first.
                                r = (int) (frameAngle * 32767 * gain);
                                tone.fBuffer[p] = (byte)(r & 0xff);
                                p++;
                                tone.fBuffer[p] = (byte)((r & 0xff00) >> 8);
                                break;
                        }
                        p++;
                    }

                    // updates level from the last written sample (8 bit unsigned, 16 bit little endian)
                    switch(bitDepth) {
                        // Masking with 0xff reads the byte back as unsigned.
                        case 8: if (p > 0) level = tone.fBuffer[p-1] & 0xff; break;
                        // The short cast restores the sign; for example, bytes 0x00 then 0x80 give
                        // −32768.
                        case 16: if (p > 2) level = (short) ((tone.fBuffer[p-1] << 8)|(tone.fBuffer[p-2] & 0xff)); break;
                    }
                } else {
                    /* fill with silence */
                    for (int j = 0; j < cadenceArray[n]*(rate/1000); j++) {
                        switch(bitDepth) {
                            case 8:
                                if (level != endLevel) {
                                    if (level > endLevel) {
                                        level -= attack;
                                        if (level < endLevel) level= endLevel;
                                    } else {
                                        level += attack;
                                        if (level > endLevel) level= endLevel;
                                    }
                                }
                                // The byte cast stores the unsigned 8-bit level.
                                tone.fBuffer[p] = (byte) level;
                                break;
                            case 16:
                                if (level != endLevel) {
                                    if (level > endLevel) {
                                        level -= attack;
                                        if (level < endLevel) level= endLevel;
                                    } else {
                                        level += attack;
                                        if (level > endLevel) level= endLevel;
                                    }
                                }
                                // Same little-endian layout as the sound samples.
                                tone.fBuffer[p] = (byte) (level & 0xff);
                                p++;
                                tone.fBuffer[p] = (byte) ((level & 0xff00) >> 8);
                                break;
                        }
                        p++;
                    }
                }
                nextStep = !nextStep;
            }

        return tone;
    }
}
