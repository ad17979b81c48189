/*
 * An RF remote's ID, its address, its connection state and its default flag.
 */
package com.elvora.uas;

public interface IRfRcu {
boolean isConnected();

String getAddress();

boolean isDefault();

int	   getId();
}
