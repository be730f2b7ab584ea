/*
 * Holds one Flutter Result and completes it with the OAID, which may be null, when the UMConfigure
 * listener fires; the value is also logged.
 */
package com.dordatec.wlzrlt;

import android.util.Log;

import com.umeng.commonsdk.listener.OnGetOaidListener;

import io.flutter.plugin.common.MethodChannel.Result;

import org.jetbrains.annotations.Nullable;

public final class OaidCallback implements OnGetOaidListener {
    public final Result result;

    public OaidCallback(Result result) {
        this.result = result;
    }

    @Override
    public void onGetOaid(@Nullable String oaid) {
        Log.i("OAID", "oaid--" + oaid);
        this.result.success(oaid);
    }
}
