/*
 * Holds the outcome of one authentication step: a return code taken from CodecHelper, optional
 * bytes to send back, and a reason string. Instances come only from the four static factories, and
 * only the two failure factories set a reason.
 */
package com.talvevik.jorammq.mqtt.authentication;

import com.talvevik.jorammq.mqtt.codec.CodecHelper;

public final class AuthData {
    private byte code;
    private byte[] data;
    private String reason;

    public byte getCode() { return code; }
    public byte[] getData() { return data; }
    public String getReason() { return reason; }

    /**
     * The data array is stored as given, not copied, and nothing rejects null.
     */
    private AuthData(byte code, byte[] data, String reasonString) {
        this.code = code;
        this.data = data;
        this.reason = reasonString;
    }

    public static AuthData authSucceed(byte[] data) {
        return new AuthData(CodecHelper.RETURN_CODE_SUCCESS, data, null);
    }

    public static AuthData authContinue(byte[] data) {
        return new AuthData(CodecHelper.RETURN_CODE_CONTINUE_AUTHENTICATION, data, null);
    }

    public static AuthData badAuthentication(byte[] data, String reasonString) {
        return new AuthData(CodecHelper.RETURN_CODE_BAD_AUTHENTICATION, data, reasonString);
    }

    public static AuthData notAuthorized(byte[] data, String reasonString) {
        return new AuthData(CodecHelper.RETURN_CODE_NOT_AUTHORIZED, data, reasonString);
    }
}
