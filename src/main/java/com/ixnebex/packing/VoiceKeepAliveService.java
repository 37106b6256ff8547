/*
 * Builds an ongoing, low-importance notification and runs the service in the foreground with it
 * each time it is started; onDestroy drops the foreground state along with its notification, and
 * binding is refused by returning null.
 */
package com.ixnebex.packing;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * 语音通话保活前台服务（麦克风类型），stopService 时结束
 */
public class VoiceKeepAliveService extends Service {

    private static final String CHANNEL_ID = "voice_keep_alive";
    private static final int NOTIFICATION_ID = 1001;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder builder;
        // Android O and later need a channel; creating one with the same id again on later starts
        // leaves the existing channel as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "语音通话",
                    NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        Notification notification = builder
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("语音通话保持中")
                .setOngoing(true)
                .build();
        // The microphone foreground type exists from Android R; older releases use the call
        // without a type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        // START_STICKY asks the system to recreate the service after killing it, then called with
        // a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
