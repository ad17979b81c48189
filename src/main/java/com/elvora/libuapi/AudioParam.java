/*
 * Models the audio feature's parameters as UapiParam objects tagged with the audio feature ID.
 * Each nested class pins one sub-parameter ID, a one-byte length and its access flags, and reads
 * its byte as a boolean. createAudioParam turns a sub-parameter ID plus raw bytes into the
 * matching subclass. isReadable and isWritable answer the same access question from the ID alone.
 */
package com.elvora.libuapi;

public class AudioParam extends UapiParam {
	
	public static class Enable extends AudioParam {
		public static final int minLen = 1;
		public static final int maxLen = 1;
		public static final boolean isReadable = true;
		public static final boolean isWritable = true;
		
		public Enable(byte[] value) {
			super(UAPI_AUDIO_PARAM_ID_ENABLE, minLen, maxLen, value);
			this.mReadable = (isReadable);
			this.mWritable = (isWritable);
		}
		
		/**
		 * Encodes true as byte 0x01 and false as 0x00, giving the single byte that minLen and
		 * maxLen both fix.
		 */
		public Enable(boolean aDoEnable) {
			this(new byte[] { (byte) ((aDoEnable == true) ? 0x01 : 0x00) });
		}
		
		/**
		 * Any nonzero first byte counts as enabled, so a stored 0x02 also returns true.
		 */
		public boolean getEnabled() {
			return (CUtils.readU8(mValue, 0) != 0) ? true : false;
		}
	}
	
	public static class OutOfBand extends AudioParam {
		public static final int minLen = 1;
		public static final int maxLen = 1;
		public static final boolean isReadable = true;
		public static final boolean isWritable = false;
		
		public OutOfBand(byte[] value) {
			super(UAPI_AUDIO_PARAM_ID_OUT_OF_BAND, minLen, maxLen, value);
			this.mReadable = (isReadable);
			this.mWritable = (isWritable);
		}
		
		public OutOfBand(boolean aDoEnable) {
			this(new byte[] { (byte) ((aDoEnable == true) ? 0x01 : 0x00) });
		}
		
		public boolean getOutOfBand() {
			return (CUtils.readU8(mValue, 0) != 0) ? true : false;
		}
	}
	

	/* sub-parameter IDs */
	public static final int UAPI_AUDIO_PARAM_ID_ENABLE = 0;
	public static final int UAPI_AUDIO_PARAM_ID_OUT_OF_BAND = 1;
	
    public static boolean isReadable(int subParamID) {
        return true;
    }

    /**
     * Only OUT_OF_BAND reports false, matching OutOfBand.isWritable; every other ID, known or not,
     * is writable.
     */
    public static boolean isWritable(int subParamID) {
        boolean ret = true;

        switch (subParamID) {
        default:
            ret = true;
            break;

        case UAPI_AUDIO_PARAM_ID_OUT_OF_BAND:
            ret = false;
            break;

        }

        return ret;
    }
    
    /**
     * Unknown IDs fall back to a plain AudioParam built by the two-argument constructor, which
     * passes no length bounds.
     */
    public static AudioParam createAudioParam(int subParamID, byte[] value) {
        AudioParam ret;

        switch (subParamID) {
        default:
            ret = new AudioParam(subParamID, value);
            break;

        case UAPI_AUDIO_PARAM_ID_ENABLE:
            ret = new Enable(value);
            break;

        case UAPI_AUDIO_PARAM_ID_OUT_OF_BAND:
            ret = new OutOfBand(value);
            break;

        }

        return ret;
    }

    
	
	public AudioParam(int uapiSubParamID, int minLen, int maxLen, byte[] value) {
    	super(FeatureIdType.UAPIFeatureIDAudio, uapiSubParamID, minLen, maxLen, value);
    }
    
    public AudioParam(int uapiParamID, byte[] value) {
        super(FeatureIdType.UAPIFeatureIDAudio, uapiParamID, value);
    }

}
