package com.chuanglan.sdk.face.entity;

/**
 * Stand-in for the face verification SDK's answer (the SDK, a camera and a verification server,
 * is not here): the outcome of one verification.
 */
public class VerifyResponse {
    public int code;
    public String innerCode;
    public String msg;
    public String innerMsg;
    public String certifyId;
    public byte[] bitmap;
}
