/*
 * Robolectric tests of MyFirebaseMessagingService.onMessageReceived, fed data payloads with id,
 * style, title, body and image keys and checked through the shadow NotificationManager. They
 * expect HTML markup and entities stripped from the title and body, and a single notification
 * channel. They also expect a content intent that opens MainActivity with the id as
 * notificationId, and replacement of a notification by a later one with the same id. The style key
 * is expected to choose a big-text or big-picture notification, and nothing is to be posted when a
 * key is missing or the id is not a number.
 */
package com.torsavio.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import jp.co.welrenix.superstarsmtown.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest
{
    private MyFirebaseMessagingService service;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp()
    {
        // setupService creates the service through its onCreate, and the shadow of its
        // NotificationManager records every posted notification and channel.
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
        notifications = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Takes alternating keys and values; an odd count throws ArrayIndexOutOfBoundsException on the
     * last key.
     */
    private void receive(String... keysAndValues)
    {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < keysAndValues.length; i += 2)
        {
            message.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        // The assertions that follow receive expect the notification to be posted by the time
        // onMessageReceived returns.
        service.onMessageReceived(message.build());
    }

    @Test
    public void plainMessageIsPostedOpensTheLauncherAndIsReplacedBySameId() throws Exception
    {
        receive("id", "7", "style", "0", "title", "<b>Hello</b>", "body", "World &amp; all");

        Notification notification = notifications.getNotification(7);
        assertEquals(1, notifications.getNotificationChannels().size());
        assertEquals(((NotificationChannel) notifications.getNotificationChannels().get(0)).getId(), notification.getChannelId());
        assertEquals("Hello", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("World & all", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(0x7f05002e, notification.getSmallIcon().getResId());

        // Sending the content intent starts an activity that the shadow application records, so
        // the next started activity shows where a tap leads.
        notification.contentIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(7, opened.getIntExtra("notificationId", -1));

        // A second message with id 7 is expected to replace the first rather than add another, so
        // the count stays 1 while the title changes.
        receive("id", "7", "style", "0", "title", "Second", "body", "b");
        assertEquals(1, notifications.size());
        assertEquals("Second", notifications.getNotification(7).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void bigTextStyleAddsBigTextAndLargeIcon()
    {
        receive("id", "1", "style", "1", "title", "T", "body", "<i>long</i> text");

        Notification notification = notifications.getNotification(1);
        assertEquals("long text", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertNotNull(notification.getLargeIcon());
    }

    @Test
    public void bigPictureStyleFetchesTheImageAndPostsWithoutOneWhenTheFetchFails() throws Exception
    {
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/notification_icon_large.png"));
        // Binds the loopback address on port 0 so that the system picks a free port, which is read
        // back to build the image URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only paths under /picture.png get a handler, so /missing.png gets the HTTP server's 404
        // and the fetch fails.
        server.createContext("/picture.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream body = exchange.getResponseBody())
            {
                body.write(png);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try
        {
            receive("id", "2", "style", "2", "title", "T", "body", "B", "image", base + "/picture.png");
            receive("id", "3", "style", "2", "title", "T", "body", "B", "image", base + "/missing.png");
        }
        finally
        {
            // The server stops in finally even if a receive throws; the assertions come after this
            // point, so each image fetch must finish within onMessageReceived.
            server.stop(0);
        }

        Bitmap picture = notifications.getNotification(2).extras.getParcelable(Notification.EXTRA_PICTURE);
        // The decoded picture is expected to be 64 pixels wide, as read from the PNG in the
        // drawable folder.
        assertEquals(64, picture.getWidth());
        assertNull(notifications.getNotification(3).extras.getParcelable(Notification.EXTRA_PICTURE));
        // When the fetch fails, the notification is still posted, without a picture but with the
        // body as its summary text.
        assertEquals("B", notifications.getNotification(3).extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
    }

    @Test
    public void payloadMissingAKeyOrWithNonNumericIdPostsNothing()
    {
        String[] keys = { "id", "style", "title", "body" };
        // Each pass leaves out one of the four keys and sets the other three to 1, giving four
        // payloads that each lack one key.
        for (String missing : keys)
        {
            RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
            for (String key : keys)
            {
                if (!key.equals(missing))
                    message.addData(key, "1");
            }
            service.onMessageReceived(message.build());
        }
        // A non-numeric id is also expected to post nothing.
        receive("id", "seven", "style", "0", "title", "T", "body", "B");

        assertEquals(0, notifications.size());
        // The failures are expected to be logged under the tag MyFCMService, with messages
        // beginning FCM onMessageReceived Exception.
        assertTrue(ShadowLog.getLogsForTag("MyFCMService").stream()
                .anyMatch(log -> log.msg.startsWith("FCM onMessageReceived Exception")));
    }
}
