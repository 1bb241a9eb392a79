/*
 * STAND-IN for the vehicle box of smart access (the "iBoxx"), a device that can't be had here.
 * It plays the box's side of the Bluetooth LE session through Robolectric's Bluetooth shadows:
 * it advertises a local name holding the reservation's qnr, offers the car information and car
 * control GATT services, reassembles the phone's framed writes, checks the token, sends a
 * challenge, verifies the HMAC-SHA1 signature of each command with the reservation's session key
 * and answers with a framed SmartAccessResponseHeader. It keeps whether a trip is running, from
 * the start on as the reservation's usage state says.
 * Test code only (stubs/device/java is a test source root).
 */
package com.zendavio.stubdevice;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.zendavio.basebookingapp.smart_access_ble.BLEConstants;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.entities.SmartAccessData;
import com.zendavio.cocosoftrestapi.enums.UsageStateType;
import com.zendavio.iboxx_ble.SmartAccessMessages;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SmartAccessBox {

    private static final UUID CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int PAYLOAD_PER_PACKET = 18;

    private final String name;
    private final byte[] token;
    private final byte[] sessionKey;
    private final float latitude;
    private final float longitude;
    private final BluetoothDevice device;
    private final Handler radio = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();

    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    private final Map<UUID, ByteArrayOutputStream> incoming = new HashMap<>();
    private boolean authenticated;
    private byte[] challenge;
    private int tripStart;
    private int commandsAnswered;

    /**
     * The box of the reservation as the app got it: it advertises the qnr, expects the token, checks with the
     * session key, and runs a trip (begun at the reservation's start) when the reservation is in use or paused.
     */
    public SmartAccessBox(Reservation reservation, float latitude, float longitude) {
        SmartAccessData data = reservation.getSmartAccess();
        this.name = data.getQnr();
        this.token = data.getBase64DecodedToken();
        this.sessionKey = data.getBase64DecodedSessionKey();
        UsageStateType usage = reservation.getUsageState();
        if (usage == UsageStateType.CurrentlyInUse || usage == UsageStateType.CurrentlyInUseAndDelayed
                || usage == UsageStateType.CurrentlyNotUsedButHasAlreadyBeenUsedBefore) {
            tripStart = (int) (reservation.getFrom().getTime() / 1000);
        }
        this.latitude = latitude;
        this.longitude = longitude;
        device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:03");
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onPhoneConnecting);
    }

    /**
     * Sends one advertisement to every running LE scan of the phone. Returns whether a scan heard it.
     */
    public boolean advertise() {
        List<BluetoothAdapter.LeScanCallback> scans =
                new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks());
        for (BluetoothAdapter.LeScanCallback scan : scans) {
            scan.onLeScan(device, -60, advertisementRecord());
        }
        return !scans.isEmpty();
    }

    public boolean isTripRunning() {
        return tripStart != 0;
    }

    public int getCommandsAnswered() {
        return commandsAnswered;
    }

    /** AD structures: flags, then the complete local name, then the end mark. */
    private byte[] advertisementRecord() {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{0x02, 0x01, 0x06}, 0, 3);
        record.write(nameBytes.length + 1);
        record.write(0x09);
        record.write(nameBytes, 0, nameBytes.length);
        record.write(0);
        return record.toByteArray();
    }

    private void onPhoneConnecting(BluetoothGatt newGatt) {
        gatt = newGatt;
        authenticated = false;
        challenge = null;
        incoming.clear();
        characteristics.clear();
        ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);

        BluetoothGattService information = new BluetoothGattService(BLEConstants.CAR_INFORMATION_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : new UUID[]{BLEConstants.CAR_INFORMATION_AUTHENTICATION_CAR_UUID,
                BLEConstants.CAR_INFORMATION_DEBUG_UUID, BLEConstants.CAR_INFORMATION_SMART_ACCESS_RESPONSES_UUID}) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                    BluetoothGattCharacteristic.PERMISSION_READ);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CONFIG_DESCRIPTOR,
                    BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ));
            information.addCharacteristic(characteristic);
            shadowGatt.allowCharacteristicNotification(characteristic);
            characteristics.put(uuid, characteristic);
        }
        BluetoothGattService control = new BluetoothGattService(BLEConstants.CAR_CONTROL_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : new UUID[]{BLEConstants.CAR_CONTROL_AUTHENTICATION_PHONE_UUID,
                BLEConstants.CAR_CONTROL_SMART_ACCESS_COMMANDS_UUID}) {
            control.addCharacteristic(new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        shadowGatt.addDiscoverableService(information);
        shadowGatt.addDiscoverableService(control);

        // The box sees every write before the phone hears that it went through.
        phone = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new Link(phone));
        // The link comes up after connectGatt has returned, as over the air.
        radio.post(() -> shadowGatt.notifyConnection(device.getAddress()));
    }

    private void onWritten(UUID uuid, byte[] packet) {
        if (packet == null || packet.length < 2) return;
        int remaining = (packet[0] & 0xFF) | ((packet[1] & 0xFF) << 8);
        int take = Math.min(Math.min(remaining, PAYLOAD_PER_PACKET), packet.length - 2);
        ByteArrayOutputStream message = incoming.computeIfAbsent(uuid, u -> new ByteArrayOutputStream());
        message.write(packet, 2, take);
        if (remaining > PAYLOAD_PER_PACKET) return;
        incoming.remove(uuid);
        if (BLEConstants.CAR_CONTROL_AUTHENTICATION_PHONE_UUID.equals(uuid)) {
            onToken(message.toByteArray());
        } else if (BLEConstants.CAR_CONTROL_SMART_ACCESS_COMMANDS_UUID.equals(uuid)) {
            onCommand(message.toByteArray());
        }
    }

    private void onToken(byte[] received) {
        authenticated = MessageDigest.isEqual(received, token);
        SmartAccessMessages.TokenResponse.Builder answer = SmartAccessMessages.TokenResponse.newBuilder()
                .setTokenId(Arrays.hashCode(received) & 0x7FFFFFFF);
        if (authenticated) {
            sendChallenge();
            answer.setStatus(SmartAccessMessages.TokenResponse.TokenReponseStatus.OK)
                    .setMessage(SmartAccessMessages.TokenResponse.TokenResponseMessage.RESERVATION_INFO_HAS_BEEN_ADDED_TO_DEVICE);
        } else {
            answer.setStatus(SmartAccessMessages.TokenResponse.TokenReponseStatus.ERROR)
                    .setMessage(SmartAccessMessages.TokenResponse.TokenResponseMessage.CORRUPT_TOKEN);
        }
        indicate(BLEConstants.CAR_INFORMATION_DEBUG_UUID, framed(answer.build().toByteArray()));
    }

    private void onCommand(byte[] received) {
        SmartAccessMessages.SmartAccessResponseHeader.Builder header = SmartAccessMessages.SmartAccessResponseHeader.newBuilder()
                .setExecutionTime((int) (System.currentTimeMillis() / 1000));
        SmartAccessMessages.SmartAccessResponse.Builder response = SmartAccessMessages.SmartAccessResponse.newBuilder();
        SmartAccessMessages.SmartAccessMessage message = null;
        try {
            message = SmartAccessMessages.SmartAccessMessage.parseFrom(received);
        } catch (InvalidProtocolBufferException e) {
            header.addMessages(SmartAccessMessages.SmartAccessResponseHeader.SmartAccessResponseHeaderMessage.CORRUPT_COMMAND);
        }
        if (message != null && (!authenticated || challenge == null || !isSignedWithSessionKey(message))) {
            header.addMessages(SmartAccessMessages.SmartAccessResponseHeader.SmartAccessResponseHeaderMessage.WRONG_SIGNATURE);
            message = null;
        }
        if (message == null) {
            header.setRequestStatus(SmartAccessMessages.SmartAccessResponseHeader.SmartAccessResponseStatus.ERROR);
            response.setStatus(SmartAccessMessages.SmartAccessResponse.SmartAccessResponseStatus.ERROR);
        } else {
            header.setRequestStatus(SmartAccessMessages.SmartAccessResponseHeader.SmartAccessResponseStatus.OK);
            execute(message.getSmartAccessCommand(), response);
        }
        header.setResponse(response);
        // A new challenge for the next command, so that no signed command can be replayed.
        sendChallenge();
        header.setChallenge(ByteString.copyFrom(challenge));
        commandsAnswered++;
        indicate(BLEConstants.CAR_INFORMATION_SMART_ACCESS_RESPONSES_UUID, framed(header.build().toByteArray()));
    }

    private void execute(SmartAccessMessages.SmartAccessCommand command, SmartAccessMessages.SmartAccessResponse.Builder response) {
        int now = (int) (System.currentTimeMillis() / 1000);
        SmartAccessMessages.SmartAccessDeviceStatus.Builder status = SmartAccessMessages.SmartAccessDeviceStatus.newBuilder()
                .setPosition(SmartAccessMessages.SmartAccessDevicePosition.newBuilder()
                        .setTimestamp(now).setLatitude(latitude).setLongitude(longitude)
                        .setQuality(1).setSatellitesInUse(8).setMetersDrivenSinceLastFix(0).setHdop(0.9f));
        boolean accepted;
        if (command.getType() == SmartAccessMessages.SmartAccessCommandType.BEGIN_TRIP) {
            accepted = !isTripRunning();
            if (accepted) tripStart = now;
            else response.addMessages(SmartAccessMessages.SmartAccessResponseMessage.ALREADY_IN_TRIP);
        } else {
            accepted = isTripRunning();
            if (accepted) status.setStart(tripStart);
            else response.addMessages(SmartAccessMessages.SmartAccessResponseMessage.NOT_IN_TRIP);
            tripStart = 0;
        }
        if (isTripRunning()) status.setStart(tripStart);
        response.setStatus(accepted ? SmartAccessMessages.SmartAccessResponse.SmartAccessResponseStatus.OK
                : SmartAccessMessages.SmartAccessResponse.SmartAccessResponseStatus.ERROR);
        response.addAllIgnoredConditions(command.getIgnoreConditionsList());
        response.setDeviceStatus(status);
    }

    private boolean isSignedWithSessionKey(SmartAccessMessages.SmartAccessMessage message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(sessionKey, "HmacSHA1"));
            mac.update(message.getSmartAccessCommand().toByteArray());
            mac.update(challenge);
            return MessageDigest.isEqual(mac.doFinal(), message.getSignature().toByteArray());
        } catch (Exception e) {
            return false;
        }
    }

    private void sendChallenge() {
        challenge = new byte[16];
        random.nextBytes(challenge);
        List<byte[]> raw = new ArrayList<>();
        raw.add(challenge.clone());
        indicate(BLEConstants.CAR_INFORMATION_AUTHENTICATION_CAR_UUID, raw);
    }

    /** Packets of [remaining low][remaining high][up to 18 bytes], remaining counted from this packet on. */
    private static List<byte[]> framed(byte[] message) {
        List<byte[]> packets = new ArrayList<>();
        for (int offset = 0; offset < message.length; offset += PAYLOAD_PER_PACKET) {
            int remaining = message.length - offset;
            int size = Math.min(PAYLOAD_PER_PACKET, remaining);
            byte[] packet = new byte[size + 2];
            packet[0] = (byte) (remaining & 0xFF);
            packet[1] = (byte) ((remaining >> 8) & 0xFF);
            System.arraycopy(message, offset, packet, 2, size);
            packets.add(packet);
        }
        return packets;
    }

    /** Each packet goes out as its own indication, later on the main looper. */
    @SuppressWarnings("deprecation")
    private void indicate(UUID uuid, List<byte[]> packets) {
        final BluetoothGattCharacteristic characteristic = characteristics.get(uuid);
        final BluetoothGatt link = gatt;
        for (final byte[] packet : packets) {
            radio.post(() -> {
                if (link != gatt || !shadowOf(link).isConnected()) return;
                characteristic.setValue(packet);
                phone.onCharacteristicChanged(link, characteristic);
            });
        }
    }

    /** Hands the phone every GATT event and lets the box see the phone's writes first. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback phoneCallback;

        Link(BluetoothGattCallback phoneCallback) {
            this.phoneCallback = phoneCallback;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            phoneCallback.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            phoneCallback.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            phoneCallback.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            phoneCallback.onCharacteristicRead(g, characteristic, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            onWritten(characteristic.getUuid(), characteristic.getValue());
            phoneCallback.onCharacteristicWrite(g, characteristic, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            phoneCallback.onReadRemoteRssi(g, rssi, status);
        }
    }
}
