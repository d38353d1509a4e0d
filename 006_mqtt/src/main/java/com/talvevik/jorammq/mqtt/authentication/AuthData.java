package com.talvevik.jorammq.mqtt.authentication;

/**
 * Outcome of one authentication step: an MQTT 5 reason code, optional auth data and a reason
 * string. Instances are built only through the static factories.
 */
public final class AuthData {
    private byte code;
    private byte[] data;
    private String reason;

    public byte getCode() { return code; }
    public byte[] getData() { return data; }
    public String getReason() { return reason; }

    private AuthData(byte code, byte[] data, String reasonString) {
        this.code = code;
        this.data = data;
        this.reason = reasonString;
    }

    /**
     * Success and continue never carry a reason string.
     */
    public static AuthData authSucceed(byte[] data) {
        return new AuthData((byte) 0, data, null);
    }

    public static AuthData authContinue(byte[] data) {
        return new AuthData((byte) 0x18, data, null);
    }

    public static AuthData badAuthentication(byte[] data, String reasonString) {
        return new AuthData((byte) 0x8c, data, reasonString);
    }

    public static AuthData notAuthorized(byte[] data, String reasonString) {
        return new AuthData((byte) 0x87, data, reasonString);
    }
}
