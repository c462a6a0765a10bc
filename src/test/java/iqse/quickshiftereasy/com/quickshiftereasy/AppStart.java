package iqse.quickshiftereasy.com.quickshiftereasy;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the app as a phone does (mvn test -Dtest=AppStart, see README) and lets it
 * run in real time for -Dseconds, printing each screen it reaches and saving it under
 * target/screens. Not a test: surefire runs it only when asked for by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void run() {
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 8);
        Phone phone = new Phone(true).launch();
        Activity shown = null;
        Dialog dialog = null;
        int n = 0;
        while (System.currentTimeMillis() < end) {
            phone.run(50);
            if (phone.top() != shown || phone.dialog() != dialog) {
                shown = phone.top();
                dialog = phone.dialog();
                phone.run(300);
                String name = String.format("%02d-%s%s", ++n, shown.getClass().getSimpleName(), dialog != null ? "-dialog" : "");
                System.out.println("== " + name + "\n" + phone.screen());
                phone.snap(name);
            }
        }
    }
}
