/*
 * Lists the app's saved setting files and lets the user open, save over, save as, rename or delete
 * them. onCreate picks a folder named iQSE under the app's external files directory (Android 8 and
 * up) or the external storage root, and Scan_Files fills the list with the names of its 128-byte
 * files. Tapping a name stores it in FileName and ModifyFile, and the later Open, Save, Rename and
 * Delete calls all act on those. Open and Save move 128 bytes between the file and V.SavedData,
 * with MakeSave packing the V settings into that array first; a successful open or save closes the
 * activity. The rect and Pressed fields are shared by the Save As handler and Click, tracking one
 * press at a time.
 */
package iqse.quickshiftereasy.com.quickshiftereasy;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class OpenSaveView extends AppCompatActivity {
    /**
     * Request code that onRequestPermissionsResult matches to recognise the storage permission
     * reply.
     */
    private static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 100;
    /**
     * Holds file names without the .iQSE suffix, so a row's text plus that suffix rebuilds the
     * file path.
     */
    private ArrayAdapter<String> SavedFiles;
    ListView FilesListView;
    /**
     * Folder scanned for saved files; set once in onCreate and reused by every rescan.
     */
    File currentDir;
    /**
     * File chosen by a list tap or built by Save As; Open, Save, Rename and Delete act on whatever
     * it holds last.
     */
    File ModifyFile;
    /**
     * Name on the tapped row, used as the dialog title and as the starting text when renaming.
     */
    String FileName;
    Button Button0,Button1,Button2,Button3,Button4;
    /**
     * Action dialog built on each list tap; Rename, Delete and Cancel hide it, while Open and Save
     * end the activity instead.
     */
    AlertDialog Dialog;
    Button SaveAs;
    /**
     * True from a finger-down until the finger leaves the pressed view; an up while still true
     * counts as a click.
     */
    boolean Pressed;
    /**
     * Bounds of the pressed view in its parent's coordinates, captured on finger-down and tested
     * on each move.
     */
    private Rect rect;
    public static EditText textBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         setContentView(R.layout.activity_open_save_view);

        // Rows are inflated from file_list and each name is placed in its text1 view.
        SavedFiles = new ArrayAdapter<>(this, R.layout.file_list, R.id.text1);

        FilesListView = this.findViewById(R.id.SavedFiles);
        if (FilesListView != null) {
            FilesListView.setAdapter(SavedFiles);
            FilesListView.setOnItemClickListener(ClickFile);
            FilesListView.setVerticalScrollBarEnabled(false);

        }

        SaveAs =  findViewById(R.id.OpenSaveSaveas);

        // Custom click detection for Save As: it fires on finger-up only if the finger never slid
        // outside the button. Returning false leaves the button's own touch handling in place.
        SaveAs.setOnTouchListener((view, ev) -> {
            if(ev.getAction()==MotionEvent.ACTION_DOWN) {// Initialize rect
                rect=new Rect(view.getLeft(),view.getTop(),view.getRight(),view.getBottom());
                Pressed = true;
            }
            if(ev.getAction()==MotionEvent.ACTION_MOVE) { //  If there's a move
                // ev.getX and getY are relative to the view, so adding its left and top brings
                // them into the coordinates of rect. Example: a button spanning x 100 to 300,
                // touched at x 250, gives 350, which is outside, so the press is cancelled.
                if(!rect.contains(view.getLeft() + (int) ev.getX(), view.getTop() + (int) ev.getY())) {// Event ends in a different view
                    Pressed = false;
                }
            }
            if(ev.getAction()==MotionEvent.ACTION_UP ) { //  If there's an up
                if(Pressed) {   // Event still pressed from down, execute click action
                    // Opens the name prompt in create mode (0): the box starts empty and
                    // confirming creates a new file and saves into it.
                    GetName(V.GetString("T0903"),V.GetString("T0910"),0);
                }
            }
            return false;
        });

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // java.io.File collapses the doubled slash, so this is the same folder that ClickFile
            // and GetName build with File.separator.
            currentDir = new File(Objects.requireNonNull(this.getExternalFilesDir(null)).getAbsolutePath() + "//iQSE");
        } else{
            currentDir = new File(Environment.getExternalStorageDirectory() + "//iQSE");
        }
        // If the directory cannot be made, Scan_Files simply shows an empty list.
        if (!currentDir.exists())
            currentDir.mkdirs();
        Scan_Files(currentDir);
        // Titles come from V.GetString lookups; a padding of 0 leaves each view's layout margins
        // untouched.
        Style(R.id.OpenSaveTitle,V.GetString("T0901"),18,true,0);
        Style(R.id.OpenSaveSaveas,V.GetString("T0903"),16,false,0);
        Style(R.id.textView11, V.GetString("T0902"),16,false,0);
