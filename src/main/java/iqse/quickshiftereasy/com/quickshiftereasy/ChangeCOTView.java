/*
 * Lets the user change the V.KillTable entry at V.SelectedPosition with a seek bar, and shows the
 * RPM range that entry covers next to its value. Progress and value are linked by value = progress
 * * 5 + 30, so each accepted move writes the table directly, and V.WantData is set to 4 when the
 * drag ends.
 */
package iqse.quickshiftereasy.com.quickshiftereasy;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ChangeCOTView extends AppCompatActivity {
    SeekBar ChangeCOTSeek;
    TextView ChangeCOTRPM;
    TextView ChangeCOTTime;
    /**
     * Last accepted progress, used as the baseline for the jump check; it is reset from the bar at
     * each touch start.
     */
    int originalProgress = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_cotview);
        ChangeCOTSeek = findViewById(R.id.ChangeCOTSeek);
        ChangeCOTRPM = findViewById(R.id.ChangeCOTRPM);
        ChangeCOTTime = findViewById(R.id.ChangeCOTTime);
        ChangeCOTSeek.setMax(22);
        // Inverse of the write in onProgressChanged, and with max 22 the values run from 30 to
        // 140: a stored 75 gives progress 9, and integer division drops a remainder, so 77 also
        // shows as 9.
        ChangeCOTSeek.setProgress((V.KillTable[V.SelectedPosition] - 30) / 5);
        if (V.SelectedPosition < 8) {
            // Entries below 8 end one below the next RPMTable entry; from 8 on the range has no
            // upper bound.
            V.Stmp = V.RPMTable[V.SelectedPosition] + " - " + (V.RPMTable[V.SelectedPosition + 1] - 1) + " " + V.GetString("T0204");
        } else {
            V.Stmp = V.RPMTable[V.SelectedPosition] + " - " + V.GetString("T0204");
        }
        ChangeCOTRPM.setText(V.Stmp);
        ChangeCOTTime.setText(V.KillTable[V.SelectedPosition] + " " + V.GetString("T0213"));
        ChangeCOTSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Only user moves count; the snap-back call to setProgress re-enters here with b
                // false and is ignored.
                if (b) {
                    // jumps of more than 5 steps are rejected
                    if (i > (originalProgress + 5) || i < (originalProgress - 5)) {
                        // Example: from a baseline of 9, a touch landing on 16 snaps back to 9,
                        // while 14 is accepted and becomes the new baseline.
                        ChangeCOTSeek.setProgress(originalProgress);
                    } else {
                        originalProgress = i;
                        V.KillTable[V.SelectedPosition] = i * 5 + 30;
                        ChangeCOTTime.setText(V.KillTable[V.SelectedPosition] + " " + V.GetString("T0213"));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                originalProgress = ChangeCOTSeek.getProgress();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                V.WantData=4;

            }
        });
        Style(R.id.cotChange_tv1, V.GetString("T1211")+":", 16, false, 0);
        Style(R.id.ChangeCOTRPM, "", 18, true, 0);
        Style(R.id.ChangeCOTTime, "", 18, true, 0);
    }

    /**
     * Empty Text or zero Size keeps the layout's own value; a non-zero Margin replaces the layout
     * params, pulling the view up by Margin and adding the same space below it.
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
}
