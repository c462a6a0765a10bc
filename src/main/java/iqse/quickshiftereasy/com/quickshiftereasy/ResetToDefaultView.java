/*
 * Confirms or declines a request recorded in V.WantReset. Each button acts only on release and
 * only if the finger stayed inside it since touch down; NO just closes the screen, while YES sets
 * V.WantReset and V.Invalidate and then closes it. Both buttons share the Pressed flag and the
 * bounds rectangle, which every touch down sets afresh.
 */
package iqse.quickshiftereasy.com.quickshiftereasy;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ResetToDefaultView extends AppCompatActivity {

    Button Reset_YES, Reset_NO;
    private Rect rect;
    boolean Pressed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_to_default_view);
        Reset_NO=findViewById(R.id.Reset_NO);
        Reset_NO.setText(V.GetString("T0216"));
        Reset_NO .setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    // The bounds are in parent coordinates while the event's x and y are relative
                    // to the view, so the move check adds the view's left and top.
                    rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                    // Pressed is shared by both buttons; a touch down on either one re-arms it.
                    Pressed=true;

                }
                if (event.getAction() == MotionEvent.ACTION_MOVE)
                {// cancel the press if finger moves off button
                    if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY()))
                    {
                        // Once cleared, the press stays cancelled even if the finger slides back
                        // onto the button.
                        Pressed=false;

                    }
                }
                if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    if(Pressed)
                    {
                        // Declining closes the screen without changing any V field.
                        finish();
                    }

                }
                // Returning false lets the Button's own touch handling, such as its pressed look,
                // still run.
                return false;
            }
        });

        Reset_YES=findViewById(R.id.Reset_YES);
        Reset_YES.setText(V.GetString("T0215"));
        Reset_YES .setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                    Pressed=true;

                }
                if (event.getAction() == MotionEvent.ACTION_MOVE)
                {// cancel the press if finger moves off button
                    if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY()))
                    {
                        Pressed=false;

                    }
                }
                if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    if(Pressed)
                    {
                        // Both flags are set before finish, so they are in place when the screen
                        // closes.
                        V.WantReset=true;
                        V.Invalidate=true;
                        finish();
                    }

                }
                return false;
            }
        });

        // The button texts are set again with the same strings, now with size and typeface; margin
        // 0 leaves the layout untouched.
        Style(R.id.Title_Reset,V.GetString("T0701"),18,true,0);
        Style(R.id.textView2,V.GetString("T0702"),16,false,0);
        Style(R.id.Reset_NO,V.GetString("T0216"),16,false,0);
        Style(R.id.Reset_YES,V.GetString("T0215"),16,false,0);

    }
    /**
     * Empty text keeps the text and a size of 0 keeps the size; the typeface is always set. A
     * nonzero margin replaces the layout params with wrap-content LinearLayout params shifted up by
     * margin pixels.
     */
    public void Style(int id, String text, float size, boolean bold, int margin)
    {

        TextView t=findViewById(id);
        // An id not found in this layout makes the call do nothing.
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

}
