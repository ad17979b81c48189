/*
 * Empty interface that declares no methods.
 */
package com.elvora.uas;

public interface IRapiMessenger {

}
