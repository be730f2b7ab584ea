package com.tencent.chat.flutter.push.tencent_cloud_chat_push.application;

import android.app.Application;

/**
 * Plain stand-in for the push service's Application base class (the push service itself is not
 * here): it only lets the app's Application run as an Application.
 */
public class TencentCloudChatPushApplication extends Application {
}
