/*
 * Models the general-services feature's parameters as UapiParam objects tagged with the
 * general-services feature ID. Each nested class pins one sub-parameter ID, a byte-length range
 * and readable/writable flags. Its value-based constructor encodes fields into a little-endian
 * byte array through CUtils, and its getters decode the same offsets from the inherited mValue.
 * createCoreParam turns an ID and raw bytes into the matching subclass, and the static
 * isReadable/isWritable tables repeat the per-class flags by ID. A new sub-parameter therefore
 * needs a class, an ID constant, a factory case and entries in both tables.
 */
package com.elvora.libuapi;

/**
 * Instances carry the general-services feature ID whichever constructor builds them; subclasses
 * only add length bounds, flags and decoding.
 */
public class CoreParam extends UapiParam {

    /**
     * An instance of this class is used to get the Host memory.
     */
    public static class HostMem extends CoreParam {
        /**
         * The value may be anywhere from 1 to 15 bytes and no getter here decodes it, so callers
         * work with the raw bytes.
         */
        public static final int minLen = 1;
        public static final int maxLen = 15;
        public static final boolean isReadable = true;
        public static final boolean isWritable = true;

        /**
         * Each byte[] constructor passes its class's bounds to UapiParam and then copies the
         * class's access constants onto the inherited mReadable and mWritable fields; every other
         * constructor of these classes delegates to its class's byte[] constructor.
         */
        public HostMem(byte[] value) {
            super(UAPI_CORE_PARAM_ID_HOST_MEM, minLen, maxLen, value);
            this.mReadable = isReadable;
            this.mWritable = isWritable;
        }

    }

    /**
     * An instance of this class is used to get the format version.
     */
    public static class FormatVersion extends CoreParam {
        /**
         * Two bytes: major at offset 0, minor at offset 1.
         */
        public static final int minLen = 2;
        public static final int maxLen = 2;
        public static final boolean isReadable = true;
        public static final boolean isWritable = false;

        public FormatVersion(byte[] value) {
            super(UAPI_CORE_PARAM_ID_FORMAT_VERSION, minLen, maxLen, value);
            this.mReadable = isReadable;
            this.mWritable = isWritable;
        }

        /**
         * Each number is masked to its low byte, so major 258 is stored as 2.
         */
        public FormatVersion(int major, int minor) {
            this(new byte[] { (byte) (major & 0xff), (byte) (minor & 0xff) });
        }

        /**
         * Reads offset 0 as an unsigned byte, so the result lies between 0 and 255.
         */
        public int getMajor() {
            return CUtils.readU8(mValue, 0);
        }

        public int getMinor() {
            return CUtils.readU8(mValue, 1);
        }

    }

    /**
     * An instance of this class is used to get the RTC version.
     */
    public static class RTCVersion extends CoreParam {
        public static final int minLen = 2;
        public static final int maxLen = 2;
        public static final boolean isReadable = true;
        public static final boolean isWritable = false;

        public RTCVersion(byte[] value) {
            super(UAPI_CORE_PARAM_ID_RTC_VERSION, minLen, maxLen, value);
            this.mReadable = isReadable;
            this.mWritable = isWritable;
        }

        /**
         * Same layout as FormatVersion: one byte each for major and minor.
         */
        public RTCVersion(int major, int minor) {
            this(new byte[] { (byte) (major & 0xff), (byte) (minor & 0xff) });
        }

        public int getMajor() {
            return CUtils.readU8(mValue, 0);
        }

        public int getMinor() {
            return CUtils.readU8(mValue, 1);
        }

    }

    /**
     * An instance of this class is used to get the Platform ID.
     */
    public static class PlatformId extends CoreParam {
        public static final int minLen = 2;
        public static final int maxLen = 2;
        public static final boolean isReadable = true;
        public static final boolean isWritable = false;

        public PlatformId(byte[] value) {
            super(UAPI_CORE_PARAM_ID_PLATFORM_ID, minLen, maxLen, value);
            this.mReadable = isReadable;
            this.mWritable = isWritable;
        }

        /**
         * Writes the ID as a little-endian 16-bit value into the zeroed two-byte array; 0x1234
         * becomes {0x34, 0x12} and getPlatformId reads back 0x1234.
         */
        public PlatformId(int platformId) {
            this(new byte[2]);
            CUtils.writeU16(platformId, mValue, 0);
        }

