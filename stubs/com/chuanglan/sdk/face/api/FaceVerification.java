/*
 * Stub of the SDK's entry point: faceVerify does no camera or server check, unlike the SDK; it
 * posts success with a random certify id to the main looper whenever an app id and config are set,
 * else NOT_INITIALIZED.
 */
package com.chuanglan.sdk.face.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.chuanglan.sdk.face.entity.VerifyResponse;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

/**
 * Plain stand-in for the face verification SDK (a camera and a verification server, neither of
 * which is here). A verification succeeds once the SDK has an app id and a config; the captured
 * frame is a plain grey placeholder image.
 */
public final class FaceVerification {
    public static final int SUCCESS = 10000;
    public static final int NOT_INITIALIZED = 1001;

    static boolean printConsole;
    static String appId;
    static VerifyConfig config;

    public interface VerifyListener {
        void onVerifyResult(VerifyResponse response);
    }

    private FaceVerification() {
    }

    public static void setPrintConsoleEnable(Boolean enable) {
        printConsole = enable;
    }

    public static void initWithAppId(Context context, String id) {
        appId = id;
    }

    public static void setVerifyConfig(VerifyConfig verifyConfig) {
        config = verifyConfig;
    }

    public static void faceVerify(VerifyListener listener) {
        VerifyResponse response = new VerifyResponse();
        if (TextUtils.isEmpty(appId) || config == null) {
            response.code = NOT_INITIALIZED;
            response.innerCode = String.valueOf(NOT_INITIALIZED);
            response.msg = "SDK not initialized";
            response.innerMsg = "initWithAppId and setVerifyConfig must come first";
        } else {
            response.code = SUCCESS;
            response.innerCode = String.valueOf(SUCCESS);
            response.msg = "verified";
            response.innerMsg = "verified";
            response.certifyId = UUID.randomUUID().toString();
            if (config.useBitmap) {
                Bitmap frame = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
                frame.eraseColor(Color.GRAY);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                frame.compress(Bitmap.CompressFormat.PNG, 100, out);
                response.bitmap = out.toByteArray();
            }
        }
        if (printConsole) {
            Log.d("FaceVerification", "faceVerify: " + response.code + " " + response.msg);
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onVerifyResult(response));
    }
}
