/*
 * Turns voice recognition on or off and selects which RCU it uses.
 */
package com.elvora.uas;

public interface IVoiceRecognitionController {

	boolean enableVoiceRecog(boolean enable);

	boolean setVoiceRecogRcu(IRcu rcu);
}
