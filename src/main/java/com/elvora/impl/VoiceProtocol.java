/*
 * Holds one voice audio format: a protocol code plus sample rate, bps value, channel count and
 * encoding. describe() labels the protocol by its code and prints the audio numbers for codes 1
 * and 3. isMatching() decides whether another format is compatible with this one.
 */
package com.elvora.impl;

import com.elvora.uas.ICfgVoiceProtocol;

public class VoiceProtocol implements ICfgVoiceProtocol {
    public int proto = 0;
    public int sampRate = 0;
    public int bps = 0;
    public int channelCount = 0;
    public int encoding = 0;

    /**
     * Only negative values throw IllegalArgumentException; zero is accepted for every field.
     */
    public VoiceProtocol(int proto, int sampRate, int bps, int channelCount, int encoding) {
        if( proto < 0 || sampRate < 0 || bps < 0 || channelCount < 0 ||  encoding < 0) {
            throw new IllegalArgumentException("CfgVoiceProtocol: Invalid parameter");
        }
        this.proto = proto;
        this.sampRate = sampRate;
        this.bps = bps;
        this.channelCount = channelCount;
        this.encoding = encoding;
    }
    /**
     * For example, proto 1 with 16000, 64000, 1 and 0 gives "Uapi(16000Hz 64000bps 1 channels,
     * encoding: 0) ". Code 2 prints a fixed label without the audio numbers, and any other code
     * prints "Unknown-Voice-proto".
     */
    public String describe() {
        StringBuilder descr = new StringBuilder();
        String protoDesc;

        if( 1 == this.proto ) {
            protoDesc = new StringBuilder("Uapi(").append(sampRate)
                    .append("Hz ").append(bps).append("bps ").append(channelCount)
                    .append(" channels, encoding: ").append(encoding).append(") ").toString();
        } else if( 3 == this.proto) {
            protoDesc = new StringBuilder("Msbc(").append(sampRate)
                    .append("Hz ").append(bps).append("bps ").append(channelCount)
                    .append(" channels, encoding: ").append(encoding).append(") ").toString();
        } else if( 2 == this.proto) {
            protoDesc = new StringBuilder("Google-Ble(-) ").toString();
        } else {
            protoDesc = new StringBuilder("Unknown-Voice-proto").toString();
        }
        descr.append(protoDesc);
        return descr.toString();
    }

    @Override
    public int getBps() {
        return this.bps;
    }

    @Override
    public int getChannelCount() {
        return this.channelCount;
    }

    @Override
    public int getEncoding() {
        return this.encoding;
    }

    @Override
    public int getProto() {
        return this.proto;
    }

    @Override
    public int getSampRate() {
        return this.sampRate;
    }

    /**
     * The protocol codes must be equal. For codes 1 and 3, the encoding, sample rate, channel
     * count and bps must also agree, while other codes match on the code alone. So two code 2
     * formats at 8000 and 16000 Hz match, but two code 1 formats at those rates do not. A null
     * argument gives false.
     */
    @Override
    public boolean isMatching(ICfgVoiceProtocol vp1) {
        if( this == vp1 ) {
            return true; // We are comparing same object
        }
        if(null != vp1 && vp1.getProto() == this.proto) {
            // Uapi and Msbc also need matching audio parameters
            if( 1 == this.proto ||
                    3 == this.proto) {
                return (  vp1.getEncoding() == this.encoding &&
                        vp1.getSampRate() == this.sampRate &&
                        vp1.getChannelCount() == this.channelCount &&
                        vp1.getBps() == this.bps);
            } else {
                return true;
            }
        }
        return false;
    }
}
