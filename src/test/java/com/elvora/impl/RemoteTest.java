package com.elvora.impl;

import com.elvora.uas.IUas;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import stubs.SimulatedRemote;

/** A test of the library over the simulated remote: the remote is present before each test, the library closes after it. */
public abstract class RemoteTest {
    protected SimulatedRemote remote;
    protected IUas uas;

    @Before
    public void present() {
        remote = SimulatedRemote.present(RuntimeEnvironment.getApplication());
    }

    @After
    public void close() {
        uas.close();
    }
}
