package iqse.quickshiftereasy.com.quickshiftereasy;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Host setting: SystemClock.sleep waits in real time, as on a phone, and moves Robolectric's
 * clock on by the same amount. (Robolectric's own sleep only moves its clock, so the app's
 * threads, which pace themselves with it, would spin and outrun its real-time timers.)
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealTimeSleep extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ShadowPausedSystemClock.sleep(millis);
    }
}