        /**
         * Combines offset 0 as the low byte and offset 1 as the high byte.
         */
        public int getPlatformId() {
            return CUtils.readU16(mValue, 0);
        }

    }

    /**
     * An instance of this class is used to set the UnPair command.
     */
    public static class Unpair extends CoreParam {
        /**
         * Write-only, so the static isReadable table below returns false for this ID.
         */
        public static final int minLen = 1;
        public static final int maxLen = 1;
        public static final boolean isReadable = false;
        public static final boolean isWritable = true;

        public Unpair(byte[] value) {
            // Unpair, Disconnect and Reset are write-only commands, and their classes expose no
            // getters.
            super(UAPI_CORE_PARAM_ID_UNPAIR, minLen, maxLen, value);
            this.mReadable = isReadable;
            this.mWritable = isWritable;
        }

        /**
         * The boolean is ignored and the value is built from a zero-length array.
         */
        public Unpair(boolean useless) {
            this(new byte[] {});
        }

    }

    /**
     * An instance of this class is used to set the Disconnect command.
     */
    public static class Disconnect extends CoreParam {
        /**
         * Two bytes holding a 16-bit connection number in little-endian order.
         */
        public static final int minLen = 2;
        public static final int maxLen = 2;
        public static final boolean isReadable = false;
        public static final boolean isWritable = true;

        public Disconnect(byte[] value) {
            super(UAPI_CORE_PARAM_ID_DISCONNECT, minLen, maxLen, value);
            this.mReadable = isReadable;
            this.mWritable = isWritable;
        }

        /**
         * Only the low 16 bits of connection are kept; 70000 is stored as 4464.
         */
        public Disconnect(int connection) {
            this(new byte[2]);
            CUtils.writeU16(connection, mValue, 0);
        }

    }

    /**
     * An instance of this class is used to set the Reset command.
     */
    public static class Reset extends CoreParam {
        /**
         * Like Unpair, Reset is write-only, and the static isReadable table also returns false for
         * its ID.
         */
        public static final int minLen = 1;
        public static final int maxLen = 1;
        public static final boolean isReadable = false;
        public static final boolean isWritable = true;

        public Reset(byte[] value) {
            super(UAPI_CORE_PARAM_ID_RESET, minLen, maxLen, value);
            this.mReadable = isReadable;
            this.mWritable = isWritable;
        }

        /**
         * As with Unpair, the argument is ignored and the value has zero bytes.
         */
        public Reset(boolean bUseless) {
            this(new byte[] {});
        }

    }

    /**
     * An instance of this class is used to get the Segment3 version.
     */
    public static class Segment3Version extends CoreParam {
        /**
         * Four bytes: major at offset 0, minor at offset 1, and a 16-bit little-endian release
         * number at offsets 2 and 3.
         */
        public static final int minLen = 4;
        public static final int maxLen = 4;
        public static final boolean isReadable = true;
        public static final boolean isWritable = false;

        public Segment3Version(byte[] value) {
            super(UAPI_CORE_PARAM_ID_SEG3_VERSION, minLen, maxLen, value);
            this.mReadable = isReadable;
            this.mWritable = isWritable;
        }

        /**
         * Version 2.5 release 300 is encoded as {2, 5, 0x2C, 0x01}.
         */
        public Segment3Version(int major, int minor, int release) {
            this(new byte[4]);
            CUtils.writeU8(major, mValue, 0);
            CUtils.writeU8(minor, mValue, 1);
            // The release goes after the two one-byte fields, at offset 2, which is where
            // getRelease reads it.
            CUtils.writeU16(release, mValue, 2);
        }

        public int getMajor() {
            return CUtils.readU8(mValue, 0);
        }

        public int getMinor() {
            return CUtils.readU8(mValue, 1);
        }

        /**
         * Reads offsets 2 and 3 as one unsigned 16-bit number, so the result lies between 0 and
         * 65535.
         */
        public int getRelease() {
            return CUtils.readU16(mValue, 2);
        }

    }

    /**
     * An instance of this class is used to get the Segment2 version.
     */
    public static class Segment2Version extends CoreParam {
        /**
         * Uses the same four-byte major, minor and release layout as Segment3Version, differing
         * only in its sub-parameter ID.
         */
        public static final int minLen = 4;
        public static final int maxLen = 4;
        public static final boolean isReadable = true;
        public static final boolean isWritable = false;

