/*
 * Runs the splash screen. It loads saved settings and language text into the shared V fields,
 * checks two asset files by a byte sum, and asks for Bluetooth and location permissions and for
 * location to be turned on. A 5 ms Timer posts timerTick to the UI thread, which advances
 * V.Startcounter and the progress bar: at 200 it opens MainView and finishes, while a failed asset
 * check starts the counter at 1500 and counts down to 1000, where the process exits. Dialog
 * buttons, onResume and onWindowFocusChanged steer the count by resetting it, jumping it to 52 or
 * setting allowNoGPS so the location hold lifts.
 */
package iqse.quickshiftereasy.com.quickshiftereasy;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class Start extends AppCompatActivity {

    /**
     * Used in turn by CheckFile and LoadSettings for asset streams.
     */
    InputStream fis;
    /**
     * Static, so onCreate starts a timer only when none is left; each path that ends the screen
     * cancels it and sets it back to null.
     */
    static Timer StartTimer;
    ProgressBar StartProgressBar;
    LocationManager manager;
    /**
     * Holds the most recent dialog from either alert method; building a new alert replaces it.
     */
    AlertDialog dialogpos = null;
    /**
     * When true, timerTick no longer holds the counter at -1 for missing location access or GPS
     * being off. A negative dialog button or a refused permission sets it; losing focus and each
     * new dialog clear it.
     */
    boolean allowNoGPS = false;
    /**
     * Cleared only when the PermissionCnt countdown reaches zero, which arms onWindowFocusChanged
     * to re-run the location checks once.
     */
    boolean isFocused = true;
    /**
     * When true, onResume jumps the counter to 52 and timerTick skips the location hold.
     */
    boolean EnableBT = false;
    /**
     * Set once the user is sent to location settings; onResume then restarts the counter, and
     * timerTick no longer holds it.
     */
    boolean EnableGPS = false;
    /**
     * Set when location permission is requested; onResume then restarts the counter and sets
     * allowNoGPS if the permission is still missing.
     */
    boolean EnableGPSAccess = false;
    /**
     * Set when onResume opens the app details page; the next onResume turns it into
     * EnableGPSAccess.
     */
    boolean PermissionBack = false;
    Intent Mainintent;
    /**
     * Ticks of 5 ms left after a location permission request; a nonzero value in onResume means
     * the activity came back during that window.
     */
    int PermissionCnt =0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        // Set before super.onCreate and setContentView so the full-screen theme applies to the
        // window.
        setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12 and later the Bluetooth scan and connect permissions are runtime
            // permissions; timerTick holds the counter at 100 until scan is granted.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, 100);
        }

        // Resets the shared state before this screen fills it again.
        V.ClearVars();
        isFocused = true;

        // With no adapter, V.noBT makes timerTick skip the Bluetooth enable step.
        if (BluetoothAdapter.getDefaultAdapter()==null)
            V.noBT=true;
        else
            V.noBT=false;

        V.twB = Typeface.createFromAsset(getAssets(), "fonts/exo2-bold.ttf");
        V.twR = Typeface.createFromAsset(getAssets(), "fonts/exo2-reg.ttf");
        V.Startcounter=0;  // First Step

        // Must run before any V.GetString call below, because it loads the language text that the
        // dialogs use.
        LoadSettings ();

        V.Files=false;
        // Each asset's 16-bit byte sum from CheckFile must equal its fixed value, and both must
        // match for V.Files to be set.
        if (CheckFile ("iqse/qse2.dat")==63933L)
            if (CheckFile ("iqse/qse.dat")==43960L)
                V.Files=true;

        if (!V.Files) {
            V.Startcounter=1500;  //Skip first steps, and count down to 1000 before close
            Toast.makeText(this, "Bad file structure!\nPlease reinstall the iQSE app.", Toast.LENGTH_LONG).show();
        }

        manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
        // Only one dialog can appear here: without coarse location permission the access dialog
        // shows, and with it a disabled GPS provider brings up the enable dialog.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            buildAlertMessageNoGpsAccess();
        }
        else {
            if (!manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                buildAlertMessageNoGps();
            }
        }

        StartProgressBar =  findViewById(R.id.StartProgressBar);  // Progress Bar
        // A maximum of 200 matches the tick at which MainView opens. During the exit countdown,
        // values above 200 show as a full bar.
        if (StartProgressBar !=null)
            StartProgressBar.setMax(200);  // Set max ticks to wait

        if (StartTimer == null) {
            StartTimer = new Timer("Start Timer"); // Tick every 5 ms
            StartTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The timer thread only hands the tick to the UI thread, so all counter and
                    // view changes happen there.
                    timerMethod();
                }
            }, 0, 5);
        }

        // Built after the timer starts, but the first tick is queued on the UI thread, which is
        // still inside onCreate, so the intent exists before any tick runs.
        Mainintent = new Intent(Start.this, MainView.class);

    }

    /**
     * Shows a non-cancelable prompt to turn location on. The positive button opens location
     * settings and sets EnableGPS, so onResume restarts the counter. The negative button restarts
     * the counter and sets allowNoGPS, so timerTick stops holding it.
     */
    private void buildAlertMessageNoGps() {

        // Cleared so the counter stays held while the dialog waits for an answer.
        allowNoGPS = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(this,android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);

        TextView title = new TextView(this);
        title.setText(V.GetString("T0230"));
        title.setPadding(0, 30, 0, 0);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.BLACK);
        title.setTextSize(18);
        title.setTypeface(V.twB);
        builder.setCustomTitle(title);

        // Because the dialog is not cancelable, the back key cannot dismiss it; only one of the
        // two buttons closes it.
        builder.setMessage(V.GetString("T0231"))
                .setCancelable(false)
                .setPositiveButton(V.GetString("T0232"), (dialog, which) -> {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    EnableGPS = true;
                })
                .setNegativeButton(V.GetString("T0904"), (dialog, id) -> {
                    V.Startcounter = 0;
                    allowNoGPS = true;
                });

        dialogpos = builder.create();
        // The dialog must be shown before its window, divider and buttons are styled, since
        // getButton returns the buttons only once the dialog is shown.
        dialogpos.show();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
             Window windowDialog = dialogpos.getWindow();
             windowDialog.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // The divider is looked up by resource name. When a theme has none, findViewById returns
        // null and this step is skipped.
        int titleDividerId = dialogpos.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        View titleDivider = dialogpos.findViewById(titleDividerId);
        if (titleDivider != null)
            titleDivider.setBackgroundColor(Color.TRANSPARENT);

        // An opaque ARGB colour, applied to both buttons along with the same size, typeface and
        // background.
        dialogpos.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(0xff007aff);
        dialogpos.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(18);
        dialogpos.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(V.twR);
        dialogpos.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundResource(R.drawable.messagebutton_background);

        dialogpos.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(0xff007aff);
        dialogpos.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(18);
        dialogpos.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(V.twR);
        dialogpos.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.messagebutton_background);

    }

    /**
     * Built like buildAlertMessageNoGps, but the positive button requests location permission
     * instead of opening settings, and it starts the PermissionCnt window.
     */
    private void buildAlertMessageNoGpsAccess() {

        allowNoGPS = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(this,android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);

        TextView title = new TextView(this);
        title.setText(V.GetString("T0227"));
        title.setPadding(0, 30, 0, 0);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.BLACK);
        title.setTextSize(18);
        title.setTypeface(V.twB);
        builder.setCustomTitle(title);

        builder.setMessage(V.GetString("T0228"))
                .setCancelable(false)
                .setPositiveButton(V.GetString("T0229"), (dialog, which) -> {
                    // PermissionCnt = 100 gives 100 ticks (0.5 s) before isFocused is cleared, so the
                    // next focus gain re-runs the location checks.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 100);
                    PermissionCnt = 100;
                    // Makes the next onResume restart the counter and, if the permission is still
                    // refused, set allowNoGPS so startup goes on without location.
                    EnableGPSAccess = true;
                })
                .setNegativeButton(V.GetString("T0904"), (dialog, id) -> {
                    V.Startcounter = 0;
                    allowNoGPS = true;
                });

        dialogpos = builder.create();
        dialogpos.show();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window windowDialog = dialogpos.getWindow();
            windowDialog.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        int titleDividerId = dialogpos.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        View titleDivider = dialogpos.findViewById(titleDividerId);
        if (titleDivider != null)
            titleDivider.setBackgroundColor(Color.TRANSPARENT);

        dialogpos.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(0xff007aff);
        dialogpos.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(18);
        dialogpos.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(V.twR);
        dialogpos.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundResource(R.drawable.messagebutton_background);

        dialogpos.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(0xff007aff);
        dialogpos.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(18);
        dialogpos.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(V.twR);
        dialogpos.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.messagebutton_background);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // isFocused is false only after the PermissionCnt countdown ends. The GPS check therefore
        // repeats once per permission request, not on every focus gain.
        if (hasFocus)
        {
                if (isFocused == false) {
                    isFocused = true;
                    // Permission granted with GPS off brings up the enable dialog again. A refused
                    // permission sets allowNoGPS, so the count continues without location.
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            buildAlertMessageNoGps();
                        }
                    }
                    else
                        allowNoGPS = true;
                }
        }
        else
        {
            // Losing focus to a dialog, a prompt or another screen clears allowNoGPS, holding the
            // counter again until an answer comes back.
            allowNoGPS = false;
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * The order of steps matters. PermissionBack is turned into EnableGPSAccess first, so a return
     * from the app details page restarts the counter and re-checks the permission. The EnableBT
     * jump to 52 comes last, so it overrides the reset to 0.
     */
    @Override
    public void onResume() {
        if (PermissionBack == true) {
            EnableGPSAccess =true;
            PermissionBack = false;
        }
        if (EnableGPS == true) {
            // Restarting from 0 also lifts a -1 hold, since timerTick never increments -1.
            V.Startcounter=0;
        }
        if (EnableGPSAccess == true) {
            V.Startcounter=0;
           if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
           {
               allowNoGPS = true;
           }
        }

        // If PermissionCnt is still counting when the activity resumes, the app details settings page
        // is opened.
        if (PermissionCnt != 0)
        {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.healtech.iQSE")));
            PermissionBack = true;
        }

            if (EnableBT == true)
            {
                // 52 is the value timerTick sets after the Bluetooth step, so the count resumes
                // just past it.
                V.Startcounter = 52;
            }

        super.onResume();
    }

    /**
     * Returns the sum of the first 14848 unsigned bytes of an asset, kept to its low 16 bits, or 0
     * if the asset cannot be opened or read. A single read may fill fewer bytes; unread slots stay
     * zero and add nothing.
     */
    public long CheckFile(String path) {
        long sum=0;
        try {
            fis = getAssets().open(path);
        } catch (IOException e) {
            return sum;
        }
        byte[] tmpbuffer= new byte [14848];

        try {
            fis.read(tmpbuffer, 0, tmpbuffer.length);
        } catch (IOException e) {
            return sum;
        }

        for (int i = 0; i < 14848; i++)
        {
            // Masking with 0xff turns a signed byte into 0–255, so a byte of -1 adds 255.
            sum = sum + (0x00ff & ((int) tmpbuffer[i]));
        }

        try {
            fis.close();
        }
        catch (IOException f)
        {
            f.printStackTrace();
        }

        // Keeps the low 16 bits; for example, a sum of 70000 becomes 70000 - 65536 = 4464.
        sum= (long)sum & 0x0000ffff;

        return sum;

    }

    /**
     * Styles a TextView by id. An empty text, a zero size or a zero margin leaves that property
     * unchanged, and a missing view returns at once. The typeface is set in every case. A margin m
     * gives top -m and bottom m (10 gives -10 and 10) and replaces the view's layout params with
     * WRAP_CONTENT LinearLayout params.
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

    /**
     * Sets V.Language from the device locale first, then lets a 128-byte record in app storage
     * override it and fill the V settings. It then loads the chosen language asset into V.FL and
     * the default text into V.FLD, and only after that sets the start text, which needs V.FL.
     */
    private void LoadSettings (){

        // Load stored settings and device name
        boolean MyFileExists=true;
        int i=0;
        byte[] tmpbuffer = new byte [128];
        FileInputStream fis2;

        String lang = Locale.getDefault().getLanguage();
        // A locale code outside this list falls back to "en".
        if ((!lang.equalsIgnoreCase("en"))&&(!lang.equalsIgnoreCase("hu"))&&(!lang.equalsIgnoreCase("es"))
                &&(!lang.equalsIgnoreCase("pt"))&&(!lang.equalsIgnoreCase("ru"))&&(!lang.equalsIgnoreCase("de"))
                &&(!lang.equalsIgnoreCase("it"))&&(!lang.equalsIgnoreCase("fr"))&&(!lang.equalsIgnoreCase("kr"))
                &&(!lang.equalsIgnoreCase("jp"))&&(!lang.equalsIgnoreCase("cz"))&&(!lang.equalsIgnoreCase("tc"))
                &&(!lang.equalsIgnoreCase("tr")))
            V.Language = "en";
        else
            V.Language = lang;


        try {
            // A missing file keeps the locale language and the cleared V values, with only
            // KillTable[0] zeroed.
            fis2 = openFileInput ("Settings_2.dat");
        } catch (FileNotFoundException e) {
            MyFileExists=false;
            V.KillTable[0]=0;
            fis2 = null;
        }

        if (MyFileExists)
        {
            try {
                // A single read into the 128-byte buffer; the fixed offsets below expect the
                // record to fill it.
                fis2.read(tmpbuffer);
                fis2.close();
             } catch (IOException e) {
                V.KillTable[0]=0;
                MyFileExists=false;
            }
        }

        if (MyFileExists)
        {
            // Each byte is masked to an unsigned value from 0 to 255.
            V.KillTable[0]=0x00ff&tmpbuffer[20];
            V.KillTable[1]=0x00ff&tmpbuffer[21];
            V.KillTable[2]=0x00ff&tmpbuffer[22];
            V.KillTable[3]=0x00ff&tmpbuffer[23];
            V.KillTable[4]=0x00ff&tmpbuffer[24];
            V.KillTable[5]=0x00ff&tmpbuffer[25];
            V.KillTable[6]=0x00ff&tmpbuffer[26];
            V.KillTable[7]=0x00ff&tmpbuffer[27];
            V.KillTable[8]=0x00ff&tmpbuffer[28];
            V.Thr = 0x00ff&tmpbuffer[30];
            V.PPR = 0x00ff&tmpbuffer[31];
            V.COD = 0x00ff&tmpbuffer[32];
            V.Bypass = 0x00ff&tmpbuffer[33];
            V.SwitchType = 0x00ff&tmpbuffer[34];
            // Two-byte values are big-endian: bytes 0x1F and 0x40 give 31*256 + 64 = 8000.
            V.MinRPM = (0x00ff&tmpbuffer[36])*256 + (0x00ff&tmpbuffer[37]);
            V.MaxRPM = (0x00ff&tmpbuffer[38])*256 + (0x00ff&tmpbuffer[39]);
            V.KillAll = 0x00ff&tmpbuffer[40];
            V.manual = 0x00ff&tmpbuffer[41];
            // Stored in tens, so a byte of 25 gives 250.
            V.OT = (0x00ff&tmpbuffer[42])*10;
             V.Security = 0x00ff&tmpbuffer[55];
             V.Polarity = 0x00ff&tmpbuffer[57];

            // Indexes 0–13 select a code. Any other value keeps the locale language, while V.Lang
            // still takes the raw byte.
            if (tmpbuffer[58]==0)
                V.Language = "en";
            if (tmpbuffer[58]==1)
                V.Language = "hu";
            if (tmpbuffer[58]==2)
                V.Language = "es";
            if (tmpbuffer[58]==3)
                V.Language = "pt";
            if (tmpbuffer[58]==4)
                V.Language = "ru";
            if (tmpbuffer[58]==5)
                V.Language = "de";
            if (tmpbuffer[58]==6)
                V.Language = "it";
            if (tmpbuffer[58]==7)
                V.Language = "fr";
            if (tmpbuffer[58]==8)
                V.Language = "kr";
            if (tmpbuffer[58]==9)
                V.Language = "jp";
            if (tmpbuffer[58]==10)
                V.Language = "cz";
            if (tmpbuffer[58]==11)
                V.Language = "tc";
            if (tmpbuffer[58]==12)
                V.Language = "pl";
            if (tmpbuffer[58]==13)
                V.Language = "tr";

            V.Lang = tmpbuffer[58];  // Text File Language

            String Str="";
            // Byte 69 is the name length, and the name starts at byte 70, one char per byte. The
            // length is a signed byte, so a value above 127 reads as negative and gives an empty
            // name.
            for (i=0;i<tmpbuffer[69];i++) {
                Str = Str + Character.toString((char) tmpbuffer[i + 70]);
            }
            V.ConnectedDevice = Str;
            V.LastConnectedDevice = V.ConnectedDevice;

            Str="";
            // The address is always the 17 bytes from 110.
            for (i=0;i<17;i++) {
                Str = Str + Character.toString((char) tmpbuffer[i + 110]);
            }
            // A record saved with no device holds zero bytes there.
            if (tmpbuffer[110] != 0)
            {
                V.address = Str;
                V.Lastaddress = Str;
            }
            else
            {
                // ConnectedDevice is cleared here, but LastConnectedDevice keeps the name read
                // above.
                V.address ="";
                V.ConnectedDevice ="";
            }
        }

        try {
            // The file name is built from V.Language, so the code set above must have a matching
            // asset.
            fis = getAssets().open("language/iQSE_lang_"+ V.Language +".txt");
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            fis.read(V.FL);
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            fis = getAssets().open("language/iQSE_lang_def.txt");
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            fis.read(V.FLD);
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Style(R.id.StartText,V.GetString("T0101"),18,false,0);

    }

    @Override
    protected void onDestroy() {
        // Left before the counter ends, the static timer stops here, so the next Start
        // starts its own.
        if (StartTimer != null) StartTimer.cancel();
        StartTimer = null;
        super.onDestroy();
    }

    /**
     * Runs on the timer thread every 5 ms and only queues timerTick on the UI thread.
     */
    private void timerMethod()
    {
        this.runOnUiThread(timerTick);
    }

    /**
     * Each tick runs in this order: count down PermissionCnt; hold the counter at -1 when location
     * is off or not permitted and no flag allows it; hold it at 100 on Android 12+ without scan
     * permission; advance it below 200 with the Bluetooth step at 50; then open MainView at 200,
     * or count down above 1000 and exit at 1000.
     */
    private final Runnable timerTick = new Runnable() {public void run() {

        if(PermissionCnt!=0) {
            PermissionCnt--;
            if (PermissionCnt == 0)
                isFocused=false;  // Change to false ...
        }

        // Because the increment below skips -1, the counter stays at -1 even after this condition
        // stops holding, until a dialog button, onResume or the scan-permission check gives it a
        // new value.
        if (((!manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) || (ActivityCompat.checkSelfPermission(Start.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) && (allowNoGPS==false))
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && (!EnableBT) && (!EnableGPS))
            V.Startcounter=-1; // Keep this number, to dont jump in the next if


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (V.Startcounter < 1000 && ActivityCompat.checkSelfPermission(Start.this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                // On Android 12+, the counter is held at 100 until BLUETOOTH_SCAN is granted. The
                // exit countdown above 1000 is left to run.
                V.Startcounter = 100; // Waiting time to permission granted
            }
        }

    if (V.Startcounter<200) { //200 x 5ms
        if (V.Startcounter!=-1)
                V.Startcounter++;  // Increment Counter

        // If the adapter is off below Android 13, enable() is called once at 50. Each later tick
        // raises the counter to 51 and sets it back to 50, until the adapter reports enabled and
        // the counter jumps to 52. On Android 13+, or with no adapter, or with Bluetooth already
        // on, it jumps straight to 52.
        if ((V.Startcounter == 50)||(V.Startcounter == 51)) //Start at 50 (50x5ms=0.25s)
        {
            if (!V.noBT) {
                if (!BluetoothAdapter.getDefaultAdapter().isEnabled())  //If BT not enabled
                {
                    if (V.Startcounter == 50)
                    {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                           BluetoothAdapter.getDefaultAdapter().enable(); //Enable BT
                        else
                        {
                            V.Startcounter = 52;
                        }
                    }
                    if (V.Startcounter == 51)
                    {
                        V.Startcounter = 50;  // Wait one more tick
                    }
                }
                else
                    V.Startcounter = 52;
            }
            else
                V.Startcounter = 52;

        }

    }
    if (V.Startcounter == 200) // 200x5 == 1sec
    {
        // 501 lies between the counting range below 200 and the exit range above 1000, so the
        // counter leaves both once MainView is started.
        V.Startcounter = 501;
        startActivity(Mainintent);

        if (StartTimer != null) {
            StartTimer.cancel();
            StartTimer.purge();
            StartTimer = null;
        }
        finish();
        return;
    }
    else
     {
        // On the exit path each tick lowers the counter by one and shows counter minus 1000, so
        // starting from 1500 it takes 500 ticks, about 2.5 s, to reach 1000.
        if (V.Startcounter>1000) {
            V.Startcounter--;
            StartProgressBar.setProgress(V.Startcounter-1000);
        }
        else
            StartProgressBar.setProgress(V.Startcounter);  // Progress bar
     }

    if (V.Startcounter == 1000) // 1000x5 == 5sec
    {
        if (StartTimer != null) {
            StartTimer.cancel();
            StartTimer.purge();
            StartTimer = null;
        }
            finish();
            // Reached through the countdown above; the timer is stopped and the whole process
            // ends, not just this activity.
            System.exit(0);
    }
    }};
}
