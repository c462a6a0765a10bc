/*
 * Runs the main screen: two pages of live module values and menu tiles over a Bluetooth serial
 * link. A Timer posts timerTick to the UI thread every 100 ms; while V.Connected is 1 each idle
 * tick sends a 3-byte command picked by CheckWant, plus any SendData payload, through
 * ConnectedThread.write. ConnectThread opens the socket and starts ConnectedThread, whose reader
 * copies each full reply into V.InData and sets V.Sended to 3; the next tick decodes it in
 * CheckInData and refreshes the labels. Link state is static and shared with other screens through
 * V, and finish saves settings to a private file.
 */
package iqse.quickshiftereasy.com.quickshiftereasy;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The static fields below outlive any one instance of the activity, so onCreate resets the flags
 * the tick depends on before wiring the views.
 */
public class MainView extends AppCompatActivity {
	
    /**
     * Counts idle ticks to skip after a version request: CheckWant sets it to 5 for WantData 6,
     * and the tick only decrements it until it is 0. While it is nonzero the reader also treats a
     * buffer of exactly two bytes as a raw reply instead of waiting for a full frame.
     */
    public static int SlowSend = 0;

    /**
     * The single link socket, made by the ConnectThread constructor, connected in
     * ConnectThread.run, used through the streams ConnectedThread takes from it, and closed and
     * set to null by CloseConnect.
     */
    public static BluetoothSocket mmSocket=null;
    /**
     * Reader thread of the open link, or null when there is none because CloseConnect clears it.
     * The tick calls write on it only while V.Connected is 1.
     */
    public static ConnectedThread mConnectedThread;
    /**
     * Pending connection attempt; replaced whenever a new attempt starts and cleared once the
     * reader is started or the link is closed.
     */
    public static ConnectThread mConnectThread;
    /**
     * Streams of mmSocket, set by the ConnectedThread constructor and closed and set to null by
     * CloseConnect.
     */
    public static InputStream mmInStream;
    public static OutputStream mmOutStream;
    /**
     * One background thread for all writes, so queued sends reach the socket in the order write
     * was called.
     */
    private static final ExecutorService Writer = Executors.newSingleThreadExecutor();
    /**
     * The standard Serial Port Profile UUID used to open the RFCOMM socket to the module.
     */
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    LinearLayout MenuButtonLayout;

    LinearLayout HeadWindow;

    LinearLayout LeftWindow;
    LinearLayout RightWindow;
    ImageButton BluetoothImage;
    TextView MainHWID;
    TextView MainMACAddress;
    TextView MainEngineSpeed;
    TextView MainFirstRPM;
    TextView MainLastRPM;
    TextView MainSensorValue;
    TextView iVCustom3;
    TextView MainSensorType;
    TextView MainSensorThreshold;
    TextView MainBypassMode;
    TextView MainSecurity;
    TextView MainCOD;
    TextView MainCOTs;
    TextView MainAppVer;
    TextView MainPPR;

    ImageView FAQImage;
    TextView FAQText;
    ImageView TroubleImage;
    TextView TroubleText;
    LinearLayout BluetoothButtonLayout;
    LinearLayout customPanelOne;
    LinearLayout customPanelTwo;
    /**
     * True while a connection attempt is under way (V.Connected 2 or 3), as set by BluetoothAnime;
     * the tile handlers that check it ignore every touch meanwhile.
     */
    public static boolean	DisableButtons = false;
    /**
     * Frame counter for the Bluetooth icon while connected: 0 means idle, 1 to 5 show bt_2 to bt_6
     * on successive ticks, and 6 shows bt_1 and resets to 0. Setting it to 1 plays one pass of
     * about 0.6 s.
     */
    public static int	Anime = 0;

    /**
     * Number of bytes gathered so far in the reader's assembly buffer; reset to 0 when a reply is
     * taken or when the next chunk would not fit.
     */
    public static int	ReadedPointer = 0;

    /**
     * Entry box of the last-RPM dialog; its text watcher enables PosBtn only for values in range.
     */
    public static EditText	textBox;
    /**
     * Entry box of the output-time dialog, checked by its own watcher for 0 to 500.
     */
    public static EditText	textBoxOT;
    LinearLayout LRPM;

    AlertDialog.Builder BTDialog;
    /**
     * Set while the upgrade offer or the unsupported-version alert is open, and cleared by their
     * buttons; while set, CheckInData neither starts the PIN steps nor shows another version
     * dialog.
     */
    public static boolean	isShowDialog = false;
    AlertDialog.Builder StartDialog;
    AlertDialog	dialogStart = null;
    AlertDialog	dialogPIN = null;
    AlertDialog.Builder StartOTDialog;
    AlertDialog	dialogOTStart = null;
    AlertDialog.Builder StartLRPDialog;
    AlertDialog	dialogLRPStart = null;
    /**
     * Positive button of whichever of the RPM, output-time or PIN dialogs was opened last. All
     * three text watchers enable or disable this one field, so each dialog reassigns it when it
     * opens.
     */
    public Button PosBtn;
    AlertDialog	BTStart = null;
    /**
     * Set by Style when a label's text does not fit its view; the font fitting in
     * onWindowFocusChanged clears it before each pass.
     */
    public static boolean TooHigh = false;
    public static boolean FlushOK = true;
    /**
     * True while this screen is in front: onResume sets it and each launch of another screen
     * clears it. The start dialog and the connecting progress screen open only while it is true.
     */
    public static boolean MainScreen = true;
    /**
     * Set while a firmware upgrade is being started or run; it holds back the start dialog and the
     * connecting progress screen, and the finished-upgrade dialog's button clears it.
     */
    public static boolean NowUpgrade = false;
    /**
     * Whether mReceiverMain is currently registered, so unregisterReceiver is only attempted then
     * and BluetoothAnime registers it once.
     */
    public static boolean isReceiver = false;
    public static int sizes;
    /**
     * When false, mReceiverMain ignores found devices, so declining an upgrade or hitting the
     * unsupported-version alert stops background reconnects until onCreate sets it again.
     */
    public static boolean AutoReconnect = true;
    public static boolean ErrorVer = false;
    /**
     * Connect-progress timer in ticks: 0 means off; it is set to 1 when a connect attempt starts
     * or leaves state 3, then grows by one per connected polling tick. Once it passes 25, a status
     * reply closes the progress screen, about 2.5 s after it started.
     */
    public static int minimumAlertTime =0;
    /**
     * Set when the reader's streams are opened, and cleared by ConnectThread after starting the
     * reader and by CloseConnect.
     */
    public static boolean NowConnected = false;

    /**
     * Firmware numbers for the version check in CheckInData: a parsed version above MinDefVer and
     * below DefaultVer gets the upgrade offer, and one above DefaultVer and below MaxDefVer gets
     * the unsupported alert. E.g. 250 is offered an upgrade, 270 passes, 280 is refused.
     */
    public int DefaultVer = 270;
    public int MaxDefVer = 900;
    public int MinDefVer = 200;
    /**
     * Set when the parsed firmware version is above 900. It shows the two custom panels and
     * enables their long-press dialogs, and makes CalcUpload round RPM steps to the nearest 50
     * instead of up to 100.
     */
    public static boolean CustomFirmware = false;
    /**
     * Gates the long-press upgrade trigger on the hardware ID label.
     */
    public boolean EnableInternalUpgrade = false;

    /**
     * Counts consecutive status replies with CurrThr at 100; at 40 it shows the T0226 alert and
     * parks at 255, so the alert appears once until the reading drops below 100 and the count
     * restarts from 0.
     */
    private int QSSError = 0;

    /**
     * False from API level S on when BLUETOOTH_SCAN is not granted at onCreate; ConnectThread then
     * makes no socket and sets V.Connected to 0.
     */
    public static boolean BTPermission = true;

    /**
     * Command header sent on every polling tick: 0x01, 0x23, then the command byte chosen by
     * CheckWant. Only its first three bytes are written, and CheckCRC and CloseConnect overwrite
     * it with their own commands.
     */
    public static byte[]    SendDefData = new byte[20];

    Intent Upgradeintent;
    Intent ProgressDial;
    Intent Wizard;

    /**
     * Screen width in pixels. Each page is sized to it in buttons, so page 0 sits at scrollX 0 and
     * page 1 at scrollX width.
     */
    private int width;

    ImageView CUTImage;
    TextView CUTText;

    ImageView SetupWizardImage;
    TextView SetupWizardText;
    ImageView BypassImage;
    TextView BypassText;
    ImageView OpenSaveImage;
    TextView OpenSaveText;
    ImageView RPMImage;
    TextView RPMText;
    ImageView SensorImage;
    TextView SensorText;
	ImageView SecurityImage;
	TextView SecurityText;
	ImageView LanguageImage;
	TextView LanguageText;
	ImageView ResetImage;
	TextView ResetText;
    ImageView AboutImage;
    TextView AboutText;

    /**
     * The 100 ms tick source; created once in onCreate, cancelled and nulled in finish.
     */
    private Timer MainTimer;

