/*
 * Edits the RPM window (V.MinRPM, V.MaxRPM) and V.PPR through two seek bars and press-and-hold
 * plus and minus buttons, and shows the live V.CurrRPM on a bar and a label. Touch handlers write
 * straight into the V fields and set V.WantData to 4 when an edit ends; the test button sets it to
 * 5 on press. A 100 ms timer, run on the UI thread, counts down button graphics after release,
 * repeats steps on held buttons, repaints labels whose V values differ from the last shown ones,
 * and finishes the screen when V.Connected is 2 or 3. finish sets V.Invalidate and V.WantData 4
 * and stops the timer.
 */
package iqse.quickshiftereasy.com.quickshiftereasy;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

public class RPMSetupView extends AppCompatActivity {

    TextView RPMSetupEngineSpeed,RPMSetupPPR, RPMSetupFirstRPM, RPMSetupLastRPM;
    ProgressBar RPMSetupProgressBar;
    ImageView RPMSetupPPRNeg, RPMSetupPPRPos, RPMSetupTest;
    /**
     * True while a finger holds the button and stays on it; the timer repeats PPR steps only while
     * the plus or minus flag is set.
     */
    boolean PressedPos=false, PressedNeg=false,PressedTest=false;
    /**
     * One rectangle, in parent coordinates, shared by all three buttons; each ACTION_DOWN
     * overwrites it with the touched button's bounds.
     */
    private Rect rect;
    /**
     * Ticks left before the test button graphic reverts; 0 means no countdown is running.
     */
    int TurnOffTestButton=0;
    /**
     * TurnOff fields count down ticks until a released button's graphic reverts; StartPress fields
     * count the ticks a button has been held and drive the auto-repeat.
     */
    int TurnOffPPRPos=0, TurnOffPPRNeg=0, StartPressPos=0, StartPressNeg=0;
    /**
     * Values last written to the views; the timer compares them with V and repaints only what
     * changed.
     */
    int LastPPR=0,LastMinRPM,LastMaxRPM, LastRPM;
    SeekBar seekFirstRPM, seekLastRPM;
    /**
     * Position at touch start, shared by both seek bars and moved along with each accepted step,
     * so a drag may advance only a few steps per change event.
     */
    int originalProgress;
    ScrollView RPMSetupScroll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rpmsetup_view);
        RPMSetupEngineSpeed=findViewById(R.id.RPMSetupEngineSpeed);
        RPMSetupEngineSpeed.setText(V.GetString("D003")+" "+V.GetString("T0204"));
        // -1 makes the first connected tick repaint the speed even when V.CurrRPM is 0.
        LastRPM=-1;
        RPMSetupProgressBar=findViewById(R.id.RPMSetupProgressBar);
        if(RPMSetupProgressBar!= null){
            // The bar tops out 25% above the upper limit, e.g. MaxRPM 8000 gives a max of 10000,
            // so readings past the limit still move it.
            RPMSetupProgressBar.setMax((int) (V.MaxRPM * 1.25));
        }


        RPMSetupPPR=findViewById(R.id.RPMSetupPPR);
        // PPR 0 is displayed as 0.5; every other value is shown as its integer.
        RPMSetupPPR.setText(V.PPR==0?"0.5":""+V.PPR);
        LastPPR=V.PPR;



        RPMSetupFirstRPM=findViewById(R.id.RPMSetupFirstRPM);
        RPMSetupFirstRPM.setText(V.MinRPM +" "+V.GetString("T0204"));
        LastMinRPM=V.MinRPM;
        RPMSetupLastRPM=findViewById(R.id.RPMSetupLastRPM);
        RPMSetupLastRPM.setText(V.MaxRPM +" "+V.GetString("T0204"));
        LastMaxRPM=V.MaxRPM;


        seekLastRPM=findViewById(R.id.seekLastRPM);
        seekFirstRPM=findViewById(R.id.seekFirstRPM);
        if(seekFirstRPM!= null){
            // 18 steps of 500 from 1000 give a first RPM from 1000 to 10000.
            seekFirstRPM.setMax(18);
        }
        // Second bar position p means MaxRPM = MinRPM + 1000 + 500p; its max follows MinRPM, e.g.
        // MinRPM 3000 gives (17000 - 3000) / 500 = 28 steps, reaching 18000.
        seekLastRPM.setMax((17000-V.MinRPM)/500);
        seekFirstRPM.setProgress(5);
        seekLastRPM.setProgress(5);
        // Inverse of that mapping: MinRPM 3000 and MaxRPM 8000 give 10 - 2 = 8. The listeners are
        // attached only afterwards, so these positions do not write back into V.
        seekLastRPM.setProgress((V.MaxRPM-V.MinRPM)/500-2);
        seekFirstRPM.setProgress((V.MinRPM-1000)/500);
        seekFirstRPM.invalidate();
        seekLastRPM.invalidate();


        seekFirstRPM.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only the release sets V.WantData 4; positions during the drag change just V and
                // the labels.
                V.WantData=4;

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Recorded per touch so the jump check below measures from where this drag
                // started.
                originalProgress = seekFirstRPM.getProgress();
                        }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) {
                    // ignore jumps of more than 2 steps from the touch start position
                    if (progress <= originalProgress + 2 && progress >= originalProgress - 2) {
                        originalProgress = progress;
                    } else {
                        // This call re-enters the listener with fromUser false, so the restored
                        // position's values are applied below.
                        seekFirstRPM.setProgress(originalProgress);
                        return;
                    }
                }
                // Position p maps to 1000 + 500p, e.g. 4 gives 3000.
                V.MinRPM = progress*500+1000;
                // Keeps at least 1000 between the limits: moving the first RPM to 7500 while
                // MaxRPM is 8000 pushes MaxRPM to 8500.
                if(V.MinRPM +1000>=V.MaxRPM){
                    V.MaxRPM = V.MinRPM +1000;
                }
                // The second bar's range and position depend on MinRPM, so both are recomputed;
                // its listener ignores this change because fromUser is false, which is why the
                // MaxRPM label is set here.
                seekLastRPM.setMax((17000 - V.MinRPM)/500);
                seekLastRPM.setProgress((V.MaxRPM - V.MinRPM)/500-2);
                // Recording the shown values keeps the timer from re-syncing the bars for this
                // local change.
                LastMinRPM=V.MinRPM;
                LastMaxRPM=V.MaxRPM;
                RPMSetupLastRPM.setText(V.MaxRPM +" "+V.GetString("T0204"));
                RPMSetupFirstRPM.setText(V.MinRPM +" "+V.GetString("T0204"));




            }
        });
        seekLastRPM.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                V.WantData=4;

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                originalProgress = seekLastRPM.getProgress();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // Only user moves change MaxRPM; positions set by code, including the first bar's
            // rescale and the restore below, leave it untouched.
            if(fromUser) {
                // ignore jumps of more than 5 steps from the touch start position
                if (progress<=originalProgress+5 && progress>=originalProgress-5){
                    originalProgress=progress;

                // E.g. MinRPM 3000 and position 8 give 3000 + 1000 + 4000 = 8000.
                V.MaxRPM = V.MinRPM + 1000 +(progress) *500;
                RPMSetupLastRPM.setText(V.MaxRPM + " " + V.GetString("T0204"));
                    LastMaxRPM=V.MaxRPM;
                }
                else{
                    // Snaps back to the last accepted position; MaxRPM keeps its value from that
                    // step.
                    seekLastRPM.setProgress(originalProgress);

                }



                    }

            }
        });

        RPMSetupPPRNeg=findViewById(R.id.RPMSetupPPRNeg);
        if(RPMSetupPPRNeg != null){
            RPMSetupPPRNeg.setBackgroundResource(R.drawable.ppr_minus);
        }
        RPMSetupPPRNeg .setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    // The bounds are in parent coordinates while the event's x and y are relative
                    // to the view, so the move check adds the view's left and top.
                    rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                    if (V.PPR == 0){
                        // value cannot go below 0.5
                        return false;
                    }
                    else{
                        // A press steps once straight away; further steps come from the timer
                        // while the button is held.
                        V.PPR--;
                    }

                    // Restarting the hold count and clearing TurnOffPPRNeg resets the repeat delay
                    // and cancels a graphic reset still pending from an earlier release.
                    PressedNeg=true;
                    StartPressNeg=0;
                    RPMSetupPPRNeg.setBackgroundResource(R.drawable.ppr_minus_active);
                    TurnOffPPRNeg =0;

                }
                if (event.getAction() == MotionEvent.ACTION_MOVE)
                {// reset if finger moves off button
                    // Sliding off ends the hold at once and sends V.WantData 4 now rather than
                    // after the release countdown.
                    if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY()))
                    {
                        RPMSetupPPRNeg.setBackgroundResource(R.drawable.ppr_minus);
                        TurnOffPPRNeg=0;
                        StartPressNeg=0;
                        PressedNeg=false;
                        V.WantData=4;

                    }
                }
                if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    if(PressedNeg) {
                        // When this countdown reaches 0 the timer also sets V.WantData to 4, about
                        // 500 ms after release.
                        TurnOffPPRNeg = 5; //reset graphic after 5 timer ticks
                        PressedNeg=false;
                    }

                }
                // Returning false leaves the event to the view's own handling as well.
                return false;
            }
        });

        RPMSetupPPRPos=findViewById(R.id.RPMSetupPPRPos);
        if(RPMSetupPPRPos != null){
            RPMSetupPPRPos.setBackgroundResource(R.drawable.ppr_plus);
        }
        RPMSetupPPRPos .setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                    // The upper limit depends on V.iQSE2: 15 when set, 2 otherwise; at the limit
                    // the press is ignored and no hold starts.
                    if(V.iQSE2){
                        if (V.PPR >= 15){
                            // value cannot go above 15 for iQSE 2
                            return false;
                        }
                        else{
                            V.PPR++;
                        }
                    }
                    else{
                        if (V.PPR >= 2){
                            // value cannot go above 2 for iQSE 1
                            return false;
                        }
                        else{
                            V.PPR++;
                        }
                    }
                    PressedPos=true;
                    StartPressPos=0;
                    RPMSetupPPRPos.setBackgroundResource(R.drawable.ppr_plus_active);
                    // Clearing the countdown cancels a graphic reset still pending from an earlier
                    // release.
                    TurnOffPPRPos =0;

                }
                if (event.getAction() == MotionEvent.ACTION_MOVE)
                {// reset if finger moves off button
                    if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY()))
                    {
                        RPMSetupPPRPos.setBackgroundResource(R.drawable.ppr_plus);
                        TurnOffPPRPos=0;
                        StartPressPos=0;
                        PressedPos=false;
                        V.WantData=4;
                    }
                }
                if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    if(PressedPos) {
                        // As with minus, the timer sends V.WantData 4 once this countdown ends.
                        TurnOffPPRPos = 5; //reset graphic after 5 timer ticks
                        PressedPos=false;
                    }

                }
                return false;
            }
        });


        RPMSetupTest=findViewById(R.id.RPMSetupTest);
        if(RPMSetupTest != null){
            RPMSetupTest.setBackgroundResource(R.drawable.cut_off_test_a);
        }
        RPMSetupTest .setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    // The test request goes out on touch down; sliding off later only reverts the
                    // graphic and does not withdraw it.
                    V.WantData=5;
                    rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                    PressedTest=true;
                    RPMSetupTest.setBackgroundResource(R.drawable.cut_off_test_b);
                    TurnOffTestButton =0;

                }
                if (event.getAction() == MotionEvent.ACTION_MOVE)
                {// reset if finger moves off button
                    if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY()))
                    {
                        PressedTest=false;
                        RPMSetupTest.setBackgroundResource(R.drawable.cut_off_test_a);


                    }
                }
                if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    if(PressedTest) {
                        TurnOffTestButton = 5; //reset graphic after 5 timer ticks
                        PressedTest=false;
                    }

                }
                return false;
            }
        });

        RPMSetupScroll=findViewById(R.id.RPMSetupScroll);
       RPMSetupScroll.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                // A scroll gesture cancels any held button so dragging the page does not keep
                // repeating PPR steps; returning false lets the scroll view still scroll.
                if(event.getAction() == MotionEvent.ACTION_MOVE)
                {
                    if(PressedTest) {
                        PressedTest=false;
                        RPMSetupTest.setBackgroundResource(R.drawable.cut_off_test_a);
                    }
                    if(PressedPos) {
                        RPMSetupPPRPos.setBackgroundResource(R.drawable.ppr_plus);
                        TurnOffPPRPos=0;
                        StartPressPos=0;
                        PressedPos=false;
                        V.WantData=4;
                    }
                    if (PressedNeg) {
                        RPMSetupPPRNeg.setBackgroundResource(R.drawable.ppr_minus);
                        TurnOffPPRNeg=0;
                        StartPressNeg=0;
                        PressedNeg=false;
                        V.WantData=4;


                    }

                }


                return false;
            }
        });




        // The timer is static, so one exists across instances; finish and onDestroy cancel and
        // clear it.
        if(RPMSetupTimer==null)
        {
            RPMSetupTimer=new Timer("RPM Setup Timer");
            // First run immediately, then every 100 ms; the tick counts in timerTick assume this
            // period.
            RPMSetupTimer .schedule(new TimerTask() {
                @Override
                public void run() {
                    timerMethod();
                }

            }, 0, 100);

        }
        // Every call here passes margin 0, so only text, size and typeface change.
        Style(R.id.RPM_Title,V.GetString("T1101"), 18,true,0);
        Style(R.id.textView13,V.GetString("T1102"), 16,false,0);
        Style(R.id.RPM_tv1,V.GetString("T1103"), 16,false,0);
        Style(R.id.textView17,V.GetString("T1104"), 16,false,0);
        Style(R.id.textView21,V.GetString("T1105"), 16,false,0);
        Style(R.id.RPM_tv2,V.GetString("T1106"), 16,false,0);
        Style(R.id.RPM_tv3,V.GetString("T1102"), 16,false,0);
        Style(R.id.RPM_tv4,V.GetString("T1107"), 16,false,0);
        Style(R.id.RPM_tv5,V.GetString("T1104"), 16,false,0);
        Style(R.id.RPM_tv6,V.GetString("T1108"), 16,false,0);
        Style(R.id.RPM_tv7,V.GetString("T1105"), 16,false,0);
        Style(R.id.RPM_tv8,V.GetString("T1109"), 16,false,0);
        Style(R.id.RPM_tv9,V.GetString("T1106"), 16,false,0);
        Style(R.id.RPM_tv10,V.GetString("T1110"), 16,false,0);
        Style(R.id.textView25,"100 "+V.GetString("T0213"), 18,true,0);

        // Empty text keeps the values set earlier in onCreate and only applies the size and bold
        // typeface.
        Style(R.id.RPMSetupLastRPM,"", 18,true,0);
        Style(R.id.RPMSetupFirstRPM,"", 18,true,0);
        Style(R.id.RPMSetupPPR,"", 18,true,0);
        Style(R.id.RPMSetupEngineSpeed,"", 18,true,0);


    }
    /**
     * Empty text keeps the text and a size of 0 keeps the size; the typeface is always set. A
     * nonzero margin replaces the layout params with wrap-content LinearLayout params shifted up by
     * margin pixels (top -margin, bottom +margin).
     */
    public void Style(int id, String text, float size, boolean bold, int margin)
    {

        TextView t=findViewById(id);
        if(t==null){
            return;
        }
        if(!(text.length()==0)){
            t.setText(text);
        }
        if(!(size==0)){
            t.setTextSize(size);
        }
        t.setTypeface(bold? V.twB: V.twR);
        if(!(margin==0)){
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = 0;
            lp.topMargin = -1 * margin;
            lp.rightMargin = 0;
            lp.bottomMargin = margin;
            t.setLayoutParams(lp);
            t.invalidate();

        }

    }
    @Override
    protected void onDestroy() {
        // A screen destroyed without finish, as on a rotation, stops its timer here. The timer is
        // static, so nulling it lets the new instance start its own.
        if (RPMSetupTimer != null) RPMSetupTimer.cancel();
        RPMSetupTimer = null;
        super.onDestroy();
    }

    private void timerMethod()
    {
        this.runOnUiThread(timerTick);
    }
    static Timer RPMSetupTimer;

    private final Runnable timerTick=new Runnable() {
        @Override
        public void run() {

            if(TurnOffTestButton != 0){
                // The countdown pauses while the button is held again.
                if (!PressedTest){ //100 msec per increment
                    TurnOffTestButton--;
                    if(TurnOffTestButton==0){
                        RPMSetupTest.setBackgroundResource(R.drawable.cut_off_test_a);
                    }
                }

            }

            if (PressedNeg){
                // Trace of a hold: the count reaches 10 after 1 s and steps once, then jumps to
                // 100, so 101, 102, 103 give the next step 0.3 s later, and each jump back to 100
                // repeats that every 3 ticks.
                StartPressNeg++;
                if (StartPressNeg==10 || StartPressNeg==103){ //start the fast decrement after 1 sec, then every 0.3 sec
                    if (V.PPR!= 0){ //value cannot go lower than 0.5
                        V.PPR--;
                    }
                    StartPressNeg=100;
                }
            }
            if (PressedPos){
                StartPressPos++;
                if (StartPressPos==10 || StartPressPos==103){ //start the fast increment after 1 sec, then every 0.3 sec
                    // Same limits as the touch handler: steps stop at 15 with V.iQSE2 and at 2
                    // without.
                    if (V.iQSE2){
                        if (V.PPR < 15){
                            V.PPR++;
                        }
                    }
                    else{
                        if (V.PPR < 2){ // iQSE 1 can only be 0, 1, or 2
                            V.PPR++;
                        }
                    }

                    StartPressPos=100;
                }
            }

            if( TurnOffPPRNeg !=0 ){
                if (!PressedNeg) {
                    TurnOffPPRNeg--;
                    if (TurnOffPPRNeg ==0)
                    {
                        RPMSetupPPRNeg.setBackgroundResource(R.drawable.ppr_minus);
                        V.WantData=4;
                    }
                }
            }
            if( TurnOffPPRPos !=0 ){
                if (!PressedPos) {
                    TurnOffPPRPos--;
                    if (TurnOffPPRPos ==0)
                    {
                        RPMSetupPPRPos.setBackgroundResource(R.drawable.ppr_plus);
                        V.WantData=4;
                    }
                }
            }
            // Touch handlers and repeats change only V.PPR; the label follows here.
            if(LastPPR!=V.PPR){
                RPMSetupPPR.setText(V.PPR==0?"0.5":Integer.toString(V.PPR));
                LastPPR=V.PPR;
            }

            // V.Connected 2 or 3 closes the screen; finish stops the timer.
            if (V.Connected==2 || V.Connected==3){
                finish();
            }
            // Speed and limit views are refreshed only while V.Connected is 1.
            if(V.Connected ==1) {
                if (V.CurrRPM != LastRPM) {
                    RPMSetupProgressBar.setProgress(V.CurrRPM);
                    // Readings of 20000 and above are shown as "> 20000".
                    if (V.CurrRPM < 20000) {
                        V.Stmp = V.CurrRPM + " " + V.GetString("T0204");
                    } else {
                        V.Stmp = "> 20000 " + V.GetString("T0204");
                    }
                    RPMSetupEngineSpeed.setText(V.Stmp);
                    LastRPM = V.CurrRPM;
                }

                // These branches pick up limits changed elsewhere; a local bar drag has already
                // set the Last values, so it skips them.
                if(LastMinRPM!=V.MinRPM){
                    LastMinRPM=V.MinRPM;

                    // If the position moves, the first bar's listener runs with fromUser false,
                    // re-derives MinRPM and MaxRPM from it and rescales the second bar.
                    seekFirstRPM.setProgress((V.MinRPM-1000)/500);
                    RPMSetupFirstRPM.setText(V.MinRPM +" "+V.GetString("T0204"));
                }
                if(LastMaxRPM!=V.MaxRPM){
                    LastMaxRPM=V.MaxRPM;

                    // Same inverse mapping as in onCreate.
                    seekLastRPM.setProgress((V.MaxRPM-V.MinRPM)/500-2);
                    RPMSetupLastRPM.setText(V.MaxRPM +" "+V.GetString("T0204"));
                }





            }
        }
    };
    @Override
    public void finish() {
        // Every close marks the display for a redraw through V.Invalidate and sets V.WantData 4.
        V.Invalidate = true;
        V.WantData=4;

        // Stopping the timer here keeps later ticks from calling finish again.
        if(RPMSetupTimer!= null){
            RPMSetupTimer.cancel();
            RPMSetupTimer.purge();
            RPMSetupTimer = null;
        }
        super.finish();
    }

}
