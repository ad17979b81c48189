/*
 * Models the QuickSet feature's parameters as UapiParam values tagged with
 * FeatureIdType.UAPIFeatureIDQuickSet. createQuicksetParam turns a raw id and its value bytes into
 * one of thirteen typed subclasses, or into a plain QuicksetParam for any other id. Each subclass
 * fixes the value length, sets the inherited readable and writable flags, and converts between the
 * bytes and plain Java values. The static isReadable and isWritable give the same access answers
 * by id, and each subclass's isWritable constant agrees with them.
 */
package com.elvora.libuapi;

public class QuicksetParam extends UapiParam {
    /**
     * Ids 0 to 12 run in order, and each has its own case in createQuicksetParam.
     */
    public static final int UAPI_QUICKSET_PARAM_ID_ENABLE                           = 0;
    public static final int UAPI_QUICKSET_PARAM_ID_FLAGS                            = 1;
    public static final int UAPI_QUICKSET_PARAM_ID_SUPPORTED_ENCRYPTION_METHODS     = 2;
    public static final int UAPI_QUICKSET_PARAM_ID_ENCRYPTION_METHOD                = 3;
    public static final int UAPI_QUICKSET_PARAM_ID_RF_SLOT_COUNT                    = 4;
    public static final int UAPI_QUICKSET_PARAM_ID_SESSION_TIMEOUT                  = 5;
    public static final int UAPI_QUICKSET_PARAM_ID_MAX_RECORD_SIZE                  = 6;
    public static final int UAPI_QUICKSET_PARAM_ID_MIN_RECORD_ID                    = 7;
    public static final int UAPI_QUICKSET_PARAM_ID_MAX_RECORD_ID                    = 8;
    public static final int UAPI_QUICKSET_PARAM_ID_ACTIVE_TRIGGER_MAP               = 9;
    public static final int UAPI_QUICKSET_PARAM_ID_RF_VERSION                       = 10;
    public static final int UAPI_QUICKSET_PARAM_ID_CONFIGURATION_STORE              = 11;
    public static final int UAPI_QUICKSET_PARAM_ID_ONE_TIME_MAPPING                 = 12;


    public QuicksetParam(int id, int min, int max, byte[] value) {
        super(FeatureIdType.UAPIFeatureIDQuickSet, id, min, max, value);
    }

    public QuicksetParam(int id, byte[] value){
        super(FeatureIdType.UAPIFeatureIDQuickSet, id, value);
    }

    /**
     * Ids outside 0 to 12 get a plain QuicksetParam built without min and max lengths, so the
     * result is never null.
     */
    public static QuicksetParam createQuicksetParam(int id, byte[] value){
        QuicksetParam param = null;
        switch(id){
        case UAPI_QUICKSET_PARAM_ID_ENABLE:
            param = new Enable(value);
            break;
        case UAPI_QUICKSET_PARAM_ID_FLAGS:
            param = new Flags(value);
            break;
        case UAPI_QUICKSET_PARAM_ID_SUPPORTED_ENCRYPTION_METHODS:
            param = new SupportedEncryptionMethods(value);
            break;
        case UAPI_QUICKSET_PARAM_ID_ENCRYPTION_METHOD:
            param = new EncryptionMethod(value);
            break;
        case UAPI_QUICKSET_PARAM_ID_RF_SLOT_COUNT:
            param = new RfSlotCount(value);
            break;
        case UAPI_QUICKSET_PARAM_ID_SESSION_TIMEOUT:
            param = new SessionTimeout(value);
            break;
        case UAPI_QUICKSET_PARAM_ID_MAX_RECORD_SIZE:
            param = new MaxRecordSize(value);
            break;
        case UAPI_QUICKSET_PARAM_ID_MIN_RECORD_ID:
            param = new MinRecordId(value);
            break;
        case UAPI_QUICKSET_PARAM_ID_MAX_RECORD_ID:
            param = new MaxRecordId(value);
            break;
        case UAPI_QUICKSET_PARAM_ID_ACTIVE_TRIGGER_MAP:
            param = new ActiveTriggerMap(value);
            break;
        case UAPI_QUICKSET_PARAM_ID_RF_VERSION:
            param = new RfVersion(value);
            break;
        case UAPI_QUICKSET_PARAM_ID_CONFIGURATION_STORE:
            param = new ConfigurationStore(value);
            break;
        case UAPI_QUICKSET_PARAM_ID_ONE_TIME_MAPPING:
            param = new OneTimeMapping(value);
            break;
        default:
            param = new QuicksetParam(id, value);
            break;
        }

        return param;
    }
    
