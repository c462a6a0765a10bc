/*
 * Robolectric tests of the launch path through Start. With Phone(true) it reaches MainView, shows
 * its labels, a blank MAC and the app version, then asks to connect. With Phone(false) a location
 * dialog holds Start on top until it is declined. The menu button pages the main scroll view, and
 * a Start whose asset check is redirected reports a bad file and begins a countdown.
 */
package iqse.quickshiftereasy.com.quickshiftereasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTest {

    @Test
    public void startReachesMainViewWithTextsAndConnectPrompt() {
        phone = new Phone(true).launch();
        MainView main = phone.waitFor(MainView.class, 5000);
        String screen = phone.screen();
        assertTrue(screen, screen.contains("MAC address"));
        assertTrue(screen, screen.contains("Setup wizard"));
        // No module has been read yet, so the MAC field keeps its placeholder.
        assertEquals("---", ((TextView) main.findViewById(R.id.MainMACAddress)).getText().toString());
        assertEquals("2.7.6", ((TextView) main.findViewById(R.id.MainAppVer)).getText().toString());
        // The prompt comes some time after MainView is shown, so it is polled for rather than
        // checked at once.
        phone.until(() -> phone.dialog() != null, 4000, "connect prompt");
        assertTrue(phone.screen().contains("Connect to your quickshifter module now?"));
    }

    @Test
    public void locationOffAsksAndDecliningStillReachesMainView() {
        phone = new Phone(false).launch();
        phone.run(300);
        AlertDialog dialog = (AlertDialog) phone.dialog();
        assertNotNull(dialog);
        assertTrue(phone.screen(), phone.screen().contains("Location is off"));
        // While the dialog is open the launch waits, and Start is still the top activity.
        assertTrue(phone.top() instanceof Start);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        phone.waitFor(MainView.class, 5000);
    }

    @Test
    public void menuButtonFlipsBetweenThePages() {
        phone = new Phone(true).launch();
        MainView main = phone.waitFor(MainView.class, 5000);
        HorizontalScrollView scroll = main.findViewById(R.id.MainScroll);
        // A page is one left-window width: the first touch scrolls right by it and the second
        // scrolls back to 0, each checked after 600 of run time.
        int width = main.findViewById(R.id.LeftWindow).getLayoutParams().width;
        phone.touch(main.findViewById(R.id.MenuButton), MotionEvent.ACTION_DOWN);
        phone.run(600);
        assertEquals(width, scroll.getScrollX());
        phone.touch(main.findViewById(R.id.MenuButton), MotionEvent.ACTION_DOWN);
        phone.run(600);
        assertEquals(0, scroll.getScrollX());
    }

    /** Start whose firmware assets cannot be opened. */
    public static class MissingAssetStart extends Start {
        @Override
        public long CheckFile(String path) {
            return super.CheckFile("missing/" + path);
        }
    }

    @Test
    public void unreadableAssetStartsTheBadFileCountdown() {
        phone = new Phone(true);
        // Built directly instead of through launch, then pushed on the Phone's stack so that top()
        // and run() see it.
        phone.stack.add(org.robolectric.Robolectric.buildActivity(MissingAssetStart.class).setup());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Bad file structure!"));
        phone.run(500);
        assertTrue(V.Startcounter > 1000 && V.Startcounter < 1500);
        assertTrue(phone.top() instanceof Start);
    }
}
