/*
 * Models the OTA feature's parameters as UapiParam values tagged with
 * FeatureIdType.UAPIFeatureIDOTA. createOtaParam maps a raw parameter id and its value bytes to
 * the matching typed subclass. Each subclass fixes its value length and its readable and writable
 * flags, and offers a constructor from a plain Java value plus a getter that decodes the bytes.
 * The static isReadable and isWritable answer the same access questions by id, without building an
 * object.
 */
package com.elvora.libuapi;

public class OtaParam extends UapiParam {
    public static final int UAPI_OTA_PARAM_ID_ENABLE              = 0;
    public static final int UAPI_OTA_PARAM_ID_MAX_DATA_LENGTH     = 1;
    public static final int UAPI_OTA_PARAM_ID_RC_TIMEOUT          = 2;
    public static final int UAPI_OTA_PARAM_ID_HOST_TIMEOUT        = 3;
    /**
     * The ids are not declared in numeric order: BACKGROUND_MODE is 4 and USE_CRC32 is 5.
     */
    public static final int UAPI_OTA_PARAM_ID_USE_CRC32           = 5;
    public static final int UAPI_OTA_PARAM_ID_BACKGROUND_MODE     = 4;

    
    public OtaParam(int id, int min, int max, byte[] value) {
        super(FeatureIdType.UAPIFeatureIDOTA, id, min, max, value);
    }

    public OtaParam(int id, byte[] value){
        super(FeatureIdType.UAPIFeatureIDOTA, id, value);
    }

    /**
     * Every id gives a non-null result; an id without a case gets a plain OtaParam built with the
     * two-argument constructor, with no min or max length.
     */
    public static OtaParam createOtaParam(int id, byte[] value){
        OtaParam param = null;
        switch(id){
        case OtaParam.UAPI_OTA_PARAM_ID_ENABLE:
            param = new OtaParam.Enable(value);
            break;
        case OtaParam.UAPI_OTA_PARAM_ID_MAX_DATA_LENGTH:
            param = new OtaParam.MaxDataLength(value);
            break;
        case OtaParam.UAPI_OTA_PARAM_ID_RC_TIMEOUT:
            param = new OtaParam.RcTimeout(value);
            break;
        case OtaParam.UAPI_OTA_PARAM_ID_HOST_TIMEOUT:
            param = new OtaParam.HostTimeout(value);
            break;
        case OtaParam.UAPI_OTA_PARAM_ID_USE_CRC32:
            param = new OtaParam.UseCrc32(value);
            break;
        case OtaParam.UAPI_OTA_PARAM_ID_BACKGROUND_MODE:
            param = new OtaParam.BackgroundMode(value);
            break;
        default:
            param = new OtaParam(id, value);
            break;
        }

        return param;
    }
    
    public static boolean isReadable(int id){
        return true;
    }
    /**
     * Only USE_CRC32 is read-only, which matches UseCrc32.isWritable; ids without a case count as
     * writable.
     */
    public static boolean isWritable(int id){
        boolean result;
        switch(id){
        case UAPI_OTA_PARAM_ID_USE_CRC32:
            result = false;
            break;
        default:
            result = true;
        }
        return result;
    }
    
    /**
     * Each subclass passes equal minLen and maxLen to the superclass, then sets the inherited
     * mReadable and mWritable from its own constants.
     */
    public static class Enable extends OtaParam {
        public static final boolean isReadable = true;
        public static final boolean isWritable = true;
        
        public static final int minLen = 1;
        public static final int maxLen = 1;

        public Enable(byte[] value) {
            super(UAPI_OTA_PARAM_ID_ENABLE, minLen, maxLen, value);
            mReadable = isReadable;
            mWritable = isWritable;
        }

        /**
         * Encodes true as the single byte 1 and false as 0; getEnabled treats any nonzero byte as
         * true.
         */
        public Enable(boolean enabled){
            this(new byte[] {
                    (byte)(enabled ? 0x01 : 0x00)
                });
        }

