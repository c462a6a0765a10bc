package iqse.quickshiftereasy.com.quickshiftereasy;

import android.app.Activity;
import android.widget.TextView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.QuickshifterModule;

/** Base of the app's tests: each test drives one phone, and the app is left when it ends. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Phone phone;
    protected QuickshifterModule module;
    protected MainView main;

    /** The text a screen shows in the text view id. */
    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** A new phone, and a module in its reach whose serial was stamped at the factory. */
    protected QuickshifterModule module(String address) {
        phone = new Phone(true);
        module = new QuickshifterModule(address, "iQSE (" + address.substring(15) + ")");
        module.serial[2] = 16;
        module.serial[5] = 20;
        return module;
    }

    /** Connects the phone to the module from the connect prompt and the scan list. */
    protected MainView connect() {
        return main = ConnectTest.connect(phone, module);
    }

    @After
    public void leaveApp() {
        if (phone != null) phone.close();
    }
}
