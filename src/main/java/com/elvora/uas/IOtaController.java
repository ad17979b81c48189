package com.elvora.uas;

public interface IOtaController {

	/**
	 * Overloads differ by forceUpdate, an XML description of the image, and backgroundMode; the
	 * shorter forms leave out the optional arguments.
	 */
	public boolean updateFirmware(IOtaCallback callback, boolean forceUpdate, byte[] firmware);

	public boolean updateFirmware(IOtaCallback callback, boolean forceUpdate, byte[] firmware, boolean backgroundMode);

	public boolean updateFirmware(IOtaCallback callback, boolean forceUpdate, byte[] firmware, byte[] xmlInfo);

	public boolean updateFirmware(IOtaCallback callback, boolean forceUpdate, byte[] firmware, byte[] xmlInfo, boolean backgroundMode);

	public boolean updateFirmware(IOtaCallback callback, byte[] firmware);

	public boolean updateFirmware(IOtaCallback callback, byte[] firmware, boolean backgroundMode);

	public boolean updateFirmware(IOtaCallback callback, byte[] firmware, byte[] xmlInfo);

	public boolean updateFirmware(IOtaCallback callback, byte[] firmware, byte[] xmlInfo, boolean backgroundMode);

	public boolean cancelFirmwareUpdate();

	/*
	 * Request to activate the new firmware.
	 */
	public boolean otaActivationRequest();

	public void    discardFirmwareImage();
}
