package iqse.quickshiftereasy.com.quickshiftereasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import standin.QuickshifterModule;

public class ConnectTest extends AppTest {

    static String text(MainView main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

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
}
