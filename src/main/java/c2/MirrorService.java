package c2;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;

import h.NotificationBuilders;
import kha.prog.mikrotik.R;

/**
 * Holds the screen capture the user consented to, in the foreground, until it stops.
 */
public class MirrorService extends Service {
    public static MediaProjection projection;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = NotificationBuilders.create(this, "foreground")
                .setContentTitle("NetShare").setContentText("Sharing screen").setSmallIcon(R.drawable.b).build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(5, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        else
            startForeground(5, notification);
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        projection = manager.getMediaProjection(intent.getIntExtra("RESULT_CODE", 0), intent.getParcelableExtra("DATA"));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (projection != null) {
            projection.stop();
            projection = null;
        }
        super.onDestroy();
    }
}
