/*
 * Runs a bound service that holds one GATT connection to a BLE device, enables indications on its
 * information characteristics, sends the authentication token and smart-access commands in parts,
 * and reassembles incoming responses. Clients call initialize, then connect. After the connection,
 * service discovery starts a chain of descriptor writes, and the last one sends the token.
 * Outgoing parts are kept per characteristic in sendingQueues and written one per write callback,
 * guarded by the sending flag. Incoming parts collect in receivingQueues until a part ends the
 * message, and every result reaches clients only as a broadcast intent.
 */
package com.zendavio.basebookingapp.smart_access_ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.zendavio.cocosoftrestapi.entities.SmartAccessData;
import com.zendavio.iboxx_ble.SmartAccessMessages;
import com.orhanobut.logger.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Service for managing connection and data communication with a GATT server hosted on a
 * given Bluetooth LE device.
 */
@RequiresApi(api = 18)
public class BluetoothLEService extends Service {
    private final static String TAG = "BluetoothLEService";

    public final static String ACTION_GATT_DISCONNECTED =
            "com.zendavio.iboxx_ble.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_CONNECTED =
            "com.zendavio.iboxx_ble.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED =
            "com.zendavio.iboxx_ble.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_TOKEN_SENT =
            "com.zendavio.iboxx_ble.ACTION_TOKEN_SENT";
    public final static String ACTION_SMART_ACCESS_COMMAND_SENT =
            "com.zendavio.iboxx_ble.ACTION_SMART_ACCESS_COMMAND_SENT";
    public final static String ACTION_NEW_TOKEN_RESPONSE_RECEIVED =
            "com.zendavio.iboxx_ble.ACTION_NEW_TOKEN_RESPONSE_RECEIVED";
    public final static String ACTION_NEW_SMART_ACCESS_RESPONSE_RECEIVED =
            "com.zendavio.iboxx_ble.ACTION_NEW_SMART_ACCESS_RESPONSE_RECEIVED";
    public final static String ACTION_READ_RSSI =
            "com.zendavio.iboxx_ble.ACTION_READ_RSSI";

    public final static String EXTRA_RSSI = "EXTRA_RSSI";
    public final static String EXTRA_VALUE = "value";

    /**
     * Standard Client Characteristic Configuration Descriptor UUID (0x2902); writing it makes the
     * remote side start sending indications.
     */
    private final static UUID CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();

    /**
     * Parts received so far per characteristic, kept between onCharacteristicChanged calls until a
     * part completes the message; replaced by connect and accessed under the service's lock.
     */
    HashMap<UUID, List<byte[]>> receivingQueues = new HashMap<>();
    /**
     * Parts still to be written per characteristic; trySendNextPart takes them from the front, one
     * per write callback.
     */
    HashMap<UUID, List<byte[]>> sendingQueues = new HashMap<>();
    /**
     * Last value read or indicated from the authentication characteristic; null until the device
     * sends one.
     */
    public byte[] challenge;
    /**
     * True while a multi-part write is in progress; any send request made meanwhile is dropped,
     * not queued. Volatile because isSending reads it without the lock.
     */
    private volatile boolean sending = false;

    private SmartAccessData bluetoothToken;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;

    /**
     * Joins the collected parts in arrival order before broadcasting.
     */
    private void onNewValueRead(UUID uuid, List<byte[]> valueParts) {
        byte[] value = BLETools.joinArrays(valueParts);
        broadcastNewValue(uuid, value);
    }

    /**
     * onCharacteristicChanged only passes the debug or smart-access response UUID, so the intent
     * always carries one of the two response actions, with the full payload as EXTRA_VALUE.
     */
    private void broadcastNewValue(UUID uuid, byte[] value) {
        log("broadcastNewValue: " + uuid.toString() + ": " + BLETools.toHexString(value) + ", length: " + value.length);

        Intent intent;
        String action = "";

        if (uuid.equals(BLEConstants.CAR_INFORMATION_DEBUG_UUID)) {
            action = ACTION_NEW_TOKEN_RESPONSE_RECEIVED;
        } else if (uuid.equals(BLEConstants.CAR_INFORMATION_SMART_ACCESS_RESPONSES_UUID)) {
            action = ACTION_NEW_SMART_ACCESS_RESPONSE_RECEIVED;
        }

        intent = new Intent(action);
        intent.putExtra(EXTRA_VALUE, value);
        sendBroadcast(intent);
    }

