package iqse.quickshiftereasy.com.quickshiftereasy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.QuickshifterModule;

/**
 * The start: launches the app as a phone does (mvn test -Dtest=AppStart, see README) and lets it
 * run in real time for -Dseconds, printing each screen it reaches and saving it under
 * target/screens. The module stand-in is paired, its engine idling at -Didle rpm; with
 * -Dconnect=true a user's taps on Connect and on the module's row connect to it. Not a test:
 * surefire runs it only when asked for by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void run() {
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 8);
        Phone phone = new Phone(true);
        QuickshifterModule module = new QuickshifterModule("98:20:80:1A:2B:3C", "iQSE (3C)");
        module.rpm = Integer.getInteger("idle", 1250);
        phone.pair(module);
        phone.launch();
        boolean connect = Boolean.getBoolean("connect");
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
                if (connect && shown instanceof MainView && dialog instanceof AlertDialog && !module.linked())
                    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                if (connect && shown instanceof ScanDevice) {
                    ListView list = shown.findViewById(R.id.paired_devices);
                    list.performItemClick(list, 0, 0);
                }
            }
        }
        phone.close();
    }
}
