/*
 * Shows fourteen language names; touching one highlights it, and lifting the finger while still on
 * it selects that language. ChangeClick tracks one touch at a time through the shared down and
 * rect fields and then calls finish(TextView), which maps the row's shown text to V.Language and
 * V.Lang, reads the matching asset file into V.FL, raises V.Invalidate and V.ChangeSize, and
 * closes the activity.
 */
package iqse.quickshiftereasy.com.quickshiftereasy;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;

public class LanguageView extends AppCompatActivity {
    /**
     * Room for 30 rows; indices 0 to 13 are filled, in the same order as the V.Lang numbers set in
     * finish.
     */
    TextView[] Lang = new TextView[30];
    InputStream fis;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language_view);
        Lang[0] = findViewById(R.id.Lang0);
        Lang[1] = findViewById(R.id.Lang1);
        Lang[2] = findViewById(R.id.Lang2);
        Lang[3] = findViewById(R.id.Lang3);
        Lang[4] = findViewById(R.id.Lang4);
        Lang[5] = findViewById(R.id.Langde);
        Lang[6] = findViewById(R.id.Langit);
        Lang[7] = findViewById(R.id.Langfr);
        Lang[8] = findViewById(R.id.Langkr);
        Lang[9] = findViewById(R.id.Langjp);
        Lang[10] = findViewById(R.id.Langcz);
        Lang[11] = findViewById(R.id.Langtc);
        Lang[12] = findViewById(R.id.Pol);
        Lang[13] = findViewById(R.id.Tur);
        // Each listener hands its own TextView to ChangeClick and returns false, leaving the event
        // unconsumed.
        Lang[0].setOnTouchListener((view, event) -> {
            ChangeClick(view, event, Lang[0]);
            return false;
        });
        Lang[1].setOnTouchListener((view, event) -> {
            ChangeClick(view, event, Lang[1]);
            return false;
        });
        Lang[2].setOnTouchListener((view, event) -> {
            ChangeClick(view, event, Lang[2]);
            return false;
        });
        Lang[3].setOnTouchListener((view, event) -> {
            ChangeClick(view, event, Lang[3]);
            return false;
        });
        Lang[4].setOnTouchListener((view, event) -> {
            ChangeClick(view, event, Lang[4]);
            return false;
        });
        Lang[5].setOnTouchListener((view, event) -> {
            ChangeClick(view, event, Lang[5]);
            return false;
        });
        Lang[6].setOnTouchListener((view, event) -> {
            ChangeClick(view, event, Lang[6]);
            return false;
        });
        Lang[7].setOnTouchListener((view, event) -> {
            ChangeClick(view, event, Lang[7]);
            return false;
        });
        Lang[8].setOnTouchListener((view, event) -> {
            ChangeClick(view, event, Lang[8]);
            return false;
        });
        Lang[9].setOnTouchListener((view, event) -> {
            ChangeClick(view, event, Lang[9]);
            return false;
        });
        Lang[10].setOnTouchListener((view, event) -> {
            ChangeClick(view, event, Lang[10]);
            return false;
        });
        Lang[11].setOnTouchListener((view, event) -> {
            ChangeClick(view, event, Lang[11]);
            return false;
        });
        Lang[12].setOnTouchListener((view, event) -> {
            ChangeClick(view, event, Lang[12]);
            return false;
        });
        Lang[13].setOnTouchListener((view, event) -> {
            ChangeClick(view, event, Lang[13]);
            return false;
        });
        Style(R.id.LanguageTitle, V.GetString("T1401"), 18, true, 0);
    }

    /**
     * Shared by all rows: one touch is tracked at a time, and rect is replaced at every
     * ACTION_DOWN.
     */
    private boolean down = false;
    private Rect rect;

    /**
     * Same helper as in ChangeCOTView: empty Text or zero Size leaves the layout's value, and a
     * non-zero Margin swaps in wrap-content params with a negative top margin.
     */
    public void Style(int res, String Text, float Size, boolean Bold, int Margin) {
        TextView tv = findViewById(res);
        if (tv == null) return;
        if (Text.length() != 0) tv.setText(Text);
        if (Size != 0) tv.setTextSize(Size);
        tv.setTypeface(Bold ? V.twB : V.twR);
        if (Margin != 0) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, Margin * (-1), 0, Margin);
            tv.setLayoutParams(lp);
            tv.invalidate();
        }
    }

    /**
     * Overloads Activity.finish with a TextView argument; the language is chosen by the row's
     * shown text, compared ignoring case, not by its id. The checks are independent, so if none
     * matches, V.Language and V.Lang keep their earlier values and that language's file is loaded
     * again.
     */
    void finish(TextView view) {
        if (view.getText().toString().equalsIgnoreCase("English")) {
            V.Language = "en";
            V.Lang = 0;
        }
        if (view.getText().toString().equalsIgnoreCase("Magyar")) {
            V.Language = "hu";
            V.Lang = 1;
        }
        if (view.getText().toString().equalsIgnoreCase("Español")) {
            V.Language = "es";
            V.Lang = 2;
        }
        if (view.getText().toString().equalsIgnoreCase("Português")) {
            V.Language = "pt";
            V.Lang = 3;
        }
        if (view.getText().toString().equalsIgnoreCase("Pycc\u0138\u0438\u0439")) {
            V.Language = "ru";
            V.Lang = 4;
        }
        if (view.getText().toString().equalsIgnoreCase("Deutsch")) {
            V.Language = "de";
            V.Lang = 5;
        }
        if (view.getText().toString().equalsIgnoreCase("Italiano")) {
            V.Language = "it";
            V.Lang = 6;
        }
        if (view.getText().toString().equalsIgnoreCase("Français")) {
            V.Language = "fr";
            V.Lang = 7;
        }
        if (view.getText().toString().equalsIgnoreCase("한국어")) {
            V.Language = "kr";
            V.Lang = 8;
        }
        if (view.getText().toString().equalsIgnoreCase("日本語")) {
            V.Language = "jp";
            V.Lang = 9;
        }
        if (view.getText().toString().equalsIgnoreCase("Čeština")) {
            V.Language = "cz";
            V.Lang = 10;
        }
        if (view.getText().toString().equalsIgnoreCase("繁體中文")) {
            V.Language = "tc";
            V.Lang = 11;
        }
        if (view.getText().toString().equalsIgnoreCase("Polski")) {
            V.Language = "pl";
            V.Lang = 12;
        }
        if (view.getText().toString().equalsIgnoreCase("T\u03cbrk\u00e7e")) {
            V.Language = "tr";
            V.Lang = 13;
        }
        try {
            // The asset name comes from the code, e.g. "de" gives language/iQSE_lang_de.txt.
            fis = getAssets().open("language/iQSE_lang_" + V.Language + ".txt");
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // One read fills at most V.FL.length bytes.
            fis.read(V.FL);
            fis.close();
        } catch (IOException e) {
        }
        // The flags are raised only after V.FL is refilled, and super.finish then closes the
        // activity.
        V.Invalidate=true;
        V.ChangeSize=true;
        super.finish();
    }

    public void ChangeClick(View v, MotionEvent event, TextView tv) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // While pressed, the row shows black text on a yellow background.
            tv.setBackgroundColor(0xFFFFFF00);
            tv.setTextColor(0xFF000000);
            // Bounds are in the parent's coordinates, so the move check adds the view's left and
            // top to the event's local x and y.
            rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
            down=true;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // touch left the view or was cancelled: cancel the highlight
            if (event.getAction() == MotionEvent.ACTION_CANCEL || !rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                tv.setTextColor(0xFFFFFFFF);
                down=false;
                // Alpha 00 makes the background transparent.
                tv.setBackgroundColor(0x00292929);
            }
        }
        // A release counts only if down survived since ACTION_DOWN, meaning the finger never left
        // the row and the touch was not cancelled.
        if (event.getAction() == MotionEvent.ACTION_UP && down) {
            tv.setTextColor(0xFFFFFFFF);
            tv.setBackgroundColor(0x00292929);
            finish(tv);
        }
    }
}