    public byte[] getChallenge() {
        return challenge;
    }

    /**
     * Runs only at the end of the descriptor-write chain, so the token goes out after all three
     * characteristics can deliver indications.
     */
    private void sendToken() {
        log("Start sending token");
        sendByteArrayToCharacteristic(BLEConstants.CAR_CONTROL_AUTHENTICATION_PHONE_UUID, bluetoothToken.getBase64DecodedToken());
    }

    /**
     * Lets clients check whether a new send would be dropped.
     */
    public boolean isSending() {
        return sending;
    }

    /**
     * Writes the serialized message to the command characteristic; does nothing if another send is
     * running, and completion is announced as ACTION_SMART_ACCESS_COMMAND_SENT after the last
     * part.
     */
    public void sendSmartAccessMessage(SmartAccessMessages.SmartAccessMessage message) {
        byte[] messageArray = message.toByteArray();
        sendByteArrayToCharacteristic(BLEConstants.CAR_CONTROL_SMART_ACCESS_COMMANDS_UUID, messageArray);
    }

    /**
     * Splits the payload with BLETools.divideArray, stores the parts for this characteristic and
     * writes the first; the rest follow from onCharacteristicWrite. The flag is set before the
     * first write because writeValue clears it on failure; set afterwards, a failure would leave
     * it stuck true.
     */
    private synchronized void sendByteArrayToCharacteristic(UUID characteristicUUID, byte[] byteArray) {
        if (sending) return;

        // Only the length is logged, the payload may be the authentication token
        log(characteristicUUID.toString() + ": " + byteArray.length + " bytes");
        List<byte[]> byteArrayList = BLETools.divideArray(byteArray);

        sending = true;

        sendingQueues.put(characteristicUUID, byteArrayList);
        trySendNextPart(characteristicUUID);
    }

    /**
     * Writes the next part, or, when none remain or no queue exists, announces completion and
     * clears the flag. Example: a payload split into 3 parts gives three writes, and the fourth
     * call, from the third write callback, broadcasts the ready action.
     */
    private synchronized void trySendNextPart(UUID characteristicUUID) {
        log(characteristicUUID.toString());

        List<byte[]> sendingList = sendingQueues.get(characteristicUUID);
        if (sendingList != null && !sendingList.isEmpty()) {
            byte[] valueToSend = sendingList.remove(0);
            writeValue(characteristicUUID, valueToSend);
        } else {
            broadcastWriteReady(characteristicUUID);
            sending = false;
        }
    }

    private void log(String message) {
        if (message == null) return;
        Logger.d(message);
    }

