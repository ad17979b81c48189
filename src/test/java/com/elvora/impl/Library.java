/*
 * Builds the XML config a test starts the library with, and starts the library the way its callers
 * do. config places one supported_rcu named Remote in the document and splices the test's filter
 * and feature fragments into it. start uses the name filter and waits six before returning, so the
 * remote is connected by then. rcu then looks that remote up by its address.
 */
package com.elvora.impl;

import com.elvora.uas.IRcu;
import com.elvora.uas.IUas;
import com.elvora.uas.UasInstance;

import java.nio.charset.StandardCharsets;

import org.robolectric.RuntimeEnvironment;

import stubs.Page;
import stubs.SimulatedRemote;

/** The library started as its callers start it, with a config of the features a test needs. */
final class Library {
    /**
     * Exact-match filter on the name Remote; it is spliced into the filters element by config.
     */
    static final String BY_NAME = "<rcu_names><exact_match><name value=\"Remote\"/></exact_match></rcu_names>";

    private Library() {
    }

    /**
     * Both fragments are concatenated into the XML unchanged, so each must be well-formed or
     * empty. The att_mtu size of 185 is the value RcuManagerTest reads back through getAttMtu.
     */
    static byte[] config(String filters, String features) {
        return ("<?xml version=\"1.0\" encoding=\"utf-8\"?><config version=\"2\">"
                + "<uas_config version=\"7\" name=\"Test\"/><extra_config><build>42</build></extra_config>"
                + "<connection_manager_config><ble_connection_manager enabled=\"true\"/></connection_manager_config>"
                + "<supported_rcus><supported_rcu name=\"Remote\"><filters>" + filters + "</filters><connection_params>"
                + "<protocol type=\"uapi_ble_uug\" uuid=\"" + SimulatedRemote.UUG + "\">"
                + "<ble_params><att_mtu exchange=\"true\" size=\"185\"/></ble_params><uapi_in uuid=\"" + SimulatedRemote.UAPI_IN + "\"/>"
                + "<uapi_out uuid=\"" + SimulatedRemote.UAPI_OUT + "\"/><voice_in uuid=\"" + SimulatedRemote.VOICE_IN + "\"/>"
                + "</protocol></connection_params><supported_features>" + features + "</supported_features>"
                + "</supported_rcu></supported_rcus></config>").getBytes(StandardCharsets.UTF_8);
    }

    /** The library over an announced remote, once the remote is connected. */
    static IUas start(String features) throws InterruptedException {
        // The six-step wait before returning is what lets callers use rcu right away.
        IUas uas = UasInstance.getIUasInstance(RuntimeEnvironment.getApplication(), config(BY_NAME, features));
        Page.pass(6);
        return uas;
    }

    static IRcu rcu(IUas uas) {
        return uas.getRcuManager().getIRcuForAddress(SimulatedRemote.ADDRESS);
    }
}
