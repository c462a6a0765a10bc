package iqse.quickshiftereasy.com.quickshiftereasy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Every language file the app can open holds every text key its code reads. */
public class LanguageFilesTest {
    static final String[] CODES = {"en", "hu", "es", "pt", "ru", "de", "it", "fr", "kr", "jp", "cz", "tc", "pl", "tr"};

    static Map<String, String> load(String code) throws IOException {
        Map<String, String> texts = new TreeMap<>();
        for (String line : Files.readAllLines(new File("src/main/assets/language/iQSE_lang_" + code + ".txt").toPath(), StandardCharsets.UTF_8))
            if (line.length() > 6) texts.put(line.substring(0, 5), line.substring(6));
        return texts;
    }

    @Test
    public void everyLanguageFileHoldsEveryKeyTheCodeReads() throws IOException {
        TreeSet<String> keys = new TreeSet<>();
        Pattern p = Pattern.compile("\"(T\\d{4})\"");
        for (File f : new File("src/main/java/iqse/quickshiftereasy/com/quickshiftereasy").listFiles()) {
            Matcher m = p.matcher(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            while (m.find()) keys.add(m.group(1));
        }
        assertTrue(keys.size() > 150);
        Map<String, String> english = load("en");
        for (String code : CODES) {
            Map<String, String> texts = load(code);
            for (String key : keys) {
                assertTrue(code + " lacks " + key, texts.containsKey(key));
                assertFalse(code + " has an empty " + key, texts.get(key).isEmpty());
            }
            if (!code.equals("en")) assertNotEquals(code + " is not translated", english.get("T0224"), texts.get("T0224"));
        }
    }
}