    /**
     * Only the token and command characteristics produce a broadcast; other UUIDs finish silently.
     */
    private void broadcastWriteReady(UUID characteristicUUID) {
        log(characteristicUUID.toString());
        if (BLEConstants.CAR_CONTROL_AUTHENTICATION_PHONE_UUID.equals(characteristicUUID)) {
            sendBroadcast(new Intent(ACTION_TOKEN_SENT));
        } else if (BLEConstants.CAR_CONTROL_SMART_ACCESS_COMMANDS_UUID.equals(characteristicUUID)) {
            sendBroadcast(new Intent(ACTION_SMART_ACCESS_COMMAND_SENT));
        }
    }

    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // On connect it broadcasts first and then starts discovery, whose boolean result is only
        // logged; results arrive in onServicesDiscovered. Both disconnected and disconnecting
        // states close the connection.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, "status: " + status + ", newState: " + newState);
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                broadcastUpdate(ACTION_GATT_CONNECTED);
                // Attempts to discover services after successful connection.
                Log.i(TAG, "Connected to " + gatt.getDevice().getName());
                Log.i(TAG, "Attempting to start service discovery for " + gatt.getDevice().getName() + ": " + gatt.discoverServices());

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || newState == BluetoothProfile.STATE_DISCONNECTING) {
                Log.i(TAG, "Disconnected from " + gatt.getDevice().getName());
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
                // Closes this connection, so a new connect() is needed to talk to the device
                // again. Errors on close are ignored.
                try {
                    gatt.close();
                } catch (Exception e) { }
            }
        }

        // Each finished descriptor write enables the next characteristic: authentication, then
        // debug, then smart-access responses, and the last sends the token. Waiting for this
        // callback keeps only one descriptor write pending, since Android GATT rejects a new
        // operation while one is outstanding.
        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (BLEConstants.CAR_INFORMATION_AUTHENTICATION_CAR_UUID.equals(descriptor.getCharacteristic().getUuid())) {
                setCharacteristicNotification(BLEConstants.CAR_INFORMATION_DEBUG_UUID, true);
            } else if (BLEConstants.CAR_INFORMATION_DEBUG_UUID.equals(descriptor.getCharacteristic().getUuid())) {
                setCharacteristicNotification(BLEConstants.CAR_INFORMATION_SMART_ACCESS_RESPONSES_UUID, true);
            } else if (BLEConstants.CAR_INFORMATION_SMART_ACCESS_RESPONSES_UUID.equals(descriptor.getCharacteristic().getUuid())) {
                sendToken();
            }
        }

        // The chain starts only after successful discovery, because getService finds services only
        // once discovery has completed; on failure nothing follows but the warning.
        @Override
        // New services discovered
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
                setCharacteristicNotification(BLEConstants.CAR_INFORMATION_AUTHENTICATION_CAR_UUID, true);
            } else {
                Log.w(TAG, "onServicesDiscovered for " + gatt.getDevice().getName() + " received: " + status);
            }
        }

        // Explicit reads of the authentication characteristic also replace challenge; other reads
        // are ignored.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            if (BLEConstants.CAR_INFORMATION_AUTHENTICATION_CAR_UUID.equals(characteristic.getUuid())) {
                challenge = characteristic.getValue();
            }
        }

        // An authentication value replaces challenge and stops there; debug and response values
        // are treated as message parts.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            UUID uuid = characteristic.getUuid();
            byte[] value = characteristic.getValue();

            if (BLEConstants.CAR_INFORMATION_AUTHENTICATION_CAR_UUID.equals(uuid)) {
                log("New challenge: " + BLETools.toHexString(value));
                challenge = value;
                return;
            }


            log("New value for " + uuid.toString() + ": " + BLETools.toHexString(value));

            if (BLEConstants.CAR_INFORMATION_DEBUG_UUID.equals(uuid)
                    || BLEConstants.CAR_INFORMATION_SMART_ACCESS_RESPONSES_UUID.equals(uuid)) {

                // The first two bytes, little-endian, hold a length field; 0 drops the part
                // without touching the queue. Example: bytes 0x1E 0x00 give 30.
                short messageLength = ByteBuffer.wrap(Arrays.copyOfRange(value, 0, 2)).order(
                        ByteOrder.LITTLE_ENDIAN).getShort(0);
                if (messageLength == 0x00) return;

                // The lock is the service itself, the same one taken by connect when it replaces
                // the maps and by the synchronized send methods.
                synchronized (BluetoothLEService.this) {
                    // Removing and later re-putting means a completed message leaves no entry, so
                    // the next part starts a fresh list.
                    List<byte[]> valueParts = receivingQueues.remove(uuid);
                    if (valueParts == null) valueParts = new ArrayList<>();
                    valueParts.add(value);
                    // A field of at most 18 ends the message: with 30 the part is queued, and a
                    // next part starting 0x0C 0x00 gives 12, so both are joined and broadcast.
                    // Fields of 0x8000 and above read as negative and also end it.
                    if (messageLength <= 18) {
                        onNewValueRead(uuid, valueParts);
                    } else {
                        receivingQueues.put(uuid, valueParts);
                    }
                }
            }
        }

        // Each finished write triggers the next part for that characteristic, which paces the
        // multi-part send; the status is only logged and does not stop the queue.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            Log.i(TAG, "onCharacteristicWrite(" + characteristic.getUuid().toString() + "), Status: " + status);
            trySendNextPart(characteristic.getUuid());
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            broadcastReadRemoteRssi(rssi);
        }
    };

    /**
     * Writes one part to a characteristic of the control service. Clearing sending when the
     * connection is missing or the write is rejected lets later sends start, since no write
     * callback will come to finish the sequence.
     */
    public void writeValue(UUID characteristicUUID, byte[] value) {
        log(characteristicUUID.toString() + ": " + value.length + " bytes");
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            sending = false;
            return;
        }
        final BluetoothGattCharacteristic characteristic =
                bluetoothGatt.getService(BLEConstants.CAR_CONTROL_SERVICE_UUID).getCharacteristic(characteristicUUID);

        characteristic.setValue(value);
        if (!bluetoothGatt.writeCharacteristic(characteristic)) sending = false;
    }

    protected void broadcastReadRemoteRssi(int rssi) {
        Intent intent = new Intent(ACTION_READ_RSSI);
        intent.putExtra(EXTRA_RSSI, rssi);
        sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * Class used for the client Binder.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
     */
    public class LocalBinder extends Binder {
        public BluetoothLEService getService() {
            return BluetoothLEService.this;
        }
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Returns the default result, so onRebind is not requested.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Disconnecting makes the GATT callback close the connection.
        try {
            bluetoothGatt.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onUnbind(intent);
    }

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    public boolean initialize() {
        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        // The manager is cached across calls, but the adapter is fetched again each time; connect
        // checks the adapter, so initialize must succeed first.
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * Resets both queues and the flag so leftovers of an earlier session cannot mix in, keeps the
     * token for sendToken, and closes any previous GATT object before opening a new one. Returns
     * true once the attempt starts, not when connected; the outcome arrives as
     * ACTION_GATT_CONNECTED or ACTION_GATT_DISCONNECTED.
     */
    public boolean connect(BluetoothDevice device, SmartAccessData bluetoothToken) {
        synchronized (this) {
            sendingQueues = new HashMap<>();
            receivingQueues = new HashMap<>();
            sending = false;
        }

        this.bluetoothToken = bluetoothToken;
        Log.d("connect", bluetoothToken.toString());
        if (bluetoothAdapter == null || device == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        if (bluetoothGatt != null) bluetoothGatt.close();
        // autoConnect false makes Android try one direct connection instead of waiting for the
        // device in the background.
        bluetoothGatt = device.connectGatt(this, false, mGattCallback);
        Log.d(TAG, "Trying to create a new connection with " + device.getName());
        return true;
    }

    /**
     * Enables the local callback for a characteristic of the information service and writes the
     * indication value to its configuration descriptor; that write drives onDescriptorWrite, so a
     * characteristic without the descriptor ends the chain there.
     */
    public void setCharacteristicNotification(UUID characteristicUUID, boolean enabled) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        Log.d(TAG, "Set notification for " + characteristicUUID.toString() + ": " + enabled);
        final BluetoothGattCharacteristic characteristic =
                bluetoothGatt.getService(BLEConstants.CAR_INFORMATION_SERVICE_UUID).getCharacteristic(characteristicUUID);

        bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CONFIG_DESCRIPTOR);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            bluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Only requests the disconnect; closing happens in onConnectionStateChange. Exceptions, such
     * as a null bluetoothGatt before any connect, are printed and swallowed.
     */
    public void disconnect() {
        try {
            bluetoothGatt.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