        public Segment2Version(byte[] value) {
            super(UAPI_CORE_PARAM_ID_SEG2_VERSION, minLen, maxLen, value);
            this.mReadable = isReadable;
            this.mWritable = isWritable;
        }

        public Segment2Version(int major, int minor, int release) {
            this(new byte[4]);
            CUtils.writeU8(major, mValue, 0);
            CUtils.writeU8(minor, mValue, 1);
            CUtils.writeU16(release, mValue, 2);
        }

        public int getMajor() {
            return CUtils.readU8(mValue, 0);
        }

        public int getMinor() {
            return CUtils.readU8(mValue, 1);
        }

        public int getRelease() {
            return CUtils.readU16(mValue, 2);
        }

    }

    /**
     * An instance of this class is used to get the Segment1 version.
     */
    public static class Segment1Version extends CoreParam {
        /**
         * Same four-byte version layout again, under the Segment1 sub-parameter ID.
         */
        public static final int minLen = 4;
        public static final int maxLen = 4;
        public static final boolean isReadable = true;
        public static final boolean isWritable = false;

        public Segment1Version(byte[] value) {
            super(UAPI_CORE_PARAM_ID_SEG1_VERSION, minLen, maxLen, value);
            this.mReadable = isReadable;
            this.mWritable = isWritable;
        }

        public Segment1Version(int major, int minor, int release) {
            this(new byte[4]);
            CUtils.writeU8(major, mValue, 0);
            CUtils.writeU8(minor, mValue, 1);
            CUtils.writeU16(release, mValue, 2);
        }

        public int getMajor() {
            return CUtils.readU8(mValue, 0);
        }

        public int getMinor() {
            return CUtils.readU8(mValue, 1);
        }

        public int getRelease() {
            return CUtils.readU16(mValue, 2);
        }

    }

    /**
     * An instance of this class is used to get the MTU size.
     */
    public static class MtuSize extends CoreParam {
        public static final int minLen = 1;
        public static final int maxLen = 1;
        public static final boolean isReadable = true;
        public static final boolean isWritable = false;

        public MtuSize(byte[] value) {
            super(UAPI_CORE_PARAM_ID_MTU_SIZE, minLen, maxLen, value);
            this.mReadable = isReadable;
            this.mWritable = isWritable;
        }

        /**
         * Values above 255 wrap to their low byte, so 300 is stored and read back as 44.
         */
        public MtuSize(int mtuSize) {
            this(new byte[] { (byte) (mtuSize & 0xff) });
        }

        /**
         * Unsigned, so a stored byte of 0xC8 reads back as 200.
         */
        public int getMtuSize() {
            return CUtils.readU8(mValue, 0);
        }

    }

    /**
     * An instance of this class is used to know if the security is active.
     */
    public static class Secured extends CoreParam {
        /**
         * Read-only one-byte flag; isWritable returns false for SECURED to match.
         */
        public static final int minLen = 1;
        public static final int maxLen = 1;
        public static final boolean isReadable = true;
        public static final boolean isWritable = false;

        /**
         * Encodes true as 0x01 and false as 0x00; getSecured treats any nonzero byte as true.
         */
        public Secured(boolean aDoEnable) {
            this(new byte[] { (byte) ((aDoEnable == true) ? 0x01 : 0x00) });
        }

        public Secured(byte[] value) {
            super(UAPI_CORE_PARAM_ID_SECURED, minLen, maxLen, value);
            this.mReadable = isReadable;
            this.mWritable = isWritable;
        }

        public boolean getSecured() {
            return (CUtils.readU8(mValue, 0) != 0) ? true : false;
        }

    }

    /**
     * An instance of this class is used to get the max payload.
     */
    public static class MaxPayload extends CoreParam {
        /**
         * Two bytes holding an unsigned 16-bit payload size, little-endian.
         */
        public static final int minLen = 2;
        public static final int maxLen = 2;
        public static final boolean isReadable = true;
        public static final boolean isWritable = false;

        public MaxPayload(byte[] value) {
            super(UAPI_CORE_PARAM_ID_MAX_PAYLOAD, minLen, maxLen, value);
            this.mReadable = isReadable;
            this.mWritable = isWritable;
        }

