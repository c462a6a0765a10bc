/*
 * Shows a small window with a fixed PIN text in bold at size 32, placed at the top centre, one
 * eighth of the screen height down. A Handler runnable counts 10 ms ticks; after 250 ticks, about
 * 2.5 s, it sets focus, and the next window focus change then closes the activity.
 */
package iqse.quickshiftereasy.com.quickshiftereasy;

import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ToastMsg extends AppCompatActivity {
    int ticks = 0;
    /**
     * Set once ticks pass 250; until then, focus changes do not close the window.
     */
    boolean focus = false;
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toast_msg);

        Style(R.id.Msg,"PIN: 4325",32,true,0);

        mHandler = new Handler();
        mHandler.post(mainTimer);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Once the time has passed, the first focus change closes the window, whether focus is
        // gained or lost.
        if (focus)
         finish();
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onDestroy() {
        // The runnable reposts itself, so it is taken off the queue when the window closes.
        mHandler.removeCallbacks(mainTimer);
        super.onDestroy();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        View decorView = window.getDecorView();
        // Changes the decor view's params in place. For example, a display 1920 pixels tall gives
        // a y offset of 240 from the top.
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) decorView.getLayoutParams();
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        layoutParams.y = size.y/8;
        getWindowManager().updateViewLayout(decorView, layoutParams);
    }

    private final Runnable mainTimer = new Runnable() {public void run() {
        // Reposts before counting, so the 10 ms loop keeps running until onDestroy removes it;
        // each tick waits at least 10 ms.
        mHandler.postDelayed(this, 10);
        ticks++;
        if (ticks>250)
        {
            focus=true;
        }
    }};

    /**
     * The same as Start.Style: empty text, zero size or zero margin leaves that property alone,
     * and a margin m gives top -m and bottom m.
     */
    public void Style (int Obj, String Text, float TxtSize, boolean Bold, int MarginBottom)
    {

        TextView b1 = findViewById(Obj);

        if (b1==null)
            return;

        if (Text.length()!=0)
            b1.setText(Text);

        if (TxtSize!=0)
            b1.setTextSize(TxtSize);

        if (Bold)
            b1.setTypeface(V.twB);
        else
            b1.setTypeface(V.twR);

        if (MarginBottom!=0)
        {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, MarginBottom * -1, 0, MarginBottom);
            b1.setLayoutParams(lp);
            b1.invalidate();
        }

    }

}
