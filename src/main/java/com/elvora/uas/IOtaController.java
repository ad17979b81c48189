package com.elvora.uas;

public interface IOtaController {

	/**
	 * Overloads differ by backup flag, one or two images, and cleanStatus; the shorter forms leave
	 * out the optional arguments.
	 */
	public boolean updateFirmware(IOtaCallback ota, boolean isBackup, byte[] img);

	public boolean updateFirmware(IOtaCallback ota, boolean isBackup, byte[] img, boolean cleanStatus);

	public boolean updateFirmware(IOtaCallback ota, boolean isBackup, byte[] img1, byte[] img2);

	public boolean updateFirmware(IOtaCallback ota, boolean isBackup, byte[] img1, byte[] img2, boolean cleanStatus);

	public boolean updateFirmware(IOtaCallback ota, byte[] img);

	public boolean updateFirmware(IOtaCallback ota, byte[] img, boolean cleanStatus);

	public boolean updateFirmware(IOtaCallback ota, byte[] img1, byte[] img2);

	public boolean updateFirmware(IOtaCallback ota, byte[] img1, byte[] img2, boolean cleanStatus);

	public boolean cancelFirmwareUpdate();

	/*
	 * Request to activate the new firmware.
	 */
	public boolean otaActivationRequest();

	public void    discardFirmwareImage();
}