        public boolean getEnabled(){
            return CUtils.readU8(mValue, 0) != 0;
        }
    }        

    public static class MaxDataLength extends OtaParam {
        public static final boolean isReadable = true;
        public static final boolean isWritable = true;
        
        public static final int minLen = 2;
        public static final int maxLen = 2;

        public MaxDataLength(byte[] value) {
            super(UAPI_OTA_PARAM_ID_MAX_DATA_LENGTH, minLen, maxLen, value);
            mReadable = isReadable;
            mWritable = isWritable;
        }

        /**
         * Starts from a zeroed 2-byte value and fills it with CUtils.writeU16; getMaxDataLen reads
         * the same field back with readU16.
         */
        public MaxDataLength(int length){
            this(new byte[2]);
            CUtils.writeU16(length, mValue, 0);
        }

        public int getMaxDataLen(){
            return CUtils.readU16(mValue, 0);
        }
    }

    public static class RcTimeout extends OtaParam {
        public static final boolean isReadable = true;
        public static final boolean isWritable = true;

        public static final int minLen = 2;
        public static final int maxLen = 2;

        public RcTimeout(byte[] value) {
            super(UAPI_OTA_PARAM_ID_RC_TIMEOUT, minLen, maxLen, value);
            mReadable = isReadable;
            mWritable = isWritable;
        }

        /**
         * Uses the same 2-byte layout as MaxDataLength.
         */
        public RcTimeout(int timeout){
            this(new byte[2]);
            CUtils.writeU16(timeout, mValue, 0);
        }

        public int getRcTimeout(){
            return CUtils.readU16(mValue, 0);
        }
    }

    public static class HostTimeout extends OtaParam {
        public static final boolean isReadable = true;
        public static final boolean isWritable = true;
        
        public static final int minLen = 2;
        public static final int maxLen = 2;

        public HostTimeout(byte[] value) {
            super(UAPI_OTA_PARAM_ID_HOST_TIMEOUT, minLen, maxLen, value);
            mReadable = isReadable;
            mWritable = isWritable;
        }

        /**
         * Uses the same 2-byte layout as MaxDataLength.
         */
        public HostTimeout(int timeout){
            this(new byte[2]);
            CUtils.writeU16(timeout, mValue, 0);
        }

        public int getHostTimeout(){
            return CUtils.readU16(mValue, 0);
        }
    }
        
    /**
     * The only OTA subclass marked not writable, here and in isWritable.
     */
    public static class UseCrc32 extends OtaParam {
        public static final boolean isReadable = true;
        public static final boolean isWritable = false;
        
        public static final int minLen = 1;
        public static final int maxLen = 1;

        public UseCrc32(byte[] value) {
            super(UAPI_OTA_PARAM_ID_USE_CRC32, minLen, maxLen, value);
            mReadable = isReadable;
            mWritable = isWritable;
        }

        public UseCrc32(boolean value){
            this(new byte[] {(byte)(value ? 1 : 0)});
        }

        public boolean getUseCrc32(){
            return CUtils.readU8(mValue, 0) != 0;
        }
    }        

    public static class BackgroundMode extends OtaParam {
        public static final boolean isReadable = true;
        public static final boolean isWritable = true;
        
        public static final int minLen = 1;
        public static final int maxLen = 1;

        public BackgroundMode(byte[] value) {
            super(UAPI_OTA_PARAM_ID_BACKGROUND_MODE, minLen, maxLen, value);
            mReadable = isReadable;
            mWritable = isWritable;
        }

        /**
         * Uses the same one-byte 1/0 encoding as Enable; getBackgroundMode treats any nonzero byte
         * as true.
         */
        public BackgroundMode(boolean value){
            this(new byte[] {(byte)(value ? 1 : 0)});
        }

        public boolean getBackgroundMode(){
            return CUtils.readU8(mValue, 0) != 0;
        }
    }        
}
