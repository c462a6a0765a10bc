/*
 * Lists nearby and bonded Bluetooth devices whose nine-character names start with a fixed
 * six-character prefix, and lets the user connect to, disconnect or unpair them. onCreate seeds
 * five parallel 100-slot arrays from the bonded set, registers mReceiver for found and
 * discovery-finished broadcasts, and starts discovery; mReceiver then writes slots as devices
 * appear and restarts discovery at each finish. Every change goes through updateList, which calls
 * sortList to pack the arrays by state and rebuilds the ModuleAdapter rows only when their count
 * or states differ. Taps and long presses read the adapter rows, act on static fields of V and on
 * MainView's connection threads, and usually finish the activity. A 5 ms timer, posted to the UI
 * thread, closes the screen when V.Connected is 0 while V.ConnectedDevice is still set.
 */
package iqse.quickshiftereasy.com.quickshiftereasy;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class ScanDevice extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * mReceiver overwrites these with the colon-form address, the name and the device of each
     * ACTION_FOUND broadcast, before any name filtering.
     */
    public static String DeviceAddress = "";
    public static String DeviceName = "";
    public static BluetoothDevice device;
    /**
     * Request code passed to requestPermissions in doDiscovery; onRequestPermissionsResult starts
     * discovery only for a result carrying this code.
     */
    private final static int REQUEST_COARSE_LOCATION_PERMISSIONS = 23;

    ModuleAdapter adapter;
    Intent ToastActivity;
    ListView pairedListView;
    ProgressBar progress;
    private AlertDialog dialog;

    public ViewGroup.LayoutParams params;
    /**
     * Shared slot cursor: each slot search leaves it on the matched or first free index, and
     * updateList leaves it on the last row it inserted.
     */
    public int pnt;

    /**
     * Parallel arrays with one device per index. Address keeps dashes instead of colons, and after
     * sortList an empty Name marks the end of the packed list. State is 0 for an unused slot, or 1
     * to 4 as listed in sortList's comment.
     */
    private final String[] Name = new String[100];
    private final String[] Status = new String[100];
    private final String[] Address = new String[100];
    private final int[] State = new int[100];
    /**
     * State seen at the last find or discovery finish, moved with its slot by sortList; 100 marks
     * a found unpaired device that has not been seen again since the last discovery finish.
     */
    private final int[] LastState = new int[100];

    private boolean Visibled;
    /**
     * Set once any device with the prefix is found and never cleared here, so from then on the
     * hint dialog at discovery finish stays off.
     */
    private boolean FoundiQSE;
    private boolean FoundQSE;
    /**
     * EmptyList is true while sortList finds no entries; AddedEmpty is true while the adapter
     * holds only the blank placeholder row.
     */
    private boolean EmptyList = true;
    private boolean AddedEmpty;
    /**
     * Scratch strings shared by onCreate, mReceiver and the listeners; Deleteadr carries the
     * dashed address from the long press to the unpair dialog's button.
     */
    String Status1, Status2, Status3, Status4, tmp = "", tmp2 = "", Adr = "", Deleteadr = "";
    Timer ScanTimer;

    /**
     * 0 before the first discovery finish, 1 after it, and 2 once the hint dialog has been shown.
     */
    public int StartScan;
    public AlertDialog.Builder alertDialog,alertdialogDisconnect;
    private boolean LongClick;
    private AlertDialog dialogDisconnect;
    ScrollView ConnectScroll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        // With no connection, a stale address would otherwise mark a row as connected in sortList.
        if (V.Connected == 0) {
            V.address = "";
            V.ConnectedDevice = "";
        }
        Visibled = false;

        final ArrayList<Module> items = new ArrayList<>();
        adapter = new ModuleAdapter(this, items);
        ToastActivity = new Intent(this, ToastMsg.class);
        pairedListView = findViewById(R.id.paired_devices);
        if (pairedListView != null) {
            pairedListView.setAdapter(adapter);
            pairedListView.setOnItemClickListener(mDeviceClickListener);
            pairedListView.setOnItemLongClickListener(mDeviceLongClickListener);
            pairedListView.setVerticalScrollBarEnabled(false);
            adapter.clear();
        }
        ConnectScroll = findViewById(R.id.ConnectScroll);
        progress = findViewById(R.id.progress);

        // Each row's Status holds one of these texts; the click and long-click listeners compare
        // against Status1 and Status2 to pick out found-unpaired and paired-only rows.
        Status1 = V.GetString("T1605");
        Status2 = V.GetString("T1606");
        Status3 = V.GetString("T1607");
        Status4 = V.GetString("T1608");

        // Every slot must hold non-null strings, because the slot searches and sortList call
        // equalsIgnoreCase and isEmpty on them without null checks.
        for (int i = 0; i < 100; i++) {
            Name[i] = "";
            Status[i] = "";
            Address[i] = "";
            State[i] = 0;
        }


        V.mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!V.noBT) {
            final Set<BluetoothDevice> pairedDevices = V.mBtAdapter.getBondedDevices();
            if (pairedDevices.size() != 0) {
                for (BluetoothDevice device : pairedDevices) {
                    // getName may return null; length() then throws, the exception is caught, and
                    // Length 0 skips the device. Only nine-character names reach charAt, so
                    // indexes 0 to 5 are always in range.
                    tmp = device.getName();
                    int Length = 0;
                    try {
                        Length = tmp.length();
                    } catch (NullPointerException e1) {}
                    if (Length == 9) {
                        int i;
                        tmp2 = "";
                        for (i = 0; i < 6; i++) {
                            tmp2 += Character.toString(tmp.charAt(i));
                        }
                        if (tmp2.equals("iQSE (")) {
                            Adr = device.getAddress().replace(':', '-');
                            // Finds the slot already holding this address, else the first empty
                            // one, which with packed arrays is the end of the list. A bonded
                            // device starts with State and LastState 2.
                            pnt = 0;
                            while (pnt < 100 && !Address[pnt].equalsIgnoreCase(Adr) && !Name[pnt].isEmpty()) {
                                pnt++;
                            }
                            Name[pnt] = tmp;
                            Address[pnt] = Adr;
                            State[pnt] = 2;
                            Status[pnt] = Status2;
                            LastState[pnt] = 2;
                        }
                    }
                }
            }
        }

        // EmptyList is still true on this first call, so updateList treats the adapter as empty
        // and always rebuilds it, adding the placeholder row when no bonded device matched.
        updateList();

        // With V.noBT set, mReceiver is never registered; the IllegalArgumentException from
        // unregistering it is then caught in finish and onDestroy.
        final IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        if (!V.noBT) {
            this.registerReceiver(mReceiver, filter);
        }

        final IntentFilter filter2 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        if (!V.noBT) {
            this.registerReceiver(mReceiver, filter2);
        }

        // The unpair dialog is built once here; the long-click listener shows it and styles its
        // buttons each time.
        alertDialog = new AlertDialog.Builder(this,android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
        alertDialog.setMessage(V.GetString("T1603"));
        alertDialog.setCancelable(true);
        alertDialog.setPositiveButton(V.GetString("T0215"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Slots keep the dashed form, while getRemoteDevice and V.Lastaddress use colons,
                // so both forms are needed.
                String dashedAdr = Deleteadr;
                Deleteadr = dashedAdr.replace('-', ':');
                if (Deleteadr.equalsIgnoreCase(V.Lastaddress)) {
                    V.Lastaddress = "";
                    V.LastConnectedDevice = "";
                }
                BluetoothDevice mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Deleteadr);
                // removeBond is reached by reflection. result stays true if the lookup or invoke
                // throws, so the slot is cleared only after the call returned without an
                // exception.
                boolean result = true; try { Method m = mDevice.getClass().getMethod("removeBond", (Class[]) null); m.invoke(mDevice, (Object[]) null); result = false; } catch (Exception e) {}
                if (!result) {
                    // Example: rows A, B and C with B unpaired; B's slot gets State 0, and the
                    // sortList inside updateList drops it and packs A and C into slots 0 and 1.
                    pnt = 0;
                    while (pnt < 100 && !Address[pnt].equalsIgnoreCase(dashedAdr) && !Name[pnt].isEmpty()) {
                        pnt++;
                    }
                    // State 0 drops this slot at the next sortList.
                    State[pnt] = 0;
                    updateList();
                }
                LongClick = false;
            }
        });
        alertDialog.setNegativeButton(V.GetString("T0216"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                LongClick = false;
            }
        });
        // Back or a tap outside cancels the dialog without a button, and that ends the long press too.
        alertDialog.setOnCancelListener(d -> LongClick = false);
        dialog = alertDialog.create();

        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));


        alertdialogDisconnect = new AlertDialog.Builder(this,android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
        alertdialogDisconnect.setCancelable(true);
        alertdialogDisconnect.setMessage(V.GetString("T1604"));
        alertdialogDisconnect.setPositiveButton(V.GetString("T0215"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The NullPointerException is caught for the case where MainView.mConnectedThread
                // is null.
                try { MainView.mConnectedThread.CloseConnect(); }
                catch (NullPointerException e) {
                }
                V.ConnectedDevice = "";
                V.address = "";
                V.Lastaddress = "";
                V.LastConnectedDevice = "";
                updateList();
                finish();
            }
        });
        alertdialogDisconnect.setNegativeButton(V.GetString("T0216"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialogDisconnect = alertdialogDisconnect.create();

        LongClick= false;
        Visibled= false;
        // Within this activity, V.ReConnectaddress and V.ReConnectDevice are set again only by a
        // tap on a row while V.Connected is nonzero.
        StartScan = 0;
        FoundiQSE= false;
        FoundQSE= false;
        Deleteadr ="";
        V.ReConnectaddress = "";
        V.ReConnectDevice = "";



        // From Android M the location permission is checked first; earlier versions need no
        // runtime grant. Discovery is started and cancelled at once here, and scanning goes on
        // through mReceiver's discovery-finished branch, which calls startDiscovery each time.
        if (!V.noBT) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                doDiscovery();
            } else {
                V.mBtAdapter.startDiscovery();
                V.mBtAdapter.cancelDiscovery();
            }
        }

        // Arguments are text, size in sp, bold flag and margin; margin 0 leaves the layout params
        // unchanged.
        Style(R.id.title_paired_devices, V.GetString("T1601"), 18, true, 0);
        Style(R.id.Connect_tv1, V.GetString("T1609"), 16, false, 0);
        Style(R.id.Connect_tv2, V.GetString("T1610"), 16, false, 0);

        // Period 5 ms; each tick only posts timerTick, so all reads of the arrays and of V happen
        // on the UI thread.
        if (ScanTimer == null) {
            ScanTimer = new Timer("Scan Timer");
            ScanTimer.schedule(new TimerTask() {
                @Override
                public void run()
                {
                    ScanDevice.this.timerMethod();
                }
            }, 0, 5);
        }
    }

    public void doDiscovery() {
        int permissionCheck = ContextCompat.checkSelfPermission(ScanDevice.this, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            V.mBtAdapter.startDiscovery();
            V.mBtAdapter.cancelDiscovery();
        } else {
            // The scan starts from onRequestPermissionsResult once the user grants it.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_COARSE_LOCATION_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        //permissions are granted
        if (requestCode == REQUEST_COARSE_LOCATION_PERMISSIONS && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // A request for a single permission yields one result; a denial leaves discovery
            // unstarted for this activity.
            V.mBtAdapter.startDiscovery();
            V.mBtAdapter.cancelDiscovery();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Child views have a height only after layout, so Visibled keeps addspace from acting
        // before the window first changes focus.
        Visibled = true;
        addspace();
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void finish() {
        // finish is reached from the tap handler, the disconnect dialog and timerTick; the timer
        // is stopped and mReceiver released here so no further ticks are scheduled and no
        // broadcasts arrive.
        if (ScanTimer != null) {
            ScanTimer.purge();
            ScanTimer.cancel();
            ScanTimer = null;
        }
        // Throws IllegalArgumentException when mReceiver was never registered (V.noBT) or was
        // already unregistered; both cases are ignored.
        try { unregisterReceiver(mReceiver); }
        catch (IllegalArgumentException e) {
        }
        V.StartScanDevice = false;
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Destroyed without finish, as on a rotation: the timer and mReceiver are released here.
        if (ScanTimer != null) ScanTimer.cancel();
        ScanTimer = null;
        // After finish has already unregistered it, this second call throws and is ignored.
        try { unregisterReceiver(mReceiver); }
        catch (IllegalArgumentException e) {
        }
        super.onDestroy();
    }

    private void timerMethod()
    {
        // A Timer thread must not touch views, so the check runs through runOnUiThread.
        this.runOnUiThread(timerTick);
    }

    private final Runnable timerTick = new Runnable() {
        public void run() {
            // Several ticks may already be queued; the first that acts nulls ScanTimer before
            // finish, so the ScanTimer test makes the rest do nothing.
            if (((V.Connected == 0) && !V.ConnectedDevice.isEmpty()) && (ScanTimer != null)) {
                V.ConnectedDevice = "";
                V.address = "";
                updateList();
                ScanTimer.cancel();
                ScanTimer.purge();
                ScanTimer = null;
                finish();
            }
        }
    };

    //Text styles
    public void Style(int src, String txt, float size, boolean bold, int margin) {
        // Applies text, size and one of two typefaces, skipping empty text and zero size. A
        // nonzero margin sets wrap_content params with a negative top margin of the same size:
        // margin 4 gives top -4 and bottom 4. The calls in onCreate pass 0.
        TextView tv = findViewById(src);
        if (tv == null) return;
        if (txt.length() != 0) tv.setText(txt);
        if (size != 0) tv.setTextSize(size);
        tv.setTypeface(bold ? V.twB : V.twR);
        if (margin != 0) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, margin * -1, 0, margin);
            tv.setLayoutParams(params);
            tv.invalidate();
        }
    }

    /**
     * Rebuilds the parallel arrays, LastState with them, as a packed list ordered by state: 4
     * connected, then 1 found unpaired, then 3 found and paired, then 2 paired only. Slots after
     * the last entry get empty strings and state 0.
     */
    private void sortList() {
        int i = 0, j, c;

        // Marks the row whose address matches V.address in dashed form as connected. When
        // V.address is empty, the first empty slot matches the empty address and also gets State
        // 4; the pass below resets it.
        pnt = 0;
        while (pnt < 100) {
            if (Address[pnt].equalsIgnoreCase(V.address.replace(":", "-"))) {
                State[pnt] = 4;
                Status[pnt] = Status4;
                LastState[pnt] = 4;
                break;
            }
            if (Name[pnt].isEmpty()) {
                break;
            }
            pnt++;
        }

        // Copies every slot and clears the originals, so the passes below can refill them from
        // index 0.
        String[] NName = new String[100];
        String[] NStatus = new String[100];
        String[] NAddress = new String[100];
        int[] NState = new int[100];
        int[] NLastState = new int[100];

        for (i = 0; i < 100; i++) {
            NName[i] = Name[i];
            NStatus[i] = Status[i];
            NAddress[i] = Address[i];
            NState[i] = State[i];
            NLastState[i] = LastState[i];
            LastState[i] = 0;
            Name[i] = "";
            Status[i] = "";
            Address[i] = "";
            State[i] = 0;
        }

        for (i = 0; i < 100; i++) {
            // A slot with a nonzero state but an empty name, status or address is dropped.
            if ((NState[i] != 0) && (NName[i].isEmpty() || NStatus[i].isEmpty() || NAddress[i].isEmpty())) NState[i] = 0;
        }

        // Four passes, one per state, each keeping slot order; i counts the entries copied.
        // Example: states 2, 1, 4, 3 in slots 0 to 3 end as 4, 1, 3, 2.
        i = 0;
        j = 4;
        for (c = 0; c < 100; c++) {
            if (NState[c] == j) {
                Name[i] = NName[c];
                Status[i] = NStatus[c];
                Address[i] = NAddress[c];
                State[i] = j;
                LastState[i] = NLastState[c];
                NState[c] = 0;
                i++;
            }
        }

        j = 1;
        for (c = 0; c < 100; c++) {
            if (NState[c] == j) {
                Name[i] = NName[c];
                Status[i] = NStatus[c];
                Address[i] = NAddress[c];
                State[i] = j;
                LastState[i] = NLastState[c];
                NState[c] = 0;
                i++;
            }
        }

        j = 3;
        for (c = 0; c < 100; c++) {
            if (NState[c] == j) {
                Name[i] = NName[c];
                Status[i] = NStatus[c];
                Address[i] = NAddress[c];
                State[i] = j;
                LastState[i] = NLastState[c];
                NState[c] = 0;
                i++;
            }
        }

        j = 2;
        for (c = 0; c < 100; c++) {
            if (NState[c] == j) {
                Name[i] = NName[c];
                Status[i] = NStatus[c];
                Address[i] = NAddress[c];
                State[i] = j;
                LastState[i] = NLastState[c];
                NState[c] = 0;
                i++;
            }
        }

        // Leaving the empty case clears the placeholder row, so updateList then sees a count of 0
        // and rebuilds.
        if (EmptyList && (i != 0)) {
            adapter.clear();
        }
        EmptyList = (i == 0);
    }

    /**
     * Refreshes the adapter from the packed arrays; it clears and reinserts all rows only when the
     * row count differs from the entry count or a matched row's state differs, and otherwise
     * leaves the rows as they are.
     */
    private void updateList() {
        sortList(); // In the list, in the first row shows the "Connected" devices, then the "Found" devices, then "Paired" devices.

        int i, j, c;
        boolean ListIsChanged;

        c = adapter.getCount();

        // The placeholder row counts as no row, which forces a rebuild.
        if (EmptyList) c = 0;

        ListIsChanged = c == 0;

        pnt=0;
        // Counts packed entries up to the first empty Name.
        while ((pnt < 100) && (!Name[pnt].isEmpty())) {
            pnt++;
        }

        if (pnt != c) ListIsChanged = true;

        // For each adapter row whose address equals Address[j], adapter row j's state text is
        // parsed (0 when empty or not a number) and compared with State[j]. Setting j and i to 100
        // ends both loops at the first difference.
        for (i = 0; i < c; i++) {
            Module item = adapter.getItem(i);
            String s1 = item.Address;
            for (j = 0; (j < 100) && (j < c) && !Address[j].isEmpty() && !adapter.isEmpty(); j++) {
                if (s1.equalsIgnoreCase(Address[j])) {
                    String s2 = adapter.getItem(j).State;
                    int t = 0;
                    if (!s2.isEmpty()) {
                        try {
                            t = Integer.parseInt(s2);
                        } catch (NumberFormatException ex) {}
                    }
                    if (t != State[j]) ListIsChanged = true;
                }
                if (ListIsChanged) {
                    j = 100;
                }
            }
            if (ListIsChanged) {
                i = 100;
            }
        }

        // The placeholder is already showing and there is still nothing to list, so nothing is
        // redrawn.
        if (AddedEmpty && EmptyList) {
            return;
        }

        if (ListIsChanged) {
            adapter.clear();
            // Rows go in in slot order up to the first State 0; the state is stored as text, which
            // the comparison above parses back.
            for (i = 0; i < 100; i++) {
                if (State[i] == 0) {
                    break;
                }
                pnt = i;
                Module item = new Module(Name[i], Status[i], Address[i], Integer.toString(State[i]));
                adapter.insert(item, i);
                pairedListView.setEnabled(true);
                AddedEmpty = false;
            }

            // One blank row with the list disabled stands in for an empty list; EmptyList also
            // makes both listeners return at once.
            if (EmptyList) {
                Module item = new Module("", "", "", "");
                adapter.insert(item, 0);
                pairedListView.setEnabled(false);
                AddedEmpty = true;
            }
            // The row count may have changed, so the list height is recomputed.
            addspace();
        }
    }

    /**
     * Tap handler: starts a connection or a reconnect to the row's address through V and MainView,
     * then closes the screen.
     */
    private final AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            // Ignored while the unpair dialog is open or while only the placeholder is shown.
            if (LongClick) return;
            if (EmptyList) return;

            Visibled = false;
            // Discovery is cancelled before any connection step starts.
            V.mBtAdapter.cancelDiscovery();

            Module item = adapter.getItem(position);
            tmp = item.Address;

            // Tapping the connected row does nothing and keeps the screen open.
            if (tmp.equalsIgnoreCase(V.address.replace(":", "-"))) return;

            V.ConnectedDevice = item.Name;

            // A found-unpaired row also opens ToastMsg before the connection is started.
            if (item.Status.equalsIgnoreCase(Status1))  startActivity(ToastActivity);

            // Rows keep dashes; V.address and getRemoteDevice take the colon form.
            V.address = tmp.replace('-',':');

            // With V.Connected nonzero, the new target goes into the reconnect fields and the
            // current connection is closed; otherwise V.Connected is set to 3 and a new
            // MainView.ConnectThread starts at once.
            if (V.Connected != 0) {
                V.ReConnectaddress = V.address;
                V.ReConnectDevice = V.ConnectedDevice;
                V.Lastaddress = "";
                V.LastConnectedDevice = "";
                V.WantReconnect = true;
                V.DelayWantReconnect = 20;
                V.WantConnecting = true;
                try { MainView.mConnectedThread.CloseConnect(); }
                catch (NullPointerException e){ }
            } else {
                V.Connected = 3;
                V.WantConnecting = true;
                V.TryConnectTime = 200;
                MainView.mConnectThread = new MainView.ConnectThread(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(V.address));
                MainView.mConnectThread.start();
            }
            finish();
        }
    };

    /**
     * Long-press handler: opens the disconnect dialog for the connected row or the unpair dialog
     * for a paired-only row, and does nothing for other rows; it always returns false.
     */
    private final AdapterView.OnItemLongClickListener mDeviceLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> av, View v, int position, long id) {
            // With only the placeholder shown, the press is left unhandled.
            if (EmptyList) return false;
            Module item = adapter.getItem(position);
            tmp = item.Address;

            if (tmp.equalsIgnoreCase(V.address.replace(":", "-"))) {
                dialogDisconnect.show();
                Window window = dialogDisconnect.getWindow();
                window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                TextView textView = dialogDisconnect.findViewById(android.R.id.message);
                if (textView != null) {
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextSize(16);
                    textView.setTypeface(V.twR);
                }
                // AlertDialog creates its buttons only when shown, so they are styled after
                // show().
                dialogDisconnect.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xFF007AFF);
                dialogDisconnect.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(V.twR);
                dialogDisconnect.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(18);
                dialogDisconnect.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.messagebutton_background);

                dialogDisconnect.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(0xFF007AFF);
                dialogDisconnect.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(V.twR);
                dialogDisconnect.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(18);
                dialogDisconnect.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.messagebutton_background);
                return false;
            }
            if (item.Status.equalsIgnoreCase(Status2)) {
                // The unpair dialog's positive button reads Deleteadr.
                Deleteadr = item.Address.replace(":", "-");
                dialog.show();
                Window window = dialog.getWindow();
                window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                TextView textView = dialog.findViewById(android.R.id.message);
                if (textView != null) {
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextSize(16);
                    textView.setTypeface(V.twR);
                }
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xFF007AFF);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(V.twR);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(18);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.messagebutton_background);

                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(0xFF007AFF);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(V.twR);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(18);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.messagebutton_background);

                // The title divider is looked up by resource name; when no such view is found,
                // divider is null and nothing changes.
                int dividerId = dialog.getContext().getResources()
                        .getIdentifier("android:id/titleDivider",null,null);
                View divider = dialog.findViewById(dividerId);
                if (divider != null) {
                    divider.setBackgroundColor(Color.TRANSPARENT);
                }
                // Returning false leaves the long press unconsumed, so the list may still deliver
                // a click. LongClick makes onItemClick ignore that click until the dialog ends
                // through a button, back or a tap outside.
                LongClick = true;
            }
            return false;
        }
    };


    /**
     * Registered without a Handler, so onReceive runs on the main thread, like the listeners and
     * timerTick that share the arrays.
     */
    public final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int i;
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                tmp2 = "";
                device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null) return;
                DeviceAddress = device.getAddress();
                DeviceName = device.getName();
                // Results with no name or address are skipped, so the length check below always
                // sees a non-null name.
                if (  (DeviceName == null) || (DeviceAddress == null) || DeviceName.isEmpty() || DeviceAddress.isEmpty()) return;
                int Length = 0;
                try {
                    Length = DeviceName.length();
                } catch (NullPointerException e1) {}

                if (Length == 9) {
                    // Only nine-character names are tested, with NUL characters among the first
                    // six skipped; for any other length tmp2 stays empty and cannot match.
                    for (i = 0; i < 6; i++) {
                        if (DeviceName.charAt(i) != 0) {
                            tmp2 += Character.toString(DeviceName.charAt(i));
                        }
                    }
                }

                // An address in colon form has 17 characters, so this test passes for normal
                // addresses.
                if ((DeviceAddress.length() >= 16) && tmp2.equals("iQSE (")) {
                    FoundiQSE = true;
                    Adr = DeviceAddress.replace(':', '-');

                    // Bonded devices seen in range become state 3, and all others state 1.
                    if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                        pnt = 0;
                        while ((pnt < 100) && !Address[pnt].equalsIgnoreCase(Adr) && !Name[pnt].isEmpty()) {
                            pnt++;
                        }
                        State[pnt] = 1;
                        Name[pnt] = DeviceName;
                        Address[pnt] = Adr;
                        Status[pnt] = Status1;
                        LastState[pnt] = 1;
                    }

                    if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        pnt = 0;
                        while ((pnt < 100) && !Address[pnt].equalsIgnoreCase(Adr) && !Name[pnt].isEmpty()) {
                            pnt++;
                        }
                        State[pnt] = 3;
                        Name[pnt] = DeviceName;
                        Address[pnt] = Adr;
                        Status[pnt] = Status3;
                        LastState[pnt] = 3;
                    }
                    // The list is refreshed on every matching find, not only at discovery finish.
                    updateList();
                }
                // These exact names set FoundQSE, which allows the hint dialog at discovery finish
                // when no prefix match has been found.
                if (((DeviceAddress.length() >= 16) && DeviceName.equals("HealTech Q.S. Easy")) || DeviceName.equals("HealTech QS Easy") || DeviceName.equals("HealTech QS easy")) FoundQSE = true;
            }
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // StartScan reaches 1 only at the first finish, so the hint can appear from the
                // second finish on, and at most once, since it sets StartScan to 2.
                if ((FoundiQSE == false) && (FoundQSE == true) && (StartScan == 1)) {
                    StartScan = 2;
                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(ScanDevice.this,android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
                    alertDialog.setMessage(V.GetString("T1611"));
                    alertDialog.setPositiveButton(V.GetString("T0214"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    // Not cancelable: only its one button closes it.
                    alertDialog.setCancelable(false);
                    final AlertDialog dialog = alertDialog.create();
                    dialog.show();
                    final Window window = dialog.getWindow();
                    window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    final TextView textView = dialog.findViewById(android.R.id.message);
                    if (textView != null) {
                        textView.setGravity(Gravity.CENTER);
                        textView.setTextSize(16);
                        textView.setTypeface(V.twR);
                    }
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xFF007AFF);
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(V.twR);
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(18);
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.messagebutton_background);

                    int dividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider",null,null);
                    View divider = dialog.findViewById(dividerId);
                    if (divider != null) {
                        divider.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
                // Discovery restarts at each finish, so scanning runs in rounds for as long as
                // mReceiver stays registered.
                V.mBtAdapter.startDiscovery();
                if (StartScan == 0) StartScan = 1;
                // Bonded devices are checked again each round, skipping any address equal to
                // V.Lastaddress. A slot already at LastState 2 is set back to State 2, and
                // LastState becomes 2 in either case. Example: a bonded device found this round
                // has LastState 3, which becomes 2 here; if it is not found again, the next finish
                // turns its State from 3 to 2.
                final Set<BluetoothDevice> pairedDevices = V.mBtAdapter.getBondedDevices();
                if (pairedDevices.size() != 0) {
                    for (BluetoothDevice device : pairedDevices) {
                        tmp = device.getName();
                        int Length = 0;
                        try {
                            Length = tmp.length();
                        } catch (NullPointerException e1) {}
                        if (Length == 9) {
                            tmp2 = "";
                            for (i = 0; i < 6; i++) {
                                tmp2 += Character.toString(tmp.charAt(i));
                            }
                            if (tmp2.equals("iQSE (")) {
                                Adr = device.getAddress().replace(':', '-');
                                pnt = 0;
                                while ((pnt < 100) && !Address[pnt].equalsIgnoreCase(Adr) && !Name[pnt].isEmpty()) {
                                    pnt++;
                                }
                                if (!V.Lastaddress.equalsIgnoreCase(device.getAddress())) {
                                    if (LastState[pnt] == 2) {
                                        State[pnt] = 2;
                                        Name[pnt] = tmp;
                                        Address[pnt] = Adr;
                                        Status[pnt] = Status2;
                                    }
                                    LastState[pnt] = 2;
                                }
                            }
                        }
                    }
                }

                // A found unpaired device must be seen in every round: the finish of the round it
                // was found in sets LastState to 100, a new find resets it to 1, and a finish that
                // still sees 100 drops the slot. Example: found in round 1, it is marked at the
                // end of round 1 and dropped at the end of round 2 unless found again.
                for (i = 0; i < 100; i++) {
                    if (State[i] == 1) {
                        if (LastState[i] == 100) {
                            State[i] = 0;
                            LastState[i] = 0;
                        } else {
                            LastState[i] = 100;
                        }
                    }
                }
                updateList();
            }
            // Runs for every broadcast, so the list height follows any change in rows.
            addspace();
        }
    };

    /**
     * Sets the list height to the row count times the height of the first visible row, so the list
     * needs no scrolling of its own; rows are taken to be equally tall. Example: 3 rows of 120 px
     * give 360 px. Nothing changes before the window has focus or while no child is laid out.
     */
    private void addspace() {
        if (Visibled) {
            int height = 0;
            int Lines = pairedListView.getCount();

            final View child = pairedListView.getChildAt(0);
            if (child != null) {
                height = child.getHeight();
                params = pairedListView.getLayoutParams();
                if (Lines != 0) {
                    int offset = 0;
                    if (Lines > 0) offset = height;
                    params.height = Lines * offset;
                    pairedListView.setLayoutParams(params);
                }
            }
        }
    }
}
