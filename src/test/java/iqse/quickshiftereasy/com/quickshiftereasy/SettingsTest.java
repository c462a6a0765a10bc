/*
 * Tests the settings screens opened from the main screen's tiles. Each test connects to a module
 * chosen by address, opens a screen, acts through touches, drags and holds, then polls the
 * module's fields until the app has sent the change. It also checks V's static fields and the main
 * screen's labels. rotate() recreates the top screen and checks that its named timer thread is not
 * left running twice.
 */
package iqse.quickshiftereasy.com.quickshiftereasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;

public class SettingsTest extends AppTest {
    /**
     * The first three address bytes select the model: 98:20:80 or 00:80:25 in these tests.
     */
    void connect(String address) {
        module(address);
        connect();
    }

    <T extends Activity> T open(int tile, Class<T> screen) {
        // A user's next tap comes after the app has taken the module's last answer.
        phone.run(600);
        phone.tap(main.findViewById(tile));
        return phone.waitFor(screen, 2000);
    }

    void back() {
        phone.back();
        // Waits for the main screen to be back on top.
        phone.waitFor(MainView.class, 2000);
    }

    /** The system destroys the top screen and makes it anew without finishing it, as on a rotation. */
    void rotate(String timer) {
        // Counts the named timer before recreating and waits until the count is the same again, so
        // the recreated screen runs no extra timer.
        long timers = threads(timer);
        // The last entry of the stack is the top screen.
        phone.stack.get(phone.stack.size() - 1).recreate();
        phone.until(() -> threads(timer) == timers, 2000, "one " + timer);
    }

    @Test
    public void setupScreensMadeAnewByTheSystemKeepOneLiveTimer() {
        connect("98:20:80:00:00:0A");
        open(R.id.CUTImage, COTView.class);
        rotate("Cut-off Times Timer");
        back();
        open(R.id.SensorImage, SensorSetupView.class);
        rotate("Sensor Setup Timer");
        back();
        open(R.id.SetupWizardImage, WizardView.class);
        rotate("Wizard Timer");
        back();
        open(R.id.RPMImage, RPMSetupView.class);
        rotate("RPM Setup Timer");
        module.rpm = 4000;
        // Engine speed reaching the recreated screen shows its new timer is working.
        phone.until(() -> text(phone.top(), R.id.RPMSetupEngineSpeed).equals("4000 rpm"), 3000, "engine speed on the new screen");
    }

    @Test
    public void bypassSwitchFlipsTheModuleAndTheMainScreen() {
        connect("98:20:80:00:00:0A");
        BypassModeView bypass = open(R.id.BypassImage, BypassModeView.class);
        View image = bypass.findViewById(R.id.BypassSwitchImage);
        assertEquals(R.drawable.bypass_off, shadowOf(image.getBackground()).getCreatedFromResId());
        phone.touch(bypass.findViewById(R.id.BypassSwitch), MotionEvent.ACTION_DOWN);
        // The switch image changes on touch down, before any answer from the module.
        assertEquals(R.drawable.bypass_on, shadowOf(image.getBackground()).getCreatedFromResId());
        phone.until(() -> module.bypass == 1, 3000, "module in bypass");
        back();
        phone.until(() -> text(main, R.id.MainBypassMode).equals("ON"), 2000, "main screen");
        open(R.id.BypassImage, BypassModeView.class);
        // A new screen instance, so it is fetched from the top of the stack.
        phone.touch(phone.top().findViewById(R.id.BypassSwitch), MotionEvent.ACTION_DOWN);
        phone.until(() -> module.bypass == 0, 3000, "module out of bypass");
    }