        /**
         * writeU16 keeps only the low 16 bits, so sizes up to 65535 round-trip through
         * getMaxPayload.
         */
        public MaxPayload(int maxPayload) {
            this(new byte[2]);
            CUtils.writeU16(maxPayload, mValue, 0);
        }

        /**
         * Low byte at offset 0, high byte at offset 1.
         */
        public int getMaxPayload() {
            return CUtils.readU16(mValue, 0);
        }

    }

    /**
     * An instance of this class is used to get the bootloader version.
     */
    public static class BootloaderVersionInfo extends CoreParam {
        /**
         * Shares the major, minor and 16-bit release layout used by the segment versions and
         * VersionInfo.
         */
        public static final int minLen = 4;
        public static final int maxLen = 4;
        public static final boolean isReadable = true;
        public static final boolean isWritable = false;

        public BootloaderVersionInfo(byte[] value) {
            super(UAPI_CORE_PARAM_ID_BOOTLOADER_VER_INFO, minLen, maxLen, value);
            this.mReadable = isReadable;
            this.mWritable = isWritable;
        }

        public BootloaderVersionInfo(int major, int minor, int release) {
            this(new byte[4]);
            CUtils.writeU8(major, mValue, 0);
            CUtils.writeU8(minor, mValue, 1);
            CUtils.writeU16(release, mValue, 2);
        }

        public int getMajor() {
            return CUtils.readU8(mValue, 0);
        }

        public int getMinor() {
            return CUtils.readU8(mValue, 1);
        }

        public int getRelease() {
            return CUtils.readU16(mValue, 2);
        }

    }

    /**
     * An instance of this class is used to update the auto poll state of the
     * firmware.
     */
    public static class AutoPollState extends CoreParam {
        /**
         * One byte, both readable and writable, with the same boolean encoding as Secured.
         */
        public static final int minLen = 1;
        public static final int maxLen = 1;
        public static final boolean isReadable = true;
        public static final boolean isWritable = true;

        public AutoPollState(byte[] value) {
            super(UAPI_CORE_PARAM_ID_AUTO_POLL_STATE, minLen, maxLen, value);
            this.mReadable = isReadable;
            this.mWritable = isWritable;
        }

        public AutoPollState(boolean aDoEnable) {
            this(new byte[] { (byte) ((aDoEnable == true) ? 0x01 : 0x00) });
        }

        /**
         * Returns true for any nonzero stored byte, not only 0x01.
         */
        public boolean getAutoPollState() {
            return (CUtils.readU8(mValue, 0) != 0) ? true : false;
        }

    }

    /**
     * An instance of this class is used to get the hardware version.
     */
    public static class HwInfo extends CoreParam {
        /**
         * Twelve bytes, of which the getters and the value constructor use only the first four:
         * CPU clock, RF support bitmap, IR feature bitmap and hardware version.
         */
        public static final int minLen = 12;
        public static final int maxLen = 12;
        public static final boolean isReadable = true;
        public static final boolean isWritable = false;

        /**
         * RF support bits to test against getRfSupport; a device with RF4CE and BLE reports 1 | 16
         * = 17.
         */
        public static final int RF_SUPPORT_RF4CE = 1;
        public static final int RF_SUPPORT_BLUETOOTH = 2;
        public static final int RF_SUPPORT_ZWAWE = 4;
        public static final int RF_SUPPORT_WIFI = 8;
        public static final int RF_SUPPORT_BLE = 16;

        /**
         * IR feature bits to test against getIrFeatures, each a distinct power of two so they can
         * be combined.
         */
        public static final int IR_FEATURE_IR = 1;
        public static final int IR_FEATURE_XMP_1 = 2;
        public static final int IR_FEATURE_XMP_2 = 4;
        public static final int IR_FEATURE_XMP_4 = 8;

        public HwInfo(byte[] value) {
            super(UAPI_CORE_PARAM_ID_HW_INFO, minLen, maxLen, value);
            this.mReadable = isReadable;
            this.mWritable = isWritable;
        }

        /**
         * Each field is truncated to one byte by writeU8, so a cpuClock of 300 is stored as 44.
         */
        public HwInfo(int cpuClock, int rfSupport, int irFeatures, int hwVersion) {
            this(new byte[12]);
            CUtils.writeU8(cpuClock, mValue, 0); /* CPU Clock */
            CUtils.writeU8(rfSupport, mValue, 1); /* RF Support bitmap */
            CUtils.writeU8(irFeatures, mValue, 2); /* IR Features bitmap */
            CUtils.writeU8(hwVersion, mValue, 3); /* hardware version */
            /* remaining bytes left at zero */
        }

