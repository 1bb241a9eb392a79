/*
 * Prepares smart access traffic for Bluetooth: it builds signed command messages, splits outgoing
 * bytes into framed packets, reassembles received ones and renders bytes and replies as log text.
 * A command is signed by HMAC-SHA1 over its serialized bytes followed by the device challenge,
 * keyed with a shared secret, so the challenge is needed before a message can be built.
 * divideArray and joinArrays share one framing: a two-byte little-endian count of remaining bytes
 * followed by up to 18 payload bytes.
 */
package com.zendavio.basebookingapp.smart_access_ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;

import com.google.protobuf.ByteString;
import com.zendavio.iboxx_ble.SmartAccessMessages;
import com.orhanobut.logger.Logger;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Class provides tools for smart access BLE messages
 */

public class BLETools {

    /**
     * Sorts the caller's list in place by protobuf enum number, so the same set of conditions
     * always serializes, and so signs, to the same bytes whatever the input order. The list must
     * be non-null and stays sorted afterwards.
     */
    public static SmartAccessMessages.SmartAccessMessage createSmartAccessMessage(final SmartAccessMessages.SmartAccessCommandType commandType,
                                                                                  final ArrayList<SmartAccessMessages.SmartAccessCondition> ignoredConditions,
                                                                                    byte[] challenge, byte[] sharedSecret) {

        SmartAccessMessages.SmartAccessMessage.Builder smartAccessMessageBuilder = SmartAccessMessages.SmartAccessMessage.newBuilder();

        Collections.sort(ignoredConditions, new Comparator<SmartAccessMessages.SmartAccessCondition>() {
            @Override
            public int compare(SmartAccessMessages.SmartAccessCondition o1, SmartAccessMessages.SmartAccessCondition o2) {
                return Double.compare(o1.getNumber(), o2.getNumber());
            }
        });

        SmartAccessMessages.SmartAccessCommand command = SmartAccessMessages.SmartAccessCommand.newBuilder()
                .setType(commandType)
                .addAllIgnoreConditions(ignoredConditions)
                .build();

        // Logs the exact command bytes that get signed.
        Logger.d(toHexString(command.toByteArray()));

        smartAccessMessageBuilder.setSmartAccessCommand(command);
        // The challenge enters the HMAC but is not itself put into the message.
        smartAccessMessageBuilder.setSignature(ByteString.copyFrom(generateResponseHMAC(command, challenge, sharedSecret)));

        return smartAccessMessageBuilder.build();
    }