    /**
     * Which tile is held down, 1 to 12, or 0 for none. A press on another tile is ignored while
     * one is held, and a release opens a screen only while selectedwindow still matches that tile.
     */
    private int selectedwindow = 0;
    /**
     * Body of the 100 ms tick, run on the UI thread through timerTick. Deferred dialogs and flags
     * are handled first, then the connection state is reconciled, and last, while V.Connected is
     * 1, the next request is sent. Several steps return early so an upgrade in progress gets the
     * link to itself.
     */
    private final Runnable timerTick = new Runnable() {
        public void run() {
            // Checked on every tick, so a mismatch in the D007 string ends the process on the
            // first tick.
            if (!V.GetString("D007").equalsIgnoreCase("www.shifter-vendor.example"))
                System.exit(0);
            // TryConnectTime is ConnectThread's retry budget in ticks; while it is above 0 a
            // failed connect is retried, so 200 gives about 20 s and the default 20 about 2 s.
            if (V.TryConnectTime != 0) V.TryConnectTime--;
            // StartCnt is set to 20 by onStart and after a link drops, so about 2 s later, if
            // still unconnected on the main screen and not upgrading, the dialog offering a device
            // scan appears.
            if (StartCnt != 0) {
                StartCnt--;
                if (StartCnt == 0 && V.Connected == 0 && MainScreen && !NowUpgrade) {
                    if (dialogStart != null) {
                        // Showing a dialog on a finishing activity can throw, so the tick stops
                        // here instead.
                        if (isFinishing()) return;
						dialogStart.show();
                        changetexts();
						// The dialog's buttons exist only once it has been shown, so their styling
						// has to follow show.
						dialogStart.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xFF007AFF);
						dialogStart.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(18);
						dialogStart.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(V.twR);
						dialogStart.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.messagebutton_background);
						dialogStart.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(0xFF007AFF);
						dialogStart.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(18);
						dialogStart.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(V.twR);
						dialogStart.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.messagebutton_background);
						TextView message = dialogStart.findViewById(android.R.id.message);
						if (message != null) {
							message.setGravity(Gravity.CENTER);
							message.setTextSize(16);
							message.setTypeface(V.twR);
						}
						// The title divider may not exist in this theme, so the lookup can give
						// null.
						View dividerDialog = dialogStart.findViewById(
								dialogStart.getContext().getResources().
										getIdentifier("android:id/titleDivider", null, null)
						);
						if (dividerDialog != null) {
							dividerDialog.setBackgroundColor(Color.TRANSPARENT);
						}
					}
                }
            }
 			// Runs every tick, before the link logic, to keep the icon, the receiver and the
 			// button states in line with V.Connected.
 			BluetoothAnime();

			// Deferred reconnect after an upgrade request: DelayWantReconnect is set to 20, counts
			// down only while disconnected, and at 0 connects again to ReConnectaddress, about 2 s
			// after the link dropped. Connected goes to 3 first, so mReceiverMain does not start
			// its own attempt.
			if (V.Connected == 0 && V.DelayWantReconnect !=0)
			{
			    V.DelayWantReconnect--;
			    if (V.DelayWantReconnect == 0)
                {
                    V.Connected = 3;
                    // Only a full 17-character address of colon-separated pairs is used.
                    if (V.ReConnectaddress.length() == 17)
                    {
                        V.address = V.ReConnectaddress;
                        V.ConnectedDevice = V.ReConnectDevice;
                        // The ConnectThread constructor blocks this UI thread for 500 ms before
                        // the thread starts.
                        mConnectThread = new ConnectThread(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(V.address));
                        mConnectThread.start();
                    }
                }
            }

            // FinishUpgrade is 1 or 2 to choose which pair of strings the result dialog shows; it
            // is cleared before the dialog is built, so the dialog appears once.
            if (V.FinishUpgrade != 0)
            {
                String[] Uptext = {"", ""};
                if (V.FinishUpgrade == 1)
                {
                    Uptext[0] = V.GetString("T0503");Uptext[1] = V.GetString("T0502");
                }
                if (V.FinishUpgrade == 2)
                {
                    Uptext[0] = V.GetString("T0512");Uptext[1] = V.GetString("T0513");
                }
                V.FinishUpgrade = 0;
                AlertDialog.Builder uDialog = new AlertDialog.Builder(MainView.this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
                TextView uTitle = new TextView(MainView.this);
                uTitle.setText(Uptext[0]);
                uTitle.setPadding(0, 30, 0, 0);
                uTitle.setGravity(Gravity.CENTER);
                uTitle.setTextColor(Color.BLACK);
                uTitle.setTextSize(16);
                uTitle.setTypeface(V.twB);
                uDialog.setCustomTitle(uTitle);
                uDialog.setMessage(Uptext[1]);
                uDialog.setCancelable(true);
                uDialog.setPositiveButton(V.GetString("T0214"), (dialog, id) -> {
					// Closing this dialog is what clears NowUpgrade and lets the start dialog and
					// the progress screen return.
					NowUpgrade = false;
					dialog.cancel();
				});
                AlertDialog alert = uDialog.create();
                alert.show();
                TextView message = alert.findViewById(android.R.id.message);
                if (message != null) {
                    message.setGravity(Gravity.CENTER);
                    message.setTextSize(16);
                    message.setTypeface(V.twR);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xFF007AFF);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(18);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(V.twR);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.messagebutton_background);
                View dividerDialog = alert.findViewById(
						alert.getContext().getResources().
								getIdentifier("android:id/titleDivider", null, null)
				);
				if (dividerDialog != null) {
                    dividerDialog.setBackgroundColor(Color.TRANSPARENT);
                }
            }



            // Raised by the upgrade triggers after they send their request and close the link. The
            // progress screen opens, BlinkBluetoothImage returns to 0 so the connected-state setup
            // runs again on the next link, and a reconnect is armed for 20 disconnected ticks.
            if (V.WantUpgrade)
			{
			    V.WantUpgrade = false;
			    V.ProgressText = V.GetString("T0511");
			    startActivity(ProgressDial);
			    V.BlinkBluetoothImage = 0;
			    V.WantReconnect = true;
			    V.DelayWantReconnect = 20;
			}

            // A reset from another screen restores the defaults here and queues them for upload
            // with WantData 4; Invalidate then redraws the labels later in this same tick.
            if (V.WantReset)
            {
                V.WantReset = false;
                V.Invalidate = true;
				LoadDefaults();
				V.WantData = 4;
			}

            // Invalidate is a one-shot redraw request from any code that changed V values.
            if (V.Invalidate)
            {
                V.Invalidate = false;
                labels();
                changetexts();
            }

            // Disconnected branch. isConnected remembers whether the previous tick saw a link, so
            // the tiles are greyed and the address fields cleared only on the first tick after a
            // drop, and StartCnt re-arms the start dialog unless a manual scan is running.
            if (V.Connected == 0)
            {
            	if (V.DelayWantReconnect == 0)
				{
					// Without a pending reconnect, any progress screen is told to close.
					V.CloseProgressDialog = true;
				}
                if (isConnected)
                {
                    SetupWizardImage.setBackgroundResource(R.drawable.setup_wizard_c);
                    SetupWizardImage.setEnabled(false);
                    BypassImage.setBackgroundResource(R.drawable.bypass_c);
                    BypassImage.setEnabled(false);
					SecurityImage.setBackgroundResource(R.drawable.security_c);
					SecurityImage.setEnabled(false);
                    V.Invalidate = true;
					V.MACAddress = "";
                    V.address = "";
                    V.ConnectedDevice = "";
                    BluetoothImage.setBackgroundResource(R.drawable.bt_0);
                    if (!V.StartScanDevice)  StartCnt = 20;
                }
                isConnected = false;
                // CloseConnect nulls mConnectedThread, so this runs once after a drop.
                if (mConnectedThread!=null) mConnectedThread.CloseConnect();
                // Per-link counters are reset so the next connection starts its PIN attempts, send
                // handshake and icon animation from scratch, and asks for the version first.
                TryGetPin = 0;
                V.Sended = 0;
                V.ErrorCnt = 0;
				V.WaitSendCnt = 0;
                V.BlinkBluetoothImage = 0;
                V.WantData = 6;
                Anime = 0;
                ErrorVer = false;
            }
            else
            {
                // States 2 and 3 count as connected here too, so the icon turns on as soon as an
                // attempt begins.
                if (!isConnected) BluetoothImage.setBackgroundResource(R.drawable.bt_1);
                isConnected = true;
            }

            if (V.Connected == 1)
            {
				// StartUpgrade 1 is set by the reader when the version request is answered with
				// one of its two-byte replies. The upgrade screen opens once, StartUpgrade becomes
				// 2 and the tick returns; while it stays nonzero, later ticks skip polling.
				if (V.StartUpgrade == 1)
				{
				    V.CloseProgressDialog = true;
					startActivity(Upgradeintent);
					V.StartUpgrade = 2;
					MainScreen = false;
					return;
				}

				// While the upgrade screen drives the link it sets RunUpgrade and puts each packet
				// in V.UpgradeData with its length in WantSend; the tick forwards it and clears
				// WantSend, so each packet goes out once. A 65-byte packet is also copied into
				// SendData.
				if (V.RunUpgrade)
                {
                    if (V.WantSend == 65)
                        System.arraycopy(V.UpgradeData, 0, SendData, 0, 65);
                    mConnectedThread.write(V.UpgradeData, V.WantSend);
                    V.WantSend = 0;
                    return;
                }

				// An upgrade that is started but not yet running gets no polling traffic.
				if (V.StartUpgrade != 0) return;

				// Counts connected ticks once it has been started at 1; the status handler closes
				// the progress screen when it passes 25.
				if (minimumAlertTime !=0) minimumAlertTime++;
                // Send handshake: Sended is 1 on the tick a request goes out, 2 on later ticks, 3
                // once the reader holds a full reply, and 0 after a timeout. With WaitSendCnt
                // starting at 0, the fourth waiting tick, about 400 ms after sending, gives up,
                // counts an error and sets Sended to 0 so the next tick sends again.
                if (V.Sended == 1) V.Sended = 2;
				if (V.Sended != 0 && V.Sended != 3)
				{
					if (V.WaitSendCnt++ > 2)
					{
						V.ErrorCnt++;
						V.WaitSendCnt = 0;
						V.Sended = 0;
					}
					if (V.ErrorCnt > 2)
					{
                        V.Connected = 0;
						labels();
					}

				}
                else
				{
				    // A ready reply (Sended 3) or a timed-out request (Sended 0) reaches here;
				    // CheckInData decodes V.InData and can drop the link through GetPin, hence the
				    // check after it.
				    CheckInData();
					if (V.Connected == 0) return;
					// After a version request, the first five ticks that reach here only count
					// SlowSend down, so the next request goes out about 0.5 s later. Sended keeps
					// its value, so each of those ticks comes back to this branch.
					if (SlowSend != 0) {
						SlowSend--;
						if (MainTimer != null) MainTimer.purge();
						return;
					}
                    // CheckWant sets the command byte, the reply length the reader waits for and
                    // WantSend, and may fill SendData. The header is queued first, then WantSend
                    // payload bytes, and the writer thread sends them in that order.
                    CheckWant();
                    mConnectedThread.write(SendDefData, 3);
                    int L = V.WantSend;
                    if (L != 0)
                    {
                        mConnectedThread.write(SendData, L);
                    }
					// Byte 51 is the 0x33 upload command, so an upload just went out and polling
					// falls back to status requests; when CalcUpload found nothing changed,
					// CheckWant already did this.
					if (V.WantData == 4 && SendDefData[2] == 51) V.WantData = 1;
                    // The request is now in flight, so the timeout counters start over.
                    V.Sended = 1;
					V.WaitSendCnt = 0;
					V.ErrorCnt = 0;
				}
            }
        }
    };


    /**
     * Builds the screen once from onCreate: the intents for each submenu, swipe and menu-button
     * page switching, the touch handling of every tile, and the last-RPM and output-time dialogs.
     * It needs setContentView to have run first.
     */
    private void buttons()
    {
        // getSize gives the display width in pixels; it becomes the page width and the scroll
        // target of page 1.
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        width = size.x;

		Aboutintent = new Intent(this,AboutView.class);
		ScanDeviceintent = new Intent(this,ScanDevice.class);
		ResetToDefaultintent = new Intent(this,ResetToDefaultView.class);
		Securityintent = new Intent(this,SecurityView.class);
		Languageintent = new Intent(this,LanguageView.class);
		OpenSaveintent = new Intent(this,OpenSaveView.class);
		Bypassintent = new Intent(this,BypassModeView.class);
		RPMSetupintent = new Intent(this,RPMSetupView.class);
		SensorSetupintent = new Intent(this,SensorSetupView.class);
		COTintent = new Intent(this,COTView.class);
		Upgradeintent = new Intent(this,UpgradeView.class);
		ProgressDial = new Intent(this,ProgressDialogView.class);
		Wizard = new Intent(this,WizardView.class);


        HeadWindow = findViewById(R.id.HeadWindow);

        LeftWindow = findViewById(R.id.LeftWindow);
        RightWindow = findViewById(R.id.RightWindow);
        customPanelOne = findViewById(R.id.cV1);
		customPanelTwo = findViewById(R.id.cV2);

		iVCustom3 = findViewById(R.id.iVCustom3);

        MainScroll = findViewById(R.id.MainScroll);
        MainScroll.setHorizontalScrollBarEnabled(false);
        // Swipe paging. LastPos holds the x where the current drag direction began, and on release
        // Move = LastPos - x: above 50 from page 0 snaps to page 1, below -50 from page 1 snaps to
        // page 0, and anything less snaps back. E.g. a drag from x 600 to 520 gives Move 80 and
        // opens page 1.
        MainScroll.setOnTouchListener((v, event) -> {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					LastPos = event.getX();
					return false;
				case MotionEvent.ACTION_MOVE:
					// When the drag reverses direction LastPos is cleared and taken again from
					// this point, so only the last stretch in one direction counts.
					if (Moving == 1 && (LastPos2 - event.getX()) < 0) LastPos = 0;
					if (Moving == -1 && (LastPos2 - event.getX()) > 0) LastPos = 0;
					if ((LastPos2 - event.getX()) < 0) Moving = -1; else Moving = 1;
					LastPos2 = event.getX();
					// LastPos 0 marks it as unset; the down event normally sets it.
					if (LastPos == 0) LastPos = event.getX();
					return false;
				case MotionEvent.ACTION_UP:
					Move = LastPos - event.getX();
					ObjectAnimator anim;
					if (Page == 0) {
						anim = ObjectAnimator.ofInt(MainScroll, "scrollX", 0);
						if (Move > 50) {
							Page = 1;
							anim = ObjectAnimator.ofInt(MainScroll, "scrollX", width);
						}
					} else {
						anim = ObjectAnimator.ofInt(MainScroll, "scrollX", width);
						if (Move < -50) {
							Page = 0;
							anim = ObjectAnimator.ofInt(MainScroll, "scrollX", 0);
						}
					}
					anim.setDuration(200);
					anim.start();
					if (Page == 0) {
						MenuButton.setBackgroundResource(R.drawable.menu_a);
					} else {
						MenuButton.setBackgroundResource(R.drawable.menu_b);
					}
					LastPos = 0;
					// Consuming the release keeps the scroll view from handling it as well, so
					// only the animation set above moves the page.
					return true;
			}
			return false;
		});

        MenuButtonLayout = findViewById(R.id.MenuButtonLayout);
		// Touching the menu button area toggles the page. Returning to page 0 looks the value
		// views up again and refreshes their texts, since submenus may have changed V.
		MenuButtonLayout.setOnTouchListener((v, event) -> {
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				ObjectAnimator anim;
				if (Page == 0) {
					Page = 1;
					anim = ObjectAnimator.ofInt(MainScroll, "scrollX", width);
					MenuButton.setBackgroundResource(R.drawable.menu_b);
				}
				else
				{
					Page = 0;
					labels(); changetexts();
					anim = ObjectAnimator.ofInt(MainScroll, "scrollX", 0);
					MenuButton.setBackgroundResource(R.drawable.menu_a);
				}
				anim.setDuration(300);
				anim.start();
			}
			return false;
		});

        // Same toggle on the button itself; its icon is first set to match the page kept from
        // before.
        MenuButton = findViewById(R.id.MenuButton);
        if (Page == 0) MenuButton.setBackgroundResource(R.drawable.menu_a); else MenuButton.setBackgroundResource(R.drawable.menu_b);
        MenuButton.setOnTouchListener((v, event) -> {
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				ObjectAnimator anim;
				if (Page == 0) {
					Page = 1;
					anim = ObjectAnimator.ofInt(MainScroll, "scrollX", width);
					MenuButton.setBackgroundResource(R.drawable.menu_b);
				}
				else
				{
					Page = 0;
					labels(); changetexts();
					anim = ObjectAnimator.ofInt(MainScroll, "scrollX", 0);
					MenuButton.setBackgroundResource(R.drawable.menu_a);
				}
				anim.setDuration(300);
				anim.start();
			}
			return false;
		});

        BluetoothButtonLayout = findViewById(R.id.BluetoothButtonLayout);
		// Opening the scanner stops the background auto-reconnect: StartScanDevice keeps
		// BluetoothAnime from registering mReceiverMain again, and the receiver is removed now.
		// From API level S on, a missing BLUETOOTH_CONNECT permission or a disabled adapter shows
		// the BTStart notice instead of the scan screen; earlier levels check only the adapter.
		BluetoothButtonLayout.setOnTouchListener((v, event) -> {
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				V.StartScanDevice = true;
				if (isReceiver)
				{
					try
					{
						// Unregistering a receiver that is not registered throws, so any failure
						// here is ignored.
						unregisterReceiver(mReceiverMain);
					}
					catch (Exception e)
					{
					}
				}
				isReceiver = false;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
				{
					if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
					{
						BTStart.show();
						BTStart.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xFF007AFF);
						BTStart.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(18);
						BTStart.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(V.twR);
						BTStart.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.messagebutton_background);
						View dividerDialog = BTStart.findViewById(BTStart.getContext().getResources().getIdentifier("android:id/titleDivider", null, null));
						if (dividerDialog != null) {
							dividerDialog.setBackgroundColor(Color.TRANSPARENT);
						}
						// Without the permission this returns before MainScreen is cleared.
						return false;
					}
					else if (!BluetoothAdapter.getDefaultAdapter().isEnabled())
					{
						BTStart.show();
						BTStart.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xFF007AFF);
						BTStart.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(18);
						BTStart.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(V.twR);
						BTStart.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.messagebutton_background);
						View dividerDialog = BTStart.findViewById(BTStart.getContext().getResources().getIdentifier("android:id/titleDivider", null, null));
						if (dividerDialog != null) {
							dividerDialog.setBackgroundColor(Color.TRANSPARENT);
						}
					}
					else startActivity(ScanDeviceintent);
					MainScreen = false;
				}
				else if (!BluetoothAdapter.getDefaultAdapter().isEnabled())
				{
					BTStart.show();
					BTStart.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xFF007AFF);
					BTStart.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(18);
					BTStart.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(V.twR);
					BTStart.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.messagebutton_background);
					View dividerDialog = BTStart.findViewById(BTStart.getContext().getResources().getIdentifier("android:id/titleDivider", null, null));
					if (dividerDialog != null) {
						dividerDialog.setBackgroundColor(Color.TRANSPARENT);
					}
				}
				else startActivity(ScanDeviceintent);
				MainScreen = false;
			}
			return false;
		});

        BluetoothImage = findViewById(R.id.BluetoothImage);
        BluetoothImage.setBackgroundResource(R.drawable.bt_0);
        // Same handling as the button layout above, for touches landing on the icon itself.
        BluetoothImage.setOnTouchListener((v, event) -> {
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				V.StartScanDevice = true;
				if (isReceiver)
				{
					try
					{
						unregisterReceiver(mReceiverMain);
					}
					catch (Exception e)
					{
					}
				}
				isReceiver = false;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
				{
					if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
					{
						BTStart.show();
						BTStart.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xFF007AFF);
						BTStart.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(18);
						BTStart.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(V.twR);
						BTStart.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.messagebutton_background);
						View dividerDialog = BTStart.findViewById(BTStart.getContext().getResources().getIdentifier("android:id/titleDivider", null, null));
						if (dividerDialog != null) {
							dividerDialog.setBackgroundColor(Color.TRANSPARENT);
						}
						return false;
					}
					else if (!BluetoothAdapter.getDefaultAdapter().isEnabled())
					{
						BTStart.show();
						BTStart.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xFF007AFF);
						BTStart.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(18);
						BTStart.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(V.twR);
						BTStart.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.messagebutton_background);
						View dividerDialog = BTStart.findViewById(BTStart.getContext().getResources().getIdentifier("android:id/titleDivider", null, null));
						if (dividerDialog != null) {
							dividerDialog.setBackgroundColor(Color.TRANSPARENT);
						}
					}
					else startActivity(ScanDeviceintent);
					MainScreen = false;
				}
				else if (!BluetoothAdapter.getDefaultAdapter().isEnabled())
				{
					BTStart.show();
					BTStart.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xFF007AFF);
					BTStart.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(18);
					BTStart.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(V.twR);
					BTStart.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.messagebutton_background);
					View dividerDialog = BTStart.findViewById(BTStart.getContext().getResources().getIdentifier("android:id/titleDivider", null, null));
					if (dividerDialog != null) {
						dividerDialog.setBackgroundColor(Color.TRANSPARENT);
					}
				}
				else startActivity(ScanDeviceintent);
				MainScreen = false;
			}
			return false;
		});

        SetupWizardText = findViewById(R.id.SetupWizardText);
        SetupWizardText.setTextColor(Color.WHITE);
        SetupWizardImage = findViewById(R.id.SetupWizardImage);
        SetupWizardImage.setBackgroundResource(R.drawable.setup_wizard_c);
        SetupWizardImage.setEnabled(false);
		// Tiles share one pattern: a press highlights the tile with its _b image and yellow text
		// and claims selectedwindow, a cancel releases it, and a release restores the normal look
		// and opens the submenu only if this tile still holds selectedwindow. The setup wizard
		// opens only while V.Connected is 1 and marks the run with V.Wizard = 1.
		SetupWizardImage.setOnTouchListener((v, event) -> {
			if (DisableButtons) return false;
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				if (selectedwindow != 0) return false;
				selectedwindow = 1;
				SetupWizardImage.setBackgroundResource(R.drawable.setup_wizard_b);
				SetupWizardText.setTextColor(Color.YELLOW);
			}
			if (event.getAction() == MotionEvent.ACTION_CANCEL)
			{
				selectedwindow = 0;
				SetupWizardImage.setBackgroundResource(R.drawable.setup_wizard_a);
				SetupWizardText.setTextColor(Color.WHITE);
			}
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				SetupWizardImage.setBackgroundResource(R.drawable.setup_wizard_a);
				SetupWizardText.setTextColor(Color.WHITE);
				if (selectedwindow != 1) return false;
				selectedwindow = 0;
				if (V.Connected == 1) {V.Wizard = 1; startActivity(Wizard); MainScreen = false;}
			}
			return false;
		});

        BypassText = findViewById(R.id.BypassText);
        BypassText.setTextColor(Color.WHITE);
        BypassImage = findViewById(R.id.BypassImage);
        BypassImage.setBackgroundResource(R.drawable.bypass_c);
        BypassImage.setEnabled(false);
        BypassImage.setOnTouchListener((v, event) -> {
			if (DisableButtons) return false;
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				if (selectedwindow != 0) return false;
				selectedwindow = 2;
				BypassImage.setBackgroundResource(R.drawable.bypass_b);
				BypassText.setTextColor(Color.YELLOW);
			}
			if (event.getAction() == MotionEvent.ACTION_CANCEL)
			{
				selectedwindow = 0;
				BypassImage.setBackgroundResource(R.drawable.bypass_a);
				BypassText.setTextColor(Color.WHITE);
			}
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				BypassImage.setBackgroundResource(R.drawable.bypass_a);
				BypassText.setTextColor(Color.WHITE);
				if (selectedwindow != 2) return false;
				selectedwindow = 0;
				// Most tiles refuse to open while V.Connected is 3, when a connection attempt has
				// just begun.
				if (V.Connected != 3) {startActivity(Bypassintent); MainScreen = false;}
			}
			return false;
		});

        OpenSaveText = findViewById(R.id.OpenSaveText);
        OpenSaveText.setTextColor(Color.WHITE);
        OpenSaveImage = findViewById(R.id.OpenSaveImage);
        OpenSaveImage.setBackgroundResource(R.drawable.open_a);
        OpenSaveImage.setOnTouchListener((v, event) -> {
			if (DisableButtons) return false;
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				if (selectedwindow != 0) return false;
				selectedwindow = 3;
				OpenSaveImage.setBackgroundResource(R.drawable.open_b);
				OpenSaveText.setTextColor(Color.YELLOW);
			}
			if (event.getAction() == MotionEvent.ACTION_CANCEL)
			{
				selectedwindow = 0;
				OpenSaveImage.setBackgroundResource(R.drawable.open_a);
				OpenSaveText.setTextColor(Color.WHITE);
			}
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				OpenSaveImage.setBackgroundResource(R.drawable.open_a);
				OpenSaveText.setTextColor(Color.WHITE);
				if (selectedwindow != 3) return false;
				selectedwindow = 0;
				if (V.Connected != 3)
				{startActivity(OpenSaveintent);
				MainScreen = false;}
			}
			return false;
		});

        RPMText = findViewById(R.id.RPMText);
        RPMText.setTextColor(Color.WHITE);
        RPMImage = findViewById(R.id.RPMImage);
        RPMImage.setBackgroundResource(R.drawable.rpm_a);
        RPMImage.setOnTouchListener((v, event) -> {
			if (DisableButtons) return false;
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				if (selectedwindow != 0) return false;
				selectedwindow = 4;
				RPMImage.setBackgroundResource(R.drawable.rpm_b);
				RPMText.setTextColor(Color.YELLOW);
			}
			if (event.getAction() == MotionEvent.ACTION_CANCEL)
			{
				selectedwindow = 0;
				RPMImage.setBackgroundResource(R.drawable.rpm_a);
				RPMText.setTextColor(Color.WHITE);
			}
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				RPMImage.setBackgroundResource(R.drawable.rpm_a);
				RPMText.setTextColor(Color.WHITE);
				if (selectedwindow != 4) return false;
				selectedwindow = 0;
				if (V.Connected != 3)
				{startActivity(RPMSetupintent);
				MainScreen = false;}
			}
			return false;
		});

        SensorText = findViewById(R.id.SensorText);
        SensorText.setTextColor(Color.WHITE);
        SensorImage = findViewById(R.id.SensorImage);
        SensorImage.setBackgroundResource(R.drawable.sensor_a);
        SensorImage.setOnTouchListener((v, event) -> {
			if (DisableButtons) return false;
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				if (selectedwindow != 0) return false;
				selectedwindow = 5;
				SensorImage.setBackgroundResource(R.drawable.sensor_b);
				SensorText.setTextColor(Color.YELLOW);
			}
			if (event.getAction() == MotionEvent.ACTION_CANCEL)
			{
				selectedwindow = 0;
				SensorImage.setBackgroundResource(R.drawable.sensor_a);
				SensorText.setTextColor(Color.WHITE);
			}
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				SensorImage.setBackgroundResource(R.drawable.sensor_a);
				SensorText.setTextColor(Color.WHITE);
				if (selectedwindow != 5) return false;
				selectedwindow = 0;
				if (V.Connected != 3)
				{startActivity(SensorSetupintent);
				MainScreen = false;}
			}
			return false;
		});

        CUTText = findViewById(R.id.CUTText);
        CUTText.setTextColor(Color.WHITE);
        CUTImage = findViewById(R.id.CUTImage);
        CUTImage.setBackgroundResource(R.drawable.cot_a);
        CUTImage.setOnTouchListener((v, event) -> {
			if (DisableButtons) return false;
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				if (selectedwindow != 0) return false;
				selectedwindow = 6;
				CUTImage.setBackgroundResource(R.drawable.cot_b);
				CUTText.setTextColor(Color.YELLOW);
			}
			if (event.getAction() == MotionEvent.ACTION_CANCEL)
			{
				selectedwindow = 0;
				CUTImage.setBackgroundResource(R.drawable.cot_a);
				CUTText.setTextColor(Color.WHITE);
			}
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				CUTImage.setBackgroundResource(R.drawable.cot_a);
				CUTText.setTextColor(Color.WHITE);
				if (selectedwindow != 6) return false;
				selectedwindow = 0;
				if (V.Connected != 3)
				{startActivity(COTintent);
				MainScreen = false;}
			}
			return false;
		});

        SecurityText = findViewById(R.id.SecurityText);
        SecurityText.setTextColor(Color.WHITE);
        SecurityImage = findViewById(R.id.SecurityImage);
        SecurityImage.setBackgroundResource(R.drawable.security_c);
        SecurityImage.setEnabled(false);
        SecurityImage.setOnTouchListener((v, event) -> {
			if (DisableButtons) return false;
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				if (selectedwindow != 0) return false;
				selectedwindow = 7;
				SecurityImage.setBackgroundResource(R.drawable.security_b);
				SecurityText.setTextColor(Color.YELLOW);
			}
			if (event.getAction() == MotionEvent.ACTION_CANCEL)
			{
				selectedwindow = 0;
				SecurityImage.setBackgroundResource(R.drawable.security_a);
				SecurityText.setTextColor(Color.WHITE);
			}
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				SecurityImage.setBackgroundResource(R.drawable.security_a);
				SecurityText.setTextColor(Color.WHITE);
				if (selectedwindow != 7) return false;
				selectedwindow = 0;
				// Security opens in any connection state; only DisableButtons stops it.
				startActivity(Securityintent);
				MainScreen = false;
			}
			return false;
		});

        LanguageText = findViewById(R.id.LanguageText);
        LanguageText.setTextColor(Color.WHITE);
        LanguageImage = findViewById(R.id.LanguageImage);
        LanguageImage.setBackgroundResource(R.drawable.language_a);
        LanguageImage.setOnTouchListener((v, event) -> {
			// Language, About, FAQ and troubleshooting do not check DisableButtons, so they work
			// even while connecting.
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				if (selectedwindow != 0) return false;
				selectedwindow = 8;
				LanguageImage.setBackgroundResource(R.drawable.language_b);
				LanguageText.setTextColor(Color.YELLOW);
			}
			if (event.getAction() == MotionEvent.ACTION_CANCEL)
			{
				selectedwindow = 0;
				LanguageImage.setBackgroundResource(R.drawable.language_a);
				LanguageText.setTextColor(Color.WHITE);
			}
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				LanguageImage.setBackgroundResource(R.drawable.language_a);
				LanguageText.setTextColor(Color.WHITE);
				if (selectedwindow != 8) return false;
				selectedwindow = 0;
				startActivity(Languageintent);
				MainScreen = false;
			}
			return false;
		});

        ResetText = findViewById(R.id.ResetText);
        ResetText.setTextColor(Color.WHITE);
        ResetImage = findViewById(R.id.ResetImage);
        ResetImage.setBackgroundResource(R.drawable.reset_a);
        ResetImage.setOnTouchListener((v, event) -> {
			if (DisableButtons) return false;
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				if (selectedwindow != 0) return false;
				selectedwindow = 9;
				ResetImage.setBackgroundResource(R.drawable.reset_b);
				ResetText.setTextColor(Color.YELLOW);
			}
			if (event.getAction() == MotionEvent.ACTION_CANCEL)
			{
				selectedwindow = 0;
				ResetImage.setBackgroundResource(R.drawable.reset_a);
				ResetText.setTextColor(Color.WHITE);
			}
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				ResetImage.setBackgroundResource(R.drawable.reset_a);
				ResetText.setTextColor(Color.WHITE);
				if (selectedwindow != 9) return false;
				selectedwindow = 0;
				if (V.Connected != 3)
				{startActivity(ResetToDefaultintent);
				MainScreen = false;}
			}
			return false;
		});

        AboutText = findViewById(R.id.AboutText);
        AboutText.setTextColor(Color.WHITE);
        AboutImage = findViewById(R.id.AboutImage);
        AboutImage.setBackgroundResource(R.drawable.about_a);
        AboutImage.setOnTouchListener((v, event) -> {
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				if (selectedwindow != 0) return false;
				selectedwindow = 10;
				AboutImage.setBackgroundResource(R.drawable.about_b);
				AboutText.setTextColor(Color.YELLOW);
			}
			if (event.getAction() == MotionEvent.ACTION_CANCEL)
			{
				selectedwindow = 0;
				AboutImage.setBackgroundResource(R.drawable.about_a);
				AboutText.setTextColor(Color.WHITE);
			}
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				AboutImage.setBackgroundResource(R.drawable.about_a);
				AboutText.setTextColor(Color.WHITE);
				if (selectedwindow != 10) return false;
				selectedwindow = 0;
				startActivity(Aboutintent);
				MainScreen = false;
			}
			return false;
		});

		FAQText = findViewById(R.id.FAQText);
		FAQText.setTextColor(Color.WHITE);
		FAQImage = findViewById(R.id.FAQImage);
		FAQImage.setBackgroundResource(R.drawable.help_a);
		FAQImage.setOnTouchListener((v, event) -> {
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				if (selectedwindow != 0) return false;
				selectedwindow = 11;
				FAQImage.setBackgroundResource(R.drawable.help_b);
				FAQText.setTextColor(Color.YELLOW);
			}
			if (event.getAction() == MotionEvent.ACTION_CANCEL)
			{
				selectedwindow = 0;
				FAQImage.setBackgroundResource(R.drawable.help_a);
				FAQText.setTextColor(Color.WHITE);
			}
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				FAQImage.setBackgroundResource(R.drawable.help_a);
				FAQText.setTextColor(Color.WHITE);
				if (selectedwindow != 11) return false;
				selectedwindow = 0;
				// FAQ and troubleshooting open the link held in a string resource in the default
				// viewer.
				String url = V.GetString("T0221");
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				startActivity(intent);
				MainScreen = false;
			}
			return false;
		});

		TroubleText = findViewById(R.id.TroubleText);
		TroubleText.setTextColor(Color.WHITE);
		TroubleImage = findViewById(R.id.TroubleImage);
		TroubleImage.setBackgroundResource(R.drawable.troubleshoot_a);
		TroubleImage.setOnTouchListener((v, event) -> {
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				if (selectedwindow != 0) return false;
				selectedwindow = 12;
				TroubleImage.setBackgroundResource(R.drawable.troubleshoot_b);
				TroubleText.setTextColor(Color.YELLOW);
			}
			if (event.getAction() == MotionEvent.ACTION_CANCEL)
			{
				selectedwindow = 0;
				TroubleImage.setBackgroundResource(R.drawable.troubleshoot_a);
				TroubleText.setTextColor(Color.WHITE);
			}
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				TroubleImage.setBackgroundResource(R.drawable.troubleshoot_a);
				TroubleText.setTextColor(Color.WHITE);
				if (selectedwindow != 12) return false;
				selectedwindow = 0;
				String url = V.GetString("T0222");
				Intent intent1 = new Intent(Intent.ACTION_VIEW);
				intent1.setData(Uri.parse(url));
				startActivity(intent1);
				MainScreen = false;
			}
			return false;
		});

        // The last-RPM dialog is built once here and kept hidden; a long press on the LRPM row
        // shows it, and only with custom firmware.
        StartLRPDialog = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
        TextView StartLRPTitle = new TextView(MainView.this);
        StartLRPTitle.setText(V.GetString("T0404"));
        StartLRPTitle.setPadding(0, 30, 0, 20);
        StartLRPTitle.setGravity(Gravity.CENTER);
        StartLRPTitle.setTextColor(Color.BLACK);
        StartLRPTitle.setTextSize(18);
		StartLRPTitle.setTypeface(V.twB);
		StartLRPDialog.setCustomTitle(StartLRPTitle);
		StartLRPDialog.setMessage(V.GetString("T1512"));
		StartLRPDialog.setCancelable(true);
        LinearLayout layout = new LinearLayout(MainView.this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // The entry field is 400 px wide inside the dialog.
        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(400,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        l.setMargins(0, 0, 0, 0);
        textBox = new EditText(MainView.this);
        textBox.setGravity(Gravity.CENTER);
        textBox.setTypeface(V.twR);
        textBox.setInputType(InputType.TYPE_CLASS_NUMBER);
        textBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(final CharSequence s, final int start,
                                      final int before, final int count) {

            }

            @Override
            public void beforeTextChanged(final CharSequence s,
                                          final int start, final int count, final int after) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                // OK needs at least two digits and a value strictly between MinRPM + 1000 and
                // 20000; e.g. with MinRPM 3000, 4001 to 19999 pass.
                if (textBox.length()>1)
                {
					// A number too long for an int counts as out of range.
					int m = 0;
					try { m = Integer.parseInt(textBox.getText().toString()); } catch (NumberFormatException ignored) { }
					if (m > V.MinRPM + 1000 && m < 20000)
					{
						PosBtn.setEnabled(true);
						dialogLRPStart.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xFF007AFF);
					}
					else
					{
						PosBtn.setEnabled(false);
						dialogLRPStart.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xFF787878);
					}
				}
                else
                {
					PosBtn.setEnabled(false);
					dialogLRPStart.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xFF787878);
				}
            }
        });
        layout.addView(textBox, l);
		StartLRPDialog.setView(layout);
		StartLRPDialog.setPositiveButton(V.GetString("T0214"), (dialog, which) -> {
			// The entry is rounded to the nearest 50 by adding 25 and truncating: 12374 gives
			// 12350, 12375 gives 12400. WantData 4 then queues an upload, which CheckWant sends
			// only if CalcUpload finds the frame changed.
			V.MaxRPM = Integer.parseInt(textBox.getText().toString());
			V.MaxRPM += 25;
			V.MaxRPM /= 50;
			V.MaxRPM *= 50;
			MainLastRPM.setText(""+V.MaxRPM);
			V.WantData = 4;
			dialog.cancel();
		});
		StartLRPDialog.setNegativeButton(V.GetString("T0904"), (dialog, id) -> dialog.cancel());
		dialogLRPStart = StartLRPDialog.create();
		dialogLRPStart.hide();

        LRPM = findViewById(R.id.LRPM);
        LRPM.setOnLongClickListener(v -> {
            if (CustomFirmware) {
                dialogLRPStart.show();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    dialogLRPStart.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                View dividerDialog = dialogLRPStart.findViewById(
                        dialogLRPStart.getContext().getResources().
                                getIdentifier("android:id/titleDivider", null, null)
                );
                if (dividerDialog != null) {
                    dividerDialog.setBackgroundColor(Color.TRANSPARENT);
                }
                dialogLRPStart.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xFF787878);
                dialogLRPStart.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(18);
                dialogLRPStart.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(V.twR);
                dialogLRPStart.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.messagebutton_background);
                dialogLRPStart.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(0xFF007AFF);
                dialogLRPStart.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(18);
                dialogLRPStart.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(V.twR);
                dialogLRPStart.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.messagebutton_background);
                // PosBtn must point at this dialog's button before the text is cleared, because
                // clearing fires the watcher, which disables PosBtn.
                PosBtn = dialogLRPStart.getButton(AlertDialog.BUTTON_POSITIVE);
                PosBtn.setEnabled(false);

                textBox.requestFocus();
                textBox.setText("");
                // The current MaxRPM shows as the hint, since the box starts empty.
                textBox.setHint(""+V.MaxRPM);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    dialogLRPStart.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                TextView message = dialogLRPStart.findViewById(android.R.id.message);
                if (message != null) {
                    message.setGravity(Gravity.CENTER);
                    message.setTextSize(16);
                    message.setTypeface(V.twR);
                }
            }
            return false;
        });



        // The output-time dialog follows the same pattern, shown by a long press on the second
        // custom panel.
        StartOTDialog = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
        TextView StartOTTitle = new TextView(MainView.this);
        StartOTTitle.setText("OUTPUT SETUP");
        StartOTTitle.setPadding(0, 30, 0, 20);
        StartOTTitle.setGravity(Gravity.CENTER);
        StartOTTitle.setTextColor(Color.BLACK);
        StartOTTitle.setTextSize(18);
        StartOTTitle.setTypeface(V.twB);
        StartOTDialog.setCustomTitle(StartOTTitle);
        StartOTDialog.setMessage("Setting the OUTPUT TIME");
        StartOTDialog.setCancelable(true);
        LinearLayout layoutOT = new LinearLayout(MainView.this);
        layoutOT.setOrientation(LinearLayout.VERTICAL);
        layoutOT.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lOT = new LinearLayout.LayoutParams(400,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lOT.setMargins(0, 0, 0, 0);
        textBoxOT = new EditText(MainView.this);
        textBoxOT.setGravity(Gravity.CENTER);
        textBoxOT.setTypeface(V.twR);
        textBoxOT.setInputType(InputType.TYPE_CLASS_NUMBER);
        textBoxOT.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(final CharSequence s, final int start,
                                      final int before, final int count) {

            }

            @Override
            public void beforeTextChanged(final CharSequence s,
                                          final int start, final int count, final int after) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                if (textBoxOT.length()>0)
                {
                    // Accepts 0..500 inclusive. A number too long for an int counts as out of
                    // range.
                    int m = -1;
                    try { m = Integer.parseInt(textBoxOT.getText().toString()); } catch (NumberFormatException ignored) { }
                    if (m <= 500 && m >= 0)
                    {
                        PosBtn.setEnabled(true);
                        dialogOTStart.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xFF007AFF);
                    }
                    else
                    {
                        PosBtn.setEnabled(false);
                        dialogOTStart.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xFF787878);
                    }
                }
                else
                {
                    PosBtn.setEnabled(false);
                    dialogOTStart.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xFF787878);
                }
            }
        });
        layoutOT.addView(textBoxOT, lOT);
        StartOTDialog.setView(layoutOT);
        StartOTDialog.setPositiveButton(V.GetString("T0214"), (dialog, which) -> {
			// Rounded to the nearest 10: 154 gives 150, 155 gives 160. Entries 0 to 4 end at 0,
			// shown as Disabled, and 495 to 500 end at 500, shown as Unlimited.
			V.OT = Integer.parseInt(textBoxOT.getText().toString());
			V.OT += 5;
			V.OT /= 10;
			V.OT *= 10;
			if (V.OT == 0) iVCustom3.setText("Disabled");
			else
			if (V.OT == 500) iVCustom3.setText("Unlimited");
			else
			iVCustom3.setText(V.OT+" "+V.GetString("T0213"));
			// V.OT is sent in tenths as byte 23 of the upload frame.
			V.WantData = 4;
			dialog.cancel();
		});
        StartOTDialog.setNegativeButton(V.GetString("T0904"), (dialog, id) -> dialog.cancel());
        dialogOTStart = StartOTDialog.create();
        dialogOTStart.hide();

        // The panel is made visible by CheckInData once custom firmware is detected.
        customPanelTwo.setOnLongClickListener(v -> {
			if (CustomFirmware) {
				dialogOTStart.show();

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					dialogOTStart.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

				View dividerDialog = dialogOTStart.findViewById(
						dialogOTStart.getContext().getResources().
								getIdentifier("android:id/titleDivider", null, null)
				);
				if (dividerDialog != null) {
					dividerDialog.setBackgroundColor(Color.TRANSPARENT);
				}
				dialogOTStart.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xFF787878);
				dialogOTStart.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(18);
				dialogOTStart.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(V.twR);
				dialogOTStart.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.messagebutton_background);
				dialogOTStart.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(0xFF007AFF);
				dialogOTStart.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(18);
				dialogOTStart.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(V.twR);
				dialogOTStart.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.messagebutton_background);
				PosBtn = dialogOTStart.getButton(AlertDialog.BUTTON_POSITIVE);
				PosBtn.setEnabled(false);

				textBoxOT.requestFocus();
				textBoxOT.setText("");
				textBoxOT.setHint("0 - 500");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					dialogOTStart.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				TextView message = dialogOTStart.findViewById(android.R.id.message);
				if (message != null) {
					message.setGravity(Gravity.CENTER);
					message.setTextSize(16);
					message.setTypeface(V.twR);
				}
			}
			return false;
		});
        // The app version comes from the package info read in onCreate.
        MainAppVer = findViewById(R.id.MainAppVer);
        MainAppVer.setTextColor(getResources().getColorStateList(R.color.Yellow));
        MainAppVer.setText(V.AppVer);

        // Each page is made exactly one screen wide so the two scroll positions, 0 and width, line
        // up with the pages.
        LeftWindow.setVisibility(View.VISIBLE);
        LeftWindow.getLayoutParams().width = width;
        LeftWindow.requestLayout();
        RightWindow.setVisibility(View.VISIBLE);
        RightWindow.getLayoutParams().width = width;
        RightWindow.requestLayout();
    }

    /**
     * Looks up the value views again and resets their colour, attaches the hidden upgrade trigger,
     * and rebuilds the start dialog when onPause has dropped it. It is called on start, on returns
     * to page 0 and on redraw requests.
     */
    private void labels() {
        MainSensorValue = findViewById(R.id.MainSensorValue);
        MainSensorValue.setTextColor(getResources().getColorStateList(R.color.Yellow));
        MainEngineSpeed = findViewById(R.id.MainEngineSpeed);
        MainEngineSpeed.setTextColor(getResources().getColorStateList(R.color.Yellow));
        MainMACAddress = findViewById(R.id.MainMACAddress);
        MainMACAddress.setTextColor(getResources().getColorStateList(R.color.Yellow));
        MainBypassMode = findViewById(R.id.MainBypassMode);
        MainBypassMode.setTextColor(getResources().getColorStateList(R.color.Yellow));
        MainPPR = findViewById(R.id.MainPPR);
        MainPPR.setTextColor(getResources().getColorStateList(R.color.Yellow));
        MainFirstRPM = findViewById(R.id.MainFirstRPM);
        MainFirstRPM.setTextColor(getResources().getColorStateList(R.color.Yellow));
        MainLastRPM = findViewById(R.id.MainLastRPM);
        MainLastRPM.setTextColor(getResources().getColorStateList(R.color.Yellow));
		iVCustom3 = findViewById(R.id.iVCustom3);
		iVCustom3.setTextColor(getResources().getColorStateList(R.color.Yellow));
        MainSensorType = findViewById(R.id.MainSensorType);
        MainSensorType.setTextColor(getResources().getColorStateList(R.color.Yellow));
        MainSensorThreshold = findViewById(R.id.MainSensorThreshold);
        MainSensorThreshold.setTextColor(getResources().getColorStateList(R.color.Yellow));
        MainCOD = findViewById(R.id.MainCOD);
        MainCOD.setTextColor(getResources().getColorStateList(R.color.Yellow));
        MainCOTs = findViewById(R.id.MainCOTs);
        MainCOTs.setTextColor(getResources().getColorStateList(R.color.Yellow));
        MainSecurity = findViewById(R.id.MainSecurity);
        MainSecurity.setTextColor(getResources().getColorStateList(R.color.Yellow));
        MainHWID = findViewById(R.id.MainHWID);
        MainHWID.setTextColor(getResources().getColorStateList(R.color.Yellow));
        // Hidden upgrade trigger, active only with EnableInternalUpgrade set and a link up. It
        // sends the four bytes 01 19 81 86 twice, 200 ms apart, arms WantUpgrade and a reconnect
        // to the same address, and closes the link; the next tick opens the progress screen. The
        // sleeps here and in CloseConnect hold the UI thread for about 0.6 s.
        MainHWID.setOnLongClickListener(v -> {
			if (EnableInternalUpgrade && V.Connected == 1)
			{
				NowUpgrade = true;
				SendData[0] = 0x01;
				SendData[1] = 0x19;
				SendData[2] = (byte)0x81;
				SendData[3] = (byte)0x86;
				try
				{
					mConnectedThread.write(SendData, 4);
				}
				catch (NullPointerException ignore)
				{
				}
				SystemClock.sleep(200);
				SendData[0] = 0x01;
				SendData[1] = 0x19;
				SendData[2] = (byte)0x81;
				SendData[3] = (byte)0x86;
				mConnectedThread.write(SendData, 4);
				SystemClock.sleep(200);
				V.WantUpgrade = true;
				V.ReConnectaddress = V.address;
				V.DelayWantReconnect = 20;
				V.WantData = 6;
				isShowDialog = false;
				mConnectedThread.CloseConnect();
			}
			return false;
		});

		// dialogStart is null on the first call and after each onPause, so the dialog is built
		// again with current strings.
		if (dialogStart == null) {
			StartDialog = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
			TextView SdialogTitle = new TextView(this);
			SdialogTitle.setText(V.GetString("T0223"));
			SdialogTitle.setPadding(0, 30, 0, 10);
			SdialogTitle.setGravity(Gravity.CENTER);
			SdialogTitle.setTextColor(Color.BLACK);
			SdialogTitle.setTextSize(18);
			SdialogTitle.setTypeface(V.twB);
			StartDialog.setCustomTitle(SdialogTitle);
			StartDialog.setCancelable(true);
			StartDialog.setMessage(V.GetString("T0224"));
			// The start dialog's scan button runs the same checks as the Bluetooth button before
			// opening the scanner.
			StartDialog.setPositiveButton(V.GetString("T0218"), (dialog, id) -> {
				V.StartScanDevice = true;
				if (isReceiver) {
					try {
						unregisterReceiver(mReceiverMain);
					} catch (Exception ignored) {
					}
				}
				isReceiver = false;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					if (ActivityCompat.checkSelfPermission(MainView.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
						BTStart.show();
						BTStart.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xFF007AFF);
						BTStart.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(18);
						BTStart.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(V.twR);
						BTStart.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.messagebutton_background);
						View dividerDialog = BTStart.findViewById(BTStart.getContext().getResources().getIdentifier("android:id/titleDivider", null, null));
						if (dividerDialog != null) {
							dividerDialog.setBackgroundColor(Color.TRANSPARENT);
						}
						MainScreen = false;
					}
					else
					if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
						BTStart.show();
						BTStart.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xFF007AFF);
						BTStart.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(18);
						BTStart.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(V.twR);
						BTStart.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.messagebutton_background);
						View dividerDialog = BTStart.findViewById(BTStart.getContext().getResources().getIdentifier("android:id/titleDivider", null, null));
						if (dividerDialog != null) {
							dividerDialog.setBackgroundColor(Color.TRANSPARENT);
						}
					}
					else
						startActivity(ScanDeviceintent);
					MainScreen = false;

				}
				else
				if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
					BTStart.show();
					BTStart.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xFF007AFF);
					BTStart.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(18);
					BTStart.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(V.twR);
					BTStart.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.messagebutton_background);
					View dividerDialog = BTStart.findViewById(BTStart.getContext().getResources().getIdentifier("android:id/titleDivider", null, null));
					if (dividerDialog != null) {
						dividerDialog.setBackgroundColor(Color.TRANSPARENT);
					}
				}
				else
					startActivity(ScanDeviceintent);
				MainScreen = false;
				dialog.cancel();
			});
			StartDialog.setNegativeButton(V.GetString("T0217"), (dialog, id) -> dialog.cancel());
			dialogStart = StartDialog.create();
			dialogStart.hide();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			dialogStart.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

		// The header texts get fixed sizes, outside the font fitting.
		Style(R.id.tv1, V.GetString("D001"), 24, true, 0);
        Style(R.id.textView3, V.GetString("D002"), 16, true, 0);
    }

    private HorizontalScrollView MainScroll;
    ImageButton  MenuButton;
    private float Move,LastPos,LastPos2;
    private int Moving;
    private int MaxChk;
    private int Page;
    public static int TryGetPin = 0;
    public static int LastConnected = 10;

	private int StartCnt;

	public static String DeviceAddress = "";
	public static String action = "";
	public static BluetoothDevice device = null;

	/**
	 * The hardware menu key toggles the page like the menu button; other keys go to the default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			ObjectAnimator anim;
			if (Page == 0) {
				Page = 1;
				anim = ObjectAnimator.ofInt(MainScroll, "scrollX", width);
				MenuButton.setBackgroundResource(R.drawable.menu_b);
			}
			else
			{
				Page = 0;
				labels(); changetexts();
				anim = ObjectAnimator.ofInt(MainScroll, "scrollX", 0);
				MenuButton.setBackgroundResource(R.drawable.menu_a);
			}
			anim.setDuration(300);
			anim.start();

			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Tile captions, all at the shared sizes value, so one size applies to every tile.
	 */
	public void tileLabels() {
        Style(R.id.SetupWizardText, V.GetString("T0401"), sizes, false, 0);
        Style(R.id.BypassText, V.GetString("T0402"), sizes, false, 0);
        Style(R.id.OpenSaveText, V.GetString("T0403"), sizes, false, 0);
        Style(R.id.RPMText, V.GetString("T0404"), sizes, false, 0);
        Style(R.id.SensorText, V.GetString("T0405"), sizes, false, 0);
        Style(R.id.CUTText, V.GetString("T0406"), sizes, false, 0);
        Style(R.id.SecurityText, V.GetString("T0407"), sizes, false, 0);
        Style(R.id.LanguageText, V.GetString("T0408"), sizes, false, 0);
        Style(R.id.ResetText, V.GetString("T0409"), sizes, false, 0);
        Style(R.id.AboutText, V.GetString("T0410"), sizes, false, 0);
		Style(R.id.FAQText, V.GetString("T0411"), sizes, false, 0);
		Style(R.id.TroubleText, V.GetString("T0412"), sizes, false, 0);
	}

    /**
     * Empty texts keep each label's current text, so only the size and bold face change; the
     * measurement then covers just the appended '-', and the MainSensorType sample text mostly
     * decides when fitting stops.
     */
    public void valueLabels() {
        Style(R.id.MainMACAddress,"" , sizes, true, 0);
        Style(R.id.MainSensorValue, "", sizes, true, 0);
        Style(R.id.MainEngineSpeed, "", sizes, true, 0);
        Style(R.id.MainMACAddress, "", sizes, true, 0);
        Style(R.id.MainBypassMode, "", sizes, true, 0);
        Style(R.id.MainPPR, "", sizes, true, 0);
        Style(R.id.MainFirstRPM, "", sizes, true, 0);
        Style(R.id.MainLastRPM, "", sizes, true, 0);
        Style(R.id.MainSensorType, V.GetString("T0210") + " (" + V.GetString("T0208") + "+)", sizes, true, 0);
        Style(R.id.MainSensorThreshold, "", sizes, true, 0);
        Style(R.id.MainCOD, "", sizes, true, 0);
        Style(R.id.MainCOTs, "", sizes, true, 0);
        Style(R.id.MainSecurity, "", sizes, true, 0);
        Style(R.id.MainHWID, "", sizes, true, 0);
        Style(R.id.MainAppVer, "", sizes, true, 0);
        Style(R.id.iVCustom3, "", sizes, true, 0);
    }
    /**
     * Row captions of the value table, also at the shared sizes value.
     */
    public void captionLabels() {
        Style(R.id.textView2, V.GetString("T0301"), sizes, false, 0);
        Style(R.id.textView6, V.GetString("T0302"), sizes, false, 0);
        Style(R.id.textView8, V.GetString("T0303"), sizes, false, 0);
        Style(R.id.textView24, V.GetString("T0304"), sizes, false, 0);
        Style(R.id.textView10, V.GetString("T0305"), sizes, false, 0);
        Style(R.id.textView26, V.GetString("T0306"), sizes, false, 0);
        Style(R.id.textView12, V.GetString("T0307"), sizes, false, 0);
        Style(R.id.textView28, V.GetString("T0308"), sizes, false, 0);
        Style(R.id.textView14, V.GetString("T0309"), sizes, false, 0);
        Style(R.id.textView30, V.GetString("T0310"), sizes, false, 0);
        Style(R.id.textView16, V.GetString("T0311"), sizes, false, 0);
        Style(R.id.textView18, V.GetString("T0312"), sizes, false, 0);
        Style(R.id.textView20, V.GetString("T0313"), sizes, false, 0);
        Style(R.id.textView22, V.GetString("T0314"), sizes, false, 0);
        Style(R.id.iVCustom2, "Output time:", sizes, false, 0);
    }

    /**
     * Sets the text only if it is non-empty and the size only if it is nonzero. A nonzero negtext
     * shifts the label up by that many pixels. TooHigh is only ever set here, never cleared, so
     * callers clear it before each fitting pass.
     */
    public void Style(int ID, String text, float fsize, boolean B, int negtext) {
        TextView tw = findViewById(ID);
        if (text.length() != 0) tw.setText(text);
        if (fsize != 0) tw.setTextSize(fsize);
        if (B) tw.setTypeface(V.twB); else tw.setTypeface(V.twR);
        if (negtext != 0) {

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, negtext*-1, 0, negtext-1);
            tw.setLayoutParams(lp);
            tw.invalidate();
        }
        // Measures the text plus one '-', a margin of one character, against the view's current
        // laid-out width and height.
        Paint paint = tw.getPaint();
        Rect bounds = new Rect();
        paint.getTextBounds(text + "-", 0, text.length() + 1, bounds);
        if (tw.getWidth()<bounds.width() || tw.getHeight()<bounds.height()) TooHigh = true;
    }

    /**
     * Font fitting runs here because views have real sizes only after layout, and the first focus
     * gain comes after it; ChangeSize limits it to once per onCreate.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (V.ChangeSize) {
            V.ChangeSize = false;
            // Grow each label group's font size until a text no longer fits.
            TooHigh = false;
            // tileLabels ends up one size below the first size that overflowed. If none overflow,
            // the last size tried (23) minus one gives 22.
            for (int f = 8; f < 24; f++) {
                sizes = f;
                tileLabels();
                if (TooHigh) break;
            }
            sizes--;
            tileLabels();
            TooHigh = false;
            int size3;
            for (size3 = 16; size3 < 50; size3++) {
                sizes = size3;
                captionLabels();
                if (TooHigh) break;
            }
            if (size3 >= 50) size3 = 49;
            TooHigh = false;
            int size2;
            for (size2 = 16; size2 < 60; size2++) {
                sizes = size2;
                valueLabels();
                if (TooHigh) break;
            }
            if (size2 >= 60) size2 = 59;
            // size3 and size2 are the first sizes that overflowed, capped at 49 and 59. The
            // smaller one times 0.95 sets valueLabels, and that result times 0.95 sets
            // captionLabels. E.g. 30 and 40 give 28, then 26.
            sizes = (int) (Math.min(size3, size2) * 0.95);
            valueLabels();
            sizes = (int) (sizes * 0.95);
            captionLabels();
            changetexts();
            V.Width = MainMACAddress.getMeasuredWidth() - 20;
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Background auto-reconnect, active only while disconnected with AutoReconnect set. A bonded
     * device matching the last address starts a connection with 200 ticks (about 20 s) of retries.
     * When discovery finishes it is started again, so scanning continues for as long as the
     * receiver is registered.
     */
    public final BroadcastReceiver mReceiverMain = new BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        @Override
        public void onReceive(Context context, Intent intent) {
			if (V.Connected == 0 && AutoReconnect) {
				action = intent.getAction();

				if (BluetoothDevice.ACTION_FOUND.equals(action)) {
					device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					if (device == null) return;

					DeviceAddress = device.getAddress();
					if (DeviceAddress == null || DeviceAddress.isEmpty()) return;

					// From API level S on, reading the bond state needs BLUETOOTH_CONNECT, so
					// without it the device is skipped.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(MainView.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
						return;
					if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
						if (DeviceAddress.equalsIgnoreCase(V.Lastaddress))
						{
							// Connected 3 marks the attempt as started, which stops further
							// matches here and makes BluetoothAnime remove this receiver on its
							// next tick; WantConnecting has it open the progress screen, and the
							// start and PIN dialogs are hidden.
							V.Connected = 3;
							V.WantConnecting = true;
							V.TryConnectTime = 200;
							minimumAlertTime = 1;
							V.ConnectedDevice = V.LastConnectedDevice;
							V.address = V.Lastaddress;
							V.CloseProgressDialog = true;
							if (dialogStart != null) dialogStart.hide();
							if (dialogPIN != null) dialogPIN.hide();
							mConnectThread = new ConnectThread(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(DeviceAddress));
							mConnectThread.start();
						}
					}
				}

				if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
					BluetoothAdapter.getDefaultAdapter().startDiscovery();
				}
			}
        }
    };

    /**
     * The Timer thread may not touch views, so the tick body is posted to the UI thread.
     */
    private void timerMethod()
    {
        this.runOnUiThread(timerTick);
    }

    /**
     * Factory values; onCreate loads them when KillTable[0] is still 0, and the tick loads them on
     * WantReset before an upload.
     */
    public void LoadDefaults()
    {
        V.KillTable[0] = 85;
        V.KillTable[1] = 85;
        V.KillTable[2] = 85;
        V.KillTable[3] = 80;
        V.KillTable[4] = 80;
        V.KillTable[5] = 80;
        V.KillTable[6] = 75;
        V.KillTable[7] = 75;
        V.KillTable[8] = 70;
        V.KillAll = 85;
        V.manual = 0;
        V.Thr = 3;
        V.PPR = 0;
        V.COD = 15;
        V.OT = 150;
        V.MinRPM = 3000;
        V.MaxRPM = 15000;
        V.Bypass = 0;
        V.SwitchType = 0;
        V.ChangedFilterType = 1;
        V.Polarity = 130;
    }

    /**
     * Fills every value label from V. Fields that come from a live module show the D003 text
     * unless V.Connected is 1, while stored settings such as the RPM limits show in any state.
     */
    public void changetexts()
    {
		// Removing 98:20:80 changes the string only when the address contains it, which sets
		// V.iQSE2; the flag is not cleared here.
		if (!V.address.replace("98:20:80", "").equalsIgnoreCase(V.address))
			V.iQSE2 = true;

        if (V.Connected == 1) {
			MainSensorValue.setText(V.MaxThr + " " + V.GetString("D004"));
        } else {
			MainSensorValue.setText(V.GetString("D003") + " " + V.GetString("D004"));
		}

        if (V.Connected == 1) {
			MainEngineSpeed.setText(V.CurrRPM + " " + V.GetString("T0204"));
        } else {
			MainEngineSpeed.setText(V.GetString("D003") + " " + V.GetString("T0204"));
		}

        if (V.MACAddress.length() == 0) {
			MainMACAddress.setText(V.GetString("D003"));
		} else {
			MainMACAddress.setText(V.MACAddress);
		}

        if (V.Connected != 1) {
			MainBypassMode.setText(V.GetString("D003"));
			MainHWID.setText(V.GetString("D003"));
			MainSecurity.setText(V.GetString("D003"));
		} else {
			if (V.DN.length() == 0) {
				MainHWID.setText(V.GetString("D003"));
			} else {
				MainHWID.setText(V.DN);
			}
			String stmp;
			if (V.Bypass == 0) {
				stmp = V.GetString("T0207");
			} else {
				stmp = V.GetString("T0206");
			}
			MainBypassMode.setText(stmp);
			if (V.Security == 0)
				stmp = V.GetString("T0207");
			else
				stmp = V.GetString("T0206");
			MainSecurity.setText(stmp);
		}
        // A stored PPR of 0 is displayed as 0.5.
        if (V.PPR == 0) {
			MainPPR.setText("0.5");
		} else {
			MainPPR.setText("" + V.PPR);
		}
		MainFirstRPM.setText("" + V.MinRPM);
        MainLastRPM.setText("" + V.MaxRPM);
        String stmpA="",stmpB="";
		// Square brackets mark filter type 2 and parentheses any other. Polarity 0, 129 and 130
		// select T0209, 1 selects T0208 with '+', and 2 selects T0208 alone; other values leave
		// the text as it was.
		if (V.SwitchType == 0) {
			if (V.ChangedFilterType == 2) {
				stmpA = " ["; stmpB = "]";
			} else {
				stmpA = " ("; stmpB = ")";
			}
			if (V.Polarity == 0 || V.Polarity == 129 || V.Polarity == 130) {
				MainSensorType.setText(V.GetString("T0210") + stmpA + V.GetString("T0209") + stmpB);
			}
			if (V.Polarity == 1) {
				MainSensorType.setText(V.GetString("T0210") + stmpA + V.GetString("T0208") + "+" + stmpB);
			}
			if (V.Polarity == 2) {
				MainSensorType.setText(V.GetString("T0210") + stmpA + V.GetString("T0208") + stmpB);
			}
		} else if (V.SwitchType == 1) {
			MainSensorType.setText(V.GetString("T0211"));
		} else if (V.SwitchType == 2) {
			MainSensorType.setText(V.GetString("T0212"));
		}

		if (V.SwitchType != 0) {
			MainSensorThreshold.setText(V.GetString("D003"));
		} else {
			// Thr is shown as Thr * 10 + 10, e.g. 3 gives 40; the same figure is the colouring
			// threshold in CheckInData.
			MainSensorThreshold.setText(((V.Thr * 10) + 10) + " " + V.GetString("D004"));
		}
		MainCOD.setText(V.COD + " " + V.GetString("T0213"));
		if (V.OT == 0) iVCustom3.setText("Disabled");
		else
			if (V.OT == 500) iVCustom3.setText("Unlimited");
			else
				iVCustom3.setText(V.OT+" "+V.GetString("T0213"));
		// manual 0 means one value for all nine points, KillAll; otherwise the first and last
		// table entries are shown as a range.
		if (V.manual == 0)
			MainCOTs.setText(V.KillAll + " " + V.GetString("T0213") + " " + V.GetString("T0316"));
		else
			MainCOTs.setText(V.KillTable[0] + " - " + V.KillTable[8] + " " + V.GetString("T0213") + " " + V.GetString("T0315"));

    }

    /**
     * Static fields survive while the process lives, so the flags the tick depends on are reset
     * here before the UI and the timer start.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate for it to apply.
        setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_view);
        V.Security = 0;
        sizes = 20;
        V.ReConnectaddress = "";
        V.ReConnectDevice = "";

        V.StartUpgrade = 0;
        V.RunUpgrade = false;
        SlowSend = 0;
		isShowDialog = false;
		MainScreen = true;
		V.FinishUpgrade = 0;
		V.ChangeSize = true;
		V.Wizard = 0;
		QSSError = 0;
        isScreenOn = false;
        V.CloseProgressDialog = false;
        isReceiver = false;
		V.StartScanDevice = false;
		AutoReconnect = true;
		PackageInfo pInfo;

		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
			pInfo = null;
		}

		BTPermission = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			if (ActivityCompat.checkSelfPermission(MainView.this, Manifest.permission.BLUETOOTH_SCAN)!= PackageManager.PERMISSION_GRANTED) BTPermission = false;

		V.AppVer = pInfo.versionName;
		// KillTable[0] still at 0 means no values have been loaded yet, so the factory values are
		// used.
		if (V.KillTable[0] == 0) LoadDefaults();
		buttons();
		labels();
		changetexts();
		// BTStart is the notice shown when Bluetooth is off or its permission is missing; it is
		// built once and shown by the scan entry points.
		BTDialog = new AlertDialog.Builder(
				this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
		TextView title = new TextView(this);
		title.setText(V.GetString("T0233"));
		title.setPadding(0, 30, 0, 10);
		title.setGravity(Gravity.CENTER);
		title.setTextColor(Color.BLACK);
		title.setTextSize(18);
		title.setTypeface(V.twB);
		BTDialog.setCustomTitle(title);
		BTDialog.setCancelable(true);
		// Add the buttons
		BTDialog.setPositiveButton(V.GetString("T0214"), (dialog, id) -> BTStart.cancel());
		BTStart = BTDialog.create();
		BTStart.hide();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		BTStart.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// Starts the 100 ms tick. The timer thread only posts timerTick to the UI thread.
		if (MainTimer == null) {
			MainTimer = new Timer("Main Timer");
			MainTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					timerMethod();
				}
			}, 0, 100);
			V.ChangedFilterType = 1;
		}

		// Auto-connect at launch goes only to a saved 17-character address containing 98:20; any
		// other saved address clears the current address fields. The attempt is made on a new
		// thread because the ConnectThread constructor sleeps 500 ms.
		if (V.Lastaddress.length() == 17) {
			if (!V.Lastaddress.replace("98:20", "").equalsIgnoreCase(V.Lastaddress))
			{
				// Connected 3 is set before the thread starts, so mReceiverMain does not start a
				// second attempt.
				V.Connected = 3;

				Runnable runnable = new Runnable() {
					@Override
					public void run() {

						mConnectThread = new ConnectThread(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(V.Lastaddress));
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
							while (ActivityCompat.checkSelfPermission(MainView.this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
							}
						mConnectThread.start();
					}
				};

				new Thread(runnable).start();
			} else {
				V.address = "";
				V.ConnectedDevice = "";
			}
		}
	}

    @Override
    public void onPause() {
        // The assignment to null runs on every pause whatever the if found, so the labels call in
        // onStart builds a fresh start dialog.
        if (dialogStart != null) dialogStart.hide();
				dialogStart = null;
        super.onPause();
    }

	@Override
    public void onStart() {
		labels();
		// Re-arms the start dialog 20 ticks after the screen becomes visible.
		StartCnt = 20;
        super.onStart();
    }

    @Override
    synchronized public void onResume() {
        MainScreen = true;
        super.onResume();
    }

    /**
     * Teardown order: the timer stops first so no tick touches the link while it closes, then the
     * link, the receiver, the saved settings and the shared variables go.
     */
    @Override
    public void finish() {
        V.Startcounter = 1000;
        if (MainTimer != null) {
            MainTimer.cancel();
            MainTimer.purge();
            MainTimer = null;
        }
        if (V.Connected == 1) mConnectedThread.CloseConnect();
        if (isReceiver) {
            try { unregisterReceiver(mReceiverMain); } catch (Exception ignored) { }
            isReceiver = false;
        }
        SaveSettings();
        V.ClearVars();
        super.finish();
    }

    /**
     * Writes a 128-byte settings record to Settings_2.dat: kill table at 20 to 28, a fixed 100 at
     * 29, Thr, PPR, COD, Bypass and SwitchType at 30 to 34, MinRPM and MaxRPM as big-endian pairs
     * at 36 to 39, KillAll, manual and OT / 10 at 40 to 42, a security flag at 55, polarity at 57,
     * a language index at 58, and the last device name and address from 69. Other bytes stay 0.
     */
    private void SaveSettings()
    {
        FileOutputStream fos;
        try {
            fos = openFileOutput("Settings_2.dat", Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            fos = null;
        }
        byte[] StdBuffer = new byte[128];
        StdBuffer[20] = (byte) V.KillTable[0];
        StdBuffer[21] = (byte) V.KillTable[1];
        StdBuffer[22] = (byte) V.KillTable[2];
        StdBuffer[23] = (byte) V.KillTable[3];
        StdBuffer[24] = (byte) V.KillTable[4];
        StdBuffer[25] = (byte) V.KillTable[5];
        StdBuffer[26] = (byte) V.KillTable[6];
        StdBuffer[27] = (byte) V.KillTable[7];
        StdBuffer[28] = (byte) V.KillTable[8];
        StdBuffer[29] = 100;
        StdBuffer[30] = (byte) V.Thr;
        StdBuffer[31] = (byte) V.PPR;
        StdBuffer[32] = (byte) V.COD;
        StdBuffer[33] = (byte) V.Bypass;
        StdBuffer[34] = (byte) V.SwitchType;
        // Big-endian: 15000, which is 0x3A98, is stored as 0x3A then 0x98.
        StdBuffer[36] = (byte) (V.MinRPM >> 8);
        StdBuffer[37] = (byte) (V.MinRPM & 0xFF);
        StdBuffer[38] = (byte) (V.MaxRPM >> 8);
        StdBuffer[39] = (byte) (V.MaxRPM & 0xFF);
        StdBuffer[40] = (byte) V.KillAll;
        StdBuffer[41] = (byte) V.manual;
        // Stored in tenths: 150 becomes 15.
        StdBuffer[42] = (byte) (V.OT / 10);
        if (V.Security != 0) StdBuffer[55] = 1;
        StdBuffer[57] = (byte) V.Polarity;
        // Language codes map to indexes 0 to 13; an unknown code leaves 0, the same index as en.
        if (V.Language.equalsIgnoreCase("en")) StdBuffer[58] = 0;
        if (V.Language.equalsIgnoreCase("hu")) StdBuffer[58] = 1;
        if (V.Language.equalsIgnoreCase("es")) StdBuffer[58] = 2;
        if (V.Language.equalsIgnoreCase("pt")) StdBuffer[58] = 3;
        if (V.Language.equalsIgnoreCase("ru")) StdBuffer[58] = 4;
        if (V.Language.equalsIgnoreCase("de")) StdBuffer[58] = 5;
        if (V.Language.equalsIgnoreCase("it")) StdBuffer[58] = 6;
        if (V.Language.equalsIgnoreCase("fr")) StdBuffer[58] = 7;
        if (V.Language.equalsIgnoreCase("kr")) StdBuffer[58] = 8;
        if (V.Language.equalsIgnoreCase("jp")) StdBuffer[58] = 9;
        if (V.Language.equalsIgnoreCase("cz")) StdBuffer[58] = 10;
        if (V.Language.equalsIgnoreCase("tc")) StdBuffer[58] = 11;
        if (V.Language.equalsIgnoreCase("pl")) StdBuffer[58] = 12;
        if (V.Language.equalsIgnoreCase("tr")) StdBuffer[58] = 13;
        // The name length goes at 69 and its characters from 70, each cut to its low byte; the
        // address characters start at 110.
        if (!V.LastConnectedDevice.isEmpty()) {
            StdBuffer[69] = (byte) V.LastConnectedDevice.length();
            for (int f = 0; f < V.LastConnectedDevice.length(); f++)
                StdBuffer[f + 70] = (byte) V.LastConnectedDevice.charAt(f);
        }
        if (!V.Lastaddress.isEmpty()) {
            for (int f = 0; f < V.Lastaddress.length(); f++)
                StdBuffer[f + 110] = (byte) V.Lastaddress.charAt(f);
        }
        // If the file could not be opened, nothing is written.
        if (fos != null) {
            try {
                fos.write(StdBuffer);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (fos != null) {
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Splits V.ModulePIN into four decimal digits in _PIN after clearing the first 64 bytes of
     * SendData. A nonzero PIN also sets SendData[10] to 0xF8; e.g. 1234 gives 1, 2, 3, 4 and 0042
     * gives 0, 0, 4, 2. An empty, zero or unparsable PIN gives four 0xFF bytes and SendData[10] =
     * 0.
     */
    private void ConvertPIN()
    {
		if (V.ModulePIN.length() == 0)
        {
            V.ModulePIN = "0";
        }

        int number = 0;
		try {
			number = Integer.parseInt(V.ModulePIN);
		} catch (NumberFormatException e) {
		}

		for (int f=0; f<64;f++) SendData[f] = 0;
		_PIN[0] = 0;
		_PIN[1] = 0;
		_PIN[2] = 0;
		_PIN[3] = 0;

        if (number != 0) {
			if (number >= 1000) {
				_PIN[0] = (byte)((number / 1000)&0xFF);
				number -= _PIN[0] *1000;
			}

			if (number >= 100) {
				_PIN[1] = (byte)((number / 100)&0xFF);
				number -= _PIN[1] *100;

			}

			if (number >= 10) {
				_PIN[2] = (byte)((number / 10)&0xFF);
				number -= _PIN[2] *10;
			}

			if (number > 0) {
				_PIN[3] = (byte)(number&0xFF);
			}

			SendData[10] = (byte)0xF8;
		}
		else
		{
			_PIN[0] = (byte)0xFF;
			_PIN[1] = (byte)0xFF;
			_PIN[2] = (byte)0xFF;
			_PIN[3] = (byte)0xFF;

			SendData[10] = (byte)0x00;
		}

	}


    /**
     * Builds the 65-byte settings upload in SendData and reports whether it differs from the last
     * one built. Byte 0 and byte 20 encode SwitchType, byte 1 the sensor zero, bytes 2 to 23 the
     * settings, bytes 34 to 51 nine RPM points as 16-bit values, and byte 64 a checksum.
     */
    private boolean CalcUpload()
	{
		int a,b;
		boolean Changed = false;
		for (a=0;a<255;a++) SendData[a] = 0;

		for (a=0;a<9;a++)
		{
			// Nine RPM points from MinRPM upward, point a being a times (MaxRPM - MinRPM) / 8,
			// rounded up to 100 for stock firmware or to the nearest 50 for custom. E.g. 3000 to
			// 14000 gives a step of 1375; point 3 is 4125, which becomes 4200 stock or 4150
			// custom, so the table holds 7200 or 7150.
			b = ((V.MaxRPM-V.MinRPM)/8);
			if (CustomFirmware)
			{
				b = b *a;
				b += 25;
				b /= 50;
				b *= 50;
			}
			else
			{
				b = b *a;
				b += 99;
				b /= 100;
				b *= 100;
			}
			V.RPMTable[a] = V.MinRPM+b;
		}
		// SwitchType 0 sets byte 0 to 1; types 1 and 2 set it to 0 and differ in byte 20, which
		// gets 0 or 1 through b.
		if (V.SwitchType == 0)
		{SendData[0] = 0x01; b = 0;}
		else if (V.SwitchType == 1)
		{SendData[0] = 0x00; b = 0;}
		else if (V.SwitchType == 2)
		{SendData[0] = 0x00; b = 0x01;}
		else b = 0;
		// A live ADZero between 101 and 199 goes into byte 1 and becomes the saved value when it
		// has moved more than 2 from the saved one, or the saved one is below 100; otherwise the
		// saved value is sent, with the live one as a later fallback.
		if (V.ADZero>100 && V.ADZero<200)
		{
			if (V.SavedADZero+2 < V.ADZero || V.SavedADZero-2 > V.ADZero || V.SavedADZero<100)
			{
				SendData[1] = (byte)V.ADZero;
				V.SavedADZero = V.ADZero;
			}

		}
		else
		{
			SendData[1] = (byte)V.SavedADZero;
		}

		if (SendData[1] < 100 && V.SavedADZero >100)
		{
			SendData[1] = (byte)V.SavedADZero;
		}

		if (SendData[1] < 100 && V.ADZero >100)
		{
			SendData[1] = (byte)V.ADZero;
		}

		SendData[2] = (byte)V.Thr;
		SendData[3] = (byte)V.ChangedFilterType;
		SendData[6] = (byte)V.COD;
		SendData[7] = (byte)V.PPR;
		if (V.manual == 0)
				for (a=0;a<9;a++) SendData[a+9] = (byte)V.KillAll;
		else
			for (a=0;a<9;a++) SendData[a+9] = (byte)V.KillTable[a];

		SendData[19] = (byte)V.Bypass;
		SendData[20] = (byte)b;
		SendData[22] = (byte)V.Polarity;
		SendData[23] = (byte) (V.OT/10);
		SendData[32] = 0;
		SendData[33] = 0;
		// Each point is sent as 30000000 / RPM, high byte first; e.g. 15000 gives 2000, sent as
		// 0x07 0xD0, and a zero point gives 65535.
		for (a=0;a<9;a++)
			{b=65535;if (V.RPMTable[a]!=0){b=30000000/(V.RPMTable[a]); }
			SendData[a*2+34] = (byte) (b >> 8);
			SendData[a*2+35] = (byte) (b & 0xFF);
		}
		// Byte 64 is still 0 and all bytes past it are 0 here, so the checksum is the low 8 bits
		// of the sum of bytes 0 to 63.
		int sum = 0;
		for (a=0;a<255;a++) sum += (SendData[a] & 0xFF);
		sum = sum & 0xFF;
		SendData[64] = (byte)sum;

		// Comparing with the previous frame lets CheckWant skip an upload that would change
		// nothing.
		for (a=0;a<255;a++)
		{
			if (SaveSendData[a] != SendData[a]) Changed = true;
			SaveSendData[a] = SendData[a];
		}
		return Changed;
	}

	/**
	 * Builds the 17-byte PIN frame: the six device-number bytes, the four PIN digits, the flag
	 * ConvertPIN put in byte 10, and at byte 16 the low 8 bits of the sum of bytes 0 to 15.
	 */
	private void CalcPin()
	{
		ConvertPIN();

		SendData[0] = V.DN0[0];
        SendData[1] = V.DN0[1];
        SendData[2] = V.DN0[2];
		SendData[3] = V.DN0[3];
		SendData[4] = V.DN0[4];
		SendData[5] = V.DN0[5];
        SendData[6] = _PIN[0];
        SendData[7] = _PIN[1];
        SendData[8] = _PIN[2];
        SendData[9] = _PIN[3];

		int sum = 0;
        for (int a=0;a<16;a++) sum += (SendData[a] & 0xFF);
        SendData[16] = (byte)sum;
	}

	/**
	 * Called when the module reports AccessOK 0. The first two calls try the PIN stored under this
	 * module's MAC, or 0000, sent as four 0xFF bytes, when none is stored; later calls ask the
	 * user, and once six calls have been made the dialog is hidden, the link dropped and the last
	 * device forgotten. TryGetPin restarts at 0 on each disconnect.
	 */
	private void GetPin()
	{
	    V.CloseProgressDialog = true;
		if (TryGetPin <2)
    	{
			if (!LoadPin())
			{
				V.ModulePIN = "0000";
				ConvertPIN();
			}
			// WantData 2 makes CheckWant send these four digit bytes with command 0x32.
			SendData[0] = _PIN[0];
			SendData[1] = _PIN[1];
			SendData[2] = _PIN[2];
			SendData[3] = _PIN[3];
			V.WantData = 2;
		}

		if (TryGetPin >=2 && TryGetPin<6)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(MainView.this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
			TextView title = new TextView(MainView.this);
			title.setText(V.GetString("T1307")+" "+V.MACAddress);
			title.setPadding(0, 30, 0, 20);
			title.setGravity(Gravity.CENTER);
			title.setTextColor(Color.BLACK);
			title.setTextSize(18);
			title.setTypeface(V.twB);
			builder.setCustomTitle(title);
			builder.setMessage(V.GetString("T1308"));
			builder.setCancelable(true);
			LinearLayout layout = new LinearLayout(MainView.this);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(300, LinearLayout.LayoutParams.WRAP_CONTENT);
			l.setMargins(20, 0, 30, 0);
			// The PIN box is its own, so the RPM dialog keeps the shared textBox.
			EditText textBox = new EditText(MainView.this);
			textBox.setGravity(Gravity.CENTER);
			textBox.setTypeface(V.twR);
			textBox.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			textBox.setTransformationMethod(new PasswordTransformationMethod());
			textBox.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(final CharSequence s, final int start,
										  final int before, final int count) {

				}

				@Override
				public void beforeTextChanged(final CharSequence s,
											  final int start, final int count, final int after) {

				}

				@Override
				public void afterTextChanged(final Editable s) {
					// Exactly four digits enable OK.
					if (textBox.length()==4)
					{
						PosBtn.setEnabled(true);
						dialogPIN.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xFF007AFF);
					}
					else
					{
						PosBtn.setEnabled(false);
						dialogPIN.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xFF787878);
					}
				}
			});
			layout.addView(textBox, l);

			builder.setView(layout);
			builder.setPositiveButton(V.GetString("T0214"), (dialog, id) -> {
				// The typed PIN is saved under the module's MAC before it is sent, so the next
				// connection tries it first.
				V.ModulePIN = textBox.getText().toString();
				ConvertPIN();
				SavePin();
				SendData[0] = _PIN[0];
				SendData[1] = _PIN[1];
				SendData[2] = _PIN[2];
				SendData[3] = _PIN[3];
				V.WantData = 2;
				dialog.cancel();
			});

			// Cancelling drops the link and forgets the last device, so the background receiver
			// does not reconnect to it.
			builder.setNegativeButton(V.GetString("T0904"), (dialog, id) -> {
				V.Connected = 0;
				V.LastConnectedDevice = "";
				V.ConnectedDevice = "";
				V.Lastaddress = "";
				V.address = "";
				dialog.cancel();
			});
			dialogPIN = builder.create();
			dialogPIN.show();
			// Only the buttons can close it.
			dialogPIN.setCancelable(false);
			dialogPIN.setCanceledOnTouchOutside(false);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			dialogPIN.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			View dividerDialog = dialogPIN.findViewById(
					dialogPIN.getContext().getResources().
							getIdentifier("android:id/titleDivider", null, null)
			);
			if (dividerDialog != null) {
				dividerDialog.setBackgroundColor(Color.TRANSPARENT);
			}
			dialogPIN.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xFF787878);
			dialogPIN.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(18);
			dialogPIN.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(V.twR);
			dialogPIN.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.messagebutton_background);
			dialogPIN.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(0xFF007AFF);
			dialogPIN.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(18);
			dialogPIN.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(V.twR);
			dialogPIN.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.messagebutton_background);
			PosBtn = dialogPIN.getButton(AlertDialog.BUTTON_POSITIVE);
			PosBtn.setEnabled(false);

			textBox.requestFocus();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				dialogPIN.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			TextView message = dialogPIN.findViewById(android.R.id.message);
			if (message != null) {
				message.setGravity(Gravity.CENTER);
				message.setTextSize(16);
				message.setTypeface(V.twR);
			}
		}

		TryGetPin++;
    	if (TryGetPin>=6) {
			dialogPIN.hide();
			V.Connected = 0;
			V.LastConnectedDevice = "";
			V.ConnectedDevice = "";
			V.Lastaddress = "";
			V.address = "";
		}
	}

	/**
	 * Reads the four digit bytes stored under the module's MAC. ModulePIN is rebuilt as a number,
	 * so 0, 0, 4, 2 gives 42, and ConvertPIN later splits it back into the same digits. A missing
	 * file returns false.
	 */
	private boolean LoadPin()
    {
        byte[] StdBuffer = new byte[4];
        FileInputStream inputStream;
        try {
            inputStream = openFileInput(V.MACAddress);
            inputStream.read(StdBuffer);
            inputStream.close();
        } catch (IOException ignored)
        {

            return false;
        }

		_PIN[0] = StdBuffer[0];
		_PIN[1] = StdBuffer[1];
		_PIN[2] = StdBuffer[2];
		_PIN[3] = StdBuffer[3];
        V.ModulePIN = String.valueOf(_PIN[0]*1000+_PIN[1]*100+_PIN[2]*10+_PIN[3]);
        return true;

    }

    /**
     * Stores the current _PIN digits in a private file named after V.MACAddress, only while
     * V.Connected is 1; failures are silent.
     */
    private void SavePin()
    {
        if (V.Connected != 1) return;
		FileOutputStream fos;
        try {
            fos = openFileOutput(V.MACAddress, Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {
            return;
        }
        byte[] StdBuffer = new byte[4];

        StdBuffer[0] = _PIN[0];
        StdBuffer[1] = _PIN[1];
        StdBuffer[2] = _PIN[2];
        StdBuffer[3] = _PIN[3];

        try {
            fos.write(StdBuffer);
            fos.close();
        } catch (IOException ignored) {
        }
    }

	/**
	 * Picks this tick's request from WantData: the command byte in SendDefData[2], the reply
	 * length the reader waits for in WantLength, and the payload length in WantSend. A value with
	 * no case polls status with 0x22 and a 9-byte reply.
	 */
	private void CheckWant() {
		SendDefData[0] = 0x01;
		SendDefData[1] = 0x23;
		SendDefData[2] = 0x22;
		V.WantLength = 9;
		V.WantSend = 0;
		// WantData 0 asks for the settings block with 0x11; its reply is 17 * 3 + 6 = 57 bytes.
		if (V.WantData == 0) {SendDefData[2] = 0x11; V.WantLength = 17*3+6;}
        if (V.WantData == 2) {SendDefData[2] = 0x32; V.WantLength = 2; V.WantSend = 4;}
		// 3 saves the PIN and sends the 17-byte PIN frame with 0x55; 4 uploads the 65-byte
		// settings with 0x33 only if CalcUpload found a change, and otherwise falls back to status
		// polling.
		if (V.WantData == 3) {CalcPin(); SavePin(); SendDefData[2] = 0x55; V.WantLength = 3; V.WantSend = 17; Anime = 1;}
        if (V.WantData == 4)
		{
			if (CalcUpload()) {SendDefData[2] = 0x33; V.WantLength = 5; V.WantSend = 65; Anime = 1;}
			else
			{
				SendDefData[2] = 0x22; V.WantLength = 9; V.WantData = 1;
			}
		}
		if (V.WantData == 5) {SendDefData[2] = 0x44; V.WantLength = 2; SendData[0] = 0x64; V.WantSend = 1; Anime = 1;}
		// 6 asks for the version with 0x66, an 8-byte reply, and holds off the next request with
		// SlowSend; 7 and 8 ask with 0x77 and 0x78 for 9-byte replies; 9 sends 0x88 and marks the
		// link down; 10 sends the 17-byte device-number frame from SetDN with 0x56.
		if (V.WantData == 6) {SlowSend = 5; SendDefData[2] = 0x66; V.WantLength = 8;}
		if (V.WantData == 7) {SendDefData[2] = 0x77; V.WantLength = 9;}
		if (V.WantData == 8) {SendDefData[2] = 0x78; V.WantLength = 9;}
		if (V.WantData == 9) {SendDefData[2] = (byte)0x88; V.WantLength = 0;V.Connected = 0; }
		if (V.WantData == 10) {SendDefData[2] = (byte)0x56; V.WantLength = 3;V.WantSend = 17; }

	}

	/**
	 * Decodes the reply the reader left in V.InData. Replies start with 0x23 followed by the
	 * command byte they answer, and clearing byte 1 after handling stops the next tick from
	 * decoding the same reply. Unless an upload is pending (WantData 4), the handlers chain the
	 * requests: version 0x66, MAC 0x77, device number 0x78, settings 0x11, then status 0x22 for as
	 * long as the link lasts.
	 */
	private void CheckInData() {
		if (V.InData[0] == 0x23 && V.InData[1] == 0x11) {
		    // DelayShow 4 blanks the live sensor value for the next four status replies.
		    V.DelayShow = 4;

			// On a settings reply the current device becomes the remembered one, used by
			// auto-reconnect and by the launch auto-connect.
			V.LastConnectedDevice = V.ConnectedDevice;
			V.Lastaddress = V.address;

			V.InData[1] = 0;
        if (V.WantData != 4) V.WantData = 1;

			int tdata;
			// 16-bit values, high byte first, converted as 30000000 / value. MinRPM is rounded
			// down to 100 and MaxRPM to 50: 9000 gives 3333 and then 3300, 2100 gives 14285 and
			// then 14250. A zero value keeps the old limit.
			tdata = ((V.InData[5] & 0xFF) << 8) + (V.InData[6] & 0xFF);
			if (tdata != 0) {
				V.MinRPM = (30000000 / tdata);
				V.MinRPM /= 100;
				V.MinRPM *= 100;
			}
			tdata = ((V.InData[29] & 0xFF) << 8) + (V.InData[30] & 0xFF);
			if (tdata != 0) {
				V.MaxRPM = (30000000 / tdata);
				V.MaxRPM /= 50;
				V.MaxRPM *= 50;
			}
			// The nine kill values sit every third byte from 7 to 31. If all nine equal the first,
			// the one value goes to KillAll; otherwise the table is taken as manual.
			int[] kt = new int[10];
			kt[0] = (V.InData[7] & 0xFF);
			kt[1] = (V.InData[10] & 0xFF);
			kt[2] = (V.InData[13] & 0xFF);
			kt[3] = (V.InData[16] & 0xFF);
			kt[4] = (V.InData[19] & 0xFF);
			kt[5] = (V.InData[22] & 0xFF);
			kt[6] = (V.InData[25] & 0xFF);
			kt[7] = (V.InData[28] & 0xFF);
			kt[8] = (V.InData[31] & 0xFF);
			V.manual = 0;
			for (int f = 0; f < 9; f++) if (kt[0] != kt[f]) V.manual = 1;
			if (V.manual == 1) {
				V.KillTable[0] = (V.InData[7] & 0xFF);
				V.KillTable[1] = (V.InData[10] & 0xFF);
				V.KillTable[2] = (V.InData[13] & 0xFF);
				V.KillTable[3] = (V.InData[16] & 0xFF);
				V.KillTable[4] = (V.InData[19] & 0xFF);
				V.KillTable[5] = (V.InData[22] & 0xFF);
				V.KillTable[6] = (V.InData[25] & 0xFF);
				V.KillTable[7] = (V.InData[28] & 0xFF);
				V.KillTable[8] = (V.InData[31] & 0xFF);
			} else
				V.KillAll = kt[0];
			V.Polarity = (V.InData[33] & 0xFF);
			V.Thr = (V.InData[34] & 0xFF);
			// OT arrives in tenths and is capped at 500.
			V.OT = ((V.InData[35] & 0xFF)*10);
			if (V.OT > 500) V.OT = 500;
			V.SavedADZero = (V.InData[37] & 0xFF);
			V.COD = (V.InData[38] & 0xFF);
			V.PPR = (V.InData[39] & 0xFF);
			V.ChangedFilterType = (V.InData[40] & 0xFF);
			// Any filter type other than 2 is treated as 1.
			if (V.ChangedFilterType != 2) V.ChangedFilterType = 1;
			V.Bypass = (V.InData[53] & 0xFF);
			V.AccessOK = (V.InData[55] & 0xFF);
			// AccessOK 0 sets Security and, unless a version dialog is open, starts the PIN steps
			// in GetPin.
			if (V.AccessOK == 0) V.Security = 1;
			// Byte 32 equal to 1 selects SwitchType 0; otherwise byte 54 picks 1 or 2, and any
			// other value keeps the old type.
			if (V.InData[32] == 1)
				V.SwitchType = 0;
			else {
				if (V.InData[54] == 0) V.SwitchType = 1;
				if (V.InData[54] == 1) V.SwitchType = 2;
			}

			if (V.AccessOK == 0 && !isShowDialog) GetPin();
			V.Invalidate = true;
		}

		if (V.InData[0] == 0x23 && V.InData[1] == 0x22) {
			V.InData[1] = 0;

			// Only after the progress timer passes 25 ticks does a status reply close the progress
			// screen.
			if (minimumAlertTime > 25) V.CloseProgressDialog = true;

			int tdata;
			try {
				// Same 30000000 / value conversion as the RPM limits; 65535 means 0 RPM, and a
				// zero value throws, which leaves CurrRPM as it was.
				tdata = ((V.InData[2] & 0xFF) << 8) + (V.InData[3] & 0xFF);
				if (tdata == 65535) V.CurrRPM = 0;
				else V.CurrRPM = (30000000 / tdata);
			} catch (ArithmeticException erpm) {
			}
			V.Shifting = (V.InData[6] & 0xFF);
			if (V.SwitchType == 0) {
				// While byte 5 is below 2, byte 4 is stored as ADZero, which CalcUpload can send
				// as the sensor zero.
				if (V.InData[5] < 2) V.ADZero = V.InData[4];
				V.WorkADZero = V.InData[4];
				// CurrThr is byte 5 plus 1, capped at 100, and values below 5 read as 0.
				V.CurrThr = V.InData[5] + 1;
				if (V.CurrThr > 100) V.CurrThr = 100;
				if (V.CurrThr < 5) {
					V.CurrThr = 0;
				}

				// Peak hold: a new maximum sets MaxChk to 6 and is kept while MaxChk counts down
				// over six replies, after which MaxThr follows the current value again.
				if (V.MaxThr < V.CurrThr) {
					V.MaxThr = V.CurrThr;
					MaxChk = 6;
				} else {
					if (MaxChk != 0) MaxChk--;
					else V.MaxThr = V.CurrThr;
				}

				// After a settings reply the value is forced to 0 for DelayShow replies.
				if (V.DelayShow !=0)
				{
				    V.DelayShow--;
				    V.MaxThr = 0;
				    V.CurrThr = 0;
				    MaxChk = 0;
                }

				// The label is rewritten only when a new peak arrived or the hold has run out. At
				// or above the Thr * 10 + 10 threshold the value turns red or blue from bits 1 and
				// 2 of Shifting, unless Polarity 1 or 2 excludes that colour; below it, the value
				// is yellow.
				if (MaxChk == 6 || MaxChk == 0) {
					MainSensorValue.setText(V.MaxThr + " " + V.GetString("D004"));
					if (V.MaxThr >= ((V.Thr * 10) + 10)) {
						if ((V.Shifting & 0x6) == 4 && !(V.Polarity == 1)) MainSensorValue.setTextColor(getResources().getColorStateList(R.color.Red));
						if ((V.Shifting & 0x6) == 2 && !(V.Polarity == 2)) MainSensorValue.setTextColor(getResources().getColorStateList(R.color.Blue));
					} else MainSensorValue.setTextColor(getResources().getColorStateList(R.color.Yellow));
				}

				if (V.CurrThr == 100)
				{
					if (QSSError != 255) QSSError++;
				}
				else QSSError = 0;

				if (QSSError == 40)
				{
					QSSError = 255;
					V.CloseProgressDialog = true;
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
							MainView.this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
					dialogBuilder.setMessage(V.GetString("T0226"));
					dialogBuilder.setCancelable(true);
					dialogBuilder.setPositiveButton(V.GetString("T0214"), (dialog, id) -> dialog.cancel());
					AlertDialog alert = dialogBuilder.create();
					alert.show();

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
						alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xFF007AFF);
					alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(18);
					alert.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(V.twR);
					alert.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.messagebutton_background);
					TextView message = alert.findViewById(android.R.id.message);
					if (message != null) {
						message.setGravity(Gravity.CENTER);
						message.setTextSize(16);
						message.setTypeface(V.twR);
					}
				}

			} else {
				// Switch types report only on or off: byte 5 equal to 100 is on.
				if (V.InData[5] == 100) V.CurrThr = 1;
				else V.CurrThr = 0;

				if (V.CurrThr == 0) {
					MainSensorValue.setText(V.GetString("T0207"));
				} else {
					MainSensorValue.setText(V.GetString("T0206"));
				}
			}

			// Speeds of 20000 and above show as '> 20000'.
			if (V.CurrRPM < 20000) MainEngineSpeed.setText(V.CurrRPM + " " + V.GetString("T0204"));
			else MainEngineSpeed.setText("> 20000 " + V.GetString("T0204"));

			if (V.CurrRPM != 0)
				MainEngineSpeed.setTextColor(getResources().getColorStateList(R.color.Red));
			else
				MainEngineSpeed.setTextColor(getResources().getColorStateList(R.color.Yellow));

			// With no valid saved zero, an idle sensor and a live zero between 101 and 199, an
			// upload is queued so the module receives the zero.
			if (V.SavedADZero < 100 && V.CurrThr == 0 && V.ADZero > 100 && V.ADZero < 200)
				V.WantData = 4;

		}
		// Replies with 0x6f or 0x6e in byte 1 are matched without the 0x23 check and both bytes
		// are cleared. After a PIN (3) or device-number (10) write, 0x6f restarts with the
		// settings request; otherwise it returns to status polling. 0x6e goes back to the settings
		// request.
		if (V.InData[1] == 0x6f) {
			V.InData[0] = 0;
			V.InData[1] = 0;

			if (V.WantData == 10 || V.WantData == 3)
				V.WantData = 0;
			else
				V.WantData = 1;

		}
		if (V.InData[1] == 0x6e) {
			V.InData[0] = 0;
			V.InData[1] = 0;
			V.WantData = 0;
		}

		// A 0x44 answer returns to status polling; 0x32, the answer to a PIN send, restarts the
		// chain at the version request.
		if (V.InData[0] == 0x23 && V.InData[1] == 0x44) {
			V.InData[1] = 0;
			if (V.WantData != 4) V.WantData = 1;
		}

		if (V.InData[0] == 0x23 && V.InData[1] == 0x32) {
			V.InData[1] = 0;
			if (V.WantData != 4) V.WantData = 6;
		}


		if (V.InData[0] == 0x23 && V.InData[1] == 0x66) {
			if (CheckCRC()) {
				V.InData[1] = 0;
				if (V.WantData != 4) V.WantData = 7;
				// ProgramVer keeps the five characters of bytes 2 to 6; Ver is built from bytes 3,
				// 5 and 6 and parsed, so the characters 2, 7 and 0 give 270. Non-digits send the
				// version request again.
				V.ProgramVer = ((char) (V.InData[2] & 0xFF)) + Character.toString((char) (V.InData[3] & 0xFF)) + ((char) (V.InData[4] & 0xFF)) + ((char) (V.InData[5] & 0xFF)) + ((char) (V.InData[6] & 0xFF));
				V.Ver = Character.toString((char) V.InData[3]) + ((char) V.InData[5]) + ((char) V.InData[6]);
				int Ver;
				try {
					Ver = Integer.parseInt(V.Ver);
				} catch (NumberFormatException enumber) {
					V.WantData = 6;
					return;
				}

				// Versions above 900 count as custom firmware and show the two custom panels.
				if (Ver > 900) {
					CustomFirmware = true;
					customPanelOne.setVisibility(View.VISIBLE);
					customPanelTwo.setVisibility(View.VISIBLE);
				} else CustomFirmware = false;

				if (!isShowDialog) {
					// Upgrade offer for versions above MinDefVer and below DefaultVer. The message
					// shows the module's version as its first four characters, a dot and the
					// fifth, lower-cased, and DefaultVer 270 as 2.7.0.
					if (DefaultVer > Ver && Ver <= MaxDefVer && Ver > MinDefVer) {
						isShowDialog = true;
						V.CloseProgressDialog = true;
						AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
								MainView.this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
						TextView verTitle = new TextView(MainView.this);
						verTitle.setText(V.GetString("T0504"));
						verTitle.setPadding(20, 30, 20, 10);
						verTitle.setGravity(Gravity.CENTER);
						verTitle.setTextColor(Color.BLACK);
						verTitle.setTextSize(18);
						verTitle.setTypeface(V.twB);
						dialogBuilder.setCustomTitle(verTitle);
						V.Stmp = "";
						V.Stmp += V.ProgramVer.charAt(0);
						V.Stmp += V.ProgramVer.charAt(1);
						V.Stmp += V.ProgramVer.charAt(2);
						V.Stmp += V.ProgramVer.charAt(3);
						V.Stmp += ".";
						V.Stmp += V.ProgramVer.charAt(4);
						String stmp1 = Integer.toString(DefaultVer);
						String stmp2 = "";
						stmp2 += stmp1.charAt(0);
						stmp2 += ".";
						stmp2 += stmp1.charAt(1);
						stmp2 += ".";
						stmp2 += stmp1.charAt(2);
						dialogBuilder.setMessage(V.Stmp.toLowerCase() + " -> v" + stmp2 + "\n\n" + V.GetString("T0505"));
						dialogBuilder.setCancelable(true);
						// Add the buttons
						dialogBuilder.setPositiveButton(V.GetString("T0215"), (dialog, id) -> {
							NowUpgrade = true;
							SendData[0] = 0x01;
							SendData[1] = 0x19;
							SendData[2] = (byte)0x81;
							SendData[3] = (byte)0x86;
							try
							{
								mConnectedThread.write(SendData, 4);
							}
							catch (NullPointerException ignored)
							{
							}
							SystemClock.sleep(200);
							SendData[0] = 0x01;
							SendData[1] = 0x19;
							SendData[2] = (byte)0x81;
							SendData[3] = (byte)0x86;
							if (mConnectedThread != null) mConnectedThread.write(SendData, 4);
							SystemClock.sleep(200);
							V.WantUpgrade = true;
							V.ReConnectaddress = V.address;
							V.DelayWantReconnect = 20;
							V.WantData = 6;
							isShowDialog = false;
							if (mConnectedThread != null) mConnectedThread.CloseConnect();
							dialog.cancel();
						});
						dialogBuilder.setNegativeButton(V.GetString("T0216"), (dialog, id) -> {
							isShowDialog = false;
							V.Connected = 0;
							AutoReconnect = false;
							dialog.cancel();
						});
						AlertDialog alert = dialogBuilder.create();
						alert.show();

						alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xFF007AFF);
						alert.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(V.twR);
						alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(18);
						alert.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.messagebutton_background);
						alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(0xFF007AFF);
						alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(V.twR);
						alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(18);
						alert.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.messagebutton_background);

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
							alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

						TextView message = alert.findViewById(android.R.id.message);
						if (message != null) {
							message.setGravity(Gravity.CENTER);
							message.setTextSize(16);
							message.setTypeface(V.twR);
						}
						View dividerDialog = alert.findViewById(
								alert.getContext().getResources().
										getIdentifier("android:id/titleDivider", null, null)
						);
						if (dividerDialog != null) {
							dividerDialog.setBackgroundColor(Color.TRANSPARENT);
						}
					}

					// A version above DefaultVer and below MaxDefVer is refused: the alert shows
					// once per link because ErrorVer is cleared only on disconnect, auto-reconnect
					// stops, and OK drops the link.
					if (Ver > DefaultVer && Ver < MaxDefVer) {
						if (!ErrorVer) {
							V.CloseProgressDialog = true;
							ErrorVer = true;
							isShowDialog = true;
							AutoReconnect = false;
							AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
									MainView.this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
							dialogBuilder.setMessage(V.GetString("T0219"));
							dialogBuilder.setCancelable(true);
							dialogBuilder.setPositiveButton(V.GetString("T0214"), (dialog, id) -> {
								isShowDialog = false;
								V.Connected = 0;
								dialog.cancel();
							});
							AlertDialog alert = dialogBuilder.create();
							alert.show();

							alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xFF007AFF);
							alert.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(V.twR);
							alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(18);
							alert.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.messagebutton_background);

							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
								alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

							TextView message = alert.findViewById(android.R.id.message);
							if (message != null) {
								message.setGravity(Gravity.CENTER);
								message.setTextSize(16);
								message.setTypeface(V.twR);
							}
						}
					}
				}
			}
		}

		// The MAC is built from byte 7 down to byte 2 as two hex digits each, joined by '-': bytes
		// 2 to 7 holding 01 to 06 give 06-05-04-03-02-01.
		if (V.InData[0] == 0x23 && V.InData[1] == 0x77) {
			if (CheckCRC()) {
				V.InData[1] = 0;
				if (V.WantData != 4) V.WantData = 8;
				V.MACAddress = "";
				for (int f = 7; f > 1; f--) {
					if ((V.InData[f] & 0xFF) < 16)
						V.MACAddress += "0";

					V.MACAddress += Integer.toString(V.InData[f] & 0xFF, 16);
					if (f != 2) V.MACAddress += "-";
				}
				V.MACAddress = V.MACAddress.toUpperCase();
			}
		}

        // Device number: six bytes kept in DN0 and shown as two-digit groups, three and three,
        // then the version; e.g. 1, 2, 3, 4, 5, 6 with Ver 270 gives 010203-040506-270.
        if (V.InData[0] == 0x23 && V.InData[1] == 0x78) {
			if (CheckCRC()) {
				V.InData[1] = 0;
				if (V.WantData != 4) V.WantData = 0;
				V.DN0[0] = V.InData[2];
				V.DN0[1] = V.InData[3];
				V.DN0[2] = V.InData[4];
				V.DN0[3] = V.InData[5];
				V.DN0[4] = V.InData[6];
				V.DN0[5] = V.InData[7];
				V.DN = "";
				if (V.InData[2] < 10) V.DN += "0";
				V.DN += (int) V.InData[2];
				if (V.InData[3] < 10) V.DN += "0";
				V.DN += (int) V.InData[3];
				if (V.InData[4] < 10) V.DN += "0";
				V.DN += (int) V.InData[4];
				V.DN += "-";
				if (V.InData[5] < 10) V.DN += "0";
				V.DN += (int) V.InData[5];
				if (V.InData[6] < 10) V.DN += "0";
				V.DN += (int) V.InData[6];
				if (V.InData[7] < 10) V.DN += "0";
				V.DN += (int) V.InData[7];
                V.DN += "-"+V.Ver;
				// A last byte of 0 or 1, or a zero third byte, makes SetDN write a new device
				// number.
				if (V.InData[7] == 0 || V.InData[7] == 1 || V.DN0[2] == 0) SetDN();
			}
		}
	}

	/**
	 * Makes a new device number and queues it with WantData 10. A zero third byte first turns the
	 * first three bytes into 1, 1, 16; bytes 3 to 5 take the current day of month, month counted
	 * from 1, and year minus 2000. The frame carries four 0xFF PIN bytes and a byte-16 checksum of
	 * bytes 0 to 15, and DN is rebuilt as in the 0x78 handler.
	 */
	private void SetDN()
	{
        if (V.DN0[2] == 0)
        {
            V.DN0[0] = 1;
            V.DN0[1] = 1;
            V.DN0[2] = 16;
        }
		Calendar c = Calendar.getInstance();  // Current date
		V.DN0[3] = (byte)((c.get(Calendar.DAY_OF_MONTH))&0xFF);
		V.DN0[4] = (byte)(((c.get(Calendar.MONTH)) + 1)&0xFF);
		V.DN0[5] = (byte)((c.get(Calendar.YEAR)-2000)&0xFF);
		// Bytes 0 to 19 are cleared so the checksum at 16 starts from 0.
		for (byte f=0;f<20;f++) SendData[f] = 0;
		SendData[0] = V.DN0[0];
        SendData[1] = V.DN0[1];
        SendData[2] = V.DN0[2];
		SendData[3] = V.DN0[3];
		SendData[4] = V.DN0[4];
		SendData[5] = V.DN0[5];
        SendData[6] = (byte)0xFF;
        SendData[7] = (byte)0xFF;
        SendData[8] = (byte)0xFF;
        SendData[9] = (byte)0xFF;
		for (byte f=0;f<16;f++) SendData[16] += SendData[f];
		V.WantData = 10;
        V.DN = "";
        if (V.DN0[0] < 10) V.DN += "0";
        V.DN += (int) V.DN0[0];
        if (V.DN0[1] < 10) V.DN += "0";
        V.DN += (int) V.DN0[1];
        if (V.DN0[2] < 10) V.DN += "0";
        V.DN += (int) V.DN0[2];
        V.DN += "-";
        if (V.DN0[3] < 10) V.DN += "0";
        V.DN += (int) V.DN0[3];
        if (V.DN0[4] < 10) V.DN += "0";
        V.DN += (int) V.DN0[4];
        if (V.DN0[5] < 10) V.DN += "0";
        V.DN += (int) V.DN0[5];
        V.DN += "-"+V.Ver;
	}

	/**
	 * Compares the reply's last byte with the low 8 bits of the sum of bytes 2 to WantLength - 2;
	 * signed bytes give the same low 8 bits. E.g. for a 9-byte reply, bytes 2 to 7 are summed and
	 * compared with byte 8. A mismatch restarts the chain with a version request.
	 */
	private boolean CheckCRC() {
		short crc = 0;
		for (int f = 2; f < V.WantLength - 1; f++)
			crc += V.InData[f];
		if ((crc & 0xFF) != (V.InData[V.WantLength-1] & 0xFF)) {
		    	SendDefData[0] = 0x01;
		    	SendDefData[1] = 0x23;
		    	SendDefData[2] = 0x66;
	        V.WantLength = 8;
	        V.WantSend = 0;
	        V.WantData = 6;
	        return false;
		}
		return true;
	}

	@SuppressLint("MissingPermission")
	private void BluetoothAnime()
	{
		// WantConnecting, set by mReceiverMain, opens the connecting progress screen once when
		// this screen is in front and no upgrade runs.
		if (V.WantConnecting && MainScreen && !NowUpgrade)
		{
			V.WantConnecting = false;
			V.ProgressText = V.GetString("T1602");
			startActivity(ProgressDial);
		}
		// The start dialog is hidden whenever another screen is in front.
		if (!MainScreen)
		{
			if (dialogStart != null) dialogStart.hide();
		}
		// The screen is kept on while V.Connected is anything but 0, and released once
		// disconnected.
		if (V.Connected == 0 && isScreenOn)
		{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			isScreenOn = false;
		}
		// While disconnected and not scanning by hand, mReceiverMain is registered for found
		// devices and discovery end, and discovery starts unless V.noBT is set; any link state
		// other than 0 or a manual scan unregisters it.
		if (!isReceiver && !V.StartScanDevice && V.Connected == 0)
		{
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			registerReceiver(mReceiverMain, filter);
			IntentFilter filter1 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			registerReceiver(mReceiverMain, filter1);
			if (!V.noBT) BluetoothAdapter.getDefaultAdapter().startDiscovery();
			isReceiver = true;
		}
		if ((V.StartScanDevice || V.Connected != 0) && isReceiver)
		{
			try
			{
				unregisterReceiver(mReceiverMain);
			}
			catch (Exception ignored)
			{
			}
			isReceiver = false;
		}
		if (V.Connected != 0 && !isScreenOn)
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			isScreenOn = true;
		}
		// While connecting the buttons are locked and the icon blinks: bt_1 at the fifth tick,
		// bt_0 at the tenth, then the count restarts, one blink per second.
		if (V.Connected == 3 || V.Connected == 2)
		{
			if (BluetoothImage.isEnabled())
			{
				BluetoothImage.setEnabled(false);
				BluetoothButtonLayout.setEnabled(false);
			}
			DisableButtons = true;
			V.BlinkBluetoothImage++;
			if (V.BlinkBluetoothImage == 5) BluetoothImage.setBackgroundResource(R.drawable.bt_1);
			if (V.BlinkBluetoothImage == 10)
			{
				BluetoothImage.setBackgroundResource(R.drawable.bt_0);
				V.BlinkBluetoothImage = 0;
			}
		}
		// Leaving state 3 sets the progress text and starts the progress timer checked by the
		// status handler.
		if (V.Connected != 3 && LastConnected == 3)
		{
			V.ProgressText = V.GetString("T0225");
			minimumAlertTime = 1;
		}
		LastConnected = V.Connected;
		if (V.Connected == 0 || V.Connected == 1)
		{
			if (!BluetoothImage.isEnabled())
			{
				BluetoothImage.setEnabled(true);
				BluetoothButtonLayout.setEnabled(true);
			}
			DisableButtons = false;
		}
		// The first connected tick (BlinkBluetoothImage below 100) enables the connection-only
		// tiles, plays the icon animation and asks for the version; the count then stays at 100
		// until a disconnect sets it back to 0.
		if (V.Connected == 1)
		{
			if (V.BlinkBluetoothImage < 100)
			{
				V.BlinkBluetoothImage = 100;
				Anime = 1;
				V.WantData = 6;
				SetupWizardImage.setBackgroundResource(R.drawable.setup_wizard_a);
				SetupWizardImage.setEnabled(true);
				BypassImage.setBackgroundResource(R.drawable.bypass_a);
				BypassImage.setEnabled(true);
				SecurityImage.setBackgroundResource(R.drawable.security_a);
				SecurityImage.setEnabled(true);
			}
			if (Anime != 0)
			{
				if (Anime == 1) BluetoothImage.setBackgroundResource(R.drawable.bt_2);
				if (Anime == 2) BluetoothImage.setBackgroundResource(R.drawable.bt_3);
				if (Anime == 3) BluetoothImage.setBackgroundResource(R.drawable.bt_4);
				if (Anime == 4) BluetoothImage.setBackgroundResource(R.drawable.bt_5);
				if (Anime == 5) BluetoothImage.setBackgroundResource(R.drawable.bt_6);
				if (Anime == 6)
				{
					BluetoothImage.setBackgroundResource(R.drawable.bt_1);
					Anime = 0;
				}
				else Anime++;
			}
		}
	}

	/**
	 * Owns the open link: the constructor takes the socket's streams, run collects replies, write
	 * queues sends, and CloseConnect shuts everything down. The link fields are static, so there
	 * is one set of streams at a time.
	 */
	public static class ConnectedThread extends Thread {
        boolean running = false;
        /**
         * Runs on the thread that creates it; if the streams cannot be opened, Connected goes to 0
         * and ConnectThread does not start the reader.
         */
        public ConnectedThread() {
            try {
                mmInStream = mmSocket.getInputStream();
                mmOutStream = mmSocket.getOutputStream();
                NowConnected = true;
            } catch (IOException e) {
                V.Connected = 0;
            }
        }

        /**
         * Connected becomes 1 only once the reader runs.
         */
        public void run() {
			V.Connected = 1;
            running = true;
            int bytes;
            FlushOK = true;
            byte[] StdReadIn2 = new byte[500];
            byte[] StdReadIn = new byte[500];

            while (running) {
                // 10 ms polling. Reading only what available() reports keeps read() from blocking,
                // so a cleared running flag is noticed promptly.
                SystemClock.sleep(10);
                bytes = 0;
                try {
                    if (mmInStream!=null) bytes = mmInStream.available();
                    if (bytes != 0) {
                        // At most 100 bytes are taken per poll, and the assembly buffer restarts
                        // at 0 when a chunk would pass its 500 bytes.
                        if (bytes > 100) bytes = 100;
                        if (ReadedPointer < 0 || ReadedPointer + bytes > StdReadIn2.length) ReadedPointer = 0;

                        mmInStream.read(StdReadIn, 0, bytes);
                        System.arraycopy(StdReadIn, 0, StdReadIn2, ReadedPointer, bytes);
                        ReadedPointer += bytes;
                    }
                } catch (IOException e) {
                    V.Connected = 0;
                    running = false;
                    break;
                }
                if (ReadedPointer != 0) {

                    if (NowConnected)
					{
						NowConnected = false;
						break;
					}
                    // Raw mode: with SlowSend active and exactly two bytes in, or while WantData
                    // is 100, the bytes go straight to InData. During a version request the pairs
                    // 0x4f 0x74 and 0x6f 0x54 set StartUpgrade to 1 and WantData to 100, differing
                    // only in the iQSE2 flag; later bytes stay in raw mode.
                    if ((SlowSend!=0 && ReadedPointer == 2 ) || V.WantData == 100) {

                        if (ReadedPointer >=0) System.arraycopy(StdReadIn2, 0, V.InData, 0, ReadedPointer);

						ReadedPointer = 0;
                        if (V.InData[0] == 0x4f && V.InData[1] == 0x74 && V.WantData == 6)
						{
						    NowUpgrade = true;
							V.InData[0] = 0;
							V.iQSE2 = false;
							V.StartUpgrade = 1;
							V.WantData = 100;
						}
                        if (V.InData[0] == 0x6f && V.InData[1] == 0x54 && V.WantData == 6)
						{
						    NowUpgrade = true;
							V.InData[0] = 0;
							V.iQSE2 = true;
							V.StartUpgrade = 1;
							V.WantData = 100;
						}
                        continue;
                    }

                    // Frame mode: once at least WantLength bytes are in, a buffer not starting
                    // with 0x23 is copied from the first 0x23 found to the front, then WantLength
                    // bytes go to InData and Sended 3 tells the tick a reply is ready. Bytes past
                    // WantLength are dropped when ReadedPointer is reset.
                    if (ReadedPointer >= V.WantLength && V.WantLength!=0) {

                        int received = ReadedPointer;
                        ReadedPointer = 0;
                        if (StdReadIn2[0] != 0x23) {

						    for (int f = 0; f < received - V.WantLength + 3; f++) {

                                if (StdReadIn2[f] == 0x23) {

								    if (received - V.WantLength >= 0) System.arraycopy(StdReadIn2, 0, StdReadIn2, received, received - V.WantLength);

								    if (received >= 0) System.arraycopy(StdReadIn2, f, StdReadIn2, 0, received);
                                    break;
                                }
                            }
                        }

					for (int f = 0; f < V.WantLength; f++) {
                            V.InData[f] = StdReadIn2[f];
							if (f > 450) break;
						}
                        V.Sended = 3;
                    }
                }
            }
        }

        public void write(final byte[] buffer,final int length) {
		    // Each call is queued to one writer thread and returns at once, so the caller never
		    // waits for the bytes to go out and they go out in call order.
            Writer.execute(() -> {
                boolean ok = false;
                try {
                    // Nothing is sent for length 0 or while an upgrade is started but not yet
                    // running, and WantSend is cleared then. A failed block write is retried byte
                    // by byte, and a second failure marks the link down.
                    if ((V.StartUpgrade == 0 || V.RunUpgrade) && length != 0) {
                        mmOutStream.write(buffer, 0, length);
                        ok = true;
                    } else {
                        V.WantSend = 0;
                    }
                } catch (IOException ignored) {
                    try {
                        for (int f=0; f<length;f++) mmOutStream.write(buffer[f]);
                    } catch (IOException e) {
                        V.Connected = 0;
                        return;
                    }
                    ok = true;
                }

                // The stream is flushed only after a successful write on a live link.
                if (length != 0 && ok && V.Connected == 1 && mmOutStream!=null)
						try {
							mmOutStream.flush();
						} catch (IOException ignored) {
						}

            });
        }

        /**
         * Stops the reader, marks the link down and after 100 ms sends 0x88 as a last command,
         * then closes the streams and socket and clears the static link references. It blocks the
         * caller for about 200 ms.
         */
        public void CloseConnect() {
            running = false;
            V.Connected = 0;
		    SystemClock.sleep(100);

            if (mmOutStream != null) {
                SendDefData[0] = 0x01;
                SendDefData[1] = 0x23;
                SendDefData[2] = (byte)0x88;
                try {
                    mmOutStream.write(SendDefData, 0, 3);
                    if (V.Connected == 1 && mmOutStream!=null)
					mmOutStream.flush();
				} catch (IOException ignored) {
                }
                SystemClock.sleep(100);
                try {
                    mmOutStream.close();
                } catch (Exception ignored) {
                }
                mmOutStream = null;
            }
            if (mmInStream != null) {

                try {
                    mmInStream.close();
                } catch (Exception ignored) {
                }
                mmInStream = null;
            }
            if (mmSocket != null) {

                try {
                    mmSocket.close();
                } catch (Exception ignored) {
                }
                mmSocket = null;
            }
            mConnectThread = null;
            mConnectedThread = null;
            NowConnected = false;
        }
    }


    /**
     * Opens the link: the constructor makes an insecure RFCOMM socket for MY_UUID, and run retries
     * connect until it succeeds, the link state is set to 0, or a failure comes with the retry
     * budget spent.
     */
    public static class ConnectThread extends Thread {

        @SuppressLint("MissingPermission")
        public ConnectThread(BluetoothDevice device) {
			// Without scan permission no socket is made and the attempt ends at once.
			if (!BTPermission)
            {
                V.Connected = 0;
				return;
			}
			// Discovery started by mReceiverMain is cancelled before the socket is made.
			BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            mmSocket = null;

            try {
                mmSocket = device.createInsecureRfcommSocketToServiceRecord(MY_UUID);

            } catch (IOException e) {
                V.Connected = 0;
				return;
			}
            // The 500 ms wait blocks the thread that creates this object.
            SystemClock.sleep(500);
        }

        @SuppressLint("MissingPermission")
        public void run() {
			// Without a budget from the caller, 20 ticks, about 2 s, of retries are allowed; the
			// UI tick counts it down.
			if (V.TryConnectTime == 0) V.TryConnectTime = 20;
            SystemClock.sleep(500);
            // Setting V.Connected to 0 meanwhile cancels the attempt.
            if (V.Connected == 0) return;

            do {
                try {
                    if (mmSocket==null)
                    {
                        V.Connected = 0;
						return;
					}
                    // connect blocks until it succeeds or throws, and a failure is retried while
                    // TryConnectTime is above 0.
                    if (!mmSocket.isConnected()) {
                        try {
                            mmSocket.connect();
						}
                        catch (NullPointerException ignored)
                        {
						}
                    }
                } catch (IOException connectException) {
                    if (V.TryConnectTime == 0)
					{
						try {
							if (mmSocket!=null) mmSocket.close();
						} catch (IOException ignored) {
						}
						V.Connected = 0;
						return;
					}
                }
            } while (mmSocket!=null && !mmSocket.isConnected() && V.Connected != 0);

            // The first ten InData bytes are cleared so CheckInData does not act on a reply from
            // an earlier link; the version request comes first, and Connected 2 marks the socket
            // as up until the reader sets 1.
            if (mmSocket!=null && V.Connected != 0)
            {
                for (int f = 0; f < 10; f++) {
                    V.InData[f] = 0;
                }
                V.WantData = 6;
                V.Connected = 2;
                mConnectedThread = new ConnectedThread();
				if (V.Connected != 0)
					mConnectedThread.start();
				mConnectThread = null;
				NowConnected = false;
            }
        }
    }




    /**
     * Whether the previous tick saw a non-zero V.Connected, so the tick runs its disconnect
     * cleanup once per drop.
     */
    public static boolean isConnected = false;
	/**
	 * Whether FLAG_KEEP_SCREEN_ON is currently set, so BluetoothAnime adds or clears it only on a
	 * change.
	 */
	public static boolean isScreenOn;

	/**
	 * Intents for the submenu screens, created once in buttons and reused on every tile release.
	 */
	Intent Aboutintent;
	Intent ScanDeviceintent;
	Intent ResetToDefaultintent;
	Intent Securityintent;
	Intent Languageintent;
	Intent OpenSaveintent;
	Intent Bypassintent;
	Intent RPMSetupintent;
	Intent SensorSetupintent;
	Intent COTintent;

	/**
	 * Payload sent after the header when WantSend is nonzero; filled by CalcUpload, CalcPin,
	 * SetDN, GetPin and the upgrade triggers, and partly cleared by ConvertPIN.
	 */
	byte[]    SendData = new byte[255];

	/**
	 * Copy of the last frame built by CalcUpload, for change detection.
	 */
	byte[]    SaveSendData = new byte[255];

	/**
	 * Four PIN digits, or four 0xFF bytes when no PIN is set.
	 */
	byte[]    _PIN =new byte[4];

}