// Android 6 up to (not including) 8: storage permissions are requested at runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            List<String> listPermissionsNeeded = new ArrayList<>();
            // Only permissions not yet granted are asked for, and no request is made when both are
            // held.
            if(ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if(ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (!listPermissionsNeeded.isEmpty()) {
                ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[0]),
                        REQUEST_ID_MULTIPLE_PERMISSIONS);
            }
        }
    }
    @Override
    public  void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_ID_MULTIPLE_PERMISSIONS) {
            // Only the first result is checked, so when both permissions were requested the second
            // one does not decide which branch runs.
            if (((grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED))) {
                Toast.makeText(this, "Request External Storage permission failure", Toast.LENGTH_SHORT).show();
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } else {
                // Retries creating the folder and lists it again, since onCreate may have run
                // before permission was granted.
                currentDir.mkdirs();
                Scan_Files(currentDir);
            }
        }
    }
    /**
     * Applies text, size, font and margins to a TextView found by ID, skipping each setting whose
     * argument is empty or zero; a missing view is ignored. Bold picks V.twB over V.twR. A
     * non-zero Pad replaces the layout params with wrap-content ones whose top margin is minus Pad
     * and bottom margin plus Pad, e.g. Pad 5 gives -5 and 5, moving the view up while keeping its
     * total vertical space.
     */
    public void Style(int ID, String Text, float TS, boolean Bold, int Pad) {
        TextView t= findViewById(ID);

        if(t==null){return;}
        if (Text.length() != 0) {
            t.setText(Text);
        }
        if (TS != 0) {
            t.setTextSize(TS);
        }
        t.setTypeface(Bold ? V.twB : V.twR);
        if (Pad != 0) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, -1 * Pad,0 ,  Pad);
            t.setLayoutParams(lp);

            t.invalidate();
        }

    }

    /**
     * Refills the adapter with the plain files in the given folder whose size is exactly 128
     * bytes, the length Save writes. The adapter is cleared before the null check, so an
     * unreadable or missing folder leaves an empty list rather than stale names. Subfolders and
     * files of any other size are skipped.
     */
    private void Scan_Files(File file)
    {
        File[] Files = file.listFiles();
        SavedFiles.clear();
        if(Files == null ) return;
        for (File sftmp: Files)
        {
            if (sftmp.isDirectory())
                continue;
            if(sftmp.length()==128) {
                // replace strips every ".iQSE" in the name, not only a trailing one.
                String SP = sftmp.getName().replace(".iQSE", "");
                SavedFiles.add(SP);
            }
        }
    }

/**
 * Handles a tap on a saved name: it records the name and its full path, then shows a five-button
 * dialog. Button0 to Button4 run Open, Save, Rename, Delete and close, in that order from the top,
 * separated by one-pixel black lines.
 */
