package iqse.quickshiftereasy.com.quickshiftereasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ProgressBar;

import org.junit.Test;

public class FirmwareTest extends AppTest {
    void connect(int version) {
        module("98:20:80:00:00:0A").version = version;
        connect();
    }

    AlertDialog upgradePrompt() {
        phone.until(() -> phone.dialog() != null && phone.screen().contains("Firmware upgrade"), 3000, "upgrade prompt");
        assertTrue(phone.screen(), phone.screen().contains("v2.5.0 -> v2.7.0"));
        return (AlertDialog) phone.dialog();
    }

    @Test
    public void anOldModuleIsUpgradedEndToEnd() {
        connect(250);
        upgradePrompt().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.until(() -> module.loader, 3000, "loader");
        UpgradeView upgrade = phone.waitFor(UpgradeView.class, 8000);
        ProgressBar bar = upgrade.findViewById(R.id.progressBar1);
        phone.until(() -> bar.getProgress() >= 100, 60000, "half the image");
        assertTrue(text(upgrade, R.id.textView3).endsWith(" %"));
        phone.waitFor(MainView.class, 60000);
        phone.until(() -> phone.dialog() != null && phone.screen().contains("Upgrade done"), 5000, "success dialog");
        assertFalse(module.loader);
        assertEquals(270, module.version);
        ((AlertDialog) phone.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.run(500);
        phone.discover(phone.device(module.address, module.name));
        phone.until(() -> text(main, R.id.MainHWID).equals("000016-000020-270"), 8000, "new version");
    }

    @Test
    public void aLoaderThatRejectsABlockEndsInTheFailureDialog() {
        connect(250);
        upgradePrompt().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        module.noise = 1;
        phone.until(() -> phone.dialog() != null && phone.screen().contains("Upgrade failed"), 15000, "failure dialog");
        assertTrue(module.loader);
        assertEquals(0, module.blocks);
    }

    @Test
    public void noOnThePromptDisconnectsAndDiscoveryDoesNotReconnect() {
        connect(250);
        upgradePrompt().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        phone.until(() -> !module.linked(), 3000, "disconnected");
        phone.run(500);
        phone.discover(phone.device(module.address, module.name));
        phone.run(2000);
        assertEquals(1, module.connections);
    }

    @Test
    public void yesOnThePromptAfterTheLinkDroppedReconnectsWhenTheModuleIsBack() {
        connect(250);
        AlertDialog prompt = upgradePrompt();
        module.inRange = false;
        phone.until(() -> MainView.mConnectedThread == null, 5000, "link dropped");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        module.inRange = true;
        phone.discover(phone.device(module.address, module.name));
        phone.until(() -> module.connections == 2 && text(main, R.id.MainHWID).endsWith("-250"), 8000, "reconnected");
    }

    @Test
    public void aTooNewModuleGetsTheNoticeAndOkDisconnects() {
        connect(280);
        phone.until(() -> phone.dialog() != null, 3000, "notice");
        assertTrue(phone.screen().contains("newer firmware"));
        ((AlertDialog) phone.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.until(() -> !module.linked() && V.Connected == 0, 3000, "disconnected");
    }

    @Test
    public void customFirmwareEditsLastRpmAndOutputTime() {
        connect(950);
        phone.run(600);
        assertEquals(View.VISIBLE, main.findViewById(R.id.cV1).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.cV2).getVisibility());
        main.findViewById(R.id.LRPM).performLongClick();
        AlertDialog dialog = (AlertDialog) phone.dialog();
        MainView.textBox.setText("3500");
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        MainView.textBox.setText("123456789012");
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        MainView.textBox.setText("12340");
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.until(() -> module.periods[8] == 30000000 / 12350, 3000, "last RPM in the module");
        assertEquals("12350", text(main, R.id.MainLastRPM));
        phone.run(600);
        main.findViewById(R.id.cV2).performLongClick();
        dialog = (AlertDialog) phone.dialog();
        MainView.textBoxOT.setText("501");
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        MainView.textBoxOT.setText("123456789012");
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        MainView.textBoxOT.setText("496");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.until(() -> module.outputTime == 50, 3000, "output time in the module");
        assertEquals("Unlimited", text(main, R.id.iVCustom3));
        phone.run(600);
        main.findViewById(R.id.cV2).performLongClick();
        MainView.textBoxOT.setText("3");
        ((AlertDialog) phone.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.until(() -> module.outputTime == 0, 3000, "output off");
        assertEquals("Disabled", text(main, R.id.iVCustom3));
    }
}
