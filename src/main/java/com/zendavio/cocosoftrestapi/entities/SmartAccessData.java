package com.zendavio.cocosoftrestapi.entities;

import android.util.Base64;

import java.io.Serializable;

/**
 * Smart access data of a reservation: the device's name part (qnr), and the token and session key
 * for the Bluetooth connection, both Base64 encoded.
 */
public class SmartAccessData implements Serializable {

    private static final long serialVersionUID = -3520896010848316215L;

    private String qnr;
    private String token;
    private String sessionKey;

    public String getQnr() {
        return qnr;
    }

    public String getToken() {
        return token;
    }

    public byte[] getBase64DecodedToken() {
        return Base64.decode(token, Base64.DEFAULT);
    }

    public byte[] getBase64DecodedSessionKey() {
        return Base64.decode(sessionKey, Base64.DEFAULT);
    }
}
