/*
 * Drives the setup wizard against a QuickshifterModule. openWizard connects the phone to a
 * second-model module and opens WizardView from MainView's setup image. The helpers next, press
 * and shift then act on the shared wizard field, while the module's counters and stored settings
 * show what the app sent. One test walks every page and checks the values that reach both the
 * module and the main screen. The others cover mixed shift directions with a dropped link, and the
 * one-time low-signal warning on page six.
 */
package iqse.quickshiftereasy.com.quickshiftereasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;

public class WizardTest extends AppTest {
    WizardView wizard;

    void openWizard() {
        module("98:20:80:00:00:0A");
        // These values differ from the wizard's defaults (ppr 0, thr 3), so the upload at the
        // first Next can be seen.
        module.ppr = 5;
        module.thr = 4;
        connect();
        phone.run(600);
        phone.tap(main.findViewById(R.id.SetupWizardImage));
        wizard = phone.waitFor(WizardView.class, 2000);
    }

    void next() {
        phone.tap(wizard.findViewById(R.id.Wiz1_Next));
        phone.run(600);
    }

    void press(int id) {
        phone.touch(wizard.findViewById(id), MotionEvent.ACTION_DOWN);
        phone.touch(wizard.findViewById(id), MotionEvent.ACTION_UP);
        phone.run(700);
    }

    /** The rider shifts once: the sensor reading rises, then falls back to 0. */
    void shift(int reading, int direction) {
        // Each 0x22 reply reports the reading and direction. Holding them for 500, then 1300 at 0,
        // lets the wizard see one rise and one fall.
        module.direction = direction;
        module.reading = reading;
        phone.run(500);
        module.reading = 0;
        phone.run(1300);
    }

    void toPageSix() {
        for (int page = 1; page < 6; page++) next();
        assertEquals(6, V.Wizard);
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.Wiz6).getVisibility());
    }

    @Test
    public void walkThroughAllEightPages() {
        openWizard();
        phone.tap(wizard.findViewById(R.id.Wiz1_Close));
        phone.waitFor(MainView.class, 2000);
        phone.run(600);
        // Closing on page one sends no settings frame (command 0x33).
        assertEquals(0, module.requests[0x33]);
        phone.tap(main.findViewById(R.id.SetupWizardImage));
        wizard = phone.waitFor(WizardView.class, 2000);
        next();
        phone.until(() -> module.ppr == 0 && module.thr == 3, 3000, "defaults uploaded");
        press(R.id.TV_2_RPMSetupPPRPos);
        press(R.id.TV_2_RPMSetupPPRPos);
        assertEquals("2", text(wizard, R.id.TV_2_PPR));
        // The module reports a period of 30000000 / 3000 = 10000, which the wizard shows as 3000
        // rpm.
        module.rpm = 3000;
        phone.until(() -> text(wizard, R.id.TV_2_EngineSpeed).equals("3000 rpm"), 3000, "engine speed");
        module.rpm = 0;
        next();
        press(R.id.RPMSetupTest);
        phone.until(() -> module.testCuts == 1, 3000, "test cut");
        next();
        phone.drag(wizard.findViewById(R.id.TV_4_seekFirstRPM), 5, 6);
        assertEquals("4000 rpm", text(wizard, R.id.TV_4_RPMSetupFirstRPM));
        next();
        phone.drag(wizard.findViewById(R.id.TV_5_seekLastRPM), 18, 16);
        assertEquals("13000 rpm", text(wizard, R.id.TV_5_RPMSetupLastRPM));
        next();
        assertEquals("20 %", text(wizard, R.id.TV_6_SensorSetupThresholdText));
        for (int i = 0; i < 3; i++) shift(99, 4);
        assertEquals("80 %", text(wizard, R.id.TV_6_SensorSetupThresholdText));
        next();
        press(R.id.TV_7_Neg);
        press(R.id.TV_7_Neg);
        assertEquals("2", text(wizard, R.id.TV_7_NOC));
        assertEquals("90 ms", text(wizard, R.id.TV_7_COT));
        next();
        assertEquals("Finish", text(wizard, R.id.Wiz1_Next));
        next();
        phone.waitFor(MainView.class, 2000);
        // Expected periods are 30000000 / rpm: 4000 rpm gives 7500, and 13000 rpm gives 2307 after
        // integer division.
        phone.until(() -> module.thr == 7 && module.polarity == 2 && module.kill[0] == 90 && module.kill[8] == 90
                && module.ppr == 2 && module.periods[0] == 7500 && module.periods[8] == 30000000 / 13000, 3000, "wizard settings in the module");
        assertEquals(1, module.testCuts);
        phone.run(300);
        assertEquals("80 %", text(main, R.id.MainSensorThreshold));
        assertEquals("90 ms adaptive", text(main, R.id.MainCOTs));
    }

    @Test
    public void mixedShiftDirectionsLeaveThePolarityAndTheWizardClosesWhenTheLinkDrops() {
        openWizard();
        toPageSix();
        shift(99, 4);
        shift(99, 2);
        shift(99, 4);
        // Direction 2 among the 4s still raises thr to 7 but leaves polarity at the module's
        // default of 130.
        assertEquals(7, V.Thr);
        assertEquals(130, V.Polarity);
        // Out of range, the module closes the link, and the wizard gives way to MainView with
        // V.Wizard reset.
        module.inRange = false;
        phone.waitFor(MainView.class, 5000);
        assertEquals(0, V.Wizard);
    }

    @Test
    public void nextBeforeAStrongReadingWarnsOnce() {
        openWizard();
        toPageSix();
        shift(30, 4);
        // The reading of 30 is weak, so Next shows a warning and stays on page 6. After
        // confirming, the next Next goes on.
        phone.tap(wizard.findViewById(R.id.Wiz1_Next));
        assertTrue(phone.screen(), phone.screen().contains("The sensor signal was low."));
        assertEquals(6, V.Wizard);
        ((AlertDialog) phone.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.run(300);
        next();
        assertEquals(7, V.Wizard);
    }
}
