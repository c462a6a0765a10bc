/*
 * Shows a bypass switch whose image mirrors V.Bypass and toggles that value on each press. The
 * image is set once from the current value at creation, then changed together with the value on
 * every ACTION_DOWN, so the two stay in step. Each toggle also sets V.WantData to 4 and
 * V.Invalidate to true.
 */
package iqse.quickshiftereasy.com.quickshiftereasy;

import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class BypassModeView extends AppCompatActivity {

    LinearLayout BypassSwitch;
    ImageView BypassSwitchImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bypass_mode_view);

        BypassSwitchImage=findViewById(R.id.BypassSwitchImage);
        // Only the value 1 shows the on image; any other value shows off.
        if (V.Bypass==1) {
            if (BypassSwitchImage != null) {
                BypassSwitchImage.setBackgroundResource(R.drawable.bypass_on);
            }
        } else {
            if (BypassSwitchImage != null) {
                BypassSwitchImage.setBackgroundResource(R.drawable.bypass_off);
            }
        }

        BypassSwitch=findViewById(R.id.BypassSwitch);

        BypassSwitch.setOnTouchListener((v, event) -> {
            if (event.getAction()==MotionEvent.ACTION_DOWN) {
                // The toggle happens on ACTION_DOWN, so it takes effect at once with no release or
                // leave-the-area check. 0 becomes 1 and any other value becomes 0.
                if (V.Bypass==0) {
                    V.Bypass=1;
                    BypassSwitchImage.setBackgroundResource(R.drawable.bypass_on);
                } else {
                    V.Bypass=0;
                    BypassSwitchImage.setBackgroundResource(R.drawable.bypass_off);
                }
                V.WantData=4;
                V.Invalidate=true;
            }

            return(false);
        });

        Style(R.id.Bypass_tv1,V.GetString("T0801"), 18,true,0);
        Style(R.id.Bypass_tv2,V.GetString("T0802"), 16,false,0);
    }

    /**
     * Follows the same rules as the about screen's Style: a missing id is skipped, empty text and
     * size 0 keep current values, and a nonzero margin replaces the layout params with a negative
     * top margin.
     */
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
}
