package iqse.quickshiftereasy.com.quickshiftereasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ListView;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class OpenSaveTest extends AppTest {
    OpenSaveView open() {
        phone.run(600);
        phone.tap(main.findViewById(R.id.OpenSaveImage));
        return phone.waitFor(OpenSaveView.class, 2000);
    }

    static List<String> names(OpenSaveView screen) {
        ListView list = screen.findViewById(R.id.SavedFiles);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add((String) list.getAdapter().getItem(i));
        java.util.Collections.sort(names);
        return names;
    }

    /** Taps a file in the list; its action dialog opens. */
    static void tapFile(OpenSaveView screen, String name) {
        ListView list = screen.findViewById(R.id.SavedFiles);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).equals(name)) list.performItemClick(list, i, i);
    }

    void saveAs(String name) {
        OpenSaveView screen = open();
        phone.tap(screen.findViewById(R.id.OpenSaveSaveas));
        OpenSaveView.textBox.setText(name);
        ((AlertDialog) phone.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.waitFor(MainView.class, 2000);
    }

    File folder() {
        return new File(phone.app.getExternalFilesDir(null), "iQSE");
    }

    @Override
    protected MainView connect() {
        module("98:20:80:00:00:0A").ppr = 3;
        return super.connect();
    }

    @Test
    public void saveThenOpenBringsTheSettingsBack() {
        connect();
        saveAs("street");
        saveAs("track");
        assertEquals(128, new File(folder(), "street.iQSE").length());
        OpenSaveView screen = open();
        assertEquals(List.of("street", "track"), names(screen));
        phone.back();
        V.PPR = 9;
        V.WantData = 4;
        phone.until(() -> module.ppr == 9, 3000, "changed PPR in the module");
        screen = open();
        tapFile(screen, "street");
        phone.tap(screen.Button0);
        phone.waitFor(MainView.class, 2000);
        phone.until(() -> module.ppr == 3 && text(main, R.id.MainPPR).equals("3"), 3000, "saved PPR back");
    }

    @Test
    public void aNameThatCannotBeMadeIntoAFileKeepsTheScreenOpen() {
        connect();
        OpenSaveView screen = open();
        phone.tap(screen.findViewById(R.id.OpenSaveSaveas));
        OpenSaveView.textBox.setText("street/track");
        ((AlertDialog) phone.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.run(300);
        assertTrue(phone.top() instanceof OpenSaveView);
        assertEquals(List.of(), names(screen));
    }

    @Test
    public void renameAndDeleteAFile() {
        connect();
        saveAs("street");
        saveAs("track");
        OpenSaveView screen = open();
        tapFile(screen, "street");
        phone.tap(screen.Button2);
        assertEquals("street", OpenSaveView.textBox.getText().toString());
        OpenSaveView.textBox.setText("road");
        ((AlertDialog) phone.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.step();
        assertEquals(List.of("road", "track"), names(screen));
        tapFile(screen, "track");
        phone.tap(screen.Button3);
        assertEquals(List.of("road"), names(screen));
        assertFalse(new File(folder(), "track.iQSE").exists());
    }

    @Test
    public void filesOfAnotherSizeAreNotListedAndOnesWithoutTheMarkerNotLoaded() throws IOException {
        connect();
        folder().mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder(), "short.iQSE"))) { out.write(new byte[100]); }
        byte[] blank = new byte[128];
        blank[11] = 12;
        try (FileOutputStream out = new FileOutputStream(new File(folder(), "blank.iQSE"))) { out.write(blank); }
        OpenSaveView screen = open();
        assertEquals(List.of("blank"), names(screen));
        tapFile(screen, "blank");
        phone.tap(screen.Button0);
        phone.run(500);
        assertTrue(phone.top() instanceof OpenSaveView);
        assertEquals(3, V.PPR);
        assertEquals(3, module.ppr);
    }
}
