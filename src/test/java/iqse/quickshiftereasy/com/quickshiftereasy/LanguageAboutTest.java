package iqse.quickshiftereasy.com.quickshiftereasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

public class LanguageAboutTest extends AppTest {

    @Test
    public void switchingToGermanChangesTheTextsAndSurvivesARestart() {
        phone = new Phone(true).launch();
        MainView main = phone.waitFor(MainView.class, 5000);
        phone.tap(main.findViewById(R.id.LanguageImage));
        LanguageView language = phone.waitFor(LanguageView.class, 2000);
        phone.tap(language.findViewById(R.id.Langde));
        phone.waitFor(MainView.class, 2000);
        phone.run(300);
        assertEquals("Einrichtungsassistent", text(main, R.id.SetupWizardText));
        assertEquals("MAC-Adresse", text(main, R.id.textView2));
        phone.leave();
        phone.launch();
        main = phone.waitFor(MainView.class, 5000);
        assertEquals("de", V.Language);
        assertEquals("MAC-Adresse", text(main, R.id.textView2));
    }

    @Test
    public void aboutOpensTheVendorPageAndAnEmailToSupport() {
        phone = new Phone(true).launch();
        MainView main = phone.waitFor(MainView.class, 5000);
        phone.tap(main.findViewById(R.id.AboutImage));
        AboutView about = phone.waitFor(AboutView.class, 2000);
        assertEquals("Quickshifter Easy v2.7.6", text(about, R.id.textView4));
        assertEquals("www.shifter-vendor.example", text(about, R.id.AboutWebText));
        phone.tap(about.findViewById(R.id.AboutWebsite));
        phone.waitFor(MainView.class, 2000);
        Intent web = phone.external.get(phone.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.vendor.example/products/qse", web.getDataString());
        phone.tap(main.findViewById(R.id.AboutImage));
        about = phone.waitFor(AboutView.class, 2000);
        phone.tap(about.findViewById(R.id.AboutEmail));
        phone.waitFor(MainView.class, 2000);
        Intent chooser = phone.external.get(phone.external.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("support@vendor.example", mail.getData().getSchemeSpecificPart());
        assertEquals("iQSE v2.7.6", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void faqAndTroubleshootingOpenTheLanguageFilesAddresses() {
        phone = new Phone(true).launch();
        MainView main = phone.waitFor(MainView.class, 5000);
        phone.tap(main.findViewById(R.id.FAQImage));
        assertEquals("http://www.shifter-vendor.example/faq", phone.external.get(phone.external.size() - 1).getDataString());
        phone.tap(main.findViewById(R.id.TroubleImage));
        Intent trouble = phone.external.get(phone.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, trouble.getAction());
        assertTrue(trouble.getDataString().endsWith("/troubleshooting"));
    }
}
