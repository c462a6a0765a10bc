package iqse.quickshiftereasy.com.quickshiftereasy;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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

    /** The text box in a dialog's view tree, as the user types into it. */
    static EditText box(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = box(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

    /** Threads alive under the given name, such as a screen's timer. */
    static long threads(String name) {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals(name)).count();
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
