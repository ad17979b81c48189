/*
 * Lists the protocol's error codes in two forms. Enum constants each carry their code narrowed to
 * a byte, read through getByte. Int constants repeat every enum value under a UAPI_ prefix and add
 * protocol-specific codes for parameters, files, storage and over-the-air updates. The added codes
 * take numbers the errno-style set leaves free, so no two int constants share a value.
 */
package com.elvora.libuapi;

//Not Deprecated
public enum UapiErrorCode {
	/**
	 * Each enum constant matches the UAPI_-prefixed int constant of the same name, for example
	 * EINVAL(22) and UAPI_EINVAL = 0x0016.
	 */
	@Deprecated
	SUCESS(0),
	@Deprecated
	EPERM(1),
	@Deprecated
	ESRCH(3),
	@Deprecated
	E2BIG(7),
	@Deprecated
	ENOEXEC(8),
	@Deprecated
	EAGAIN(11),
	@Deprecated
	ENOMEM(12),
	@Deprecated
	EACCES(13),
	@Deprecated
	EFAULT(14),
	@Deprecated
	EBUSY(16),
	@Deprecated
	EEXIST(17),
	@Deprecated
	ENODEV(19),
	@Deprecated
	EINVAL(22),
	@Deprecated
	ENOSPC(28),
	@Deprecated
	ENAMETOOLONG(36),
	@Deprecated
	ENOSYS(38),
	@Deprecated
	ENOMSG(42),
	@Deprecated
	EBADRQC(56),
	@Deprecated
	ENODATA(61),
	@Deprecated
	ETIME(62),
	@Deprecated
	ECOMM(70),
	@Deprecated
	EPROTO(71),
	@Deprecated
	EBADMSG(74),
	@Deprecated
	EOVERFLOW(75),
	@Deprecated
	EILSEQ(84),
	@Deprecated
	EMSGSIZE(90),
	@Deprecated
	ENOPROTOOPT(92),
	@Deprecated
	EPROTONOSUPPORT(93),
	@Deprecated
	EPFNOSUPPORT(96),
	@Deprecated
	ENETDOWN(100),
	@Deprecated
	ENETUNREACH(101),
	@Deprecated
	ENETRESET(102),
	@Deprecated
	ECONNRESET(104),
	@Deprecated
	ENOBUFS(105),
	@Deprecated
	ETIMEDOUT(110),
	@Deprecated
	ECONNREFUSED(111),
	@Deprecated
	EHOSTDOWN(112);

	private byte byteCode;

	UapiErrorCode(int code) {
		// The cast keeps every listed code unchanged, because the largest, 112, is below 128. A
		// code of 128 or more would come back negative from getByte.
		byteCode = (byte) code;
	}

	public byte getByte() {
		return byteCode;
	}

	/**
	 * The same errno-style values as the enum, written in hex.
	 */
	public static final int UAPI_SUCCESS = 0x0;
	public static final int UAPI_EPERM = 0x0001;
	public static final int UAPI_ESRCH = 0x0003;
	public static final int UAPI_E2BIG = 0x0007;
	public static final int UAPI_ENOEXEC = 0x0008;
	public static final int UAPI_EAGAIN = 0x000B;
	public static final int UAPI_ENOMEM = 0x000C;
	public static final int UAPI_EACCES = 0x000D;
	public static final int UAPI_EFAULT = 0x000E;
	public static final int UAPI_EBUSY = 0x0010;
	public static final int UAPI_EEXIST = 0x0011;
	public static final int UAPI_ENODEV = 0x0013;
	public static final int UAPI_EINVAL = 0x0016;
	public static final int UAPI_ENOSPC = 0x001C;
	public static final int UAPI_ENAMETOOLONG = 0x0024;
	public static final int UAPI_ENOSYS = 0x0026;
	public static final int UAPI_ENOMSG = 0x002A;
	public static final int UAPI_EBADRQC = 0x0038;
	public static final int UAPI_ENODATA = 0x003D;
	public static final int UAPI_ETIME = 0x003E;
	public static final int UAPI_ECOMM = 0x0046;
	public static final int UAPI_EPROTO = 0x0047;
	public static final int UAPI_EBADMSG = 0x004A;
	public static final int UAPI_EOVERFLOW = 0x004B;
	public static final int UAPI_EILSEQ = 0x0054;
	public static final int UAPI_EMSGSIZE = 0x005A;
	public static final int UAPI_ENOPROTOOPT = 0x005C;
	public static final int UAPI_EPROTONOSUPPORT = 0x005D;
	public static final int UAPI_EPFNOSUPPORT = 0x0060;
	public static final int UAPI_ENETDOWN = 0x0064;
	public static final int UAPI_ENETUNREACH = 0x0065;
	public static final int UAPI_ENETRESET = 0x0066;
	public static final int UAPI_ECONNRESET = 0x0068;
	public static final int UAPI_ENOBUFS = 0x0069;
	public static final int UAPI_ETIMEDOUT = 0x006E;
	public static final int UAPI_ECONNREFUSED = 0x006F;
	public static final int UAPI_EHOSTDOWN = 0x0070;