    public static boolean isReadable(int id){
        return true;
    }

    /**
     * Only four known ids are writable: ENCRYPTION_METHOD, SESSION_TIMEOUT, ACTIVE_TRIGGER_MAP and
     * CONFIGURATION_STORE. Ids without a case also return true.
     */
    public static boolean isWritable(int id){
        boolean result;
        switch(id){
        case UAPI_QUICKSET_PARAM_ID_ENABLE:
        case UAPI_QUICKSET_PARAM_ID_FLAGS:
        case UAPI_QUICKSET_PARAM_ID_SUPPORTED_ENCRYPTION_METHODS:
        case UAPI_QUICKSET_PARAM_ID_RF_SLOT_COUNT:
        case UAPI_QUICKSET_PARAM_ID_MAX_RECORD_SIZE:
        case UAPI_QUICKSET_PARAM_ID_MIN_RECORD_ID:
        case UAPI_QUICKSET_PARAM_ID_MAX_RECORD_ID:
        case UAPI_QUICKSET_PARAM_ID_RF_VERSION:
        case UAPI_QUICKSET_PARAM_ID_ONE_TIME_MAPPING:
            result = false;
            break;
        default:
            result =true;
        }
        return result;
    }
    
    /**
     * Each subclass passes equal minLen and maxLen to the superclass, then sets mReadable and
     * mWritable from its own constants, which agree with the static isWritable above.
     */
    public static class Enable extends QuicksetParam {
        public static final boolean isReadable = true;
        public static final boolean isWritable = false;
        
        public static final int minLen = 1;
        public static final int maxLen = 1;

        public Enable(byte[] value) {
            super(UAPI_QUICKSET_PARAM_ID_ENABLE, minLen, maxLen, value);
            mReadable = isReadable;
            mWritable = isWritable;
        }

        /**
         * Encodes true as 1 and false as 0 in one byte; getEnabled treats any nonzero byte as
         * true.
         */
        public Enable(boolean enabled){
            this(new byte[] {(byte)(enabled ? 0x01 : 0x00)});
        }

        public boolean getEnabled(){
            return CUtils.readU8(mValue, 0) != 0;
        }
    }
        
    public static class Flags extends QuicksetParam {
        public static final boolean isReadable = true;
        public static final boolean isWritable = false;
        
        public static final int minLen = 1;
        public static final int maxLen = 1;

        public Flags(byte[] value) {
            super(UAPI_QUICKSET_PARAM_ID_FLAGS, minLen, maxLen, value);
            mReadable = isReadable;
            mWritable = isWritable;
        }

        /**
         * Packs two capability bits into one byte: RF in bit 7 (0x80) and IR in bit 6 (0x40). So
         * (true, true) gives 0xC0, (false, true) gives 0x40, and the other six bits stay 0.
         */
        public Flags(boolean isRfSupported, boolean isIrSupported){
            this(new byte[1]);
            CUtils.writeU8((isRfSupported ? 0x80 : 0) | (isIrSupported ? 0x40 : 0), mValue, 0);
        }

        /**
         * Tests bit 7 only, so the other bits of a received byte do not affect the result.
         */
        public boolean isRfSupported(){
            int mask = 0x80;
            return (CUtils.readU8(mValue, 0)&mask) != 0;
        }

        public boolean isIrSupported(){
            int mask = 0x40;
            return (CUtils.readU8(mValue, 0)&mask) != 0;
        }
    }

    public static class SupportedEncryptionMethods extends QuicksetParam {
        public static final boolean isReadable = true;
        public static final boolean isWritable = false;
        
        public static final int minLen = 1;
        public static final int maxLen = 1;

        public SupportedEncryptionMethods(byte[] value) {
            super(UAPI_QUICKSET_PARAM_ID_SUPPORTED_ENCRYPTION_METHODS,
                  minLen, maxLen, value);
            mReadable = isReadable;
            mWritable = isWritable;
        }

