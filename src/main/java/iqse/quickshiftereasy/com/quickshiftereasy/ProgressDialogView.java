/*
 * Shows a progress message that other code controls through V fields. A timer fires every 5 ms and
 * hands each tick to the UI thread, which copies V.ProgressText into the text view when it changes
 * and finishes the screen once V.CloseProgressDialog becomes true. onCreate clears that flag
 * first, so a close request raised before this screen opened is not acted on.
 */
package iqse.quickshiftereasy.com.quickshiftereasy;

import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

public class ProgressDialogView extends AppCompatActivity {

    String tmp;
    ProgressBar progress;
    Timer ProgressTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress_dialog);
        // Starts empty, so the first tick that finds a non-empty V.ProgressText displays it.
        tmp="";
        progress=findViewById(R.id.progress);
        V.CloseProgressDialog=false;
        if(ProgressTimer==null)
        {
            ProgressTimer=new Timer("Progress Timer");
            ProgressTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timerMethod();
                }

            }, 0 , 5);


        }

    }
    @Override
    public void onBackPressed() {
        // Back clears V.TryConnectTime before the normal back handling closes the screen.
        V.TryConnectTime=0;
        super.onBackPressed();
    }
    @Override
    protected void onDestroy() {
        // Back finishes this screen without the close flag; the timer stops here then too.
        if (ProgressTimer != null) ProgressTimer.cancel();
        ProgressTimer = null;
        super.onDestroy();
    }

    private void timerMethod()
    {
        // Timer ticks run on the timer's own thread, and view changes must be posted to the UI
        // thread.
        this.runOnUiThread(timerTick);
    }

    private final Runnable timerTick=new Runnable() {
        @Override
        public void run() {
            // The comparison ignores case, so a new text that differs from the shown one only in
            // letter case is not displayed.
            if(!tmp.equalsIgnoreCase(V.ProgressText)) {
                tmp=V.ProgressText;
                Style(R.id.textView, V.ProgressText, 16, false);
            }
            if(V.CloseProgressDialog)
            {
                // The flag is consumed here, so it must be set again to close a later progress
                // screen.
                V.CloseProgressDialog=false;
                if (ProgressTimer!= null){
                    ProgressTimer.purge();
                    ProgressTimer.cancel();
                    ProgressTimer=null;
                }

                finish();
            }

        }
    };
    public void Style(int id, String text, float size, boolean bold)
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
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return(true); // Touches are swallowed so the progress screen cannot be cancelled
    }
}