    @Test
    public void rpmSetupPprRepeatsWhileHeldAndStopsAtTheSecondModelsLimit() {
        connect("98:20:80:00:00:0A");
        module.ppr = 13;
        V.PPR = 13;
        RPMSetupView rpm = open(R.id.RPMImage, RPMSetupView.class);
        View plus = rpm.findViewById(R.id.RPMSetupPPRPos);
        // Touch down steps 13 to 14 at once; the 1500 ms hold repeats up to 15, and a further
        // press stays at 15.
        phone.touch(plus, MotionEvent.ACTION_DOWN);
        assertEquals(14, V.PPR);
        phone.run(1500);
        phone.touch(plus, MotionEvent.ACTION_UP);
        assertEquals(15, V.PPR);
        phone.touch(plus, MotionEvent.ACTION_DOWN);
        phone.touch(plus, MotionEvent.ACTION_UP);
        assertEquals(15, V.PPR);
        phone.until(() -> module.ppr == 15, 3000, "module PPR");
        assertEquals("15", text(rpm, R.id.RPMSetupPPR));
        View minus = rpm.findViewById(R.id.RPMSetupPPRNeg);
        // From 1, two presses down give 0, which the screen shows as "0.5", and the module gets 0.
        V.PPR = 1;
        phone.touch(minus, MotionEvent.ACTION_DOWN);
        phone.touch(minus, MotionEvent.ACTION_UP);
        phone.touch(minus, MotionEvent.ACTION_DOWN);
        phone.touch(minus, MotionEvent.ACTION_UP);
        assertEquals(0, V.PPR);
        phone.until(() -> text(rpm, R.id.RPMSetupPPR).equals("0.5") && module.ppr == 0, 3000, "PPR 0.5");
    }

    @Test
    public void firstModelStopsPprAtTwo() {
        connect("00:80:25:00:00:0B");
        RPMSetupView rpm = open(R.id.RPMImage, RPMSetupView.class);
        View plus = rpm.findViewById(R.id.RPMSetupPPRPos);
        // Four presses up stop at 2 on this model.
        for (int i = 0; i < 4; i++) {
            phone.touch(plus, MotionEvent.ACTION_DOWN);
            phone.touch(plus, MotionEvent.ACTION_UP);
        }
        assertEquals(2, V.PPR);
        phone.until(() -> module.ppr == 2, 3000, "module PPR");
    }

    @Test
    public void rpmSlidersKeepTheLastRpmAboveTheFirstAndRejectJumps() {
        connect("98:20:80:00:00:0A");
        RPMSetupView rpm = open(R.id.RPMImage, RPMSetupView.class);
        SeekBar first = rpm.findViewById(R.id.seekFirstRPM);
        SeekBar last = rpm.findViewById(R.id.seekLastRPM);
        // Dragging the last slider through 17, 12 and 10 settles MaxRPM at 9000.
        phone.drag(last, 17, 12, 10);
        assertEquals(9000, V.MaxRPM);
        // A single jump to 10 leaves the first slider at 4 and MinRPM at 3000.
        phone.drag(first, 10);
        assertEquals(3000, V.MinRPM);
        assertEquals(4, first.getProgress());
        // Moving by two at a time reaches 16: MinRPM becomes 9000 and MaxRPM is pushed to 10000,
        // keeping last above first.
        phone.drag(first, 6, 8, 10, 12, 14, 16);
        assertEquals(9000, V.MinRPM);
        assertEquals(10000, V.MaxRPM);
        assertEquals("10000 rpm", text(rpm, R.id.RPMSetupLastRPM));
        // A jump to 0 and back to 12 leaves MaxRPM at 10000.
        phone.drag(last, 0, 12);
        assertEquals(10000, V.MaxRPM);
        // Periods are 30000000 / rpm: 3333 for 9000 and 3000 for 10000.
        phone.until(() -> module.periods[0] == 30000000 / 9000 && module.periods[8] == 30000000 / 10000, 3000, "module RPM range");
        back();
        phone.run(300);
        assertEquals("9000", text(main, R.id.MainFirstRPM));
        assertEquals("10000", text(main, R.id.MainLastRPM));
    }