        /**
         * Keeps only the low 8 bits of mask; for example, 0x1FF is stored as 0xFF and read back as
         * 255.
         */
        public SupportedEncryptionMethods(int mask){
            this(new byte[] {(byte)(mask&0xff)});
        }

        public int getSupportedEncryptionMethods(){
            return CUtils.readU8(mValue, 0);
        }
    }
        
    public static class EncryptionMethod extends QuicksetParam {
        public static final boolean isReadable = true;
        public static final boolean isWritable = true;
        
        public static final int minLen = 1;
        public static final int maxLen = 1;

        public EncryptionMethod(byte[] value) {
            super(UAPI_QUICKSET_PARAM_ID_ENCRYPTION_METHOD, minLen, maxLen, value);
            mReadable = isReadable;
            mWritable = isWritable;
        }

        /**
         * Same low-8-bit truncation as SupportedEncryptionMethods, but this parameter is writable.
         */
        public EncryptionMethod(int mask){
            this(new byte[] {(byte)(mask&0xff)});
        }

        public int getEncryptionMethod(){
            return CUtils.readU8(mValue, 0);
        }
    }
        
    public static class RfSlotCount extends QuicksetParam {
        public static final boolean isReadable = true;
        public static final boolean isWritable = false;
        
        public static final int minLen = 1;
        public static final int maxLen = 1;

        public RfSlotCount(byte[] value) {
            super(UAPI_QUICKSET_PARAM_ID_RF_SLOT_COUNT, minLen, maxLen, value);
            mReadable = isReadable;
            mWritable = isWritable;
        }

        /**
         * Keeps only the low 8 bits, so a count of 256 is stored as 0.
         */
        public RfSlotCount(int count){
            this(new byte[] {(byte)(count&0xff)});
        }

        public int getRfSlotCount(){
            return CUtils.readU8(mValue, 0);
        }
    }
        
    public static class SessionTimeout extends QuicksetParam {
        public static final boolean isReadable = true;
        public static final boolean isWritable = true;
        
        /**
         * The value is four bytes long.
         */
        public static final int minLen = 4;
        public static final int maxLen = 4;

        public SessionTimeout(byte[] value) {
            super(UAPI_QUICKSET_PARAM_ID_SESSION_TIMEOUT, minLen, maxLen, value);
            mReadable = isReadable;
            mWritable = isWritable;
        }

        /**
         * Takes and returns the timeout as a long, so the whole unsigned 32-bit range read by
         * readU32 fits without turning negative.
         */
        public SessionTimeout(long timeout){
            this(new byte[4]);
            CUtils.writeU32(timeout, mValue, 0);
        }

        public long getSessionTimeout(){
            return CUtils.readU32(mValue, 0);
        }
    }
        
    public static class MaxRecordSize extends QuicksetParam {
        public static final boolean isReadable = true;
        public static final boolean isWritable = false;
        
        public static final int minLen = 2;
        public static final int maxLen = 2;

        public MaxRecordSize(byte[] value) {
            super(UAPI_QUICKSET_PARAM_ID_MAX_RECORD_SIZE, minLen, maxLen, value);
            mReadable = isReadable;
            mWritable = isWritable;
        }

        /**
         * Fills the 2-byte value with CUtils.writeU16; MinRecordId and MaxRecordId use the same
         * layout.
         */
        public MaxRecordSize(int size){
            this(new byte[2]);
            CUtils.writeU16(size, mValue, 0);
        }
    
        public int getMaxRecordSize(){
            return CUtils.readU16(mValue, 0);
        }
    }
        
    public static class MinRecordId extends QuicksetParam {
        public static final boolean isReadable = true;
        public static final boolean isWritable = false;
        
        public static final int minLen = 2;
        public static final int maxLen = 2;

        public MinRecordId(byte[] value) {
            super(UAPI_QUICKSET_PARAM_ID_MIN_RECORD_ID, minLen, maxLen, value);
            mReadable = isReadable;
            mWritable = isWritable;
        }

        public MinRecordId(int recordId){
            this(new byte[2]);
            CUtils.writeU16(recordId, mValue, 0);
        }
        
        public int getMinRecordId(){
            return CUtils.readU16(mValue, 0);
        }
    }
        
    public static class MaxRecordId extends QuicksetParam {
        public static final boolean isReadable = true;
        public static final boolean isWritable = false;
        
