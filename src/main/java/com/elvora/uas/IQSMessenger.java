/*
 * Messages sent to the remote for QS work: reading, writing and deleting records in RAM or NVM,
 * starting and ending sessions, sending configuration, learning IR, running discovery and
 * activating a key map. Each call returns a boolean. A setup session takes an ISetupMsgHandler,
 * whose methods carry replies, errors and config parameter messages.
 */
package com.elvora.uas;

public interface IQSMessenger {

	/**
	 * These record calls address a record by its integer ID, and the RAM and NVM variants target
	 * the two stores separately.
	 */
	public boolean 	readRecordFromRAM(int recordID);
	public boolean 	writeRecord2RAM(int recordID, byte[] recordData);
	public boolean 	readRecordFromNVM(int recordID);
	public boolean 	writeRecord2NVM(int recordID, byte[] recordData);
	public boolean 	deleteRecordFromRAM(int recordID);
	public boolean 	deleteRecordFromNVM(int recordID);
	public boolean 	deleteAllRecords();
	@Deprecated
	public boolean 	deleteRecord(byte[] record);
	public boolean 	listAllRecords();
	@Deprecated
	public boolean 	readRecord(byte[] record);
	@Deprecated
	public boolean 	writeRecord(byte[] record);
	public boolean 	sendStartSession();
	public boolean 	sendEndSession();
	@Deprecated
	public boolean 	sendKeyCommand(byte[] record);
	public boolean 	requestConfigStore(byte[] storeCommand);
	public boolean 	triggerMapRequest(byte[] triggerMapCommand);
	public boolean 	sendLearnIRMsg(int irMode);
	@Deprecated
	public boolean 	setRemoteQsConfigDataToRAM( byte qsConfigReg, byte[] qsConfigData );
	@Deprecated
	public boolean 	setRemoteQsConfigDataToNVM( byte qsConfigReg, byte[] qsConfigData );
	@Deprecated
	public boolean 	getRemoteQsConfigData( byte qsConfigReg );
	public boolean 	setConfig( byte[] qsConfigDataArray );
	public boolean 	getRemoteParam();
	public boolean 	getRemoteStatus();
	/**
	 * The start and end calls take the same handler type, so one handler can serve the whole setup
	 * session.
	 */
	public boolean 	startRcuSessionForSetup(ISetupMsgHandler cb) ;
	public boolean 	endRcuSessionForSetup(ISetupMsgHandler cb);
	public boolean 	setConfigRfPalEnc();
	public boolean 	startDiscovery(byte []data);
	public boolean 	stopDiscovery();
	public boolean 	activateKeyMap(int keyMap);
}
