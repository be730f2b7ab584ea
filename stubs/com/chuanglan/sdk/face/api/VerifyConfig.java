/*
 * Only setUseBitmap is kept here; the other builder setters ignore their argument, which the SDK's
 * builder applies to the verification.
 */
package com.chuanglan.sdk.face.api;

/**
 * Stand-in for the face verification SDK's settings of one verification (the SDK is not here).
 */
public class VerifyConfig {
    public final boolean useBitmap;

    VerifyConfig(Builder builder) {
        this.useBitmap = builder.useBitmap;
    }

    public static class Builder {
        boolean useBitmap;

        public Builder setScreenOrientation(String orientation) {
            return this;
        }

        public Builder setUseVideo(boolean useVideo) {
            return this;
        }

        public Builder setUseBitmap(boolean useBitmap) {
            this.useBitmap = useBitmap;
            return this;
        }

        public Builder setFaceProgressColor(String color) {
            return this;
        }

        public Builder setActionModel(String actionModel) {
            return this;
        }

        public Builder setVerifyTimeout(int seconds) {
            return this;
        }

        public Builder setUseMsgBox(boolean useMsgBox) {
            return this;
        }

        public Builder setUsePrivacyProtocol(boolean usePrivacyProtocol) {
            return this;
        }

        public VerifyConfig build() {
            return new VerifyConfig(this);
        }
    }
}
