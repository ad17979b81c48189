/*
 * Stand-in for the Bluetooth stack's bonding: a createBond() for a simulated remote is answered by
 * that remote with the bond broadcasts. Registered for every Robolectric run in
 * robolectric.properties.
 */
package stubs;

import android.bluetooth.BluetoothDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class ShadowRemoteDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice device;

    @Implementation
    @Override
    protected boolean createBond() {
        SimulatedRemote remote = SimulatedRemote.of(device);
        if (remote == null) {
            return super.createBond();
        }
        remote.bond();
        return true;
    }
}
