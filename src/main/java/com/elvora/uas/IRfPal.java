/*
 * RF-side RCU registry: it lists remotes and looks them up by ID or address, starts and ends RF
 * sessions by ID, sets a default remote, takes a message handler, and accepts raw messages through
 * handleRfMessage.
 */
package com.elvora.uas;

import java.util.List;

public interface IRfPal {

boolean   	registerRfMessageHandler(IRfMessageHandler h);
List<IRfRcu> getRcuList();
IRfRcu       getRcuForId(int id);
IRfRcu       getRcuForAddress(String address);
boolean     startRfSessionForRcu(int id);
boolean 	 endRfSessionForRcu(int id);
boolean      setDefaultRcu(int id);
boolean		 handleRfMessage(byte[] message);
}