    /**
     * Signs the given command as it is, without reordering its ignore conditions.
     */
    public static SmartAccessMessages.SmartAccessMessage createSmartAccessMessage(final SmartAccessMessages.SmartAccessCommand smartAccessCommand,
                                                                                  byte[] challenge, byte[] sharedSecret) {

        SmartAccessMessages.SmartAccessMessage.Builder smartAccessMessageBuilder = SmartAccessMessages.SmartAccessMessage.newBuilder();

        smartAccessMessageBuilder.setSmartAccessCommand(smartAccessCommand);
        smartAccessMessageBuilder.setSignature(ByteString.copyFrom(generateResponseHMAC(smartAccessCommand, challenge, sharedSecret)));

        return smartAccessMessageBuilder.build();
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static String getStringForCharacteristic(BluetoothGattCharacteristic characteristic) {
        return characteristic.getUuid().toString();
    }

    /**
     * UUID.fromString throws IllegalArgumentException for a malformed string.
     */
    public static UUID getUUIDForCharacteristicString(String s) {
        return UUID.fromString(s);
    }

    /**
     * Packets are at most 20 bytes. For 40 bytes, chunks start at 0, 18 and 36, with headers 40,
     * 22 and 4 and payloads of 18, 18 and 4 bytes. An empty source yields an empty list.
     */
    public static List<byte[]> divideArray(byte[] source) {
        List<byte[]> targets = new ArrayList<>();
        int chunkSize = 18;
        int chunkCount = 0;

        while (chunkCount < source.length) {

            byte[] payload = Arrays.copyOfRange(source, chunkCount, Math.min(source.length, chunkCount + chunkSize));
            // The header holds the bytes remaining from this chunk onward, not the chunk length.
            // Counts above 65535 lose their high bits.
            int capacity = source.length - chunkCount;

            final byte[] header = new byte[2];

            header[0] = (byte) (capacity & 0xFF);
            header[1] = (byte) ((capacity >> 8) & 0xFF);

            // The header is already low byte first, and the order call affects only multi-byte
            // puts, not these byte-array puts.
            targets.add(ByteBuffer.allocate(payload.length + header.length).put(header).order(ByteOrder.LITTLE_ENDIAN).put(payload).array());

            chunkCount += chunkSize;
        }

        return targets;
    }

    /**
     * Packets must be in sending order. A count of 18 or less marks the last packet, whose payload
     * is cut to that count, while earlier packets contribute everything after their header. An
     * empty list yields an empty array.
     */
    public static byte[] joinArrays(List<byte[]> source) {

        ByteBuffer buffer = ByteBuffer.allocate(0);

        for (byte[] payload : source) {

            byte[] actualHeader = Arrays.copyOfRange(payload, 0, 2);
            // Read as a signed little-endian short, so the bytes 0x04,0x00 give 4.
            int size = ByteBuffer.wrap(actualHeader).order(ByteOrder.LITTLE_ENDIAN).getShort(0);
            byte[] actualContent;

            if (size <= 18) {
                // Arrays.copyOfRange pads with zeros if the packet is shorter than its count
                // claims.
                actualContent = Arrays.copyOfRange(payload, 2, size + 2);
            } else {
                actualContent = Arrays.copyOfRange(payload, 2, payload.length);
            }

            // Capacity always equals content length, so array() returns exactly the bytes gathered
            // so far.
            buffer = ByteBuffer.allocate(buffer.capacity() + actualContent.length)
                    .put(buffer.array())
                    .put(actualContent);
        }

        return buffer.array();
    }

    /**
     * Produces output such as [0x0A,0xFF]. A null array gives an empty string.
     */
    public static String toHexString(byte[] buf) {
        if (buf == null)
            return "";
        StringBuffer result = new StringBuffer(2 * buf.length);
        result.append("[");
        for (int i = 0; i < buf.length; i++) {
            if (i > 0)
                result.append(",");
            result.append("0x");
            // The shift sign-extends negative bytes, but toHex masks the result: for 0xFF, -1 >> 4
            // is -1, which masks to 15 and prints F.
            result.append(toHex(buf[i] >> 4));
            result.append(toHex(buf[i]));
        }
        result.append("]");
        return result.toString();
    }

    public static char toHex(int nibble) {
        final char[] hexDigit = {
                '0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
        };
        return hexDigit[nibble & 0xF];
    }

    private static byte[] HmacSHA1(byte[] message, byte[] keyByteArray) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException {
        String ALGORITHM = "HmacSHA1";

        SecretKeySpec signingKey = new SecretKeySpec(keyByteArray, ALGORITHM);

        Mac mac = Mac.getInstance(ALGORITHM);
        mac.init(signingKey);

        return mac.doFinal(message);
    }

    /**
     * A verifier must concatenate command and challenge in the same order. Any cryptographic
     * exception is printed and null is returned.
     */
    public static byte[] generateResponseHMAC(SmartAccessMessages.SmartAccessCommand smartAccessCommand, byte[] challenge, byte[] key) {

        byte[] bytes = smartAccessCommand.toByteArray();

        byte[] message = ByteBuffer.allocate(bytes.length + challenge.length)
                .put(bytes)
                .put(challenge)
                .array();

        try {

            return HmacSHA1(message, key);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();

        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String toString(SmartAccessMessages.SmartAccessResponseHeader smartAccessResponseHeader) {
        // Enum lists are joined through each element's toString.
        return "status = " + smartAccessResponseHeader.getRequestStatus() +
                ", response = {" + toString(smartAccessResponseHeader.getResponse()) +
                "}, challenge = " + toString(smartAccessResponseHeader.getChallenge()) +
                ", messages = [" + TextUtils.join(", ", smartAccessResponseHeader.getMessagesList()) + "]";
    }

    public static String toString(ByteString byteString) {
        return toHexString(byteString.toByteArray());
    }

    public static String toString(SmartAccessMessages.SmartAccessResponse smartAccessResponse) {
        return "status = " + smartAccessResponse.getStatus().name() +
                ", messages = [" + TextUtils.join(", ", smartAccessResponse.getMessagesList()) + "]" +
                ", conditions = [" + TextUtils.join(", ", smartAccessResponse.getConditionsList()) + "]" +
                ", ignored_conditions = [" + TextUtils.join(", ", smartAccessResponse.getIgnoredConditionsList()) + "]";
    }

    public static String toString(SmartAccessMessages.TokenResponse smartAccessTokenResponse) {
        return "status = " + smartAccessTokenResponse.getStatus().name() + ", " +
                "message = " + smartAccessTokenResponse.getMessage().name() + ", " +
                "token_id = " + smartAccessTokenResponse.getTokenId();
    }
}
