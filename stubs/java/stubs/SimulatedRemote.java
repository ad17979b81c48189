/*
 * Stand-in for the BLE remote control (a device): a simulated remote on Robolectric's Bluetooth
 * shadows. It makes the phone ready for it (BLE feature, adapter on, permissions, a HID-host
 * profile proxy that names it), answers connectGatt with its services (Device Information,
 * the config's UUG service with UAPI-In and UAPI-Out, Battery, Immediate Alert), and answers each
 * frame written to UAPI-Out on UAPI-In from the state it keeps. The frame format it shares with
 * the native stand-in is written down in stubs/uapi/uapi.c.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimulatedRemote {
    public static final String NAME = "Remote";
    public static final String ADDRESS = "00:1A:7D:DA:71:13";
    /** The UUG service of the app's uas-config.xml. */
    public static final UUID UUG = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID UAPI_IN = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID UAPI_OUT = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final String[] DEVICE_INFO = {"Peldarel", "RC-100", "SN0001", "HW1.0", "FW2.1", "SW3.2"};

    /** A reply goes out one connection interval after the request. */
    static final long CONNECTION_INTERVAL_MS = 10;
    static final int F_OTA = 0x01, F_CONFIG = 0x02, F_QS = 0x13, F_AUDIO = 0x36, F_ERROR = 0x7F;
    static final int OTA_BEGIN = 0x01, OTA_DATA = 0x02, OTA_ACK = 0x03, OTA_CANCEL = 0x04, OTA_ACTIVATE = 0x05,
            OTA_STATUS = 0x06, OTA_ACTIVATE_FAILED = 12;
    static final int RAW_DATA = 0x02;
    static final int CFG_GET = 0x01;
    /** QuickSet requests and the reply code the remote answers each with. */
    static final int QS_START = 0x01, QS_END = 0x02, QS_WRITE = 0x03, QS_READ = 0x04, QS_DELETE = 0x05, QS_LIST = 0x06,
            QS_DISCOVER = 0x07, QS_STOP_DISCOVERY = 0x08, QS_CONFIG = 0x09, QS_KEY = 0x0A, QS_LEARN_IR = 0x0B,
            QS_CONFIG_STORE = 0x0C;
    static final int[][] QS_REPLIES = {{QS_START, 17}, {QS_END, 18}, {QS_WRITE, 5}, {QS_DELETE, 14},
            {QS_CONFIG, 4}, {QS_KEY, 22}, {QS_LEARN_IR, 23}, {QS_CONFIG_STORE, 24}};
    static final int QS_READ_REPLY = 12, QS_LIST_REPLY = 20, QS_DISCOVERED = 7, QS_DISCOVERY_DONE = 8;
    static final int ERROR_NO_RECORD = 2;
    /** The voice the remote sends after a start-audio request: 16-bit PCM, in notifications of 160 bytes. */
    public static final int VOICE_BYTES = 2400, VOICE_CHUNK = 160;
    public static final UUID VOICE_IN = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");

    public final Application app;
    public final BluetoothDevice device;
    public final List<BluetoothGattService> services = new ArrayList<>();
    /** The firmware image as the remote received it, in order. */
    public final ByteArrayOutputStream image = new ByteArrayOutputStream();
    public volatile int imageSize = -1;
    /** The firmware the remote runs, once an image it holds whole is activated. */
    public volatile byte[] firmware;
    /** The QuickSet key map activated last. */
    public volatile int activeKeyMap = -1;
    public volatile BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private final BluetoothGattCharacteristic uapiIn;
    private final BluetoothGattCharacteristic uapiOut;
    private final BluetoothGattCharacteristic battery;
    private final BluetoothGattCharacteristic alertLevel;
    /** The Immediate Alert levels written, in order. */
    public final List<Integer> alerts = new CopyOnWriteArrayList<>();
    private static final List<SimulatedRemote> REMOTES = new ArrayList<>();
    private final BluetoothGattCharacteristic voiceIn;
    /** Parameters by app id and param id, as set on the remote. */
    public final Map<Integer, byte[]> params = new ConcurrentHashMap<>();
    /** QuickSet records by id (bit 15 set: in RAM), as written to the remote. */
    public final Map<Integer, byte[]> records = new ConcurrentSkipListMap<>();
    /** The voice sent, and whether the remote answers a start-audio request (its microphone works). */
    public final ByteArrayOutputStream voice = new ByteArrayOutputStream();
    public volatile boolean answersAudio = true;
    private volatile boolean streaming;
    private final Handler handler;

    public SimulatedRemote(Application app, String name, String address, UUID uug, UUID in, UUID out) {
        this.app = app;
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);

        BluetoothGattService info = service("0000180a-0000-1000-8000-00805f9b34fb");
        String[] infoUuids = {"2a29", "2a24", "2a25", "2a27", "2a26", "2a28"};
        for (int i = 0; i < infoUuids.length; i++) {
            readable(info, "0000" + infoUuids[i] + "-0000-1000-8000-00805f9b34fb",
                    DEVICE_INFO[i].getBytes(StandardCharsets.UTF_8));
        }
        readable(info, "00002a23-0000-1000-8000-00805f9b34fb", new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        readable(info, "00002a50-0000-1000-8000-00805f9b34fb", new byte[] {1, 0x0d, 0, 0x34, 0x12, 0x00, 0x01});

        BluetoothGattService uugService = new BluetoothGattService(uug, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        uapiIn = notifying(uugService, in, 0);
        voiceIn = notifying(uugService, VOICE_IN, 0);
        uapiOut = new BluetoothGattCharacteristic(out,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        uugService.addCharacteristic(uapiOut);
        services.add(uugService);

        BluetoothGattService battery = service("0000180f-0000-1000-8000-00805f9b34fb");
        this.battery = notifying(battery, UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"), 0);
        this.battery.setValue(new byte[] {80});
        BluetoothGattService alert = service("00001802-0000-1000-8000-00805f9b34fb");
        alertLevel = new BluetoothGattCharacteristic(UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        alert.addCharacteristic(alertLevel);

        HandlerThread thread = new HandlerThread("SimulatedRemote");
        thread.start();
        handler = new Handler(thread.getLooper());
        shadowOf(device).setGattConnectionInterceptor(this::onConnectGatt);
    }

    /** The remote of the app's config, made ready before the library starts. */
    public static SimulatedRemote present(Application app) {
        return new SimulatedRemote(app, NAME, ADDRESS, UUG, UAPI_IN, UAPI_OUT).announce();
    }

    /** The phone as the library needs it: BLE, adapter on, permissions, and a HID-host proxy listing the announced remotes. */
    public static void phone(Application app) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        REMOTES.clear();
        shadowOf(adapter).setProfileProxy(4, new BluetoothProfile() {
            @Override
            public List<BluetoothDevice> getConnectedDevices() {
                // A remote counts as connected to the HID host as soon as it is bonded, even with
                // no link up. The platform's HID-host profile lists only devices whose connection
                // state is connected.
                List<BluetoothDevice> connected = new ArrayList<>();
                for (SimulatedRemote r : REMOTES) {
                    if (r.device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        connected.add(r.device);
                    }
                }
                return connected;
            }

            @Override
            public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
                // The states argument is ignored, so every bonded remote is returned whatever
                // states are asked for. The platform's BluetoothProfile returns only devices in
                // one of the given states.
                return getConnectedDevices();
            }

            public BluetoothAdapter getAdapter() {
                return adapter;
            }

            public void onServiceConnected(android.os.IBinder service) {
            }

            public void onServiceDisconnected() {
            }

            @Override
            public int getConnectionState(BluetoothDevice d) {
                return getConnectedDevices().contains(d) ? STATE_CONNECTED : STATE_DISCONNECTED;
            }
        });
    }

    /** Bonded and connected as a HID device: the library finds it when it starts. */
    public SimulatedRemote announce() {
        phone(app);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        REMOTES.add(this);
        return this;
    }

    /** Not bonded, advertising: found by a scan. */
    public SimulatedRemote advertise() {
        REMOTES.add(this);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, null, -50, 0L));
        return this;
    }

    static SimulatedRemote of(BluetoothDevice d) {
        for (SimulatedRemote r : REMOTES) {
            if (r.device.equals(d)) {
                return r;
            }
        }
        return null;
    }

    /** The phone asked to bond: the bond broadcasts as the stack sends them. */
    void bond() {
        // Both bond broadcasts go out inside the createBond call, with no pairing step between
        // them. The platform's createBond only starts bonding and reports the state changes later.
        bondState(BluetoothDevice.BOND_BONDING);
        bondState(BluetoothDevice.BOND_BONDED);
    }

    private void bondState(int state) {
        shadowOf(device).setBondState(state);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
    }

    /** A new battery level, notified to the phone. */
    public void setBattery(int level) {
        notifyPhone(battery, new byte[] {(byte) level});
    }

    /** A service beyond the standard ones, with one characteristic that can be read, written and notified. */
    public BluetoothGattCharacteristic addService(UUID service, UUID characteristic) {
        BluetoothGattService s = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        services.add(s);
        return notifying(s, characteristic, BluetoothGattCharacteristic.PROPERTY_WRITE);
    }

    /** The link drops: the ACL_DISCONNECTED broadcast and the GATT disconnection. */
    public void disconnect() {
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(device.getAddress());
        }
    }

    private BluetoothGattService service(String uuid) {
        BluetoothGattService s = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        services.add(s);
        return s;
    }

    private static void readable(BluetoothGattService s, String uuid, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        c.setValue(value);
        s.addCharacteristic(c);
    }

    private static BluetoothGattCharacteristic notifying(BluetoothGattService s, UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY | properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattDescriptor d = new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        d.setValue(new byte[] {0, 0});
        c.addDescriptor(d);
        s.addCharacteristic(c);
        return c;
    }

    /** Runs inside connectGatt: the remote's services, its answers to writes, then the link comes up. */
    private void onConnectGatt(BluetoothGatt g) {
        gatt = g;
        appCallback = shadowOf(g).getGattCallback();
        for (BluetoothGattService s : services) {
            shadowOf(g).addDiscoverableService(s);
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    shadowOf(g).allowCharacteristicNotification(c);
                }
            }
        }
        shadowOf(g).setGattCallback(new Forwarder());
        handler.postDelayed(() -> shadowOf(g).notifyConnection(device.getAddress()), 100);
    }

    /** Sends a frame on UAPI-In: [length][feature][command][0][0][payload]. */
    void reply(int feature, int command, byte[] payload) {
        byte[] frame = new byte[payload.length + 5];
        frame[0] = (byte) (payload.length + 4);
        frame[1] = (byte) feature;
        frame[2] = (byte) command;
        System.arraycopy(payload, 0, frame, 5, payload.length);
        notifyPhone(uapiIn, frame);
    }

    /** A notification of the characteristic's new value, one connection interval from now. */
    public void notifyPhone(BluetoothGattCharacteristic c, byte[] value) {
        handler.postDelayed(() -> {
            synchronized (c) {
                c.setValue(value);
                appCallback.onCharacteristicChanged(gatt, c);
            }
        }, CONNECTION_INTERVAL_MS);
    }

    /** One frame written to UAPI-Out. */
    void onUapiOut(byte[] frame) {
        if (frame == null || frame.length < 5 || (frame[0] & 0xff) != frame.length - 1) {
            return;
        }
        int feature = frame[1] & 0xff, command = frame[2] & 0xff;
        byte[] payload = Arrays.copyOfRange(frame, 5, frame.length);
        if (feature == 0 && command == RAW_DATA && payload.length >= 4 && payload[0] == 0x73 && payload[1] == 0x09) {
            activeKeyMap = (payload[2] & 0xff) | (payload[3] & 0xff) << 8;   // QuickSet key-map activation
        } else if (feature == F_OTA) {
            onOta(command, payload);
        } else if (feature == F_CONFIG && payload.length >= 2) {
            int key = (payload[0] & 0xff) << 8 | (payload[1] & 0xff);
            if (command == CFG_GET) {
                byte[] value = params.getOrDefault(key, new byte[0]);
                byte[] reply = new byte[value.length + 2];
                reply[0] = payload[0];
                reply[1] = payload[1];
                System.arraycopy(value, 0, reply, 2, value.length);
                reply(F_CONFIG, CFG_GET, reply);
            } else {
                params.put(key, Arrays.copyOfRange(payload, 2, payload.length));
            }
        } else if (feature == F_QS) {
            onQuickSet(command, payload);
        } else if (feature == F_AUDIO) {
            onAudio(command, payload);
        }
    }

    private void onQuickSet(int command, byte[] payload) {
        int id = payload.length >= 2 ? (payload[0] & 0xff) | (payload[1] & 0xff) << 8 : -1;
        if (command == QS_WRITE && id >= 0) {
            records.put(id, Arrays.copyOfRange(payload, 2, payload.length));
        } else if (command == QS_DELETE && id == 0) {
            records.clear();
        } else if (command == QS_DELETE && id > 0) {
            records.remove(id);
        } else if (command == QS_READ && id >= 0) {
            byte[] record = records.get(id);
            if (record == null) {
                reply(F_ERROR, ERROR_NO_RECORD, new byte[] {F_QS, payload[0], payload[1]});
            } else {
                byte[] reply = Arrays.copyOf(payload, 2 + record.length);
                System.arraycopy(record, 0, reply, 2, record.length);
                reply(F_QS, QS_READ_REPLY, reply);
            }
            return;
        } else if (command == QS_LIST) {
            byte[] reply = new byte[1 + 2 * records.size()];
            reply[0] = (byte) records.size();
            int i = 1;
            for (int r : records.keySet()) {
                reply[i++] = (byte) r;
                reply[i++] = (byte) (r >> 8);
            }
            reply(F_QS, QS_LIST_REPLY, reply);
            return;
        } else if (command == QS_DISCOVER) {
            reply(F_QS, QS_DISCOVERED, new byte[] {0x01, 0x23});   // one device answers the discovery
            return;
        } else if (command == QS_STOP_DISCOVERY) {
            reply(F_QS, QS_DISCOVERY_DONE, new byte[0]);
            return;
        }
        for (int[] r : QS_REPLIES) {
            if (r[0] == command) {
                reply(F_QS, r[1], command == QS_WRITE || command == QS_DELETE ? Arrays.copyOf(payload, 2) : payload);
            }
        }
    }

    private void onAudio(int command, byte[] payload) {
        if (command == 0x00 && answersAudio) {
            reply(F_AUDIO, 0x00, payload);
            streaming = true;
            for (int offset = 0; offset < VOICE_BYTES; offset += VOICE_CHUNK) {
                byte[] chunk = new byte[VOICE_CHUNK];
                for (int i = 0; i < VOICE_CHUNK; i += 2) {
                    int sample = (offset + i) * 13;
                    chunk[i] = (byte) sample;
                    chunk[i + 1] = (byte) (sample >> 8);
                }
                handler.postDelayed(() -> {
                    if (streaming) {
                        voice.write(chunk, 0, chunk.length);
                        notifyPhone(voiceIn, chunk);
                    }
                }, 2 * CONNECTION_INTERVAL_MS * (offset / VOICE_CHUNK + 1));
            }
        } else if (command == 0x04) {
            streaming = false;
        }
    }

    private void onOta(int command, byte[] payload) {
        if (command == OTA_BEGIN) {
            image.reset();
            imageSize = u32(payload, 0);
        } else if (command == OTA_DATA && imageSize >= 0) {
            int offset = u32(payload, 0);
            int count = payload.length - 4;
            if (offset == image.size()) {
                image.write(payload, 4, count);
            }
            reply(F_OTA, OTA_ACK, new byte[] {payload[0], payload[1], payload[2], payload[3], (byte) count, (byte) (count >> 8)});
        } else if (command == OTA_CANCEL) {
            imageSize = -1;
            image.reset();
        } else if (command == OTA_ACTIVATE && imageSize >= 0 && image.size() == imageSize) {
            firmware = image.toByteArray();
        } else if (command == OTA_ACTIVATE) {
            reply(F_OTA, OTA_STATUS, new byte[] {OTA_ACTIVATE_FAILED});
        }
    }

    static int u32(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
    }

    /** The app's GATT callback, with the remote answering what is written to it. */
    private class Forwarder extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            appCallback.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            appCallback.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            appCallback.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue();
            appCallback.onCharacteristicWrite(g, c, status);
            if (c == uapiOut) {
                handler.post(() -> onUapiOut(value));
            } else if (c == alertLevel) {
                alerts.add(value[0] & 0xff);
            } else if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                notifyPhone(c, value);   // an extra service's characteristic tells its new value back
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            appCallback.onDescriptorRead(g, d, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            appCallback.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            appCallback.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            appCallback.onReadRemoteRssi(g, rssi, status);
        }
    }
}
