/*
 * Shows and edits cut-off times. A mode toggle switches between an adaptive panel with one seek
 * bar for V.KillAll and a manual panel with nine rows, each pairing an RPM step with its own time.
 * A Timer fires every 100 ms and posts timerTick to the UI thread. timerTick closes the screen
 * when V.Connected is 2 or 3 and otherwise calls ChangeVisibility. ChangeVisibility keeps the last
 * shown values in the Last* fields and rewrites a view only when the matching V value differs.
 * Pressing a row stores its index in V.SelectedPosition and opens ChangeCOTView, and finish stops
 * the timer.
 */
package iqse.quickshiftereasy.com.quickshiftereasy;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

public class COTView extends AppCompatActivity {

    ScrollView COTScroll;
    LinearLayout AdaptiveLayout;
    LinearLayout ExpertLayout;
    Button BtnAdaptive;
    Button BtnManual;
    SeekBar COTKillAllSeek;
    TextView COTKillAll;
    /**
     * The three arrays hold one entry per row, indexes 0 to 8, matching V.RPMTable and
     * V.KillTable.
     */
    LinearLayout COTKillLayout[]=new LinearLayout[9];
    TextView COTKillRPM[]=new TextView[9];
    TextView COTKillTime[]=new TextView[9];

    Intent ChangeCOTintent;

    Timer COTTimer;
    private Rect rect;
    /**
     * Index of the highlighted row, or 100 once the scroll handler has cleared it; it starts at
     * the int default 0.
     */
    int LastPressed;
    boolean Pressed;
    /**
     * Mode last applied to the buttons and panels; the 5 set in onCreate and the 100 set by
     * ChangeVisibility differ from the 0 and 1 this screen writes, so the next ChangeVisibility
     * applies the mode again.
     */
    int LastManual;
    /**
     * Cache of the values shown per row; starting at 0 means a V value that is still 0 is not
     * written, since it already matches.
     */
    int LastKillTime[]=new int[9];
    int LastKillAll;
    int LastMinRPM;
    int LastMaxRPM;
    /**
     * Progress at the start of the drag or at the last accepted step, used to cap jumps of the
     * seek bar.
     */
    int originalProgress;

    private final Runnable timerTick = () -> {
        if (V.Connected==2 || V.Connected==3) {
            finish();
        }
        ChangeVisibility();
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int i;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cotview);

        ChangeCOTintent =new Intent(this,ChangeCOTView.class);

        COTScroll=findViewById(R.id.COTScroll);
        // A scroll drag clears the pressed row's highlight once, then LastPressed 100 stops repeat
        // calls.
        COTScroll.setOnTouchListener((v, event) -> {
            if (event.getAction()==MotionEvent.ACTION_MOVE) {
                if (LastPressed!=100) {
                    BackColor(LastPressed);
                    LastPressed=100;
                }
            }

            return(false);
        });

        AdaptiveLayout=findViewById(R.id.AdaptiveLayout);
        ExpertLayout=findViewById(R.id.ExpertLayout);
        BtnAdaptive=findViewById(R.id.BtnAdaptive);
        // The mode change is applied to the views at once instead of waiting for the next timer
        // tick.
        BtnAdaptive.setOnTouchListener((v, event) -> {
            if (event.getAction()==MotionEvent.ACTION_DOWN) {
                V.manual=0;
                V.WantData=4;
                ChangeVisibility();
                refreshdisplay();
            }
            return(false);
        });

        BtnManual=findViewById(R.id.BtnManual);
        BtnManual.setOnTouchListener((v, event) -> {

            if (event.getAction()==MotionEvent.ACTION_DOWN) {
                V.manual=1;
                V.WantData=4;
                ChangeVisibility();
                refreshdisplay();
            }
            return(false);
        });

