/*
 * Drives the device list screen on a simulated phone. Each test pairs modules, makes devices or
 * connects one, then opens the list by touching the Bluetooth tile on the top screen. It feeds
 * discovery rounds, then reads the rows back as one string, or taps and long-presses rows. It
 * waits on the main screen's MAC label or on the module's counters to see connections come and go.
 * The phone sits in the shared field from AppTest, and app state is read from V's static fields.
 */
package iqse.quickshiftereasy.com.quickshiftereasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.util.List;

import standin.QuickshifterModule;

public class ScanTest extends AppTest {

    /**
     * Flattens the list into "Name:Status;" per row, in adapter order, so one assertEquals checks
     * both the order and every status; an empty list gives ":;", from its single blank row.
     */
    static String rows(ScanDevice scan) {
        ListView list = scan.findViewById(R.id.paired_devices);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Module m = (Module) list.getAdapter().getItem(i);
            sb.append(m.Name).append(':').append(m.Status).append(';');
        }
        return sb.toString();
    }

    static ScanDevice openScan(Phone phone) {
        // Only ACTION_DOWN is sent, and it is enough to open the list; then the test waits up to
        // 2000 ms for ScanDevice to come up.
        phone.touch(phone.top().findViewById(R.id.BluetoothButtonLayout), MotionEvent.ACTION_DOWN);
        return phone.waitFor(ScanDevice.class, 2000);
    }

    static void longPress(ScanDevice scan, int row) {
        ListView list = scan.findViewById(R.id.paired_devices);
        // Calls the long-click listener directly, with no view and an id equal to the position.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
    }

    @Test
    public void listsConnectedFoundFoundPairedAndPairedRowsInThatOrder() {
        phone = new Phone(true);
        QuickshifterModule a = new QuickshifterModule("98:20:80:00:00:0A", "iQSE (0A)");
        ConnectTest.connect(phone, a);
        BluetoothDevice c = phone.pair(new QuickshifterModule("98:20:80:00:00:0C", "iQSE (0C)"));
        phone.pair(new QuickshifterModule("98:20:80:00:00:0D", "iQSE (0D)"));
        BluetoothDevice b = phone.device("98:20:80:00:00:0B", "iQSE (0B)");
        BluetoothDevice other = phone.device("11:22:33:44:55:66", "Headphone");
        ScanDevice scan = openScan(phone);
        // The headphone is discovered too but never appears in the expected rows, so only modules
        // are listed.
        phone.discover(b, c, other);
        // Order: the connected module, then found only (0B), then found and paired (0C), then
        // paired only (0D).
        assertEquals("iQSE (0A):Connected;iQSE (0B):Found;iQSE (0C):Found, paired;iQSE (0D):Paired;", rows(scan));
        // Two rounds holding only 0C: 0B drops out, and seeing 0C again adds no second row.
        phone.discover(c);
        phone.discover(c);
        assertEquals("iQSE (0A):Connected;iQSE (0C):Found, paired;iQSE (0D):Paired;", rows(scan));
    }

    @Test
    public void aPairedModuleSeenInRangeStaysFoundPairedWhenTheRowsAreReordered() {
        phone = new Phone(true);
        phone.pair(new QuickshifterModule("98:20:80:00:00:0C", "iQSE (0C)"));
        phone.pair(new QuickshifterModule("98:20:80:00:00:0D", "iQSE (0D)"));
        phone.launch();
        phone.waitFor(MainView.class, 5000);
        ScanDevice scan = openScan(phone);
        ListView list = scan.findViewById(R.id.paired_devices);
        Module second = (Module) list.getAdapter().getItem(1);
        // Module addresses use '-' and Bluetooth addresses ':', so the separator is swapped back;
        // row 1 is taken whatever its name, so the test holds for either pairing order.
        phone.discover(phone.device(second.Address.replace('-', ':'), second.Name));
        assertTrue(rows(scan), rows(scan).startsWith(second.Name + ":Found, paired;"));
    }

    @Test
    public void locationNotYetAllowedIsAskedForBeforeTheScan() {
        phone = new Phone(true).launch();
        phone.waitFor(MainView.class, 5000);
        // Permission is denied after launch, so the request has to come from the scan screen.
        shadowOf(phone.app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ScanDevice scan = openScan(phone);
        assertTrue(List.of(shadowOf(scan).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.ACCESS_COARSE_LOCATION));
    }

    @Test
    public void anEmptyListShowsOneBlankDisabledRow() {
        phone = new Phone(true).launch();
        phone.waitFor(MainView.class, 5000);
        ScanDevice scan = openScan(phone);
        assertEquals(":;", rows(scan));
        assertFalse(scan.findViewById(R.id.paired_devices).isEnabled());
    }

    @Test
    public void tappingAFoundModuleShowsThePairingPinAndConnects() {
        phone = new Phone(true).launch();
        QuickshifterModule b = new QuickshifterModule("98:20:80:00:00:0B", "iQSE (0B)");
        phone.waitFor(MainView.class, 5000);
        ScanDevice scan = openScan(phone);
        phone.discover(phone.device(b.address, b.name));
        ListView list = scan.findViewById(R.id.paired_devices);
        // The only row, position 0, is the discovered 0B.
        list.performItemClick(list, 0, 0);
        ToastMsg toast = phone.waitFor(ToastMsg.class, 2000);
        assertEquals("PIN: 4325", ((TextView) toast.findViewById(R.id.Msg)).getText().toString());
        // The toast must have been shown for its time before tapping outside closes it.
        phone.until(() -> toast.focus, 5000, "message shown for its time");
        phone.tapOutside();
        assertTrue(toast.isDestroyed());
        MainView main = (MainView) phone.stack.get(0).get();
        phone.until(() -> text(main, R.id.MainMACAddress).equals("98-20-80-00-00-0B"), 8000, "connected");
        // An unchanged tick count over 200 ms shows the destroyed toast's timer has stopped.
        int ticks = toast.ticks;
        phone.run(200);
        assertEquals(ticks, toast.ticks);
    }

    @Test
    public void tappingAnotherRowWhileConnectedReconnectsToIt() {
        phone = new Phone(true);
        QuickshifterModule a = new QuickshifterModule("98:20:80:00:00:0A", "iQSE (0A)");
        QuickshifterModule d = new QuickshifterModule("98:20:80:00:00:0D", "iQSE (0D)");
        phone.pair(d);
        MainView main = ConnectTest.connect(phone, a);
        ScanDevice scan = openScan(phone);
        assertEquals("iQSE (0A):Connected;iQSE (0D):Paired;", rows(scan));
        longPress(scan, 1);
        // A cancelled long-press dialog must leave the list working; step lets the dismissal run
        // before the click.
        phone.dialog().cancel();
        phone.step();
        ListView list = scan.findViewById(R.id.paired_devices);
        list.performItemClick(list, 1, 1);
        phone.until(() -> text(main, R.id.MainMACAddress).equals("98-20-80-00-00-0D"), 10000, "reconnected");
        // Switching sends the old module exactly one 0x88 request and closes its link.
        assertEquals(1, a.requests[0x88]);
        assertFalse(a.linked());
    }

    @Test
    public void longPressOnTheConnectedRowDisconnects() {
        phone = new Phone(true);
        QuickshifterModule a = new QuickshifterModule("98:20:80:00:00:0A", "iQSE (0A)");
        MainView main = ConnectTest.connect(phone, a);
        ScanDevice scan = openScan(phone);
        longPress(scan, 0);
        assertTrue(phone.screen().contains("Disconnect from this module?"));
        ((AlertDialog) phone.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.waitFor(MainView.class, 2000);
        phone.until(() -> !a.linked(), 2000, "link closed");
        assertEquals(1, a.requests[0x88]);
        // After 300 ms the main screen shows its placeholders again.
        phone.run(300);
        assertEquals("---", text(main, R.id.MainMACAddress));
        assertEquals("--- rpm", text(main, R.id.MainEngineSpeed));
    }

    @Test
    public void longPressOnAPairedRowUnpairsIt() {
        phone = new Phone(true);
        BluetoothDevice d = phone.pair(new QuickshifterModule("98:20:80:00:00:0D", "iQSE (0D)"));
        phone.launch();
        phone.waitFor(MainView.class, 5000);
        ScanDevice scan = openScan(phone);
        longPress(scan, 0);
        assertTrue(phone.screen().contains("Remove this pairing?"));
        ((AlertDialog) phone.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An empty discovery round refreshes the list, which shows the unpaired module gone.
        phone.discover();
        assertEquals(":;", rows(scan));
        assertEquals(BluetoothDevice.BOND_NONE, d.getBondState());
        assertTrue(BluetoothAdapter.getDefaultAdapter().getBondedDevices().isEmpty());
    }

    @Test
    public void settingsAndTheLastModuleSurviveARestartAndItReconnectsByItself() {
        phone = new Phone(true);
        QuickshifterModule a = new QuickshifterModule("98:20:80:00:00:0A", "iQSE (0A)");
        // Values set on the module reach the app when it connects, and leave() must save them to
        // Settings_2.dat.
        a.ppr = 7;
        a.kill[8] = 60;
        ConnectTest.connect(phone, a);
        phone.leave();
        assertTrue(new java.io.File(phone.app.getFilesDir(), "Settings_2.dat").exists());
        phone.launch();
        // Read straight after launch, so they come from the file and not from a new link.
        assertEquals(7, V.PPR);
        assertEquals(60, V.KillTable[8]);
        assertEquals("98:20:80:00:00:0A", V.Lastaddress);
        MainView main = phone.waitFor(MainView.class, 5000);
        phone.until(() -> text(main, R.id.MainMACAddress).equals("98-20-80-00-00-0A"), 8000, "connected by itself");
        // Two connections: the test's own, plus the one made by itself after the restart.
        assertEquals(2, a.connections);
    }

    @Test
    public void discoveringTheLastModuleWhileDisconnectedReconnectsToIt() {
        phone = new Phone(true);
        QuickshifterModule a = new QuickshifterModule("98:20:80:00:00:0A", "iQSE (0A)");
        MainView main = ConnectTest.connect(phone, a);
        // Out of range, the link drops; after 500 ms the module is back, and only a discovery of
        // its address starts the reconnect.
        a.inRange = false;
        phone.until(() -> V.Connected == 0, 5000, "link lost");
        phone.run(500);
        a.inRange = true;
        phone.discover(phone.device(a.address, a.name));
        phone.until(() -> a.connections == 2 && text(main, R.id.MainMACAddress).equals("98-20-80-00-00-0A"), 8000, "reconnected");
    }
}
