/*
 * Keeps one instance per process holding the latest uuid set for each of three request kinds. The
 * volatile fields let a value set on one thread be read on others, and each stays null until its
 * setter is first called.
 */
package com.dtf.face.log;

/** Keeps the uuid of the latest init, verify and OCR request. */
public class RecordService {

    private static final RecordService INSTANCE = new RecordService();

    private volatile String initUUID;
    private volatile String verifyUUID;
    private volatile String ocrUUID;

    public static RecordService getInstance() {
        return INSTANCE;
    }

    public void setInitUUID(String uuid) {
        initUUID = uuid;
    }

    public void setVerifyUUID(String uuid) {
        verifyUUID = uuid;
    }

    public void setOcrUUID(String uuid) {
        ocrUUID = uuid;
    }

    public String getInitUUID() {
        return initUUID;
    }

    public String getVerifyUUID() {
        return verifyUUID;
    }

    public String getOcrUUID() {
        return ocrUUID;
    }
}
