/*
 * Receives libuapi feature data and errors, with one callback method for each.
 */
package com.elvora.impl;

import com.elvora.libuapi.UapiErrorType;
import com.elvora.libuapi.UapiFeatureDataType;

public interface UapiEventListener {
    public void onFeatureData(UapiFeatureDataType data);
    public void onError(UapiErrorType err);
}