        public int getCpuClock() {
            return CUtils.readU8(mValue, 0);
        }

        public int getRfSupport() { // bitmap
            return CUtils.readU8(mValue, 1);
        }

        public int getIrFeatures() { // bitmap
            return CUtils.readU8(mValue, 2);
        }

        /**
         * Like the other three getters, reads a single unsigned byte at a fixed offset.
         */
        public int getHwVersion() {
            return CUtils.readU8(mValue, 3);
        }

    }

    /**
     * An instance of this class is used to get/set the polling period.
     */
    public static class PollingPeriod extends CoreParam {
        /**
         * Four bytes holding an unsigned 32-bit period in little-endian order.
         */
        public static final int minLen = 4;
        public static final int maxLen = 4;
        public static final boolean isReadable = true;
        public static final boolean isWritable = true;


        public PollingPeriod(byte[] value) {
            super(UAPI_CORE_PARAM_ID_POLLING_PERIOD, minLen, maxLen, value);
            this.mReadable = isReadable;
            this.mWritable = isWritable;
        }

        /**
         * Takes a long so periods up to 4294967295 fit, and writeU32 drops any higher bits; 1000
         * is stored as {0xE8, 0x03, 0, 0}.
         */
        public PollingPeriod(long pollingPeriod) {
            this(new byte[4]);
            CUtils.writeU32(pollingPeriod, mValue, 0);
        }

        /**
         * Returned as long because readU32 keeps the top byte unsigned.
         */
        public long getPollingPeriod() {
            return CUtils.readU32(mValue, 0);
        }

    }

    /**
     * An instance of this class is used to get the product information.
     */
    public static class ProductInfo extends CoreParam {
        /**
         * Between 4 and 14 bytes: 16-bit product ID at offset 0, major at 2, minor at 3, then an
         * optional product name filling the rest.
         */
        public static final int minLen = 4;
        public static final int maxLen = 14;
        public static final boolean isReadable = true;
        public static final boolean isWritable = false;

        public ProductInfo(byte[] value) {
            super(UAPI_CORE_PARAM_ID_PRODUCTINFO, minLen, maxLen, value);
            this.mReadable = isReadable;
            this.mWritable = isWritable;
        }

        public ProductInfo(int productId, int major, int minor, String productName) {
            // The array is sized before delegating, since this(...) must be the first statement:
            // four header bytes plus the name's bytes in the platform default charset, or just
            // four when the name is null or empty; a name that encodes to two bytes gives a
            // six-byte value.
            this(new byte[4 + (((productName != null) && !"".equals(productName)) ?
                               productName.getBytes().length : 0)]);
            // Product ID 0x0102 is written as {0x02, 0x01}, followed by the one-byte major and
            // minor.
            CUtils.writeU16(productId, mValue, 0);
            CUtils.writeU8(major, mValue, 2);
            CUtils.writeU8(minor, mValue, 3);
            // Uses the same null-or-empty test as the size expression, so the copy runs only when
            // room for the name was allocated.
            if ((productName != null) && !"".equals(productName)) {
                byte[] bytes = productName.getBytes();
                // The name is copied in after the header, starting at offset 4.
                System.arraycopy(bytes, 0, mValue, 4, bytes.length);
            }
        }

        public int getProductId() {
            return CUtils.readU16(mValue, 0);
        }

        public int getMajor() {
            return CUtils.readU8(mValue, 2);
        }

        public int getMinor() {
            return CUtils.readU8(mValue, 3);
        }

        /**
         * Returns null when the value holds only the four header bytes; otherwise decodes
         * everything from offset 4 on with the platform default charset, unlike CUtils.readString,
         * which uses UTF-8.
         */
        public String getProductName() {
            String result = null;
            if (mValue.length > 4) {
                result = new String(mValue, 4, mValue.length - 4);
            }
            return result;
        }

    }

