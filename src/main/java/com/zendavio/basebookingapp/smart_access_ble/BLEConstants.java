package com.zendavio.basebookingapp.smart_access_ble;

import java.util.UUID;

/**
 * GATT services and characteristics of the vehicle box. The car information service carries what
 * the box sends (challenge, token response, command responses); the car control service takes what
 * the phone writes (token, signed commands).
 */
public class BLEConstants {

    public static final UUID CAR_INFORMATION_SERVICE_UUID = UUID.fromString("7a2b1000-5c3e-4f0a-9d1e-2b4c6e8a0f10");
    public static final UUID CAR_INFORMATION_AUTHENTICATION_CAR_UUID = UUID.fromString("7a2b1001-5c3e-4f0a-9d1e-2b4c6e8a0f10");
    public static final UUID CAR_INFORMATION_DEBUG_UUID = UUID.fromString("7a2b1002-5c3e-4f0a-9d1e-2b4c6e8a0f10");
    public static final UUID CAR_INFORMATION_SMART_ACCESS_RESPONSES_UUID = UUID.fromString("7a2b1003-5c3e-4f0a-9d1e-2b4c6e8a0f10");

    public static final UUID CAR_CONTROL_SERVICE_UUID = UUID.fromString("7a2b2000-5c3e-4f0a-9d1e-2b4c6e8a0f10");
    public static final UUID CAR_CONTROL_AUTHENTICATION_PHONE_UUID = UUID.fromString("7a2b2001-5c3e-4f0a-9d1e-2b4c6e8a0f10");
    public static final UUID CAR_CONTROL_SMART_ACCESS_COMMANDS_UUID = UUID.fromString("7a2b2002-5c3e-4f0a-9d1e-2b4c6e8a0f10");
}
