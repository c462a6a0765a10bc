/*
 * Runs an eight-page setup wizard inside one activity. Each page is a FrameLayout, only one is
 * visible at a time, and V.Wizard holds the current page number (1–8, or 0 once the wizard is
 * closing). The Prev and Next buttons step V.Wizard, swap the visible frame and call ChangeWizard,
 * which marks the active dot, relabels the buttons and re-runs that page's Layout method. A Timer
 * posts timerTick to the UI thread every 100 ms; timerTick closes the screen when V.Connected is 0
 * and otherwise calls the current page's Timer method. Those methods poll shared values, refresh
 * views and set V.WantData after edits. Touch handlers on several pages share press flags,
 * countdowns and one hit rectangle.
 */
package iqse.quickshiftereasy.com.quickshiftereasy;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

public class WizardView extends AppCompatActivity {
    /**
     * Index 0 is never assigned. Entries 1 to 8 line up with page numbers, so ChangeWizard can
     * index the array directly with V.Wizard.
     */
    ImageView[] Im = new ImageView[9];
    /**
     * Created in onCreate only when null. Both finish and onDestroy cancel it and set it back to
     * null.
     */
    Timer WizardTimer;
    /**
     * onCreate shows Wiz1 and hides the others. From then on, each Prev or Next press hides one
     * frame and shows its neighbour.
     */
    public static FrameLayout Wiz1;
    public static FrameLayout Wiz2;
    public static FrameLayout Wiz3;
    public static FrameLayout Wiz4;
    public static FrameLayout Wiz5;
    public static FrameLayout Wiz6;
    public static FrameLayout Wiz7;
    public static FrameLayout Wiz8;
    /**
     * Push sets this on ACTION_DOWN and clears it if the finger slides off the button. A release
     * therefore counts only when it ends inside the button.
     */
    boolean Pressed;
    Button Wiz_Prev;
    Button Wiz_Next;
    TextView Wizard_Head;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard_view);
        Wiz1 = findViewById(R.id.Wiz1);
        if (Wiz1 != null) Wiz1.setVisibility(View.VISIBLE);
        Wiz2 = findViewById(R.id.Wiz2);
        if (Wiz2 != null) Wiz2.setVisibility(View.GONE);
        Wiz3 = findViewById(R.id.Wiz3);
        if (Wiz3 != null) Wiz3.setVisibility(View.GONE);
        Wiz4 = findViewById(R.id.Wiz4);
        if (Wiz4 != null) Wiz4.setVisibility(View.GONE);
        Wiz5 = findViewById(R.id.Wiz5);
        if (Wiz5 != null) Wiz5.setVisibility(View.GONE);
        Wiz6 = findViewById(R.id.Wiz6);
        if (Wiz6 != null) Wiz6.setVisibility(View.GONE);
        Wiz7 = findViewById(R.id.Wiz7);
        if (Wiz7 != null) Wiz7.setVisibility(View.GONE);
        Wiz8 = findViewById(R.id.Wiz8);
        if (Wiz8 != null) Wiz8.setVisibility(View.GONE);


        Im[1] = findViewById(R.id.Im1);
        Im[2] = findViewById(R.id.Im2);
        Im[3] = findViewById(R.id.Im3);
        Im[4] = findViewById(R.id.Im4);
        Im[5] = findViewById(R.id.Im5);
        Im[6] = findViewById(R.id.Im6);
        Im[7] = findViewById(R.id.Im7);
        Im[8] = findViewById(R.id.Im8);
        // Page numbers start at 1. The value 0 makes ChangeWizard return at once and makes
        // timerTick skip every page method.
        V.Wizard = 1;
        Wiz_Prev = findViewById(R.id.Wiz1_Close);
        Wiz_Next = findViewById(R.id.Wiz1_Next);
        Wizard_Head = findViewById(R.id.Wizard_Head);
        // The checks run in ascending order, and each one lowers V.Wizard, so later checks no
        // longer match and one press moves back exactly one page. For example, on page 3 the ==3
        // branch sets 2, and the ==4 to ==8 checks that follow all fail.
        Wiz_Prev.setOnTouchListener((v, e) -> {
            if (Push(v,e)) {
                // On page 1, Prev ends the wizard. Setting V.Wizard to 0 first means the remaining
                // checks fail and ChangeWizard returns without touching the views.
                if (V.Wizard == 1) {
                    V.Wizard = 0;
                    finish();
                }
                if (V.Wizard == 2) {V.Wizard = 1; Wiz2.setVisibility(View.GONE); Wiz1.setVisibility(View.VISIBLE);}
                if (V.Wizard == 3) {V.Wizard = 2; Wiz3.setVisibility(View.GONE); Wiz2.setVisibility(View.VISIBLE);}
                if (V.Wizard == 4) {V.Wizard = 3; Wiz4.setVisibility(View.GONE); Wiz3.setVisibility(View.VISIBLE);}
                if (V.Wizard == 5) {V.Wizard = 4; Wiz5.setVisibility(View.GONE); Wiz4.setVisibility(View.VISIBLE);}
                if (V.Wizard == 6) {V.Wizard = 5; Wiz6.setVisibility(View.GONE); Wiz5.setVisibility(View.VISIBLE);}
                if (V.Wizard == 7) {V.Wizard = 6; Wiz7.setVisibility(View.GONE); Wiz6.setVisibility(View.VISIBLE);}
                if (V.Wizard == 8) {V.Wizard = 7; Wiz8.setVisibility(View.GONE); Wiz7.setVisibility(View.VISIBLE);}
                ChangeWizard();
            }
            return false;
        });
        // The checks run in descending order, and each one raises V.Wizard, so a page just entered
        // is never matched again by a later check. In ascending order, one press on page 1 would
        // run through every page up to 7.
        Wiz_Next.setOnTouchListener((v, e) -> {
            if (Push(v,e)) {
                // Leaving from page 8 sets V.WantData to 4 and returns before ChangeWizard runs,
                // because V.Wizard is already 0.
                if (V.Wizard == 8) {
                    V.Wizard = 0;
                    V.WantData = 4;
                    finish();
                    return false;
                }
                if (V.Wizard == 7) {V.Wizard = 8; Wiz7.setVisibility(View.GONE); Wiz8.setVisibility(View.VISIBLE);}
                // Page 6 blocks the first Next while lowThr is still true (V.MaxThr never went
                // above 39). It shows a dialog and stays on the page. ErrorMsg makes the warning
                // appear only once, so the next press goes on to page 7.
                if (V.Wizard == 6) {
                    if (lowThr && !ErrorMsg) {
                        ErrorMsg = true;
                        AlertDialog.Builder builder = new AlertDialog.Builder(this,android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
                        TextView t = new TextView(this);
                        t.setText("\n" + V.GetString("T1516"));
                        t.setPadding(10, 10, 10, 10);
                        t.setGravity(Gravity.CENTER);
                        t.setTextColor(Color.BLACK);
                        t.setTypeface(V.twB);
                        t.setTextSize(18);
                        builder.setCustomTitle(t);
                        builder.setCancelable(false);
                        builder.setMessage(V.GetString("T1517") + "\n");
                        builder.setPositiveButton(V.GetString("T0214"),
                                (D, id) -> {
                                    D.cancel();
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                        // The title divider is found by its framework id name. When the lookup
                        // finds no view, the colour change is skipped.
                        int titleDividerId = alert.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
                        View titleDivider = alert.findViewById(titleDividerId);
                        if (titleDivider != null)
                            titleDivider.setBackgroundColor(Color.TRANSPARENT);
                        Window window = alert.getWindow();
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        // AlertDialog.getButton returns the button only after the dialog is
                        // created, so the button styling has to come after show().
                        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xFF007AFF);
                        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(V.twR);
                        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(18);
                        alert.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.messagebutton_background);
                        TextView textView = alert.findViewById(android.R.id.message);
                        if (textView != null) {
                            textView.setGravity(Gravity.CENTER);
                            textView.setTextSize(16);
                            textView.setTypeface(V.twR);
                        }
                        // Returning here skips the page-5-to-2 checks and ChangeWizard, so the
                        // wizard stays on page 6.
                        return false;
                    } else {
                        V.Wizard = 7;
                        Wiz6.setVisibility(View.GONE);
                        Wiz7.setVisibility(View.VISIBLE);
                    }
                }
                if (V.Wizard == 5) {V.Wizard = 6; Wiz5.setVisibility(View.GONE); Wiz6.setVisibility(View.VISIBLE);}
                if (V.Wizard == 4) {V.Wizard = 5; Wiz4.setVisibility(View.GONE); Wiz5.setVisibility(View.VISIBLE);}
                if (V.Wizard == 3) {V.Wizard = 4; Wiz3.setVisibility(View.GONE); Wiz4.setVisibility(View.VISIBLE);}
                if (V.Wizard == 2) {V.Wizard = 3; Wiz2.setVisibility(View.GONE); Wiz3.setVisibility(View.VISIBLE);}
                // Only the step from page 1 to page 2 sets V.WantReset.
                if (V.Wizard == 1) {V.Wizard = 2; V.WantReset = true; Wiz1.setVisibility(View.GONE); Wiz2.setVisibility(View.VISIBLE);}
                ChangeWizard();
            }
            return false;
        });

        // Every page is laid out once up front so its views and touch listeners exist before it is
        // shown. LayoutWizard6 and LayoutWizard7 check V.Wizard, so this pass, run while V.Wizard
        // is 1, does not change V.Thr or V.KillAll.
        LayoutWizard1();
        LayoutWizard2();
        LayoutWizard3();
        LayoutWizard4_5();
        LayoutWizard6();
        LayoutWizard7();
        LayoutWizard8();
        // The first tick runs at once, then one every 100 ms. The press, hold and release timings
        // in the page methods count in these ticks.
        if (WizardTimer == null) {
            WizardTimer = new Timer("Wizard Timer");
            WizardTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timerMethod();
                }
            }, 0, 100);
        }
        Style(R.id.Title_Wizard, V.GetString("T1501"), 18, true, 0);
        // Marks dot 1 and labels the buttons for page 1.
        ChangeWizard();
    }

    @Override
    protected void onDestroy() {
        // A screen destroyed without finish, as on a rotation, stops its timer here.
        if (WizardTimer != null) WizardTimer.cancel();
        WizardTimer = null;
        super.onDestroy();
    }

    private void timerMethod() {
        // Timer tasks run on the Timer's own thread. Posting to the UI thread lets timerTick touch
        // views.
        this.runOnUiThread(timerTick);
    }

    /**
     * An empty Text leaves the current text, a Size of 0 leaves the current size, and a missing
     * view makes the call do nothing.
     */
    public void Style(int Id, String Text, float Size, boolean Bold, int TopNeg) {
        TextView TV = findViewById(Id);
        if (TV == null) return;
        if (Text.length()!=0) TV.setText(Text);
        if (Size!=0) TV.setTextSize(Size);
        TV.setTypeface(Bold? V.twB : V.twR);
        // With a non-zero TopNeg, the view moves up by TopNeg and gets the same amount of space
        // below it; 5 gives margins of -5 on top and 5 at the bottom. The new params are
        // LinearLayout ones, so this branch suits views inside a LinearLayout. Every call in this
        // class passes 0.
        if (TopNeg != 0) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, TopNeg * -1, 0, TopNeg);
            TV.setLayoutParams(params);
            TV.invalidate();
        }
    }

    @Override
    public void finish() {
        // Each way of closing this screen sets V.Invalidate: this method, the back key and touches
        // outside the window bounds.
        V.Invalidate = true;
        // The timer is stopped before the activity finishes, so no further tick runs page code
        // against a closing screen.
        if (WizardTimer!=null) { WizardTimer.purge(); WizardTimer.cancel(); WizardTimer=null;}
        super.finish();
    }

    @Override
    public void onBackPressed() {
        V.Invalidate = true;
        super.onBackPressed();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // getHitRect fills in the decor view's rectangle. When the touch point lies outside it,
        // V.Invalidate is set. The event is dispatched normally either way.
        Rect dialogBounds = new Rect();
        getWindow().getDecorView().getHitRect(dialogBounds);
        if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY())) {
            V.Invalidate = true;
        }
        return super.dispatchTouchEvent(ev);
    }

    public void ChangeWizard() {
        // Page 0 means the wizard is closing, and Im[0] does not exist, so the method returns
        // before indexing.
        if (V.Wizard == 0) return;
        for (int i=1; i<9; i++)
            Im[i].setBackgroundResource(R.drawable.wizard_potty_inaktiv);
        Im[V.Wizard].setBackgroundResource(R.drawable.wizard_potty_aktiv);

        // The first button closes on page 1 and steps back on later pages. The second button
        // finishes on page 8 and steps forward before that. The labels switch to match.
        Style(R.id.Wiz1_Close, V.GetString(V.Wizard == 1 ? "T0217" : "T1502"),
                16, false, 0);
        Style(R.id.Wiz1_Next, V.GetString(V.Wizard == 8 ? "T1523" : "T1503"),
                16, false, 0);
        if (V.Wizard == 1) LayoutWizard1();
        if (V.Wizard == 2) LayoutWizard2();
        // Entering any of pages 3 to 7 sets V.WantData to 4.
        if (V.Wizard == 3) {LayoutWizard3();
            V.WantData = 4;
        }
        if (V.Wizard == 4) {
            Style(R.id.Wizard_Head, V.GetString("T1510"),
                    16, false, 0);
            Style(R.id.TV_4_0, V.GetString("T1511"),
                    16, false, 0);
            LayoutWizard4_5();
            V.WantData = 4;
        }
        if (V.Wizard == 5) {
            Style(R.id.Wizard_Head, V.GetString("T1512"),
                    16, false, 0);
            Style(R.id.TV_5_0, V.GetString("T1513"),
                    16, false, 0);
            LayoutWizard4_5();
            V.WantData = 4;
        }
        if (V.Wizard == 6) {LayoutWizard6();
            V.WantData = 4;
        }
        if (V.Wizard == 7) {LayoutWizard7();
            V.WantData = 4;
        }
        if (V.Wizard == 8) LayoutWizard8();
    }

    public void LayoutWizard1() {
        Style(R.id.Wizard_Head, V.GetString("T1504"),
                16, false, 0);
        Style(R.id.TV_1_0, V.GetString("T1505"),
                16, false, 0);
    }

    // Page 2: PPR setup
    TextView TV_2_EngineSpeed;
    /**
     * These fields serve page 2. PressedNeg, PressedPos and the TurnOff countdowns are also reused
     * by the page 7 buttons.
     */
    TextView TV_2_PPR;
    ProgressBar TV_2_RPMSetupProgressBar;
    ImageView RPMSetupPPRNeg;
    ImageView RPMSetupPPRPos;
    /**
     * Push and all page touch handlers share this single rectangle. ACTION_DOWN sets it, and
     * ACTION_MOVE tests whether the finger is still inside.
     */
    private Rect rect;
    boolean PressedPos = false;
    boolean PressedNeg = false;
    /**
     * Counts down timer ticks after a release. At zero, the button image is restored and
     * V.WantData is set to 4.
     */
    int TurnOffPPRPos  = 0;
    int TurnOffPPRNeg  = 0;
    /**
     * Counts ticks while a button is held. TimerWizard2 uses it to repeat steps.
     */
    int StartPressPos  = 0;
    int StartPressNeg  = 0;
    /**
     * Starts at -1 so the first tick of TimerWizard2 always writes the V.PPR text, even when V.PPR
     * is 0.
     */
    int LastPPR = -1;
    int LastRPM = 0;

    public void LayoutWizard2() {
        Style(R.id.Wizard_Head, V.GetString("T1506"),
                16, false, 0);
        Style(R.id.TV_2_0, V.GetString("T1507"),
                16, false, 0);
        Style(R.id.TV_2_1, V.GetString("T0303"),
                16, false, 0);
        Style(R.id.TV_2_2, V.GetString("T0304"),
                16, false, 0);

        // Sets the starting text. After that, TimerWizard2 rewrites it only when V.CurrRPM
        // changes.
        Style(R.id.TV_2_EngineSpeed, V.CurrRPM + " " + V.GetString("T0204"),
                18, true, 0);
        Style(R.id.TV_2_PPR, "",
                18, true, 0);

        TV_2_EngineSpeed = findViewById(R.id.TV_2_EngineSpeed);
        TV_2_PPR= findViewById(R.id.TV_2_PPR);

        TV_2_RPMSetupProgressBar = findViewById(R.id.TV_2_RPMSetupProgressBar);
        if (TV_2_RPMSetupProgressBar != null) {
            // The bar runs to a quarter above V.MaxRPM. For example, a V.MaxRPM of 8000 gives a
            // maximum of 10000.
            TV_2_RPMSetupProgressBar.setMax((int) (V.MaxRPM * 1.25));
            TV_2_RPMSetupProgressBar.setProgress(V.CurrRPM);
        }

        RPMSetupPPRNeg = findViewById(R.id.TV_2_RPMSetupPPRNeg);
        if (RPMSetupPPRNeg != null) RPMSetupPPRNeg.setBackgroundResource(R.drawable.ppr_minus);
        // A press lowers V.PPR by one right away. Holding is handled by TimerWizard2, and
        // V.WantData is set once the button is released or the finger slides off.
        RPMSetupPPRNeg.setOnTouchListener((v, e) -> {
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                // V.PPR never goes below 0. At 0, the press is ignored, and the button is neither
                // highlighted nor marked pressed.
                if (V.PPR == 0) return false;
                V.PPR--;
                PressedNeg = true;
                StartPressNeg = 0;
                RPMSetupPPRNeg.setBackgroundResource(R.drawable.ppr_minus_active);
                TurnOffPPRNeg = 0;
            }
            // Sliding off the button cancels the hold and restores the image at once. V.WantData
            // is still set, because the step made on the press already happened.
            if (e.getAction() == MotionEvent.ACTION_MOVE &&
                    !rect.contains(v.getLeft() + (int) e.getX(), v.getTop() + (int) e.getY())) {
                RPMSetupPPRNeg.setBackgroundResource(R.drawable.ppr_minus);
                TurnOffPPRNeg = 0;
                StartPressNeg = 0;
                PressedNeg = false;
                V.WantData = 4;
            }
            if (e.getAction() == MotionEvent.ACTION_UP) {
                if (PressedNeg) {
                    // The highlight stays for 5 ticks, about half a second, after release.
                    // TimerWizard2 then clears it.
                    TurnOffPPRNeg = 5;
                    PressedNeg = false;
                }
            }
            return false;
        });

        RPMSetupPPRPos = findViewById(R.id.TV_2_RPMSetupPPRPos);
        if (RPMSetupPPRPos != null) RPMSetupPPRPos.setBackgroundResource(R.drawable.ppr_plus);
        RPMSetupPPRPos.setOnTouchListener((v, e) -> {
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                // The upper limit for V.PPR is 15 when V.iQSE2 is set and 2 otherwise. A press at
                // the limit is ignored.
                if (V.iQSE2) {
                    if (V.PPR >= 15) return false;
                    V.PPR++;
                } else {
                    if (V.PPR >= 2) return false;
                    V.PPR++;
                }
                PressedPos = true;
                StartPressPos = 0;
                RPMSetupPPRPos.setBackgroundResource(R.drawable.ppr_plus_active);
                TurnOffPPRPos = 0;
            }
            if (e.getAction() == MotionEvent.ACTION_MOVE &&
                    !rect.contains(v.getLeft() + (int) e.getX(), v.getTop() + (int) e.getY())) {
                RPMSetupPPRPos.setBackgroundResource(R.drawable.ppr_plus);
                TurnOffPPRPos = 0;
                StartPressPos = 0;
                PressedPos = false;
                V.WantData = 4;
            }
            if (e.getAction() == MotionEvent.ACTION_UP) {
                if (PressedPos) {
                    TurnOffPPRPos = 5;
                    PressedPos = false;
                }
            }
            return false;
        });
    }


    /**
     * While a button is held, one more step comes after 10 ticks (about 1 s). The counter then
     * jumps to 100, and each time it reaches 103 it steps again and resets. Holding therefore
     * repeats every 3 ticks, about 300 ms, within the same limits as a single press.
     */
    public void TimerWizard2() {
        if (PressedNeg) {
            StartPressNeg++;
            if (StartPressNeg == 10) {
                if (V.PPR != 0) {
                    V.PPR--;
                }
                StartPressNeg = 100;
            }
            if (StartPressNeg == 103) {
                if (V.PPR != 0) {
                    V.PPR--;
                }
                StartPressNeg = 100;
            }
        }
        if (PressedPos) {
            StartPressPos++;
            if (StartPressPos == 10) {
                if (V.iQSE2) {
                    if (V.PPR < 15) {
                        V.PPR++;
                    }
                }
                else {
                    if (V.PPR < 2) {
                        V.PPR++;
                    }
                }
                StartPressPos = 100;
            }
            if (StartPressPos == 103) {
                if (V.iQSE2) {
                    if (V.PPR < 15) {
                        V.PPR++;
                    }
                }
                else {
                    if (V.PPR < 2) {
                        V.PPR++;
                    }
                }
                StartPressPos = 100;
            }
        }
        // When a release countdown reaches zero, the normal image comes back and V.WantData is set
        // to 4, so the new value is sent once per press or hold.
        if ((TurnOffPPRNeg != 0) && !PressedNeg) {
            TurnOffPPRNeg--;
            if (TurnOffPPRNeg == 0) {
                RPMSetupPPRNeg.setBackgroundResource(R.drawable.ppr_minus);
                V.WantData = 4;
            }
        }
        if ((TurnOffPPRPos != 0) && !PressedPos) {
            TurnOffPPRPos--;
            if (TurnOffPPRPos == 0) {
                RPMSetupPPRPos.setBackgroundResource(R.drawable.ppr_plus);
                V.WantData = 4;
            }
        }
        if (LastPPR != V.PPR) {
            // A V.PPR of 0 is shown as "0.5". Other values are shown as they are.
            TV_2_PPR.setText((V.PPR == 0) ? "0.5" : Integer.toString(V.PPR));
            LastPPR = V.PPR;
        }
        if (V.CurrRPM != LastRPM) {
            // Speeds of 20000 and above are shown as "> 20000". The progress bar still gets the
            // raw value.
            if (V.CurrRPM < 20000) V.Stmp = V.CurrRPM + " " + V.GetString("T0204");
            else                            V.Stmp = "> 20000 " + V.GetString("T0204");

            TV_2_EngineSpeed.setText(V.Stmp);
            TV_2_RPMSetupProgressBar.setProgress(V.CurrRPM);
            LastRPM = V.CurrRPM;
        }
    }

    // Page 3: cut-off test
    ImageView RPMSetupTest;
    /**
     * Set on press and cleared on release or slide-off. TimerWizard3 restores the button image
     * only while this is false.
     */
    boolean PressedTest = false;
    int TurnOffTestButton  = 0;

    public void LayoutWizard3() {
        Style(R.id.Wizard_Head, V.GetString("T1508"),
                16, false, 0);
        Style(R.id.TV_3_0, V.GetString("T1509"),
                16, false, 0);
        RPMSetupTest = findViewById(R.id.RPMSetupTest);
        if (RPMSetupTest != null) RPMSetupTest.setBackgroundResource(R.drawable.cut_off_test_a);
        RPMSetupTest.setOnTouchListener((v, e) -> {
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                // Each press sets V.WantData to 5, which differs from the 4 used by the other
                // pages. Releasing or sliding off does not change it back.
                V.WantData = 5;
                rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                PressedTest = true;
                RPMSetupTest.setBackgroundResource(R.drawable.cut_off_test_b);
                TurnOffTestButton = 0;
            }
            if (e.getAction() == MotionEvent.ACTION_MOVE &&
                    !rect.contains(v.getLeft() + (int) e.getX(), v.getTop() + (int) e.getY())) {
                PressedTest = false;
                RPMSetupTest.setBackgroundResource(R.drawable.cut_off_test_a);
            }
            if (e.getAction() == MotionEvent.ACTION_UP) {
                if (PressedTest) {
                    TurnOffTestButton = 5;
                    PressedTest = false;
                }
            }
            return false;
        });
    }


    public void TimerWizard3() {
        // Restores the test button image 5 ticks after release, the same half-second timing used
        // on page 2.
        if ((TurnOffTestButton != 0) && !PressedTest) {
            TurnOffTestButton--;
            if (TurnOffTestButton == 0) {
                RPMSetupTest.setBackgroundResource(R.drawable.cut_off_test_a);
            }
        }
    }

    // Page 4: cut-off first RPM
    SeekBar TV_4_seekFirstRPM;
    TextView RPMSetupFirstRPM;
    /**
     * Holds the progress value at the start of a drag. The two seek bars share it, and each
     * refreshes it in its own onStartTrackingTouch.
     */
    int originalProgress;
    int LastMinRPM = 0;

    // Page 5: cut-off last RPM
    TextView RPMSetupLastRPM;
    SeekBar TV_5_seekLastRPM;
    int LastMaxRPM = 0;

    /**
     * Used for both page 4 and page 5, so both seek bars and labels are set up together, and a
     * change on one updates the other.
     */
    public void LayoutWizard4_5() {
        RPMSetupFirstRPM = findViewById(R.id.TV_4_RPMSetupFirstRPM);
        RPMSetupFirstRPM.setText(V.MinRPM + " " + V.GetString("T0204"));
        LastMinRPM = V.MinRPM;

        RPMSetupLastRPM = findViewById(R.id.TV_5_RPMSetupLastRPM);
        RPMSetupLastRPM.setText(V.MaxRPM + " " + V.GetString("T0204"));
        LastMaxRPM = V.MaxRPM;

        Style(R.id.TV_4_First, V.GetString("T0305"),
                16, false, 0);
        Style(R.id.TV_5_Last, V.GetString("T0306"),
                16, false, 0);

        TV_5_seekLastRPM = findViewById(R.id.TV_5_seekLastRPM);

        TV_4_seekFirstRPM = findViewById(R.id.TV_4_seekFirstRPM);
        // Progress 0 to 18 maps to V.MinRPM = 1000 + progress * 500, which gives 1000 to 10000.
        if (TV_4_seekFirstRPM != null) TV_4_seekFirstRPM.setMax(18);

        // The last-value bar stores V.MaxRPM as steps above V.MinRPM + 1000. For example, with
        // V.MinRPM 4000 and V.MaxRPM 7000, the maximum is (17000-4000)/500 = 26 and the progress
        // is (7000-4000)/500-2 = 4.
        TV_5_seekLastRPM.setMax((17000-V.MinRPM)/500);
        TV_5_seekLastRPM.setProgress((V.MaxRPM-V.MinRPM)/500-2);

        TV_4_seekFirstRPM.setProgress((V.MinRPM-1000)/500);
        TV_4_seekFirstRPM.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                if (fromUser) {
                    // A user move of more than 2 steps from the drag's last accepted position
                    // snaps the bar back. The snap-back calls this method again with fromUser
                    // false, which recomputes the values from the restored position.
                    if ((progress>originalProgress+2) || (progress<originalProgress-2)) {
                        TV_4_seekFirstRPM.setProgress(originalProgress);
                        return;
                    }
                    originalProgress = progress;
                }
                // Progress 6 gives V.MinRPM 4000. If V.MaxRPM was 4500, then 4000+1000 >= 4500, so
                // V.MaxRPM becomes 5000. The other bar's maximum becomes 26, and its progress
                // becomes (5000-4000)/500-2 = 0.
                V.MinRPM=1000+progress*500;
                if (V.MinRPM+1000>=V.MaxRPM) V.MaxRPM=V.MinRPM+1000;
                TV_5_seekLastRPM.setMax((17000-V.MinRPM)/500);
                TV_5_seekLastRPM.setProgress((V.MaxRPM-V.MinRPM)/500-2);
                // Updating the Last values here keeps TimerWizard4_5 from redoing the same view
                // updates on its next tick.
                LastMinRPM = V.MinRPM;
                LastMaxRPM = V.MaxRPM;
                RPMSetupLastRPM.setText(V.MaxRPM + " " + V.GetString("T0204"));
                RPMSetupFirstRPM.setText(V.MinRPM + " " + V.GetString("T0204"));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek) {
                originalProgress = TV_4_seekFirstRPM.getProgress();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                V.WantData = 4;
            }
        });
        TV_5_seekLastRPM.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                if (fromUser) {
                    // This bar allows jumps of up to 5 steps before snapping back. Changes made by
                    // code (fromUser false) are ignored here, because the first-value listener has
                    // already set V.MaxRPM.
                    if ((progress>originalProgress+5) || (progress<originalProgress-5)) {
                        TV_5_seekLastRPM.setProgress(originalProgress);
                        return;
                    }
                    originalProgress = progress;
                    // With V.MinRPM 4000, progress 4 gives 4000+1000+2000 = 7000, which keeps
                    // V.MaxRPM at least 1000 above V.MinRPM.
                    V.MaxRPM=V.MinRPM+1000+progress*500;
                    RPMSetupLastRPM.setText(V.MaxRPM + " " + V.GetString("T0204"));
                    LastMaxRPM=V.MaxRPM;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek) {
                originalProgress = TV_5_seekLastRPM.getProgress();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                V.WantData = 4;
            }
        });
    }

    /**
     * Picks up changes to V.MinRPM or V.MaxRPM that did not come from these seek bars, and moves
     * the bars and labels to match using the same formulas as the layout.
     */
    public void TimerWizard4_5() {
        if (V.MinRPM != LastMinRPM) {
            LastMinRPM = V.MinRPM;
            TV_4_seekFirstRPM.setProgress((V.MinRPM-1000)/500);
            RPMSetupFirstRPM.setText(V.MinRPM + " " + V.GetString("T0204"));
        }
        if (V.MaxRPM != LastMaxRPM) {
            LastMaxRPM = V.MaxRPM;
            TV_5_seekLastRPM.setProgress((V.MaxRPM-V.MinRPM)/500-2);
            RPMSetupLastRPM.setText(V.MaxRPM + " " + V.GetString("T0204"));
        }
    }

    // Page 6: sensor setup
    ProgressBar TV_6_SensorSetupValueProgressBar;
    TextView TV_6_SensorSetupValueText;
    TextView TV_6_SensorSetupThresholdText;
    int LastValue = 0;
    int LastThr = 0;
    /**
     * Counts shifts detected on page 6. At 3, the results are evaluated, and the value 4 stops all
     * further detection.
     */
    int ShiftCnt = 0;
    /**
     * Adds up V.MaxThr at each detected shift, so that three full readings can be recognised.
     */
    int ThrSum = 0;
    /**
     * Records, for each detected shift, which of the two bits in V.Shifting was set: 1 or 2, or
     * left unchanged if neither or both were set.
     */
    int[] polar = new int[10];
    /**
     * Stays true until V.MaxThr goes above 39. While true, the first Next press on page 6 shows a
     * warning instead of moving on.
     */
    boolean lowThr = true;
    /**
     * Starts true, so a shift counts only after V.MaxThr has read 0 at least once.
     */
    boolean LastShifting = true;
    boolean ErrorMsg = false;

    public void LayoutWizard6() {
        Style(R.id.Wizard_Head, V.GetString("T1514"),
                16, false, 0);
        Style(R.id.TV_6_0, V.GetString("T1515"),
                16, false, 0);
        Style(R.id.textView13, V.GetString("T0308"),
                16, false, 0);
        Style(R.id.TV_6_SThr, V.GetString("T0309"),
                16, false, 0);

        TV_6_SensorSetupValueProgressBar = findViewById(R.id.TV_6_SensorSetupValueProgressBar);
        if (TV_6_SensorSetupValueProgressBar != null) TV_6_SensorSetupValueProgressBar.setMax(100);
        TV_6_SensorSetupValueText = findViewById(R.id.TV_6_SensorSetupValueText);
        TV_6_SensorSetupThresholdText = findViewById(R.id.TV_6_SensorSetupThresholdText);
        ShiftCnt = 0;
        ThrSum = 0;
        lowThr = true;
        LastShifting = true;
        ErrorMsg = false;
        // V.Thr is reset to 1 only when page 6 is actually entered, not during the layout pass in
        // onCreate. The threshold is shown as V.Thr * 10 + 10, so 1 shows as 20.
        if (V.Wizard == 6) {
            V.Thr = 1;
            V.WantData = 4;
            TV_6_SensorSetupThresholdText.setText(V.Thr * 10 + 10 + " " + V.GetString("D004"));
        }
    }

    public void TimerWizard6() {
        // Detection runs until three shifts have been evaluated. After that, only the display
        // updates below keep running.
        if (ShiftCnt < 4) {
            int ThrOptimal = 0;
            if (V.MaxThr >39) lowThr = false;
            // Maps V.MaxThr to a level in steps of 10. For example, 75 gives 4 (shown as 50), 90
            // or more gives 6, and anything under 50 gives 1.
            if (V.MaxThr >=90) ThrOptimal = 6; else
                if (V.MaxThr >=80) ThrOptimal = 5; else
                    if (V.MaxThr >=70) ThrOptimal = 4; else
                        if (V.MaxThr >=60) ThrOptimal = 3; else
                            if (V.MaxThr >=50) ThrOptimal = 2; else
                                ThrOptimal = 1;

            // V.Thr only ever rises during detection. A lower reading never lowers a level already
            // set.
            if (ThrOptimal > V.Thr) {
                V.Thr = ThrOptimal;
                V.WantData = 4;
            }
            // A shift counts when V.CurrThr reaches the displayed threshold and detection is
            // armed. Disarming right away keeps one long push from being counted again on later
            // ticks.
            if ((V.CurrThr>=(V.Thr*10+10)) && !LastShifting) {
                ThrSum+=V.MaxThr;
                LastShifting = true;
                // Bits 1 and 2 of V.Shifting are read together. Only the patterns with exactly one
                // of the two bits set record a direction.
                if ((V.Shifting & 6) == 2) polar[ShiftCnt] = 1;
                if ((V.Shifting & 6) == 4) polar[ShiftCnt] = 2;
                ShiftCnt++;
            }
            if (ShiftCnt==3) {
                ShiftCnt = 4;
                // A total of exactly 300 from three shifts, for example 100 each, sets V.Thr to 7.
                if (ThrSum==300) V.Thr = 7;
                V.Polarity = 130;
                // V.Polarity stays 130 unless all three recorded directions agree on 1 or on 2.
                // V.WantData is set only in that agreeing case.
                if ((polar[0]==polar[1]) && (polar[0]==polar[2])) {
                    if (polar[0] == 1) V.Polarity = 1;
                    if (polar[0] == 2) V.Polarity = 2;
                    V.WantData = 4;
                }
            }
            // Detection is armed again only when V.MaxThr reads 0, so each shift has to fall back
            // to 0 before the next one counts.
            if (V.MaxThr==0) LastShifting = false;
        }
        if (LastValue != V.MaxThr) {
            LastValue = V.MaxThr;
            TV_6_SensorSetupValueProgressBar.setProgress(V.MaxThr);
            TV_6_SensorSetupValueText.setText(V.MaxThr + " " + V.GetString("D004"));
        }
        if (LastThr != V.Thr) {
            LastThr = V.Thr;
            TV_6_SensorSetupThresholdText.setText(V.Thr * 10 + 10 + " " + V.GetString("D004"));
        }
    }

    // Page 7: number of cylinders
    TextView TV_7_COT;
    TextView TV_7_NOC;
    ImageView TV_7_Neg;
    ImageView TV_7_Pos;
    /**
     * Ranges from 1 to 5 and is used as a 1-based index into both arrays below. Its start value of
     * 4 shows 4 with 80.
     */
    int NOC = 4;
    /**
     * The two arrays run in parallel. NOC 5 shows 6 and sets V.KillAll to 85, and NOC 1 shows 1
     * with 95.
     */
    int[] mytimes = new int[] { 95, 90, 85, 80, 85 };
    int[] mycylinders = new int[] {1, 2, 3, 4, 6 };
    int LastNOC = 0;

    public void LayoutWizard7() {
        Style(R.id.Wizard_Head, V.GetString("T1518"),
                16, false, 0);
        Style(R.id.TV_7_0, V.GetString("T1519"),
                16, false, 0);

        Style(R.id.RPM_tv1, V.GetString("T1520"),
                16, false, 0);
        Style(R.id.textView17, V.GetString("T1211") + ":",
                16, false, 0);

        // Every visit to page 7 resets the selection to the default. The setup that onCreate runs
        // on page 1 leaves the module's cut-off time alone.
        NOC = 4;
        // V.KillAll is written only when page 7 is really entered, not during the layout pass in
        // onCreate.
        if (V.Wizard == 7) {
            V.KillAll = mytimes[NOC-1];
            V.WantData = 4;
        }

        TV_7_COT = findViewById(R.id.TV_7_COT);
        TV_7_NOC = findViewById(R.id.TV_7_NOC);

        TV_7_Neg = findViewById(R.id.TV_7_Neg);
        if (TV_7_Neg != null) TV_7_Neg.setBackgroundResource(R.drawable.ppr_minus);
        TV_7_Neg.setOnTouchListener((v, e) -> {
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                // A press at the bottom of the range is ignored. Otherwise, the press steps NOC
                // and updates V.KillAll at once, and V.WantData is set on release.
                if (NOC<=1) return false;
                NOC--;
                V.KillAll = mytimes[NOC-1];
                PressedNeg = true;
                TV_7_Neg.setBackgroundResource(R.drawable.ppr_minus_active);
                TurnOffPPRNeg = 0;
            }
            if (e.getAction() == MotionEvent.ACTION_MOVE &&
                    !rect.contains(v.getLeft() + (int) e.getX(), v.getTop() + (int) e.getY())) {
                TV_7_Neg.setBackgroundResource(R.drawable.ppr_minus);
                TurnOffPPRNeg = 0;
                PressedNeg = false;
                V.WantData = 4;
            }
            if (e.getAction() == MotionEvent.ACTION_UP) {
                if (PressedNeg) {
                    TurnOffPPRNeg = 5;
                    V.WantData = 4;
                    PressedNeg = false;
                }
            }
            return false;
        });
        TV_7_Pos = findViewById(R.id.TV_7_Pos);
        if (TV_7_Pos != null) TV_7_Pos.setBackgroundResource(R.drawable.ppr_plus);
        TV_7_Pos.setOnTouchListener((v, e) -> {
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                // At 5, the top of the range, a press is ignored. Otherwise, it behaves like the
                // minus button.
                if (NOC >= 5) return false;
                NOC++;
                V.KillAll = mytimes[NOC-1];
                PressedPos = true;
                TV_7_Pos.setBackgroundResource(R.drawable.ppr_plus_active);
                TurnOffPPRPos = 0;
            }
            if (e.getAction() == MotionEvent.ACTION_MOVE &&
                    !rect.contains(v.getLeft() + (int) e.getX(), v.getTop() + (int) e.getY())) {
                TV_7_Pos.setBackgroundResource(R.drawable.ppr_plus);
                TurnOffPPRPos = 0;
                PressedPos = false;
                V.WantData = 4;
            }
            if (e.getAction() == MotionEvent.ACTION_UP) {
                if (PressedPos) {
                    TurnOffPPRPos = 5;
                    V.WantData = 4;
                    PressedPos = false;
                }
            }
            return false;
        });
     }

    public void TimerWizard7() {
        // Rewrites V.KillAll on each countdown tick and restores the button image after 5 ticks.
        // Unlike page 2, holding a button does not repeat the step.
        if ((TurnOffPPRNeg  != 0) && !PressedNeg) {
            TurnOffPPRNeg--;
            V.KillAll = mytimes[NOC-1];
            if (TurnOffPPRNeg == 0) {
                TV_7_Neg.setBackgroundResource(R.drawable.ppr_minus);
                V.WantData = 4;
            }
        }
        if ((TurnOffPPRPos  != 0) && !PressedPos) {
            TurnOffPPRPos--;
            V.KillAll = mytimes[NOC-1];
            if (TurnOffPPRPos == 0) {
                TV_7_Pos.setBackgroundResource(R.drawable.ppr_plus);
                V.WantData = 4;
            }
        }
        // LastNOC starts at 0, which is never a valid NOC, so the first tick always fills in both
        // labels.
        if (LastNOC != NOC) {
            LastNOC = NOC;
            TV_7_NOC.setText(Integer.toString(mycylinders[NOC-1]));
            TV_7_COT.setText(mytimes[NOC-1] + " " + V.GetString("T0213"));
        }
    }

    // Page 8
    public void LayoutWizard8() {
        Style(R.id.Wizard_Head, V.GetString("T1521"),
                16, false, 0);
        Style(R.id.TV_8_0, V.GetString("T1522"),
                16, false, 0);
     }

    // Runnable ////////////////////////////////////////////////////////////////////////////////////
    private final Runnable timerTick = () -> {
        // A lost connection ends the wizard on the next tick, whatever page is showing. finish
        // also stops the timer.
        if (V.Connected == 0) {
            V.Wizard = 0;
            finish();
            return;
        }
        if (V.Wizard == 2) TimerWizard2();
        if (V.Wizard == 3) TimerWizard3();
        if ((V.Wizard == 4) || (V.Wizard == 5)) TimerWizard4_5();
        if (V.Wizard == 6) TimerWizard6();
        if (V.Wizard == 7) TimerWizard7();
    };
    // Runnable ////////////////////////////////////////////////////////////////////////////////////


    boolean Push(View v, MotionEvent e) {
        // Returns true only for an ACTION_UP whose press started on this view and never slid
        // outside it. Every other event returns false, so the callers act once per completed tap.
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
            Pressed = true;
        }
        if (e.getAction() == MotionEvent.ACTION_MOVE &&
                !rect.contains(v.getLeft() + (int) e.getX(), v.getTop() + (int) e.getY())) {
            Pressed = false;
        }
        if (e.getAction() == MotionEvent.ACTION_UP) return (Pressed);
        return false;
    }

}