    @Test
    public void rpmSetupShowsLiveEngineSpeedAndMakesATestCut() {
        connect("98:20:80:00:00:0A");
        RPMSetupView rpm = open(R.id.RPMImage, RPMSetupView.class);
        module.rpm = 4000;
        phone.until(() -> text(rpm, R.id.RPMSetupEngineSpeed).equals("4000 rpm"), 3000, "engine speed");
        assertEquals(4000, ((ProgressBar) rpm.findViewById(R.id.RPMSetupProgressBar)).getProgress());
        // One down and up makes exactly one test cut; after 1000 ms more, there is still one.
        phone.touch(rpm.findViewById(R.id.RPMSetupTest), MotionEvent.ACTION_DOWN);
        phone.touch(rpm.findViewById(R.id.RPMSetupTest), MotionEvent.ACTION_UP);
        phone.until(() -> module.testCuts == 1, 3000, "test cut");
        phone.run(1000);
        assertEquals(1, module.testCuts);
    }

    @Test
    public void sensorSetupChangesTypeThresholdCodAndSwapsPolarityOnALongPress() {
        connect("98:20:80:00:00:0A");
        module.polarity = 1;
        V.Polarity = 1;
        SensorSetupView sensor = open(R.id.SensorImage, SensorSetupView.class);
        phone.touch(sensor.findViewById(R.id.QSSwitch), MotionEvent.ACTION_DOWN);
        phone.touch(sensor.findViewById(R.id.SensorSetupNC), MotionEvent.ACTION_DOWN);
        phone.until(() -> module.sensorFlag == 0 && module.switchVariant == 1, 3000, "normally closed switch");
        // A reading of 100 turns the switch's active label opaque yellow (ARGB 0xFFFFFF00).
        module.reading = 100;
        phone.until(() -> ((TextView) sensor.findViewById(R.id.SwitchSetupSWActive)).getCurrentTextColor() == 0xFFFFFF00, 3000, "switch state");
        module.reading = 0;
        phone.touch(sensor.findViewById(R.id.QSESensor), MotionEvent.ACTION_DOWN);
        phone.touch(sensor.findViewById(R.id.QSESensor), MotionEvent.ACTION_UP);
        // Threshold progress 3 shows "50 %"; the module is expected to hold thr 4 and cod 30 after
        // COD progress 6.
        phone.drag(sensor.findViewById(R.id.SensorSetupThresholdSeek), 3);
        assertEquals("50 %", text(sensor, R.id.SensorSetupThresholdText));
        phone.drag(sensor.findViewById(R.id.SensorSetupCODSeek), 6);
        phone.until(() -> module.sensorFlag == 1 && module.thr == 4 && module.cod == 30, 3000, "sensor settings");
        View active = sensor.findViewById(R.id.SensorSetupActive);
        // A 2500 ms hold swaps polarity 1 to 2.
        phone.touch(active, MotionEvent.ACTION_DOWN);
        phone.run(2500);
        phone.touch(active, MotionEvent.ACTION_UP);
        assertEquals(2, V.Polarity);
        phone.until(() -> module.polarity == 2, 3000, "polarity swapped");
        phone.touch(sensor.findViewById(R.id.SensorSetupInactive), MotionEvent.ACTION_DOWN);
        // Inactive sets the 0x80 bit on top of polarity 2, giving 0x82.
        phone.until(() -> module.polarity == 0x82, 3000, "sensor inactive");
    }

    @Test
    public void holdingTheQsSensorButtonTogglesTheFilterType() {
        connect("98:20:80:00:00:0A");
        V.Polarity = 2;
        SensorSetupView sensor = open(R.id.SensorImage, SensorSetupView.class);
        View qs = sensor.findViewById(R.id.QSESensor);
        // A 2500 ms hold, not a tap, toggles the label to "QS sensor+" and the module's filter
        // type to 2.
        phone.touch(qs, MotionEvent.ACTION_DOWN);
        phone.run(2500);
        phone.touch(qs, MotionEvent.ACTION_UP);
        assertEquals("QS sensor+", text(sensor, R.id.QSESensor));
        phone.until(() -> module.filterType == 2, 3000, "filter type");
    }