    /**
     * An instance of this class is used to get the firmware version.
     */
    public static class VersionInfo extends CoreParam {
        /**
         * Four bytes: major, minor and a 16-bit little-endian release, read by the getters below.
         */
        public static final int minLen = 4;
        public static final int maxLen = 4;
        public static final boolean isReadable = true;
        public static final boolean isWritable = false;

        public VersionInfo(byte[] value) {
            super(UAPI_CORE_PARAM_ID_VERSIONINFO, minLen, maxLen, value);
            this.mReadable = isReadable;
            this.mWritable = isWritable;
        }

        public VersionInfo(int major, int minor, int release) {
            this(new byte[4]);
            // Same layout as the segment versions: one byte each for major and minor, then release
            // at offset 2.
            CUtils.writeU8(major, mValue, 0);
            CUtils.writeU8(minor, mValue, 1);
            CUtils.writeU16(release, mValue, 2);
        }

        public int getMajor() {
            return CUtils.readU8(mValue, 0);
        }

        public int getMinor() {
            return CUtils.readU8(mValue, 1);
        }

        /**
         * Release occupies bytes 2 and 3; release 300 is read from {0x2C, 0x01}.
         */
        public int getRelease() {
            return CUtils.readU16(mValue, 2);
        }

    }

    /* sub-parameter IDs */
    public static final int UAPI_CORE_PARAM_ID_VERSIONINFO = 1;
    public static final int UAPI_CORE_PARAM_ID_PRODUCTINFO = 2;
    public static final int UAPI_CORE_PARAM_ID_POLLING_PERIOD = 3;
    public static final int UAPI_CORE_PARAM_ID_HW_INFO = 4;
    public static final int UAPI_CORE_PARAM_ID_AUTO_POLL_STATE = 5;
    public static final int UAPI_CORE_PARAM_ID_BOOTLOADER_VER_INFO = 6;
    public static final int UAPI_CORE_PARAM_ID_MAX_PAYLOAD = 7;
    public static final int UAPI_CORE_PARAM_ID_SECURED = 8;
    public static final int UAPI_CORE_PARAM_ID_MTU_SIZE = 9;
    public static final int UAPI_CORE_PARAM_ID_SEG1_VERSION = 10;
    public static final int UAPI_CORE_PARAM_ID_SEG2_VERSION = 11;
    public static final int UAPI_CORE_PARAM_ID_SEG3_VERSION = 12;
    public static final int UAPI_CORE_PARAM_ID_RESET = 13;
    public static final int UAPI_CORE_PARAM_ID_DISCONNECT = 14;
    public static final int UAPI_CORE_PARAM_ID_UNPAIR = 15;
    public static final int UAPI_CORE_PARAM_ID_PLATFORM_ID = 16;
    public static final int UAPI_CORE_PARAM_ID_RTC_VERSION = 17;
    public static final int UAPI_CORE_PARAM_ID_HOST_MEM = 18;
    public static final int UAPI_CORE_PARAM_ID_FORMAT_VERSION = 19;

    /**
     * Only RESET, DISCONNECT and UNPAIR report false, matching their classes' isReadable
     * constants; any other ID, including unknown ones, is readable.
     */
    public static boolean isReadable(int subParamID) {
        boolean ret = true;

        switch (subParamID) {
        default:
            ret = true;
            break;

        case UAPI_CORE_PARAM_ID_RESET:
            ret = false;
            break;

        case UAPI_CORE_PARAM_ID_DISCONNECT:
            ret = false;
            break;

        case UAPI_CORE_PARAM_ID_UNPAIR:
            ret = false;
            break;
        }

        return ret;
    }

