package com.bytedance.applog.oneid;

import org.json.JSONObject;

/** Hears the answer to an id binding request. */
public interface IDBindCallback {
    void onSuccess(JSONObject result);

    void onFail(int code, String msg);
}
