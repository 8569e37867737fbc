/*
 * Turns incoming push data messages into system notifications. onMessageReceived needs the keys
 * id, style, title and body, with image optional, and parses id and style as integers before
 * handing everything to SendNotification. SendNotification creates the notification channel on
 * Android 8 and later, fills one builder according to style, and posts the notification under the
 * message id while a screen wake lock is held. For style 2, getBitmapFromURL downloads the picture
 * on the same thread that delivers the message. Exceptions anywhere in onMessageReceived,
 * including those from SendNotification, are logged and the message is dropped.
 */
package com.torsavio.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.PowerManager;
import android.text.Html;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{
    private static final String TAG = "MyFCMService";

    /**
     * These names are resolved at runtime with getIdentifier against this package's drawable type,
     * and a missing resource resolves to 0.
     */
    private static final String smallIconName = "notification_icon_small";
    private static final String largeIconName = "notification_icon_large";
    private static final String drawableFolderName = "drawable";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        try
        {
            // A null message, a null or empty data map, or a map missing any of the four required
            // keys ends here silently, and no notification is posted.
            if (remoteMessage == null )
            {
                return;
            }

            if (remoteMessage.getData() == null )
            {
                return;
            }

            if (remoteMessage.getData().size() == 0 )
            {
                return;
            }

            if (remoteMessage.getData().containsKey("id") == false)
            {
                return;
            }
            if (remoteMessage.getData().containsKey("style") == false)
            {
                return;
            }
            if (remoteMessage.getData().containsKey("title") == false)
            {
                return;
            }
            if (remoteMessage.getData().containsKey("body") == false)
            {
                return;
            }

            // parseInt throws NumberFormatException for a value such as "abc" or "", and the outer
            // catch logs it before anything is shown.
            int id = Integer.parseInt(remoteMessage.getData().get("id"));
            int style = Integer.parseInt(remoteMessage.getData().get("style"));
            String title = remoteMessage.getData().get("title");
            String body = remoteMessage.getData().get("body");
            // Stays an empty string when no image key is sent; for style 2 that makes new URL
            // throw inside getBitmapFromURL, which then returns null.
            String image = "";

            if (remoteMessage.getData().containsKey("image"))
            {
                image = remoteMessage.getData().get("image");
            }

            Log.d(TAG,"FCM id: " + id);
            Log.d(TAG,"FCM style: " + style);
            Log.d(TAG,"FCM title: " + title);
            Log.d(TAG,"FCM body: " + body);
            Log.d(TAG,"FCM image: " + image);

            if (remoteMessage.getData().size() > 0)
            {
                SendNotification(id, style, title, body, image);
            }
            else
            {
                Log.d(TAG,"onMessageReceived Data is empty.");
            }
        }
        catch (Exception e)
        {
            Log.d(TAG,"FCM onMessageReceived Exception: " + e.getMessage());
        }

    }

    /**
     * Returns null on any failure: an empty or malformed URL, a connection error, or bytes
     * BitmapFactory cannot decode. The download blocks the calling thread until it ends; the
     * stream is closed and the connection disconnected either way.
     */
    public Bitmap getBitmapFromURL(String strURL)
    {
        try
        {
            URL url = new URL(strURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try
            {
                connection.setDoInput(true);
                connection.connect();
                try (InputStream input = connection.getInputStream())
                {
                    return BitmapFactory.decodeStream(input);
                }
            }
            finally
            {
                connection.disconnect();
            }
        } catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
            return null;
        }
    }


    public void SendNotification(int id, int style, String title, String body, String image)
    {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26. Creating a channel whose id already exists updates its
        // name and description, while its other settings stay as they were first created.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            // This id must match the one given to the builder below, otherwise the notification
            // targets a channel that was never created on API 26 and later.
            NotificationChannel channel = new NotificationChannel("dalcom_channel_1", "common", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Common Channel");
            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);
            channel.setVibrationPattern(new long[]{1000, 1000});
            channel.enableVibration(true);

            notificationManager.createNotificationChannel(channel);
        }


        // getLaunchIntentForPackage gives the app's launcher activity, which carries the
        // notification id as an extra. If there is no launcher activity it returns null, putExtra
        // throws, and onMessageReceived's catch logs it.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        intent.putExtra("notificationId", id);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for this launch intent
        // and replaces its extras with this call's notificationId.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "dalcom_channel_1");

        // style picks the layout: 0 plain, 1 expandable big text, 2 big picture. Any other value
        // leaves the builder without a small icon; notify then rejects it, and the catch around
        // notify logs the exception.
        switch (style)
        {
            case 0:
            {
                // Plain style
                try
                {
                    // Html.fromHtml renders simple markup, so a title of "<b>Sale</b>" shows in
                    // bold. The sound, vibration and light settings here apply below API 26, and
                    // from API 26 on the channel's settings govern.
                    mBuilder
                            .setContentTitle(Html.fromHtml(title))
                            .setContentText(Html.fromHtml(body))
                            .setSmallIcon(this.getResources().getIdentifier(smallIconName, drawableFolderName, this.getPackageName()))
                            .setDefaults(Notification.DEFAULT_SOUND)
                            .setVibrate(new long[]{1000,1000})
                            .setLights(Color.BLUE, 3000, 3000)
                            .setAutoCancel(true)
                            .setContentIntent(pendingIntent);
                }
                catch (Exception e)
                {
                    Log.d(TAG,"mBuilder Setting Exception.");
                }
                break;
            }
            case 1:
            {
                // Big text style
                try
                {
                    // Same as style 0, plus a large icon decoded from the app's resources and a
                    // BigTextStyle that shows the whole body when the notification is expanded.
                    mBuilder
                            .setContentTitle(Html.fromHtml(title))
                            .setContentText(Html.fromHtml(body))
                            .setSmallIcon(this.getResources().getIdentifier(smallIconName, drawableFolderName, this.getPackageName()))
                            .setDefaults(Notification.DEFAULT_SOUND)
                            .setVibrate(new long[]{1000,1000})
                            .setLights(Color.BLUE, 3000, 3000)
                            .setAutoCancel(true)
                            .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), this.getResources().getIdentifier(largeIconName, drawableFolderName, this.getPackageName())))
                            .setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(Html.fromHtml(title)).bigText(Html.fromHtml(body)))
                            .setContentIntent(pendingIntent);
                }
                catch (Exception e)
                {
                    Log.d(TAG,"mBuilder Setting Exception.");
                }
                break;
            }
            case 2:
            {
                // Big picture style
                try
                {
                    // This download blocks the thread. A null result from an empty URL, a network
                    // failure or undecodable bytes is passed to bigPicture as is.
                    Bitmap bitmap = getBitmapFromURL(image);

                    // The body shows as content text when collapsed and as summary text under the
                    // picture when expanded.
                    mBuilder
                            .setContentTitle(Html.fromHtml(title))
                            .setContentText(Html.fromHtml(body))
                            .setSmallIcon(this.getResources().getIdentifier(smallIconName, drawableFolderName, this.getPackageName()))
                            .setDefaults(Notification.DEFAULT_SOUND)
                            .setVibrate(new long[]{1000,1000})
                            .setLights(Color.BLUE, 3000, 3000)
                            .setAutoCancel(true)
                            .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), this.getResources().getIdentifier(largeIconName, drawableFolderName, this.getPackageName())))
                            .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).setBigContentTitle(Html.fromHtml(title)).setSummaryText(Html.fromHtml(body)))
                            .setContentIntent(pendingIntent);
                }
                catch (Exception e)
                {
                    Log.d(TAG,"mBuilder Setting Exception.");
                }
                break;
            }
        }


        // Acquire the wake lock for screen on...
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP makes acquiring the lock turn the screen on. The lock is released
        // in the finally block right after notify, whether or not posting succeeds.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "AppName:TAG");
        wakeLock.acquire();

        try
        {
            // Posting with an id that is already showing replaces that notification instead of
            // adding another.
            notificationManager.notify(id, mBuilder.build());
        }
        catch (Exception e)
        {
            Log.d(TAG,"SendNotification Error : " + e);
        }
        finally
        {
            if (wakeLock != null)
            {
                wakeLock.release();
            }
        }
    }
}