	/**
	 * These fill gaps in the errno numbering: 0x0002 and 0x0004 sit around ESRCH (3), 0x000F
	 * between EFAULT and EBUSY, and 0x0012 and 0x0014 around ENODEV (0x13).
	 */
	public static final int UAPI_INVALID_FEATURE = 0x0002;
	public static final int UAPI_INVALID_PARAMETER = 0x0004;
	public static final int UAPI_OUT_OF_MEMORY = 0x0005;
	public static final int UAPI_NOT_NULL = 0x0006;
	public static final int UAPI_EMPTY_PARAMETER_LIST = 0x000F;
	public static final int UAPI_ATTRIBUTE_NOT_FOUND = 0x0012;
	public static final int UAPI_INVALID_PARAMETER_VALUE = 0x0014;

	/**
	 * 0x55 follows EILSEQ (0x54), 0x57 to 0x59 precede EMSGSIZE (0x5A), and 0x09 and 0x0A sit
	 * between ENOEXEC and EAGAIN.
	 */
	public static final int UAPI_FAILURE = 0x0055;
	public static final int UAPI_XMP1_BAD_CHECKSUM = 0x0057;
	public static final int UAPI_UNSUPPORTED_NIF = 0x0058;
	public static final int UAPI_FILE_ERROR = 0x0059;
	public static final int UAPI_INVALID_OPCODE = 0x0009;
	public static final int UAPI_INVALID_INDEX = 0x000A;

	/**
	 * Storage and over-the-air codes fill 0x71 to 0x7E, directly above EHOSTDOWN (0x70), and stay
	 * below 0x80 so they still fit a signed byte.
	 */
	public static final int UAPI_OTA_IN_PROGRESS = 0x0077;
	public static final int UAPI_OTA_FILE_EXISTS = 0x0078;
	public static final int UAPI_FILE_OPEN_ERROR = 0x0079;
	public static final int UAPI_FILE_CRC_ERROR = 0x007A;
	public static final int UAPI_INVALID_REMOTE = 0x0075;
	public static final int UAPI_VERSION_NOT_SUPPORTED = 0x0076;
	public static final int UAPI_STORAGE_FULL = 0x0074;
	public static final int UAPI_STORAGE_BAD_CHECKSUM = 0x0072;
	public static final int UAPI_STORAGE_FILE_NOT_FOUND = 0x0071;
	public static final int UAPI_STORAGE_OFFSET_MISMATCH = 0x0073;
	public static final int UAPI_OTA_BKGD_MODE_NOT_SUPPORTED = 0x007C;
	public static final int UAPI_OTA_NOT_IN_PROGRESS = 0x007B;
	public static final int UAPI_OTA_BKGD_MODE_NOT_ENABLED = 0x007D;
	public static final int UAPI_OTA_BKGD_MODE_IN_PROGRESS = 0x007E;

}
