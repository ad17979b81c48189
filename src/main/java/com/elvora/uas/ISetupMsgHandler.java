/*
 * Handler for a setup session: it receives QS replies, error messages with their source ID, QS
 * config parameters, and the kicked event.
 */
package com.elvora.uas;

import com.elvora.libuapi.QuicksetParam;

public interface ISetupMsgHandler {

	void onQsReply(byte[] qsReplyDataArray);

	void onErrorMsg(int errorMsgSourceID, byte[] errorData);

	void onQsConfigParamMsg(QuicksetParam configPar);

	void onKicked();
}
