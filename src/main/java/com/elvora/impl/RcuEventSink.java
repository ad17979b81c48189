/*
 * Receives a ready connection with its matched RCU type config, and log messages by severity.
 */
package com.elvora.impl;

import com.elvora.uas.ICfgSupportedRcuType;

public interface RcuEventSink {
    void onDeviceReady(RcuBleConnection rcuConn, ICfgSupportedRcuType rcuConfigObj);
    void onInfo(String logMsg);
    void onWarning(String logMsg);
    void onError(String logMsg);
}