        COTKillAll=findViewById(R.id.COTKillAll);
        COTKillAllSeek=findViewById(R.id.COTKillAllSeek);
        // Progress 0 to 22 maps to V.KillAll = progress*5+30, so the range is 30 to 140.
        if (COTKillAllSeek!=null) COTKillAllSeek.setMax(22);        // 30 = minimum cut-off time, 5 per step
        COTKillAllSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Rejects jumps of more than 5 steps from originalProgress. From 10, a tap at
                    // 17 snaps back to 10, while a drag to 14 is accepted and becomes the new
                    // reference.
                    if (progress>originalProgress+5 || progress<originalProgress-5) {
                        // A programmatic setProgress reports fromUser as false, so this reset does
                        // not re-enter the check.
                        COTKillAllSeek.setProgress(originalProgress);
                        return;
                    }

                    originalProgress=progress;
                    V.KillAll=progress*5+30;

                    COTKillAll.setText(V.KillAll+" "+V.GetString("T0213"));

                    // Updating the cache stops the next ChangeVisibility tick from rewriting the
                    // text and moving the thumb.
                    LastKillAll=V.KillAll;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                originalProgress=COTKillAllSeek.getProgress();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // V.WantData is set once on release, not on every step of the drag.
                V.WantData=4;
            }
        });

        COTKillLayout[0]=findViewById(R.id.COTKillLayout0);
        COTKillLayout[1]=findViewById(R.id.COTKillLayout1);
        COTKillLayout[2]=findViewById(R.id.COTKillLayout2);
        COTKillLayout[3]=findViewById(R.id.COTKillLayout3);
        COTKillLayout[4]=findViewById(R.id.COTKillLayout4);
        COTKillLayout[5]=findViewById(R.id.COTKillLayout5);
        COTKillLayout[6]=findViewById(R.id.COTKillLayout6);
        COTKillLayout[7]=findViewById(R.id.COTKillLayout7);
        COTKillLayout[8]=findViewById(R.id.COTKillLayout8);

        COTKillRPM[0]=findViewById(R.id.COTKillRPM0);
        COTKillRPM[1]=findViewById(R.id.COTKillRPM1);
        COTKillRPM[2]=findViewById(R.id.COTKillRPM2);
        COTKillRPM[3]=findViewById(R.id.COTKillRPM3);
        COTKillRPM[4]=findViewById(R.id.COTKillRPM4);
        COTKillRPM[5]=findViewById(R.id.COTKillRPM5);
        COTKillRPM[6]=findViewById(R.id.COTKillRPM6);
        COTKillRPM[7]=findViewById(R.id.COTKillRPM7);
        COTKillRPM[8]=findViewById(R.id.COTKillRPM8);

        COTKillTime[0]=findViewById(R.id.COTKillTime0);
        COTKillTime[1]=findViewById(R.id.COTKillTime1);
        COTKillTime[2]=findViewById(R.id.COTKillTime2);
        COTKillTime[3]=findViewById(R.id.COTKillTime3);
        COTKillTime[4]=findViewById(R.id.COTKillTime4);
        COTKillTime[5]=findViewById(R.id.COTKillTime5);
        COTKillTime[6]=findViewById(R.id.COTKillTime6);
        COTKillTime[7]=findViewById(R.id.COTKillTime7);
        COTKillTime[8]=findViewById(R.id.COTKillTime8);

        // Each row's listener passes its own index to the shared handler.
        COTKillLayout[0].setOnTouchListener((v, event) -> {
            ChangeKillTimes(v,event,0);
            return false;
        });
        COTKillLayout[1].setOnTouchListener((v, event) -> {
            ChangeKillTimes(v,event,1);
            return false;
        });
        COTKillLayout[2].setOnTouchListener((v, event) -> {
            ChangeKillTimes(v,event,2);
            return false;
        });
        COTKillLayout[3].setOnTouchListener((v, event) -> {
            ChangeKillTimes(v,event,3);
            return false;
        });
        COTKillLayout[4].setOnTouchListener((v, event) -> {
            ChangeKillTimes(v,event,4);
            return false;
        });
        COTKillLayout[5].setOnTouchListener((v, event) -> {
            ChangeKillTimes(v,event,5);
            return false;
        });
        COTKillLayout[6].setOnTouchListener((v, event) -> {
            ChangeKillTimes(v,event,6);
            return false;
        });
        COTKillLayout[7].setOnTouchListener((v, event) -> {
            ChangeKillTimes(v,event,7);
            return false;
        });
        COTKillLayout[8].setOnTouchListener((v, event) -> {
            ChangeKillTimes(v,event,8);
            // The last row returns true, so its events are consumed and the view's own
            // onTouchEvent does not run.
            return true;
        });

        LastManual=5;
        LastKillAll=0;
        LastMinRPM=0;
        LastMaxRPM=0;
        for (i=0;i<9;i++) {
            LastKillTime[i]=0;
        }

        ChangeVisibility();
        refreshdisplay();

        // The first tick runs at once (delay 0), then every 100 ms on the Timer's own thread.
        if (COTTimer==null) {
            COTTimer=new Timer("Cut-off Times Timer");
            COTTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    COTView.this.timerMethod();
                }
            }, 0, 100);
        }
    }

    /**
     * Restores the unpressed look: white RPM text and yellow time text.
     */
    void BackColor(int i) {
        COTKillLayout[i].setBackgroundColor(0x292929);
        COTKillRPM[i].setTextColor(0xFFFFFFFF);
        COTKillTime[i].setTextColor(0xFFFFFF00);
    }

    /**
     * Runs the same press cycle as the about links, but for row i. DOWN highlights the row and
     * records its parent-coordinate bounds. Leaving the bounds cancels the press. UP opens the
     * edit screen only if the press is still active.
     */
    void ChangeKillTimes(View v, MotionEvent event, int i) {

        if (event.getAction()==MotionEvent.ACTION_DOWN) {
            LastPressed=i;
            rect =new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
            Pressed=true;
            COTKillLayout[i].setBackgroundColor(0xFFFFFF00);
            COTKillRPM[i].setTextColor(0xFF000000);
            COTKillTime[i].setTextColor(0xFF000000);
        }

        if (event.getAction()==MotionEvent.ACTION_MOVE) {
            // The event's x and y are relative to the view, so adding its left and top compares
            // them in the rect's parent space.
            if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                //move outside of the area
                Pressed=false;
                BackColor(i);
            }
        }


        if (event.getAction()==MotionEvent.ACTION_UP) {
            if (Pressed) {
                // The row index is stored before startActivity, so it is set when the edit screen
                // starts.
                V.SelectedPosition=i;
                startActivity(ChangeCOTintent);
            }
            // Colours are restored on every release, whether the press was cancelled or not.
            BackColor(i);
        }
    }

    void ChangeVisibility() {
        int i;

        if (!BtnAdaptive.isSelected() && !BtnManual.isSelected()) LastManual=100;   // neither button selected: force a refresh
        if (LastManual!=V.manual) {
            LastManual=V.manual;

            if (V.manual==0) {
                BtnAdaptive.setSelected(true);
                BtnManual.setSelected(false);
                AdaptiveLayout.setVisibility(View.VISIBLE);
                ExpertLayout.setVisibility(View.GONE);
            } else {
                BtnManual.setSelected(true);
                BtnAdaptive.setSelected(false);
                AdaptiveLayout.setVisibility(View.GONE);
                ExpertLayout.setVisibility(View.VISIBLE);
            }
        }

        if (V.KillAll!=LastKillAll) {
            LastKillAll=V.KillAll;
            COTKillAll.setText(V.KillAll+" "+V.GetString("T0213"));
            // This inverts the seek bar mapping, so 80 gives progress 10; integer division floors
            // values that are not multiples of 5, so 82 also gives 10.
            COTKillAllSeek.setProgress((V.KillAll-30)/5);
        }

        if (LastMinRPM!=V.MinRPM || LastMaxRPM!=V.MaxRPM) {
            LastMinRPM=V.MinRPM;
            LastMaxRPM=V.MaxRPM;
            for (i=0;i<9;i++) {
                // the step from MinRPM is rounded up to whole hundreds
                V.RPMTable[i]=V.MinRPM+((V.MaxRPM-V.MinRPM)/8*i+99)/100*100;
                COTKillRPM[i].setText(V.RPMTable[i]+" "+V.GetString("T0204"));
            }
        }

        for (i=0;i<9;i++) {
            // Only rows whose time changed are rewritten.
            if (LastKillTime[i]!=V.KillTable[i]) {
                LastKillTime[i]=V.KillTable[i];
                COTKillTime[i].setText(V.KillTable[i]+" "+V.GetString("T0213"));
            }
        }
    }

    /**
     * Sets the texts, sizes and typefaces; the empty strings keep the numbers written by
     * ChangeVisibility and only restyle them.
     */
    public void refreshdisplay() {

        Style(R.id.title_paired_devices,V.GetString("T1201"), 18,true,0);
        Style(R.id.BtnAdaptive,V.GetString("T1202"), 16,false,0);
        Style(R.id.BtnManual,V.GetString("T1203"), 16,false,0);
        Style(R.id.COTKillAll,"", 18,true,0);
        Style(R.id.CUT_TV1,V.GetString("T1210"), 16,false,0);
        Style(R.id.COTKillRPM0,"", 16,false,0);
        Style(R.id.COTKillRPM1,"", 16,false,0);
        Style(R.id.COTKillRPM2,"", 16,false,0);
        Style(R.id.COTKillRPM3,"", 16,false,0);
        Style(R.id.COTKillRPM4,"", 16,false,0);
        Style(R.id.COTKillRPM5,"", 16,false,0);
        Style(R.id.COTKillRPM6,"", 16,false,0);
        Style(R.id.COTKillRPM7,"", 16,false,0);
        Style(R.id.COTKillRPM8,"", 16,false,0);
        Style(R.id.CUT_TV2,V.GetString("T1211"), 18,true,0);
        Style(R.id.COTKillTime0,"", 18,true,0);
        Style(R.id.COTKillTime1,"", 18,true,0);
        Style(R.id.COTKillTime2,"", 18,true,0);
        Style(R.id.COTKillTime3,"", 18,true,0);
        Style(R.id.COTKillTime4,"", 18,true,0);
        Style(R.id.COTKillTime5,"", 18,true,0);
        Style(R.id.COTKillTime6,"", 18,true,0);
        Style(R.id.COTKillTime7,"", 18,true,0);
        Style(R.id.COTKillTime8,"", 18,true,0);
        Style(R.id.CUT_TV3,V.GetString("T1204"), 16,false,0);
        Style(R.id.CUT_TV4,V.GetString("T1205"), 16,false,0);
        Style(R.id.CUT_TV5,V.GetString("T1206"), 16,false,0);
        Style(R.id.CUT_TV6,V.GetString("T1207"), 16,false,0);
        Style(R.id.CUT_TV7,V.GetString("T1208"), 16,false,0);
        Style(R.id.CUT_TV8,V.GetString("T1209"), 16,false,0);
    }

    public void Style(int ResID,String text, float size, boolean bold, int margin) {
        TextView TheText = findViewById(ResID);
        if (TheText == null) return;

        if (text.length()!=0) TheText.setText(text);
        if (size!=0) {
            TheText.setTextSize(size);
        }
        if (bold)
            TheText.setTypeface(V.twB);
        else
            TheText.setTypeface(V.twR);

        if (margin!=0) {
            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            layoutParams.setMargins(0, margin*-1,0, margin);
            TheText.setLayoutParams(layoutParams);
            TheText.invalidate();
        }
    }

    @Override
    public void finish() {
        // The V flags are set before super.finish; cancelling the timer stops further ticks, and
        // purge drops the cancelled task from its queue.
        V.Invalidate =true;
        V.WantData=4;

        if (null!=COTTimer) {
            COTTimer.cancel();
            COTTimer.purge();
            COTTimer = null;
        }

        super.finish();
    }

    @Override
    protected void onDestroy() {
        // A screen destroyed without finish, as on a rotation, stops its timer here.
        if (COTTimer != null) COTTimer.cancel();
        // Clearing the reference means a later finish skips the cancel step.
        COTTimer = null;
        super.onDestroy();
    }

    //
    // -----> Timer thread and supporting methods
    //

    private void timerMethod() {
        // Views may only be touched on the UI thread, so the Timer thread posts timerTick there
        // instead of running it directly.
        this.runOnUiThread(timerTick);
    }
}