    @Test
    public void cutOffTimesInAdaptiveAndManualMode() {
        connect("98:20:80:00:00:0A");
        COTView cot = open(R.id.CUTImage, COTView.class);
        assertEquals(View.VISIBLE, cot.findViewById(R.id.ExpertLayout).getVisibility());
        phone.touch(cot.findViewById(R.id.BtnAdaptive), MotionEvent.ACTION_DOWN);
        assertEquals(View.VISIBLE, cot.findViewById(R.id.AdaptiveLayout).getVisibility());
        // Progress 12 gives 90 ms in every band, checked at bands 0 and 8.
        phone.drag(cot.findViewById(R.id.COTKillAllSeek), 10, 12);
        assertEquals("90 ms", text(cot, R.id.COTKillAll));
        phone.until(() -> module.kill[0] == 90 && module.kill[8] == 90, 3000, "one kill time");
        // Going to manual sends the bands, with band 8 at 70.
        phone.touch(cot.findViewById(R.id.BtnManual), MotionEvent.ACTION_DOWN);
        assertEquals(View.VISIBLE, cot.findViewById(R.id.ExpertLayout).getVisibility());
        phone.until(() -> module.kill[8] == 70, 3000, "bands uploaded");
        phone.run(600);
        phone.tap(cot.findViewById(R.id.COTKillLayout8));
        ChangeCOTView change = phone.waitFor(ChangeCOTView.class, 2000);
        // Progress 6 gives 60 ms; going back to the cut-off screen puts it in band 8, and band 0
        // is at 85.
        phone.drag(change.findViewById(R.id.ChangeCOTSeek), 7, 6);
        assertEquals("60 ms", text(change, R.id.ChangeCOTTime));
        phone.back();
        phone.waitFor(COTView.class, 2000);
        phone.until(() -> text(cot, R.id.COTKillTime8).equals("60 ms") && module.kill[8] == 60 && module.kill[0] == 85, 3000, "band time");
        back();
        phone.run(300);
        // The main screen shows the first and last band times and the mode.
        assertEquals("85 - 60 ms manual", text(main, R.id.MainCOTs));
    }

    @Test
    public void resetToDefaultsNoClosesAndYesUploadsTheDefaults() {
        connect("98:20:80:00:00:0A");
        module.ppr = 9;
        module.thr = 7;
        V.PPR = 9;
        ResetToDefaultView reset = open(R.id.ResetImage, ResetToDefaultView.class);
        // No returns to the main screen and leaves the value as it was.
        phone.tap(reset.findViewById(R.id.Reset_NO));
        phone.waitFor(MainView.class, 2000);
        assertEquals(9, V.PPR);
        reset = open(R.id.ResetImage, ResetToDefaultView.class);
        phone.tap(reset.findViewById(R.id.Reset_YES));
        phone.waitFor(MainView.class, 2000);
        // Yes sends the defaults: ppr 0 (shown "0.5"), thr 3 and band 8 at 85.
        phone.until(() -> module.ppr == 0 && module.thr == 3 && module.kill[8] == 85, 3000, "defaults uploaded");
        assertEquals("0.5", text(main, R.id.MainPPR));
    }

    @Test
    public void aSettingsScreenClosesWhenTheLinkDropsIntoConnecting() {
        connect("98:20:80:00:00:0A");
        open(R.id.SensorImage, SensorSetupView.class);
        // Setting V.Connected to 3, the value the test name calls connecting, closes the settings
        // screen back to the main screen.
        V.Connected = 3;
        phone.waitFor(MainView.class, 2000);
        assertTrue(phone.top() instanceof MainView);
    }
}
