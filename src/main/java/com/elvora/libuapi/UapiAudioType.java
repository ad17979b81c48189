/*
 * Decodes one audio message from a byte buffer. The byte at the given index picks the message
 * type, and the bytes after it are parsed into the one matching payload object, while the other
 * payload fields stay null. Start, support, state and data messages each have a payload class, and
 * stop or any other value only sets the type. getAudioPayloadData hands back the sample bytes only
 * when a data message was parsed.
 */
package com.elvora.libuapi;

public class UapiAudioType {

	public static String TAG = UapiAudioType.class.getSimpleName();
	
	public static final int UAPI_AUDIO_BPS_8 = 8;
	public static final int UAPI_AUDIO_BPS_16 = 16;

	public static final int UAPI_AUDIO_COMPRESSION_NONE = 0;
	public static final int UAPI_AUDIO_COMPRESSION_A_LAW = 1;
	public static final int UAPI_AUDIO_COMPRESSION_MU_LAW = 2;
	public static final int UAPI_AUDIO_COMPRESSION_IMA_ADPCM = 3;
	public static final int UAPI_AUDIO_COMPRESSION_MSBC = 4;
	public static final int UAPI_AUDIO_COMPRESSION_OPUS = 5;
	public static final int UAPI_AUDIO_COMPRESSION_MAX = 6;

	public static final int UAPI_MSG_STARTAUDIO = 0x00;
	public static final int UAPI_MSG_AUDIOSUPPORT = 0x01;
	public static final int UAPI_MSG_AUDIOSTATE = 0x02;
	public static final int UAPI_MSG_AUDIODATA = 0x03;
	public static final int UAPI_MSG_STOPAUDIO = 0x04;

	public static final int UAPI_MSG_UNKNOWN = 0xFF;
	
	public int audioMessageType;
	public UapiStartAudioPayloadType startAudioPayload;
	public AudioSupportPayload audioSupportPayload;
	public AudioStatePayload audioStatePayload;
	public AudioDataPayload audioDataPayload;
	
	public UapiAudioType(byte[] buffer){
		this(buffer, 0);
	}
	
	public UapiAudioType(byte[] buffer, int index) {
		// With a null buffer the type stays 0, the same value as UAPI_MSG_STARTAUDIO, but no
		// payload is built.
		if (buffer != null) {
			// Masked so a type byte such as 0xFF compares as 255 rather than -1.
			audioMessageType = (buffer[index] & 0xFF );
	        
	        switch(audioMessageType){
	        
	        case UAPI_MSG_STARTAUDIO:
	        	startAudioPayload = new UapiStartAudioPayloadType(buffer, index+1);
	        	break;
	        case UAPI_MSG_AUDIOSUPPORT:
	        	audioSupportPayload = new AudioSupportPayload(buffer, index + 1);
	        	break;
	        case UAPI_MSG_AUDIOSTATE:
	        	audioStatePayload = new AudioStatePayload(buffer, index+1);
	        	break;
	        case UAPI_MSG_AUDIODATA:
	        	audioDataPayload = new AudioDataPayload(buffer, index+1);
	        	break;
	        }
	        
		}
	}
	
	/**
	 * Returns null for every message type except audio data.
	 */
	public byte[] getAudioPayloadData(){
		byte[] audioDataArrary = null;
		
		if(audioDataPayload != null){
			
			audioDataArrary = audioDataPayload.getData();
		}
		
		return audioDataArrary;
	}
	
	/**
	 * One flags byte at index, then channel count, sample rate, gain and volume in the next four
	 * bytes.
	 */
	class AudioSupportPayload {
       AudioSupportFlags flags;
       byte channelCount;
       byte sampleRate;
       byte gain;
       byte volume;
       
       public AudioSupportPayload(byte[] buffer, int index){
    	   flags = new AudioSupportFlags(buffer, index);
    	   
    	   channelCount = buffer[index+1];
    	   sampleRate = buffer[index+2];
    	   gain = buffer[index+3];
    	   volume = buffer[index+4];
       }
    }
    
	class AudioSupportFlags{
		//Byte index 0
		int mode;
		int hasSampleRate;
		int hasChannels;
		int hasVolume;
		int hasGain;
		int hasLevel;
		int hasExtension;

        AudioSupportFlags(byte[] buffer, int index){
        	// The top two bits give a mode of 0 to 3, and each lower bit is a 0 or 1 presence
        	// flag. For example, 0xA4 gives mode 2, hasSampleRate 1 and hasGain 1, with all other
        	// flags 0.
        	mode = (buffer[index] & 0xC0) >> 6 ;
        	hasSampleRate = (buffer[index] & 0x20 ) >> 5;
        	hasChannels = (buffer[index] & 0x10 ) >> 4;
        	hasVolume = (buffer[index] & 0x08 ) >> 3;
        	hasGain = (buffer[index] & 0x04 ) >> 2;
        	hasLevel = (buffer[index] & 0x02 ) >> 1;
        	hasExtension = (buffer[index] & 0x01 ) ;
        }
        
    }
	
	class AudioFrameHeader{
		byte type;
        short timestamp;
        short sequence;
	}
	
	class AudioFramePayload {
		AudioFrameHeader header;
        byte[] payload;
	}
	
	class AudioStatePayload {
		int count;
		byte status;
		
		/**
		 * Reads a little-endian 16-bit count from index and index+1, then a status byte. For
		 * example, bytes 0x34 0x12 give 0x12 * 256 + 0x34 = 4660.
		 */
		public AudioStatePayload(byte[] buffer, int index){
			//Count is represented in little endian... parse and implode into short or 16 bit value
	        byte hiByte = buffer[index+1];
	        byte loByte = buffer[index];
	        
	        count = loByte & 0xFF;
	        count = (count + (hiByte & 0xFF) * 256);
	        
	        status = buffer[index+2];
		}
	}
	
	class AudioDataPayload {
		int length;
		byte[] data;	
		
		/**
		 * A little-endian 16-bit length is followed by the sample bytes, which start at index+2.
		 */
		AudioDataPayload(byte[] buffer, int index){
			//length is represented in little endian... parse and implode into short or 16 bit value
	        byte hiByte = buffer[index+1];
	        byte loByte = buffer[index];
	        
	        length = loByte & 0xFF;
	        length = (length + (hiByte & 0xFF) * 256);
	        
	        // A declared length beyond the buffer end is cut to what remains, so the copy stays in
	        // bounds. For example, a declared 300 with 100 bytes left copies 100.
	        int available = buffer.length - (index + 2);
	        if (length > available) {
	        	length = Math.max(available, 0);
	        }
	        
	        data = new byte[length];
	        
	       System.arraycopy(buffer, index+2, data, 0, length); 
			
		}
		
		byte[] getData(){
			return data;
		}
	}
	

}