    /**
     * Mirrors the isWritable constants of the classes: the version, info, size, security, platform
     * and format IDs return false, while the polling, auto-poll, host memory and command IDs and
     * any unknown ID return true.
     */
    public static boolean isWritable(int subParamID) {
        boolean ret = true;

        switch (subParamID) {
        default:
            ret = true;
            break;

        case UAPI_CORE_PARAM_ID_VERSIONINFO:
            ret = false;
            break;

        case UAPI_CORE_PARAM_ID_PRODUCTINFO:
            ret = false;
            break;

        case UAPI_CORE_PARAM_ID_HW_INFO:
            ret = false;
            break;

        case UAPI_CORE_PARAM_ID_BOOTLOADER_VER_INFO:
            ret = false;
            break;

        case UAPI_CORE_PARAM_ID_MAX_PAYLOAD:
            ret = false;
            break;

        case UAPI_CORE_PARAM_ID_SECURED:
            ret = false;
            break;

        case UAPI_CORE_PARAM_ID_MTU_SIZE:
            ret = false;
            break;

        case UAPI_CORE_PARAM_ID_SEG1_VERSION:
            ret = false;
            break;

        case UAPI_CORE_PARAM_ID_SEG2_VERSION:
            ret = false;
            break;

        case UAPI_CORE_PARAM_ID_SEG3_VERSION:
            ret = false;
            break;

        case UAPI_CORE_PARAM_ID_PLATFORM_ID:
            ret = false;
            break;

        case UAPI_CORE_PARAM_ID_RTC_VERSION:
            ret = false;
            break;

        case UAPI_CORE_PARAM_ID_FORMAT_VERSION:
            ret = false;
            break;
        }

        return ret;
    }

	/**
	 * Selects the subclass whose byte[] constructor matches the ID and hands it the raw bytes
	 * unchanged.
	 */
	public static CoreParam createCoreParam(int subParamID, byte[] value) {
		CoreParam ret;

		switch (subParamID) {
		// Unrecognised IDs still produce a CoreParam, through the two-argument constructor that
		// passes no length bounds.
		default:
			ret = new CoreParam(subParamID, value);
			break;

		// Each case pairs an ID constant with the class whose constructor passes that same ID to
		// UapiParam.
		case UAPI_CORE_PARAM_ID_VERSIONINFO:
			ret = new VersionInfo(value);
			break;

		case UAPI_CORE_PARAM_ID_PRODUCTINFO:
			ret = new ProductInfo(value);
			break;

		case UAPI_CORE_PARAM_ID_POLLING_PERIOD:
			ret = new PollingPeriod(value);
			break;

		case UAPI_CORE_PARAM_ID_HW_INFO:
			ret = new HwInfo(value);
			break;

		case UAPI_CORE_PARAM_ID_AUTO_POLL_STATE:
			ret = new AutoPollState(value);
			break;

		case UAPI_CORE_PARAM_ID_BOOTLOADER_VER_INFO:
			ret = new BootloaderVersionInfo(value);
			break;

		case UAPI_CORE_PARAM_ID_MAX_PAYLOAD:
			ret = new MaxPayload(value);
			break;

		case UAPI_CORE_PARAM_ID_SECURED:
			ret = new Secured(value);
			break;

		case UAPI_CORE_PARAM_ID_MTU_SIZE:
			ret = new MtuSize(value);
			break;

		case UAPI_CORE_PARAM_ID_SEG1_VERSION:
			ret = new Segment1Version(value);
			break;

		case UAPI_CORE_PARAM_ID_SEG2_VERSION:
			ret = new Segment2Version(value);
			break;

		case UAPI_CORE_PARAM_ID_SEG3_VERSION:
			ret = new Segment3Version(value);
			break;

		case UAPI_CORE_PARAM_ID_RESET:
			ret = new Reset(value);
			break;

		case UAPI_CORE_PARAM_ID_DISCONNECT:
			ret = new Disconnect(value);
			break;

		case UAPI_CORE_PARAM_ID_UNPAIR:
			ret = new Unpair(value);
			break;

		case UAPI_CORE_PARAM_ID_PLATFORM_ID:
			ret = new PlatformId(value);
			break;

		case UAPI_CORE_PARAM_ID_RTC_VERSION:
			ret = new RTCVersion(value);
			break;

        case UAPI_CORE_PARAM_ID_HOST_MEM:
            ret = new HostMem(value);
            break;

		case UAPI_CORE_PARAM_ID_FORMAT_VERSION:
			ret = new FormatVersion(value);
			break;
		}

		return ret;
	}
    
    /**
     * Used by the nested classes to supply their length bounds along with the general-services
     * feature ID.
     */
    public CoreParam(int uapiSubParamID, int minLen, int maxLen, byte[] value) {
    	super(FeatureIdType.UAPIFeatureIDGeneralServices, uapiSubParamID, minLen, maxLen, value);
    }
    
    /**
     * Used for IDs without a dedicated subclass; no length bounds are passed.
     */
    public CoreParam(int uapiParamID, byte[] value) {
        super(FeatureIdType.UAPIFeatureIDGeneralServices, uapiParamID, value);
    }

}
