/*
 * Tests PIN protection against one module at a fixed address. A PIN is set, changed or removed
 * through the security screen. The app stores it in a 4-byte file named after the module's MAC.
 * Restarting with that file checks the automatic unlock; deleting it first checks the PIN dialog,
 * with wrong tries and cancel.
 */
package iqse.quickshiftereasy.com.quickshiftereasy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;

import java.io.File;

public class SecurityTest extends AppTest {
    /**
     * Dash form: used both as the PIN file's name and as the text expected in the main screen's
     * MAC label.
     */
    static final String MAC = "98-20-80-00-00-0A";
    @Override
    protected MainView connect() {
        module("98:20:80:00:00:0A");
        return super.connect();
    }

    /** Opens the security screen and types into its fields; null leaves a field untouched. */
    void save(String current, String pin, String repeat) {
        SecurityView security = type(current, pin, repeat);
        phone.tap(security.findViewById(R.id.SecuritySave));
        phone.waitFor(MainView.class, 2000);
        // After saving, 1500 ms more lets the app send the change to the module.
        phone.run(1500);
    }

    SecurityView type(String current, String pin, String repeat) {
        // Waits 600 ms first, so the tap comes after the app has taken the module's last answer.
        phone.run(600);
        phone.tap(main.findViewById(R.id.SecurityImage));
        SecurityView security = phone.waitFor(SecurityView.class, 2000);
        if (current != null) ((EditText) security.findViewById(R.id.CurrentPINText)).setText(current);
        if (pin != null) ((EditText) security.findViewById(R.id.NewPINText)).setText(pin);
        if (repeat != null) ((EditText) security.findViewById(R.id.RepeatPINText)).setText(repeat);
        return security;
    }

    /** Leaves the app and starts it again; it connects to the last module by itself. */
    void restart() {
        phone.leave();
        phone.launch();
        // The old main screen is gone after the restart, so main is replaced.
        main = phone.waitFor(MainView.class, 5000);
    }

    /**
     * The module gets a PIN; then the app is seen as from a second phone that never stored it
     * (its file is gone) and started again, so the module is locked and asks.
     */
    void lockedOnASecondPhone(String pin) {
        connect();
        save(null, pin, pin);
        // The assert also checks that the file existed.
        assertTrue(new File(phone.app.getFilesDir(), MAC).delete());
        restart();
    }

    AlertDialog pinDialog() {
        phone.until(() -> phone.dialog() != null && phone.screen().contains("Enter the module's PIN."), 8000, "PIN dialog");
        return (AlertDialog) phone.dialog();
    }

    void enter(String pin) {
        AlertDialog d = pinDialog();
        // Types into the dialog's text box and presses OK; the 500 ms run lets the module's answer
        // come back before the next try.
        box(d.getWindow().getDecorView()).setText(pin);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.run(500);
    }

    @Test
    public void setAPinAndGetInWithTheStoredPinAfterAReconnect() {
        connect();
        save(null, "1100", "1100");
        // Each digit is sent as its own byte value, not as a character, and the file holds one
        // byte per digit.
        assertArrayEquals(new byte[] {1, 1, 0, 0}, module.pin);
        assertEquals(4, new File(phone.app.getFilesDir(), MAC).length());
        phone.until(() -> text(main, R.id.MainSecurity).equals("ON"), 5000, "security shown on");
        restart();
        phone.until(() -> module.unlocked && text(main, R.id.MainHWID).startsWith("000016"), 8000, "unlocked by the stored PIN");
        // The stored PIN is sent once, as one 0x32 request, and no dialog appears.
        assertEquals(1, module.requests[0x32]);
        assertNull(phone.dialog());
    }

    @Test
    public void withoutAStoredPinTheDialogAsksAndAWrongPinAsksAgain() {
        lockedOnASecondPhone("0010");
        assertArrayEquals(new byte[] {0, 0, 1, 0}, module.pin);
        enter("1234");
        // A wrong PIN leaves the module locked, and the next enter() finds the dialog again.
        assertFalse(module.unlocked);
        enter("0010");
        phone.until(() -> module.unlocked && text(main, R.id.MainMACAddress).equals(MAC), 8000, "unlocked by the dialog");
    }

    @Test
    public void afterThePinPromptTheLastRpmEditorStillTakesItsOwnBox() {
        connect();
        save(null, "0010", "0010");
        // Version 950 makes the app see custom firmware, as the wait below checks.
        module.version = 950;
        assertTrue(new File(phone.app.getFilesDir(), MAC).delete());
        restart();
        enter("0010");
        phone.until(() -> module.unlocked && MainView.CustomFirmware, 8000, "unlocked, custom firmware");
        phone.run(600);
        main.findViewById(R.id.LRPM).performLongClick();
        AlertDialog dialog = (AlertDialog) phone.dialog();
        box(dialog.getWindow().getDecorView()).setText("12340");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // 12340 typed is expected in the module as 12350; the period is 30000000 / 12350 = 2429 by
        // integer division.
        phone.until(() -> module.periods[8] == 30000000 / 12350, 3000, "last RPM in the module");
    }

    @Test
    public void theSixthFailedTryDropsTheLinkAndForgetsTheModule() {
        lockedOnASecondPhone("4321");
        // Three wrong PINs through the dialog end the link and clear the last address.
        enter("1111");
        enter("2222");
        enter("3333");
        phone.until(() -> V.Connected == 0 && !module.linked(), 5000, "link dropped");
        assertEquals("", V.Lastaddress);
        assertFalse(module.unlocked);
    }

    @Test
    public void changeAndRemoveThePin() {
        connect();
        save(null, "1234", "1234");
        // A repeat that doesn't match clears the repeat box and disables Save, and back leaves the
        // module's PIN as it was.
        SecurityView security = type("1234", "5678", "5679");
        assertEquals("New PIN", text(security, R.id.textView5));
        assertEquals("Repeat the new PIN", text(security, R.id.textView7));
        assertEquals("", text(security, R.id.RepeatPINText));
        assertFalse(security.findViewById(R.id.SecuritySave).isEnabled());
        phone.back();
        phone.waitFor(MainView.class, 2000);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, module.pin);
        save("1234", "5678", "5678");
        assertArrayEquals(new byte[] {5, 6, 7, 8}, module.pin);
        // The current PIN with both new fields empty removes the PIN.
        save("5678", null, null);
        assertNull(module.pin);
        phone.until(() -> text(main, R.id.MainSecurity).equals("OFF"), 5000, "security shown off");
    }

    @Test
    public void cancelInThePinDialogDropsTheLink() {
        lockedOnASecondPhone("4321");
        pinDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        phone.until(() -> V.Connected == 0 && !module.linked(), 5000, "link dropped");
        assertEquals("", V.Lastaddress);
    }
}