        public static final int minLen = 2;
        public static final int maxLen = 2;

        public MaxRecordId(byte[] value) {
            super(UAPI_QUICKSET_PARAM_ID_MAX_RECORD_ID, minLen, maxLen, value);
            mReadable = isReadable;
            mWritable = isWritable;
        }

        public MaxRecordId(int recordId){
            this(new byte[2]);
            CUtils.writeU16(recordId, mValue, 0);
        }
        
        public int getMaxRecordId(){
            return CUtils.readU16(mValue, 0);
        }
    }
        
    public static class ActiveTriggerMap extends QuicksetParam {
        public static final boolean isReadable = true;
        public static final boolean isWritable = true;
        
        public static final int minLen = 2;
        public static final int maxLen = 2;

        public ActiveTriggerMap(byte[] value) {
            super(UAPI_QUICKSET_PARAM_ID_ACTIVE_TRIGGER_MAP, minLen, maxLen, value);
            mReadable = isReadable;
            mWritable = isWritable;
        }

        /**
         * The trigger map fills both value bytes through writeU16, and getActiveTriggerMap reads
         * the same field back.
         */
        public ActiveTriggerMap(int triggerMap, boolean deferredUpdate){
            this(new byte[2]);
            CUtils.writeU16(triggerMap, mValue, 0);
        }
        
        public int getActiveTriggerMap(){
            return CUtils.readU16(mValue, 0);
        }
    }
        
    public static class RfVersion extends QuicksetParam {
        public static final boolean isReadable = true;
        public static final boolean isWritable = false;
        
        public static final int minLen = 4;
        public static final int maxLen = 4;

        public RfVersion(byte[] value) {
            super(UAPI_QUICKSET_PARAM_ID_RF_VERSION, minLen, maxLen, value);
            mReadable = isReadable;
            mWritable = isWritable;
        }

        /**
         * Packs major into byte 0, minor into byte 1 and release into bytes 2 and 3. For example,
         * (2, 1, 300) fills all four bytes, and the three getters read back the same positions.
         */
        public RfVersion(int major, int minor, int release){
            this(new byte[4]);
            CUtils.writeU8(major, mValue, 0);
            CUtils.writeU8(minor, mValue, 1);
            CUtils.writeU16(release, mValue, 2);
        }
        
        public int getMajor(){
            return CUtils.readU8(mValue, 0);
        }
        public int getMinor(){
            return CUtils.readU8(mValue, 1);
        }
        public int getRelease(){
            return CUtils.readU16(mValue, 2);
        }
    }

    public static class ConfigurationStore extends QuicksetParam {
        public static final boolean isReadable = true;
        public static final boolean isWritable = true;

        public static final int minLen = 1;
        public static final int maxLen = 1;

        public ConfigurationStore(byte[] value) {
            super(UAPI_QUICKSET_PARAM_ID_CONFIGURATION_STORE, minLen, maxLen, value);
            mReadable = isReadable;
            mWritable = isWritable;
        }

        /**
         * Stores active as 1 and inactive as 0; isConfigStoreActive accepts any nonzero byte as
         * active.
         */
        public ConfigurationStore(boolean active){
            this(new byte[] {(byte)(active ? 0x01 : 0x00)});
        }

        public boolean isConfigStoreActive(){
            return CUtils.readU8(mValue, 0) != 0;
        }
    }

    public static class OneTimeMapping extends QuicksetParam {
        public static final boolean isReadable = true;
        public static final boolean isWritable = false;

        public static final int minLen = 2;
        public static final int maxLen = 2;

        public OneTimeMapping(byte[] value) {
            super(UAPI_QUICKSET_PARAM_ID_ONE_TIME_MAPPING, minLen, maxLen, value);
            mReadable = isReadable;
            mWritable = isWritable;
        }

        /**
         * Encodes the trigger map the same way as ActiveTriggerMap, but under ONE_TIME_MAPPING,
         * which is marked read-only.
         */
        public OneTimeMapping(int triggerMap, boolean deferredUpdate){
            this(new byte[2]);
            CUtils.writeU16(triggerMap, mValue, 0);
        }

        /**
         * Reads the whole 2-byte value as one unsigned 16-bit number.
         */
        public int getOneTimeMapping(){
            return CUtils.readU16(mValue, 0);
        }

    }

}
