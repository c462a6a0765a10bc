/*
 * Runs the screen for setting, changing or removing a PIN stored in V.ModulePIN. When V.Security
 * is nonzero, the user must first type a current PIN that matches V.ModulePIN before the new-PIN
 * field unlocks; otherwise entry starts at the new PIN. Touch listeners clear a field and the
 * fields after it, and text watchers move focus on once four characters are typed. Disable() then
 * recomputes the save button from the shared strings and the PossibleDisable flag. Releasing the
 * save button stores NewPIN, sets V.Security and V.WantData, and finishes the activity.
 */
package iqse.quickshiftereasy.com.quickshiftereasy;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class SecurityView extends AppCompatActivity {

    /**
     * These mirror the three fields' text, and an empty string means the field is blank. Disable()
     * reads NewPIN and RepPIN, and the save handler copies NewPIN.
     */
    String     CurrPIN = "";
    String     NewPIN  = "";
    String     RepPIN  = "";

    /**
     * Set true only once the current PIN has been verified. While both new-PIN strings are empty,
     * it turns the save button into the T1306 option, which saves an empty PIN.
     */
    boolean PossibleDisable = false;
    /**
     * Stays true from ACTION_DOWN until a move leaves the button's bounds, so a release outside
     * the button does not save.
     */
    boolean Pressed        = false;

    EditText         CurrentPINText, NewPINText, RepeatPINText, HiddenEditText;
    LinearLayout     CurrentPinLayout;
    ScrollView       SecurityScrollView;
    LinearLayout     SecurityBackground;
    Button            SecuritySave;

    /**
     * Holds the button bounds in parent coordinates, captured on ACTION_DOWN; the ACTION_MOVE
     * check relies on that DOWN having come first.
     */
    private android.graphics.Rect rect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_view);

        CurrentPINText     = findViewById(R.id.CurrentPINText);
        NewPINText         = findViewById(R.id.NewPINText);
        RepeatPINText      = findViewById(R.id.RepeatPINText);
        CurrentPinLayout   = findViewById(R.id.CurrentPinLayout);
        SecuritySave       = findViewById(R.id.SecuritySave);
        SecurityBackground = findViewById(R.id.SecurityBackground);
        SecurityScrollView = findViewById(R.id.SecurityScrollView);
        HiddenEditText     = findViewById(R.id.HiddenEditText);
        // Focus is parked on the hidden field at start, and RemoveFocus returns it there too.
        if(HiddenEditText != null) HiddenEditText.requestFocus();

        // PossibleDisable must be false before Disable() so the button starts on the T1305 text and
        // stays disabled until a PIN is entered twice.
        SecuritySave.setEnabled(false);
        PossibleDisable = false;
        Disable();

        // Save only if the finger is released while still inside the button
        SecuritySave.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                rect = new android.graphics.Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                Pressed = true;
            }

            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Event X/Y are relative to the button, so adding left/top puts them in the same
                // parent coordinates as rect. For example, left 100 plus x 30 is checked as 130.
                if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                    Pressed = false;
                }
            }

            if (event.getAction() == MotionEvent.ACTION_UP && Pressed) {

                // On the T1306 path NewPIN is empty, so ModulePIN becomes "" and Security 0. Only
                // a four-character PIN sets Security to 1.
                V.ModulePIN = NewPIN;

                if (V.ModulePIN.length() ==4) V.Security = 1;
                else                          V.Security = 0;

                V.WantData = 3;
               finish();
            }
            // Returning false lets the button's own touch handling still run.
            return false;
        });



        // Without a PIN the current-PIN row is hidden and the new PIN is typed first. With a PIN,
        // only the current-PIN field accepts input.
        if (V.Security == 0) {
            CurrentPinLayout.setVisibility(View.GONE);
            NewPINText.setEnabled(true);
            RepeatPINText.setEnabled(false);
        } else {
            CurrentPinLayout.setVisibility(View.VISIBLE);
            CurrentPINText.setEnabled(true);
            NewPINText.setEnabled(false);
            RepeatPINText.setEnabled(false);
        }

        // A tap on empty space hides the keyboard, and through RemoveFocus it discards an
        // unfinished entry.
        SecurityScrollView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) RemoveFocus();
            return false;
        });

        SecurityBackground.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) RemoveFocus();
            return false;
        });

        // Touching the current-PIN field restarts the whole flow. All three fields and strings are
        // cleared, and the later fields are disabled so they must unlock again in order.
        CurrentPINText.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                NewPINText.setText("");
                RepeatPINText.setText("");
                CurrentPINText.setText("");

                NewPIN  = "";
                RepPIN  = "";
                CurrPIN = "";

                NewPINText.setEnabled(false);
                RepeatPINText.setEnabled(false);
                CurrentPINText.requestFocus();

                Disable();
            }
            return false;
        });

        CurrentPINText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {

                // This watcher also fires for the setText("") calls elsewhere; those give length 0
                // and skip the check.
                CurrPIN = String.valueOf(CurrentPINText.getText());
                if (CurrPIN.length ()==4)
                {
                    // A match unlocks the new-PIN field, locks this one and sets PossibleDisable.
                    // A mismatch blanks the field, which re-enters this watcher with length 0 and
                    // does nothing.
                    if (V.ModulePIN.equals(CurrPIN))
                    {
                        NewPINText.setEnabled(true);
                        NewPINText.requestFocus();
                        CurrentPINText.setEnabled(false);
                        PossibleDisable = true;
                    }
                    else
                    {
                        CurrPIN = "";
                        CurrentPINText.setText("");
                    }
                    // Right after a match both new-PIN strings are empty, so this switches the
                    // button to the enabled T1306 label.
                    Disable();
                }
            }
        });

        // Retouching the new-PIN field also discards the repeat, because a repeat is only compared
        // against the PIN it was typed for.
        NewPINText.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                NewPINText.setText("");
                RepeatPINText.setText("");

                NewPIN=""; RepPIN = "";

                RepeatPINText.setEnabled(false);
                NewPINText.requestFocus();
                Disable();
            }
            return false;
        });

        NewPINText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {

                NewPIN = String.valueOf(NewPINText.getText());

                // At four characters the repeat field unlocks and takes focus, and any earlier
                // repeat text is dropped from RepPIN.
                if  (NewPIN.length() == 4)
                {
                    RepeatPINText.setEnabled(true);
                    RepeatPINText.requestFocus();
                    RepPIN = "";
                }

                if  (NewPINText.length() == 0) NewPIN = "";

                // A non-empty NewPIN leaves the T1306 state, so the button shows T1305 and stays
                // disabled until the repeat matches.
                Disable();
            }
        });

        RepeatPINText.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                RepeatPINText.setText("");
                RepPIN = "";
                RepeatPINText.requestFocus();
                Disable();
            }
            return false;
        });

        RepeatPINText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {

                RepPIN = String.valueOf(RepeatPINText.getText());

                // A matching repeat calls RemoveFocus, whose Disable() call then enables save. A
                // mismatch blanks the field so the user types it again.
                if  (RepPIN.length() == 4)
                {
                    if (RepPIN.equals(NewPIN))
                    {
                        RemoveFocus();
                    }
                    else
                    {
                        RepPIN = "";
                        RepeatPINText.setText("");
                    }
                }
                if  (RepeatPINText.length() == 0) RepPIN = "";
                Disable();
            }
        });

        // Labels come from V.GetString by key, with the title bold and larger.
        Style(R.id.Security_Title,        V.GetString("T1301"), 18, true,  0);

        Style(R.id.textView5,             V.GetString("T1302"), 16, false, 0);
        Style(R.id.Security_tv2,          V.GetString("T1303"), 16, false, 0);
        Style(R.id.textView7,             V.GetString("T1304"), 16, false, 0);
        Style(R.id.textView9,             V.GetString("T1301") + ":", 16, false, 0);
        // Empty text leaves the label that Disable() set, so only size and typeface are applied
        // here.
        Style(R.id.SecuritySave,          "", 16, false, 0);
        // The middle line is T1310 when no PIN is set and T1311 when one is.
        if (V.Security == 0)
            Style(R.id.Security_tv3,      V.GetString("T1309") + "\n" + V.GetString("T1310") + "\n" + V.GetString("T1312"), 16, false, 0);
        else
            Style(R.id.Security_tv3,      V.GetString("T1309") + "\n" + V.GetString("T1311") + "\n" + V.GetString("T1312"), 16, false, 0);
    }

    /**
     * Returns quietly if the id is not found. Empty text and zero font size leave those properties
     * unchanged, but the typeface is always replaced.
     */
    public void Style (int id, String text, float fontsize, boolean bold, int margin ) {
        TextView   InputTxt  = findViewById(id);
        if (InputTxt == null) return;
        if (text.length() != 0 ) InputTxt.setText(text);
        if (fontsize != 0) InputTxt.setTextSize(fontsize);
        InputTxt.setTypeface(bold? V.twB:V.twR);
        // A nonzero margin moves the view up by that amount and adds the same bottom margin. For
        // example, margin 10 gives margins top -10 and bottom 10.
        if (margin != 0) {
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            p.setMargins(0, margin * -1, 0, margin);
            InputTxt.setLayoutParams(p);
            InputTxt.invalidate();
        }
    }

    /**
     * For example, with PossibleDisable true and NewPIN and RepPIN both "", the button shows T1306
     * and is enabled. With "1234"/"1234" it shows T1305 and is enabled. With "1234"/"12" it shows
     * T1305 and is disabled.
     */
    public void Disable() {
        if (PossibleDisable && NewPIN.isEmpty() && RepPIN.isEmpty())
        {
            SecuritySave.setText(V.GetString("T1306"));
            SecuritySave.setEnabled(true);
        }
        else
        {
            SecuritySave.setText(V.GetString("T1305"));
            SecuritySave.setEnabled(NewPIN.length() == 4 &&  NewPIN.equals(RepPIN) );
        }
    }

    public void RemoveFocus() {

        // Keyboard hiding is requested for every field's window token, so the keyboard closes
        // whichever field held focus.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(NewPINText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(RepeatPINText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(CurrentPINText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(HiddenEditText.getWindowToken(), 0);
        Disable();

        // If the entry is still incomplete after the refresh, the new and repeat entries are
        // discarded and the repeat field is locked again. NewPINText keeps its enabled state.
        if ( !SecuritySave.isEnabled())
        {
            if (V.Security != 0) {
                // The current PIN is cleared only while its field is still enabled, that is,
                // before it has been verified.
                if (CurrentPINText.isEnabled()) {
                    CurrentPINText.setText("");
                    CurrPIN = "";
                }
            }
            NewPINText.setText("");
            RepeatPINText.setText("");
            NewPIN = "";
            RepPIN = "";
            RepeatPINText.setEnabled(false);
        }
        // Focus goes back to the hidden field so that no PIN field keeps it.
        HiddenEditText.requestFocus();
    }
}
