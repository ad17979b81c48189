/*
 * Root entry point that gives access to the RCU manager, connection managers by type, voice
 * recognition, the RF layer, the configuration and log control, plus close.
 */
package com.elvora.uas;

public interface IUas {

	IRcuManager				getRcuManager();

	IConnectionManager      getConnectionManager(IConnectionManager.ConnectionManagerType type);

	IVoiceRecognitionController    getVoiceRecogController();

	IRfPal                  getRfPal();

	IConfigProvider			getConfigProvider();

	void					close();

	IUasLogControl			getLogControl();
}
