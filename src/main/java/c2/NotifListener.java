package c2;

import android.app.Notification;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Sends each posted notification as JSON {"key","title","text"} by UDP to port 60111 of every
 * queued host.
 */
public class NotifListener extends NotificationListenerService {
    public static final Queue<ShareItem> queue = new ConcurrentLinkedQueue<>();
    public static boolean connected = false;

    @Override
    public void onListenerConnected() {
        connected = true;
    }

    @Override
    public void onListenerDisconnected() {
        connected = false;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        final byte[] data;
        try {
            data = new JSONObject().put("key", sbn.getKey())
                    .put("title", String.valueOf(sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)))
                    .put("text", String.valueOf(sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT)))
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            return;
        }
        new Thread(() -> {
            try (DatagramSocket socket = new DatagramSocket()) {
                for (ShareItem item : queue)
                    socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(item.host), 60111));
            } catch (Exception e) {
                Log.e("NotifListener", "send failed", e);
            }
        }).start();
    }
}