private final AdapterView.OnItemClickListener ClickFile = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(final AdapterView<?> parent, View row, int pos, long id) {
        // The adapter holds Strings, so the item is the name without its suffix; the suffix is
        // added back below.
        FileName = (String) FilesListView.getItemAtPosition(pos);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ModifyFile = new File(Objects.requireNonNull(getExternalFilesDir(null)).getAbsolutePath() +
                    File.separator + "iQSE" + File.separator + FileName + ".iQSE");
        } else{
            ModifyFile = new File(Environment.getExternalStorageDirectory() +
                    File.separator + "iQSE" + File.separator + FileName + ".iQSE");
        }
        // region Dialog
        AlertDialog.Builder D = new AlertDialog.Builder(OpenSaveView.this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
        TextView T=new TextView(OpenSaveView.this);
        T.setText(FileName);
        T.setPadding(0,30,0,20);
        T.setGravity(Gravity.CENTER);
        T.setTextColor(Color.BLACK);
        T.setTextSize(18);
        T.setTypeface(V.twB);
        T.setBackgroundColor(Color.WHITE);
        D.setCustomTitle(T);
        LinearLayout LL=new LinearLayout(OpenSaveView.this);
        LL.setOrientation(LinearLayout.VERTICAL);
        LL.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams LP = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        LP.setMargins(0,0,0  ,0);

        // Height of 1 pixel, used for the black divider lines between buttons.
        LinearLayout.LayoutParams LP1 = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,1);

        View Line1=new View(OpenSaveView.this);
        Line1.setBackgroundColor(Color.BLACK);
        View Line2=new View(OpenSaveView.this);
        Line2.setBackgroundColor(Color.BLACK);
        View Line3=new View(OpenSaveView.this);
        Line3.setBackgroundColor(Color.BLACK);
        View Line4=new View(OpenSaveView.this);
        Line4.setBackgroundColor(Color.BLACK);

        Button0=new Button(OpenSaveView.this);
        Button0.setGravity(Gravity.CENTER);
        Button0.setText(V.GetString("T0907"));
        Button1=new Button(OpenSaveView.this);
        Button1.setGravity(Gravity.CENTER);
        Button1.setText(V.GetString("T0908"));
        Button2=new Button(OpenSaveView.this);
        Button2.setGravity(Gravity.CENTER);
        Button2.setText(V.GetString("T0906"));
        Button3=new Button(OpenSaveView.this);
        Button3.setGravity(Gravity.CENTER);
        Button3.setText(V.GetString("T0909"));
        Button4=new Button(OpenSaveView.this);
        Button4.setGravity(Gravity.CENTER);
        Button4.setText(V.GetString("T0904"));
        Button0.setBackgroundColor(Color.WHITE);
        Button0.setTextColor(0xFF007AFF);
        Button1.setBackgroundColor(Color.WHITE);
        Button1.setTextColor(0xFF007AFF);
        Button2.setBackgroundColor(Color.WHITE);
        Button2.setTextColor(0xFF007AFF);
        Button3.setBackgroundColor(Color.WHITE);
        Button3.setTextColor(0xFF007AFF);
        Button4.setBackgroundColor(Color.WHITE);
        Button4.setTextColor(0xFF007AFF);
        Button0.setTypeface(V.twR);
        Button0.setTextSize(18);
        Button1.setTypeface(V.twR);
        Button1.setTextSize(18);
        Button2.setTypeface(V.twR);
        Button2.setTextSize(18);
        Button3.setTypeface(V.twR);
        Button3.setTextSize(18);
        Button4.setTypeface(V.twB);
        Button4.setTextSize(18);

        LL.addView(Button0, LP);
        LL.addView(Line1, LP1);
        LL.addView(Button1, LP);
        LL.addView(Line2, LP1);
        LL.addView(Button2, LP);
        LL.addView(Line3, LP1);
        LL.addView(Button3, LP);
        LL.addView(Line4, LP1);
        LL.addView(Button4, LP);
        D.setView(LL);
        Dialog = D.create();
        Dialog.show();
        Window window = Dialog.getWindow();
        Objects.requireNonNull(window).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The title divider is looked up by its framework name; themes without it yield null, so
        // it is only recoloured when found.
        View divider = Dialog.findViewById(Dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null));
        if(divider!=null){
            divider.setBackgroundColor(Color.TRANSPARENT);
        }

        // Each button uses Click for press tracking instead of a click listener, so its action
        // runs on finger-up and only when the press stayed on the button.
        Button0.setOnTouchListener((view, ev) -> {
            if(Click(view,ev,Button0 )) {
                Open();
            }
            return false;
        });
        Button1.setOnTouchListener((view, ev) -> {
            if(Click(view,ev,Button1 )) {
                Save();
            }
            return false;
        });
        Button2.setOnTouchListener((view, ev) -> {
            if(Click(view,ev,Button2 )) {
               // Rename opens the name prompt while this dialog is hidden; the prompt's confirm
               // then renames ModifyFile and rescans.
               Rename();
               Dialog.hide();
            }
            return false;
        });
        Button3.setOnTouchListener((view, ev) -> {
            if(Click(view,ev,Button3 )) {
                Delete();
                Dialog.hide();
            }
            return false;
        });
        Button4.setOnTouchListener((view, ev) -> {
            if(Click(view,ev,Button4 )) {
                // Cancel only hides the dialog; a new one is built on the next tap.
                Dialog.hide();
            }
            return false;
        });

        // endregion

    }
};

    /**
     * Loads the chosen file into the V settings and closes the activity. The file is read only if
     * it exists and is exactly 128 bytes; otherwise SaveD stays all zeros. A read error returns
     * before V is touched.
     */
    private void Open(){
        byte[] SaveD=new byte[128];
        try {
            if (ModifyFile.exists() && ModifyFile.length()== 128) {
                InputStream in = new FileInputStream(ModifyFile);
                in.read(SaveD);
                in.close();
            }
        } catch (IOException e) {
            return;
        }
        for(int i=0;i<128;i++){
            // The copy happens before the marker check, so V.SavedData holds the read bytes, or
            // zeros, even when the load is rejected below.
            V.SavedData[i]= SaveD[i];
        }
        // Byte 99 must be 0x99, the marker MakeSave writes; any other value returns without
        // changing the settings or closing the screen. Masking with 0xFF compares the byte as 0 to
        // 255 rather than as a signed value.
        if((V.SavedData[99]&0xFF)!=0x99) {
            return;
        }
        {
            // Each &0xFF turns a stored signed byte into 0 to 255, e.g. a stored -1 becomes 255.
            // Bytes 17 and 20, written by MakeSave, are not read back here.
            V.KillTable[0]=V.SavedData[0]&0xFF;
            V.KillTable[1]=V.SavedData[1]&0xFF;
            V.KillTable[2]=V.SavedData[2]&0xFF;
            V.KillTable[3]=V.SavedData[3]&0xFF;
            V.KillTable[4]=V.SavedData[4]&0xFF;
            V.KillTable[5]=V.SavedData[5]&0xFF;
            V.KillTable[6]=V.SavedData[6]&0xFF;
            V.KillTable[7]=V.SavedData[7]&0xFF;
            V.KillTable[8]=V.SavedData[8]&0xFF;
            V.Thr=V.SavedData[10]&0xFF;
            V.PPR=V.SavedData[11]&0xFF;
            V.COD=V.SavedData[12]&0xFF;
            // RPM values take two bytes, high first: bytes 0x1F and 0x40 give 31*256+64 = 8000.
            V.MinRPM=(V.SavedData[13]&0xFF)*256+(V.SavedData[14]&0xFF);
            V.MaxRPM=(V.SavedData[15]&0xFF)*256+(V.SavedData[16]&0xFF);
            V.SwitchType=V.SavedData[18]&0xFF;
            V.KillAll = V.SavedData[21]&0xFF;
            // A stored value below 30 is replaced by 85.
            if(V.KillAll<30) V.KillAll = 85;
            V.manual = V.SavedData[22]&0xFF;
            V.Polarity = V.SavedData[23]&0xFF;
            // Stored in tens: byte 60 gives 600, which the next line caps to 500.
            V.OT = (V.SavedData[24]&0xFF)*10;
            if(V.OT>500) V.OT = 500;
            // Invalidate and WantData are only set here, for other code that reads V to act on.
            V.Invalidate=true;

            V.WantData=4;

        }
        finish();
    }
    /**
     * Shows a text prompt for a file name. With rename 1 the box starts with FileName and
     * confirming renames ModifyFile to the typed name; with any other value it starts empty and
     * confirming creates that file and saves the current settings into it. The typed text gets the
     * .iQSE suffix and goes in the same folder as the list.
     */
    private void GetName(String Title,String Button,int rename){

        AlertDialog.Builder alert = new AlertDialog.Builder(OpenSaveView.this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
        TextView T=new TextView(OpenSaveView.this);
        T.setText(Title);
        T.setPadding(0,30,0,20);
        T.setGravity(Gravity.CENTER);
        T.setTextColor(Color.BLACK);
        T.setTextSize(18);
        T.setTypeface(V.twB);
        alert.setCustomTitle(T);
        alert.setCancelable(true);
        LinearLayout LL = new LinearLayout(this);
        LL.setOrientation(LinearLayout.VERTICAL);
        LL.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(10,20,10,0);
        // The confirm lambda reads this box when pressed, so it gets whatever was typed by then.
        textBox=new EditText(OpenSaveView.this);
        textBox.setGravity(Gravity.CENTER);
        textBox.setInputType(InputType.TYPE_CLASS_TEXT);
        textBox.setBackgroundColor(Color.LTGRAY);
        textBox.setTypeface(V.twR);
        textBox.setTextSize(16);
        if(rename==1){
            textBox.setText(FileName);
        }else {
            textBox.setText("");
        }
        LL.addView(textBox, lp);

        alert.setView(LL);
        alert.setPositiveButton(Button, (dialog, whichButton) -> {

            if(rename==1) {
                File renamed;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    renamed = new File(Objects.requireNonNull(getExternalFilesDir(null)).getAbsolutePath() +
                            File.separator + "iQSE" + File.separator + textBox.getText().toString() + ".iQSE");
                } else{
                    renamed = new File(Environment.getExternalStorageDirectory() +
                            File.separator + "iQSE" + File.separator + textBox.getText().toString() + ".iQSE");
                }
                // renameTo's result is not checked; the rescan shows whichever name the file ended
                // up with.
                ModifyFile.renameTo(renamed);
                Scan_Files(currentDir);
            }
            else{
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ModifyFile = new File(Objects.requireNonNull(getExternalFilesDir(null)).getAbsolutePath() +
                            File.separator + "iQSE" +  File.separator + textBox.getText().toString() + ".iQSE");
                } else{
                    ModifyFile = new File(Environment.getExternalStorageDirectory() +
                            File.separator + "iQSE" +  File.separator + textBox.getText().toString() + ".iQSE");
                }
                try {
                    // Save writes only to a file that already exists, so the file is created
                    // first; if creation fails, Save returns without writing and the activity
                    // stays open.
                    ModifyFile.createNewFile();
                } catch (IOException ignored) {
                }
                Save();
           }
        });

        alert.setNegativeButton(V.GetString("T0904"), (dialog, whichButton) -> {
            dialog.cancel();

        });
        AlertDialog alertDialog =   alert.create();
        alertDialog.show();
        Window window = alertDialog.getWindow();
        Objects.requireNonNull(window).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View divider = alertDialog.findViewById(alertDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null));
        if(divider!=null){
            divider.setBackgroundColor(Color.TRANSPARENT);
        }

        // The dialog's buttons are styled after show, once the dialog has created them.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(0xFF007AFF );
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(V.twR) ;
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(18) ;
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(0xFF007AFF );
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(V.twR) ;
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(18) ;

        // Focus goes to the box so typing can start at once.
        textBox.setFocusableInTouchMode(true);
        textBox.requestFocus();

    }
    /**
     * Packs the current settings into V.SavedData, the 128-entry image that Save writes and Open
     * reads. Everything is zeroed first, so unused entries such as 9 and 19 are written as 0. Byte
     * 99 gets the 0x99 marker that Open checks, and two 17-character strings go into entries 100
     * to 126.
     */
    private void MakeSave(){
        for(int i=0;i<128;i++){
            V.SavedData[i]=0;
        }

            V.SavedData[0]= V.KillTable[0];
            V.SavedData[1]= V.KillTable[1];
            V.SavedData[2]= V.KillTable[2];
            V.SavedData[3]= V.KillTable[3];
            V.SavedData[4]= V.KillTable[4];
            V.SavedData[5]= V.KillTable[5];
            V.SavedData[6]= V.KillTable[6];
            V.SavedData[7]= V.KillTable[7];
            V.SavedData[8]= V.KillTable[8];
            V.SavedData[10]= V.Thr;
            V.SavedData[11]= V.PPR;
            V.SavedData[12]= V.COD;
            // Split high byte first, the reverse of Open: 8000 gives 31 and 64.
            V.SavedData[13]= (V.MinRPM>>8)&0xFF;
            V.SavedData[14]= (V.MinRPM)&0xFF;
            V.SavedData[15]= (V.MaxRPM>>8)&0xFF;
            V.SavedData[16]= (V.MaxRPM)&0xFF;
            V.SavedData[17]= V.Bypass;
            V.SavedData[18]= V.SwitchType;
            V.SavedData[20]= V.Lang;
            V.SavedData[21]= V.KillAll;
            V.SavedData[22]= V.manual;
            V.SavedData[23]= V.Polarity;
            // Stored in tens, so the remainder is dropped: 505 becomes 50, which Open turns back
            // into 500.
            V.SavedData[24]= V.OT/10;
        V.SavedData[99]=0x99;
        // Only a 17-character V.MACAddress is stored. Its characters at 2, 5, 8, 11 and 14 are
        // skipped, leaving 12 characters in entries 100 to 111.
        if(V.MACAddress.length()==17) {
            V.SavedData[100]= V.MACAddress.charAt(0);
            V.SavedData[101]= V.MACAddress.charAt(1);
            V.SavedData[102]= V.MACAddress.charAt(3);
            V.SavedData[103]= V.MACAddress.charAt(4);
            V.SavedData[104]= V.MACAddress.charAt(6);
            V.SavedData[105]= V.MACAddress.charAt(7);
            V.SavedData[106]= V.MACAddress.charAt(9);
            V.SavedData[107]= V.MACAddress.charAt(10);
            V.SavedData[108]= V.MACAddress.charAt(12);
            V.SavedData[109]= V.MACAddress.charAt(13);
            V.SavedData[110]= V.MACAddress.charAt(15);
            V.SavedData[111]= V.MACAddress.charAt(16);
        }
        // Same length rule for V.DN, but only its characters at 6 and 13 are skipped, so 15
        // characters fill entries 112 to 126 and entry 127 stays 0.
        if(V.DN.length()==17) {
            V.SavedData[112]= V.DN.charAt(0);
            V.SavedData[113]= V.DN.charAt(1);
            V.SavedData[114]= V.DN.charAt(2);
            V.SavedData[115]= V.DN.charAt(3);
            V.SavedData[116]= V.DN.charAt(4);
            V.SavedData[117]= V.DN.charAt(5);
           
            V.SavedData[118]= V.DN.charAt(7);
            V.SavedData[119]= V.DN.charAt(8);
            V.SavedData[120]= V.DN.charAt(9);
            V.SavedData[121]= V.DN.charAt(10);
            V.SavedData[122]= V.DN.charAt(11);
            V.SavedData[123]= V.DN.charAt(12);
           
            V.SavedData[124]= V.DN.charAt(14);
            V.SavedData[125]= V.DN.charAt(15);
            V.SavedData[126]= V.DN.charAt(16);
        }
    }

    /**
     * Writes the settings as 128 bytes to ModifyFile. MakeSave runs first, so the bytes reflect
     * the current V values. The write needs the file to exist: a listed file already does, and
     * Save As creates it first.
     */
    private void Save(){
        byte[] SaveD=new byte[128];

        MakeSave();

        for(int i=0;i<128;i++){
            // Each entry keeps only its low 8 bits, e.g. 300 becomes 44.
            SaveD[i]= (byte) (V.SavedData[i]&0xFF);
        }
        try {
            if (ModifyFile.exists()) {
                // On an existing file createNewFile does nothing; opening the stream replaces the
                // old contents.
                ModifyFile.createNewFile();
                try (OutputStream out = new FileOutputStream(ModifyFile)) {
                    out.write(SaveD);
                }
            } else return;
        } catch (IOException e) {
            return;
        }

        // The activity closes only after a successful write. A file that could not be made or an
        // IOException returns and keeps it open.
        finish();
    }
    /**
     * Opens the name prompt in rename mode, prefilled with the current name.
     */
    private void Rename(){
        GetName(V.GetString("T0905"),V.GetString("T0906"),1);
    }
    /**
     * Removes the chosen file and rescans only when deletion succeeds; a failed delete leaves the
     * list as it was.
     */
    private void Delete() {
        if (ModifyFile.delete()) {
            Scan_Files(currentDir);
        }
    }
    /**
     * Tracks one press on a dialog button and returns true only on the finger-up that ends a press
     * which never left the button. It greys the button on down and turns it white again when the
     * finger leaves or lifts, sharing rect and Pressed with the Save As handler.
     */
    private boolean Click(View view, MotionEvent ev, Button Button){
        if(ev.getAction()==MotionEvent.ACTION_DOWN) {// Initialize rect
            rect=new Rect(view.getLeft(),view.getTop(),view.getRight(),view.getBottom());
            Pressed = true;
            Button.setBackgroundColor(Color.GRAY);
        }
        if(ev.getAction()==MotionEvent.ACTION_MOVE) { //  If there's a move
            // Same coordinate conversion as the Save As handler: the touch position relative to
            // the view plus its left and top, tested against rect.
            if(!rect.contains(view.getLeft() + (int) ev.getX(), view.getTop() + (int) ev.getY())) {// Event ends in a different view
                Pressed = false;
                Button.setBackgroundColor(Color.WHITE);
            }
        }
        if(ev.getAction()==MotionEvent.ACTION_UP ) { //  If there's an up
            if(Pressed) {   // Event still pressed from down, execute click action
                Button.setBackgroundColor(Color.WHITE);
                return true;

            }
        }
        return false;
    }


}
