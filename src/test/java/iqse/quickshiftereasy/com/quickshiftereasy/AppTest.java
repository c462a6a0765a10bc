package iqse.quickshiftereasy.com.quickshiftereasy;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Base of the app's tests: each test drives one phone, and the app is left when it ends. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Phone phone;

    @After
    public void leaveApp() {
        if (phone != null) phone.close();
    }
}
