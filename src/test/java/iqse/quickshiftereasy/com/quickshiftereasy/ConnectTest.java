package iqse.quickshiftereasy.com.quickshiftereasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.util.Calendar;

import standin.QuickshifterModule;

public class ConnectTest extends AppTest {

    /** Launches the app with the module paired and connects to it from the connect prompt. */
    static MainView connect(Phone phone, QuickshifterModule module) {
        phone.pair(module);
        phone.launch();
        phone.waitFor(MainView.class, 5000);
        phone.until(() -> phone.dialog() != null, 4000, "connect prompt");
        ((AlertDialog) phone.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ScanDevice scan = phone.waitFor(ScanDevice.class, 2000);
        ListView list = scan.findViewById(R.id.paired_devices);
        Module row = (Module) list.getAdapter().getItem(0);
        assertEquals(module.name, row.Name);
        list.performItemClick(list, 0, 0);
        MainView main = (MainView) phone.stack.get(0).get();
        phone.until(() -> text(main, R.id.MainMACAddress).equals(module.address.replace(':', '-'))
                && !text(main, R.id.MainHWID).equals("---"), 8000, "module readings " + V.Connected + " " + V.WantData + " " + module.connections);
        phone.waitFor(MainView.class, 4000);
        return main;
    }

    @Test
    public void connectsFromTheScanListAndShowsTheModule() {
        phone = new Phone(true);
        QuickshifterModule module = new QuickshifterModule("98:20:80:12:34:56", "iQSE (56)");
        System.arraycopy(new byte[] {12, 34, 56, 7, 8, 20}, 0, module.serial, 0, 6);
        module.ppr = 4;
        module.thr = 5;
        MainView main = connect(phone, module);
        phone.run(500);
        assertEquals("123456-070820-270", text(main, R.id.MainHWID));
        assertEquals("4", text(main, R.id.MainPPR));
        assertEquals("60 %", text(main, R.id.MainSensorThreshold));
        assertEquals("3000", text(main, R.id.MainFirstRPM));
        assertTrue(phone.screen(), phone.screen().contains("OFF"));
    }

    static int color(MainView main, int id) {
        return ((TextView) main.findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void showsLiveEngineSpeedAndSensorPeakInTheirColours() {
        module("98:20:80:12:34:56");
        connect();
        module.rpm = 5000;
        module.reading = 60;
        module.direction = 4;
        phone.until(() -> text(main, R.id.MainEngineSpeed).equals("5000 rpm"), 3000, "engine speed");
        phone.until(() -> text(main, R.id.MainSensorValue).equals("61 %"), 3000, "sensor peak");
        assertEquals(main.getResources().getColor(R.color.Red), color(main, R.id.MainEngineSpeed));
        assertEquals(main.getResources().getColor(R.color.Red), color(main, R.id.MainSensorValue));
        module.direction = 2;
        module.reading = 70;
        phone.until(() -> text(main, R.id.MainSensorValue).equals("71 %"), 3000, "sensor peak");
        assertEquals(main.getResources().getColor(R.color.Blue), color(main, R.id.MainSensorValue));
        module.rpm = 0;
        module.reading = 0;
        phone.until(() -> text(main, R.id.MainEngineSpeed).equals("0 rpm") && text(main, R.id.MainSensorValue).equals("0 %"), 3000, "engine stop");
        assertEquals(main.getResources().getColor(R.color.Yellow), color(main, R.id.MainSensorValue));
    }

    @Test
    public void stampsAModuleWithoutSerial() {
        phone = new Phone(true);
        QuickshifterModule module = new QuickshifterModule("98:20:80:12:34:56", "iQSE (56)");
        MainView main = connect(phone, module);
        Calendar c = Calendar.getInstance();
        String date = String.format("%02d%02d%02d", c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR) - 2000);
        phone.until(() -> module.serial[2] == 16, 3000, "serial stored");
        assertEquals(1, module.serial[0]);
        assertEquals(date, String.format("%02d%02d%02d", module.serial[3], module.serial[4], module.serial[5]));
        assertEquals("010116-" + date + "-270", text(main, R.id.MainHWID));
    }

    @Test
    public void fortyFullReadingsRaiseTheSensorAlertOnce() {
        module("98:20:80:12:34:56");
        connect();
        module.reading = 100;
        phone.until(() -> phone.dialog() != null, 9000, "sensor alert");
        assertTrue(phone.screen().contains("The sensor reads 100% all the time."));
        ((AlertDialog) phone.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.run(5000);
        assertEquals(null, phone.dialog());
    }

    @Test
    public void aReplyWithAWrongSumMakesTheAppAskForTheVersionAgain() {
        module("98:20:80:12:34:56").noise = 1;
        connect();
        assertEquals(2, module.requests[0x66]);
        assertEquals("000016-000020-270", text(main, R.id.MainHWID));
    }

    @Test
    public void backOnTheProgressScreenStopsItsTimer() {
        phone = new Phone(true);
        QuickshifterModule module = new QuickshifterModule("98:20:80:12:34:56", "iQSE (56)");
        phone.pair(module);
        module.inRange = false;
        phone.launch();
        phone.waitFor(MainView.class, 5000);
        ListView list = ScanTest.openScan(phone).findViewById(R.id.paired_devices);
        list.performItemClick(list, 0, 0);
        phone.waitFor(ProgressDialogView.class, 2000);
        long timers = threads("Progress Timer");
        phone.back();
        phone.until(() -> threads("Progress Timer") == timers - 1, 2000, "progress timer stopped");
    }

    @Test
    public void withBluetoothOffTheBluetoothButtonSaysSo() {
        phone = new Phone(true).launch();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainView main = phone.waitFor(MainView.class, 5000);
        phone.touch(main.findViewById(R.id.BluetoothButtonLayout), MotionEvent.ACTION_DOWN);
        phone.run(300);
        assertTrue(phone.screen(), phone.screen().contains("Bluetooth is off."));
        assertTrue(phone.top() instanceof MainView);
    }
}
