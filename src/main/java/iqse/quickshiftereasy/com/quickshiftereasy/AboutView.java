/*
 * Shows an about screen whose texts and typefaces are filled in by Style from strings looked up by
 * key through V.GetString. It also turns two rows into press-to-launch links: one opens a web page
 * and the other opens an email chooser with V.AppVer in the subject. Each row's touch listener
 * tracks its own press. ACTION_DOWN turns the row's text yellow and records the row bounds, and a
 * move that leaves those bounds cancels the press. ACTION_UP on a press that is still active
 * restores white, starts the intent and closes this screen.
 */
package iqse.quickshiftereasy.com.quickshiftereasy;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class AboutView extends AppCompatActivity {

    TextView AboutWebText;
    LinearLayout AboutWebsite;
    TextView AboutSupportText;
    LinearLayout AboutEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_view);

        AboutWebText=findViewById(R.id.AboutWebText);
        AboutWebsite=findViewById(R.id.AboutWebsite);


        AboutWebsite.setOnTouchListener(new View.OnTouchListener() {
            // down is true only from a press on the row until the finger leaves the row, and only
            // while it is true does ACTION_UP launch anything.
            private boolean down=false;
            private Rect rect;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction()==MotionEvent.ACTION_DOWN) {
                    AboutWebText.setTextColor(Color.YELLOW);
                    // The bounds are in parent coordinates, so the move check adds v.getLeft() and
                    // v.getTop() to the event's view-relative x and y to compare in the same
                    // space; a row at left 40, top 200 touched at x 10, y 5 tests the point (50,
                    // 205).
                    rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                    down=true;
                }
                if (event.getAction()==MotionEvent.ACTION_MOVE) {
                    // rect is the one recorded by the ACTION_DOWN that began this gesture.
                    if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                        //move outside of the area
                        AboutWebText.setTextColor(Color.WHITE);
                        down = false;
                    }
                }
                if (event.getAction()==MotionEvent.ACTION_UP) {
                    if (down) {
                        AboutWebText.setTextColor(Color.WHITE);
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/products/qse"));
                        startActivity(i);
                        // Finishing after the launch removes this screen from the back stack, so
                        // returning from the browser goes to the screen that opened it.
                        finish();
                    }
                }

                // Returning false leaves the event unconsumed, so the view's own onTouchEvent
                // still runs after this listener.
                return false;
            }
        });

        AboutSupportText=findViewById(R.id.AboutSupportText);
        AboutEmail=findViewById(R.id.AboutEmail);

        AboutEmail.setOnTouchListener(new View.OnTouchListener() {
            private boolean down=false;
            private Rect rect;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction()==MotionEvent.ACTION_DOWN) {
                    AboutSupportText.setTextColor(Color.YELLOW);
                    rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                    down=true;
                }
                if (event.getAction()==MotionEvent.ACTION_MOVE) {
                    if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                        //move outside of the area
                        AboutSupportText.setTextColor(Color.WHITE);
                        down = false;
                    }
                }
                if (event.getAction()==MotionEvent.ACTION_UP) {
                    if (down) {
                        AboutSupportText.setTextColor(Color.WHITE);
                            /* Create the Intent */
                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                    "mailto","support@vendor.example", null));

                            /* Fill it with Data */
                            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,"iQSE v"+V.AppVer);

                            /* Send it off to the Activity-Chooser */
                            startActivity(Intent.createChooser(emailIntent, "Send email..."));
                            finish();
                    }
                }

                return false;
            }
        });

        // Every call passes margin 0, so Style only sets text, size and typeface here; the two
        // link texts are the bold ones.
        Style(R.id.textView4,V.GetString("D006")+" v"+V.AppVer, 18,false,0);
        Style(R.id.textView33,V.GetString("T0601"), 16,false,0);
        Style(R.id.AboutWebText,V.GetString("D007"), 16,true,0);
        Style(R.id.textView35,V.GetString("T0602"), 16,false,0);
        Style(R.id.AboutSupportText,V.GetString("D010"), 16,true,0);
        Style(R.id.textView32,V.GetString("D008"), 16,false,0);
    }

    /**
     * Finds a TextView by id and applies text, size in scaled pixels (setTextSize(float)) and
     * V.twB or V.twR. An id not in this layout is skipped silently, empty text keeps the layout's
     * text, size 0 keeps the current size and margin 0 keeps the layout params.
     */
    public void Style(int ResID,String text, float size, boolean bold, int margin) {
        TextView TheText = findViewById(ResID);
        if (TheText == null) return;

        // text must be non-null, since length() is called on it.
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
            // A nonzero margin pulls the view up by that many pixels and pads below by the same
            // amount; margin 4 gives top -4 and bottom 4. The new params replace the existing
            // ones, so any weight or gravity set in the layout is lost.
            layoutParams.setMargins(0, margin*-1,0, margin);
            TheText.setLayoutParams(layoutParams);
            TheText.invalidate();
        }
    }
}
