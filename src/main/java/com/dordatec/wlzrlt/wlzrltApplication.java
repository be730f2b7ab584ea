/*
 * Extends the push application so its setup runs first in onCreate. It then pre-initializes
 * UMConfigure with a channel taken from the manifest meta-data key UMENG_CHANNEL.
 */
package com.dordatec.wlzrlt;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.tencent.chat.flutter.push.tencent_cloud_chat_push.application.TencentCloudChatPushApplication;
import com.umeng.commonsdk.UMConfigure;

import wp.LogUtils;

public class wlzrltApplication extends TencentCloudChatPushApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        initUmeng();
    }

    public final void initUmeng() {
        preInitUmeng(this);
    }

    public final void preInitUmeng(Context context) {
        // If the package info cannot be loaded, the stack trace is printed and the fixed default
        // channel is kept, so pre-init still runs.
        ApplicationInfo info = null;
        try {
            info = loadApplicationInfo(context);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String channel = "官方";
        if (info != null) {
            channel = info.metaData.getString("UMENG_CHANNEL");
        }
        UMConfigure.preInit(context, "YOUR_UMENG_APPKEY", channel);
        LogUtils.debug("umeng", "预初始化umeng:channel:" + channel);
    }


    public final ApplicationInfo loadApplicationInfo(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
    }
}
