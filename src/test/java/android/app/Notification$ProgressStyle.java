package android.app;

/**
 * Test class path only. androidx.core's NotificationCompat.ProgressStyle names Android 16's
 * Notification.ProgressStyle, which Robolectric's Android 15 lacks, and the JVM's verifier loads
 * it before the API 36 check runs. Nothing calls it below API 36.
 */
public class Notification$ProgressStyle extends Notification.Style {
    @Override
    public boolean areNotificationsVisiblyDifferent(Notification.Style other) {
        return false;
    }
}
