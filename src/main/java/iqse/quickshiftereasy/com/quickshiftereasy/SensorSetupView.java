/*
 * Shows a settings screen for a shifter input that is either a sensor or a switch wired normally
 * open or normally closed, with an active or inactive polarity, a threshold and a COD value. Touch
 * and seek-bar handlers write each choice into static fields of V and set V.WantData to 4. A 100
 * ms Timer posts timerTick to the UI thread; timerTick advances two long-press counters and then
 * calls ChangeVisibility. ChangeVisibility redraws a control only when its V field differs from
 * the cached Last* copy. Holding Active or the sensor button for about two seconds toggles
 * polarity 1/2 or filter type 1/2.
 */
package iqse.quickshiftereasy.com.quickshiftereasy;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

public class SensorSetupView extends AppCompatActivity {
    TextView SensorSetupThresholdText,SensorSetupCODText,SensorSetupValueText,SwitchSetupSWActive,SwitchSetupSWInactive;
    SeekBar SensorSetupThresholdSeek,SensorSetupCODSeek;
    Button QSESensor,QSSwitch,SensorSetupNC,SensorSetupNO,SensorSetupActive,SensorSetupInactive;
    ProgressBar SensorSetupValueProgressBar;
    ScrollView SensorSetupScroll;
    LinearLayout SensorSetupSwitchTypeLayout,SensorSetupQSESensorLayout;
    Timer SensorSetupTimer;
    /**
     * Shared by both seek bars: it holds the position at the start of a drag, or the last position
     * accepted, and is used to reject large jumps.
     */
    int originalProgress;
    /**
     * InvertActive and ChangeModelType count 100 ms timer ticks while a long press is pending; 0
     * means no long press is running.
     */
    int InvertActive,ChangeModelType,LastPolarity;
    /**
     * Copies of the V values last drawn; the out-of-range starting values set in onCreate make the
     * first ChangeVisibility draw every control.
     */
    int LastCOD,LastValue,LastThr,LastFilterType,LastSwitch,LastSwitchType;
    /**
     * Bounds of the last pressed button in parent coordinates, used to cancel a long press when
     * the finger slides off.
     */
    private Rect rect;
    //***********************************************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_setup_view);
        SensorSetupSwitchTypeLayout=findViewById(R.id.SensorSetupSwitchTypeLayout);
        SensorSetupQSESensorLayout=findViewById(R.id.SensorSetupQSESensorLayout);
        SensorSetupCODText=findViewById(R.id.SensorSetupCODText);
        SensorSetupValueText=findViewById(R.id.SensorSetupValueText);
        SensorSetupThresholdText=findViewById(R.id.SensorSetupThresholdText);
        SensorSetupThresholdSeek=findViewById(R.id.SensorSetupThresholdSeek);
        // Progress 0..8 maps to V.Thr 1..9, which the label shows as Thr*10+10, so 20 to 100.
        if(SensorSetupThresholdSeek !=null) SensorSetupThresholdSeek.setMax(8);
        SensorSetupThresholdSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Accepts only a one-step move from the last accepted position, so a tap far
                    // along the bar snaps back. Example: original 3, tap at 7, progress returns to
                    // 3; a drag to 4 is accepted and becomes the new original.
                    if (progress<=originalProgress+1 && progress>=originalProgress-1) {
                        originalProgress=progress;
                        V.Thr=progress+1;
                        ChangeVisibility();
                    } else seekBar.setProgress(originalProgress);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                originalProgress = SensorSetupThresholdSeek.getProgress();
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Raises the request only when the drag ends, not on every step.
                V.WantData=4;
            }
        });
        SensorSetupScroll=findViewById(R.id.SensorSetupScroll);
        // Any scroll movement cancels both pending long presses, so scrolling past a held button
        // does not trigger it.
        SensorSetupScroll.setOnTouchListener((v, event) -> {
            if(event.getAction() == MotionEvent.ACTION_MOVE) {
                InvertActive=0;
                ChangeModelType=0;
            }
            return false;
        });
        SensorSetupValueProgressBar=findViewById(R.id.SensorSetupValueProgressBar);
        if(SensorSetupValueProgressBar !=null) SensorSetupValueProgressBar.setMax(100);
        QSESensor=findViewById(R.id.QSESensor);
        QSESensor.setOnTouchListener((v, event) -> {
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                // A long press is armed only when the sensor type is already selected and polarity
                // is plainly 1 or 2. The first touch only selects the sensor.
                if(V.SwitchType==0 && (V.Polarity==1 || V.Polarity==2)) ChangeModelType=1;
                V.SwitchType=0;
                V.WantData=4;
                ChangeVisibility();
            }
            // event.getX/getY are relative to the button, so the button's left and top offsets are
            // added before testing against rect.
            if(event.getAction() == MotionEvent.ACTION_MOVE) if(!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) ChangeModelType=0;
            if(event.getAction() == MotionEvent.ACTION_UP) ChangeModelType=0;
            return false;
        });
        QSSwitch=findViewById(R.id.QSSwitch);
        QSSwitch.setOnTouchListener((v, event) -> {
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                V.SwitchType=1;
                V.WantData=4;
                ChangeVisibility();
            }
            return false;
        });
        SensorSetupNO=findViewById(R.id.SensorSetupNO);
        SensorSetupNO.setOnTouchListener((v, event) -> {
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                V.SwitchType=1;
                V.WantData=4;
                ChangeVisibility();
            }
            return false;
        });
        SensorSetupNC=findViewById(R.id.SensorSetupNC);
        SensorSetupNC.setOnTouchListener((v, event) -> {
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                V.SwitchType=2;
                V.WantData=4;
                ChangeVisibility();
            }
            return false;
        });
        SensorSetupActive=findViewById(R.id.SensorSetupActive);
        SensorSetupActive.setOnTouchListener((v, event) -> {
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                if (V.Polarity==1 || V.Polarity==2) InvertActive=1;
                // Masking with 0x0f clears the 0x80 inactive bit and keeps the low bits, e.g. 0x81
                // becomes 1; a zero polarity becomes 2.
                if (V.Polarity!=0) V.Polarity&=0x0f;else V.Polarity=2;
                V.WantData=4;
                ChangeVisibility();
            }
            if(event.getAction() == MotionEvent.ACTION_MOVE) if(!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) InvertActive=0;
            // Lifting the finger before 20 ticks abandons the polarity swap.
            if(event.getAction() == MotionEvent.ACTION_UP) InvertActive=0;
            return false;
        });

        SensorSetupInactive=findViewById(R.id.SensorSetupInactive);
        SensorSetupInactive.setOnTouchListener((v, event) -> {
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                // Sets the 0x80 inactive bit over the current low bits, e.g. 1 becomes 0x81; zero
                // becomes 0x82.
                if (V.Polarity!=0) V.Polarity|=0x80;else V.Polarity=0x82;
                V.WantData=4;
                V.ChangedFilterType=1;
                ChangeVisibility();
            }
            return false;
        });

        SensorSetupCODSeek=findViewById(R.id.SensorSetupCODSeek);
        if(SensorSetupCODSeek !=null) SensorSetupCODSeek.setMax(10);
        SensorSetupCODSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Progress 0..10 maps to V.COD 0..50 in steps of 5, e.g. progress 4 gives COD
                    // 20. Jumps of more than five steps from the accepted position are undone.
                    if (progress<=originalProgress+5 && progress>=originalProgress-5) {
                        originalProgress=progress;
                        V.COD=progress*5;
                        ChangeVisibility();
                    }else seekBar.setProgress(originalProgress);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                originalProgress = SensorSetupCODSeek.getProgress();
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                V.WantData=4;
            }
        });
        SwitchSetupSWActive=findViewById(R.id.SwitchSetupSWActive);
        SwitchSetupSWInactive=findViewById(R.id.SwitchSetupSWInactive);
        // Sentinels outside every value range force a full first redraw.
        LastSwitchType=100;LastPolarity=100;InvertActive=0;ChangeModelType=0;LastSwitch=100;LastCOD=1000;LastValue=1000;LastThr=100;LastFilterType=100;
        // The first tick runs at once, then every 100 ms, on the Timer's own thread.
        if(SensorSetupTimer==null) {
            SensorSetupTimer= new Timer("Sensor Setup Timer");
            SensorSetupTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timerMethod();
                }
            }, 0, 100);
        }
        // Static labels are styled once here; SensorSetup_tv9 to tv12 are restyled later by
        // ChangeVisibility for the selected input type.
        Style(R.id.SensorSetupTitle,V.GetString("T1001"),18,true,0);
        Style(R.id.SensorSetup_tv1,V.GetString("T1002"),16,false,0);
        Style(R.id.SensorSetup_tv2,V.GetString("T1005"),16,false,0);
        Style(R.id.SensorSetup_tv3,V.GetString("T1008"),16,false,0);
        Style(R.id.SensorSetup_tv4,V.GetString("T1019"),16,false,0);

        Style(R.id.textView13,V.GetString("T1009"),16,false,0);
        Style(R.id.textView17,V.GetString("T1010"),16,false,0);
        Style(R.id.textView21,V.GetString("T1011"),16,false,0);

        Style(R.id.SensorSetup_tv5,V.GetString("T1002"),16,false,0);
        Style(R.id.SensorSetup_tv6,V.GetString("T1012"),16,false,0);
        Style(R.id.SensorSetup_tv7,V.GetString("T1019"),16,false,0);
        Style(R.id.SensorSetup_tv8,V.GetString("T1020"),16,false,0);
        Style(R.id.SensorSetup_tv13,V.GetString("T1011"),16,false,0);
        Style(R.id.SensorSetup_tv14,V.GetString("T1015"),16,false,0);

        Style(R.id.QSESensor,V.GetString("T1003"),16,false,0);
        Style(R.id.QSSwitch,V.GetString("T1004"),16,false,0);
        Style(R.id.SensorSetupNC,V.GetString("T1006"),16,false,0);
        Style(R.id.SensorSetupNO,V.GetString("T1007"),16,false,0);
        Style(R.id.SensorSetupActive,V.GetString("T0206"),16,false,0);
        Style(R.id.SensorSetupInactive,V.GetString("T0207"),16,false,0);
        Style(R.id.SwitchSetupSWActive,V.GetString("T0206"),18,true,0);
        Style(R.id.SwitchSetupSWInactive,V.GetString("T0207"),18,true,0);
        // Draws the initial state from V.
        ChangeVisibility();
    }
    //***********************************************************************************************
    public void Style(int resID, String Stext, float size, boolean bold, int Margin) {
    // Missing views are skipped; empty text or zero size leave the layout's own values in place.
    TextView tv = findViewById(resID);if(tv==null) return;
    if(Stext.length()!=0) tv.setText(Stext);
    if(size!=0) tv.setTextSize(size);
    tv.setTypeface(bold ? V.twB : V.twR);
    if (Margin != 0) {
        LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // A nonzero margin shifts the view up by that amount and adds the same space below it.
        vp.setMargins(0, Margin * -1, 0, Margin);
        tv.setLayoutParams(vp);
        tv.invalidate();
    }
}//*****************************************************************************************************
    void ChangeVisibility() {
        // Neither type button is selected only before the first draw, so this forces the type
        // section to be built.
        if (!QSSwitch.isSelected() && !QSESensor.isSelected()) LastSwitchType = 100;

        if (LastSwitchType != V.SwitchType) {
            LastSwitchType = V.SwitchType;
            // Changing the input type zeroes the shown readings MaxThr and CurrThr along with
            // DelayShow.
            V.DelayShow=4;
            V.MaxThr=0;
            V.CurrThr=0;
            if (V.SwitchType == 0) {
                TextView tv=findViewById(R.id.SensorSetup_tv7);
                if(tv!=null) tv.setVisibility(View.VISIBLE);
                tv=findViewById(R.id.SensorSetup_tv8);
                if(tv!=null) tv.setVisibility(View.VISIBLE);
                Style(R.id.SensorSetup_tv9,V.GetString("T1009"),16,false,0);
                Style(R.id.SensorSetup_tv10,V.GetString("T1013"),16,false,0);
                Style(R.id.SensorSetup_tv11,V.GetString("T1010"),16,false,0);
                Style(R.id.SensorSetup_tv12,V.GetString("T1014"),16,false,0);
                QSESensor.setSelected(true);
                QSSwitch.setSelected(false);
                // Forces the Active/Inactive buttons to be redrawn now that the sensor panel is
                // visible again.
                LastPolarity = 100;
                SensorSetupQSESensorLayout.setVisibility(View.VISIBLE);
                SensorSetupSwitchTypeLayout.setVisibility(View.GONE);
            } else {
                // Any switch type resets the filter type to 1, which removes the "+" from the
                // sensor button label.
                V.ChangedFilterType=1;
                TextView tv=findViewById(R.id.SensorSetup_tv7);
                if(tv!=null) tv.setVisibility(View.GONE);
                tv=findViewById(R.id.SensorSetup_tv8);
                if(tv!=null) tv.setVisibility(View.GONE);
                Style(R.id.SensorSetup_tv9,V.GetString("T1005"),16,false,0);
                Style(R.id.SensorSetup_tv10,V.GetString("T1017"),16,false,0);
                Style(R.id.SensorSetup_tv11,V.GetString("T1008"),16,false,0);
                Style(R.id.SensorSetup_tv12,V.GetString("T1018"),16,false,0);
            }
            // Type 1 highlights NO, type 2 highlights NC; both show the switch panel in place of
            // the sensor panel.
            if (V.SwitchType == 1) {
                QSESensor.setSelected(false);
                QSSwitch.setSelected(true);
                SensorSetupNO.setSelected(true);
                SensorSetupNC.setSelected(false);
                SensorSetupQSESensorLayout.setVisibility(View.GONE);
                SensorSetupSwitchTypeLayout.setVisibility(View.VISIBLE);
            }
            if (V.SwitchType == 2) {
                QSESensor.setSelected(false);
                QSSwitch.setSelected(true);
                SensorSetupNC.setSelected(true);
                SensorSetupNO.setSelected(false);
                SensorSetupQSESensorLayout.setVisibility(View.GONE);
                SensorSetupSwitchTypeLayout.setVisibility(View.VISIBLE);
            }
        }

        if (V.ChangedFilterType != LastFilterType) {
            LastFilterType=V.ChangedFilterType;
            // The "+" suffix appears only while connected with a filter type other than 1.
            QSESensor.setText((V.ChangedFilterType!=1 && V.Connected == 1) ?  V.GetString("T1003")+"+" : V.GetString("T1003"));
        }
        if (V.Polarity != LastPolarity) {
            LastPolarity = V.Polarity;

            // Bit 0x80 or a zero polarity selects Inactive, e.g. 0x81 selects Inactive and 1
            // selects Active.
            if ((V.Polarity & 0x80) == 128 || V.Polarity == 0) {
                SensorSetupInactive.setSelected(true);
                SensorSetupActive.setSelected(false);
            } else {
                SensorSetupInactive.setSelected(false);
                SensorSetupActive.setSelected(true);
            }
            // Bit 1 gives the "+" label, bit 2 or zero gives the plain one; with neither, e.g.
            // 0x80, V.Stmp keeps its previous text.
            if ((V.Polarity & 1) == 1) V.Stmp =  V.GetString("T0206")+"+";
            if ((V.Polarity & 2) == 2 || V.Polarity==0) V.Stmp = V.GetString("T0206");
            SensorSetupActive.setText(V.Stmp);
        }
        // Only for switch input: CurrThr 0 lights the inactive label yellow, any other value
        // lights the active label, and the other stays grey.
        if (V.SwitchType != 0 && LastSwitch != V.CurrThr) {
            LastSwitch = V.CurrThr;
            SwitchSetupSWActive.setTextColor(0xFF808080);
            SwitchSetupSWInactive.setTextColor(0xFF808080);
            if (V.CurrThr == 0) SwitchSetupSWInactive.setTextColor(Color.YELLOW);
            else SwitchSetupSWActive.setTextColor(Color.YELLOW);
        }
        if (LastCOD != V.COD) {
            LastCOD = V.COD;
            SensorSetupCODText.setText(V.COD + " " + V.GetString("T0213"));
            // Keeps the bar in step when COD changes elsewhere; integer division maps, for
            // example, 23 to progress 4.
            SensorSetupCODSeek.setProgress(V.COD / 5);

        }
        if (LastValue != V.MaxThr) {
            LastValue = V.MaxThr;
            // The bar's maximum is 100, so MaxThr values above 100 show as a full bar.
            SensorSetupValueProgressBar.setProgress(V.MaxThr);
            SensorSetupValueText.setText(V.MaxThr + " " + V.GetString("D004"));

        }
        if (LastThr != V.Thr) {
            LastThr = V.Thr;
            SensorSetupThresholdText.setText((V.Thr * 10 + 10) + " " + V.GetString("D004"));
            // Inverse of the Thr = progress+1 mapping in the threshold listener.
            SensorSetupThresholdSeek.setProgress(V.Thr-1);
        }
    }
    //***********************************************************************************************
    @Override
    public void finish() {
        // Closing the screen sets V.Invalidate and raises the request value before the timer is
        // stopped.
        V.Invalidate=true;
        V.WantData=4;
        if(SensorSetupTimer!=null) {
            SensorSetupTimer.cancel();
            // Purge drops the cancelled task so no further tick calls back into this closing
            // activity.
            SensorSetupTimer.purge();
            SensorSetupTimer=null;
        }
        super.finish();
    }
    @Override
    protected void onDestroy() {
        // A screen destroyed without finish, as on a rotation, stops its timer here.
        if(SensorSetupTimer!=null) SensorSetupTimer.cancel();
        SensorSetupTimer=null;
        super.onDestroy();
    }
    //***********************************************************************************************
    private void timerMethod()
    {
        // Views may only be touched on the UI thread, so the Timer thread hands the work over
        // here.
        this.runOnUiThread(timerTick);
    }//***********************************************************************************************
    private final Runnable timerTick = new Runnable() {
        public void run() {
            // Without a connection, pending long presses are dropped and the filter type falls
            // back to 1.
            if(V.Connected!=1) {InvertActive=0;ChangeModelType=0;V.ChangedFilterType=1;}
            if (InvertActive!=0) {
                InvertActive++;
                // The counter starts at 1 on touch and passes 20 after 20 ticks, about two
                // seconds; then polarity 1 and 2 are swapped and any other value is left alone.
                if(InvertActive>20) {
                    InvertActive=0;
                    if (V.Polarity==1) V.Polarity=2;else if (V.Polarity==2) V.Polarity=1;
                    V.WantData=4;
                }
            }
            if (ChangeModelType !=0) {
                ChangeModelType++;
                if(ChangeModelType>20) {
                    ChangeModelType=0;
                    // Filter type 0 or 1 becomes 2, and any other value becomes 1, so repeated
                    // long presses alternate between 1 and 2.
                    if (V.ChangedFilterType==0 || V.ChangedFilterType==1) V.ChangedFilterType=2;else V.ChangedFilterType=1;
                    V.WantData=4;
                }
            }
            // Connection states 2 and 3 close this screen.
            if(V.Connected == 2 || V.Connected == 3) finish();
            // Redrawing on every tick picks up V changes made outside this screen; the Last*
            // checks keep unchanged controls untouched.
            ChangeVisibility();
        }
    };
}
