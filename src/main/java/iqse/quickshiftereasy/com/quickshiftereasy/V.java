/*
 * Holds app-wide static state that several activities read and write: device settings, connection
 * details, text buffers, and the flags and buffers of the upload exchange. ClearVars puts many of
 * these fields back to zero, empty strings or false. GetString looks up display text by key in the
 * FL and FLD byte buffers and returns empty text while those buffers are still zero.
 */
package iqse.quickshiftereasy.com.quickshiftereasy;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Typeface;

import java.nio.charset.Charset;
import java.util.Arrays;

public class V {
    public static Typeface twB;
    public static Typeface twR;
    public static int Width;
    static int Shifting, PPR, Security, MaxThr, Thr, MaxRPM, MinRPM, CurrRPM, CurrThr, SwitchType, ADZero, Polarity, COD, Wizard, OT, Lang, manual, Sended, SelectedPosition;
    static String MACAddress = "";
    static String ProgramVer = "";
    static String ProgressText = "";
    static String DN = "", Ver = "", ModulePIN = "";
    public static String ConnectedDevice = "";
    public static String ReConnectDevice = "";
    public static String Language = "";
    public static String LastConnectedDevice = "";
    public static String Lastaddress = "";
    public static String ReConnectaddress = "";
    public static boolean StartScanDevice;
    public static BluetoothAdapter mBtAdapter;
    static int SavedADZero, WorkADZero, StartUpgrade, FinishUpgrade, DelayWantReconnect, KillAll, Connected, DelayShow, AccessOK, Bypass, WantLength, WaitSendCnt, ErrorCnt;
    public static int Startcounter, BlinkBluetoothImage, WantData, WantSend, TryConnectTime;
    /**
     * UpgradeView reads the one-byte reply from InData[0] and places its 65-byte outgoing block in
     * UpgradeData.
     */
    static byte[] InData = new byte[500];
    static byte[] DN0 = new byte[6];
    /**
     * GetString reads these as lines made of a key, one separator byte and the text, ended by LF,
     * CR or a zero byte. FL uses 5-character keys and FLD 4-character keys.
     */
    static byte[] FL = new byte[65535];
    static byte[] FLD = new byte[65535];
    static byte[] UpgradeData = new byte[255];
    static int[] KillTable = new int[10];
    static int[] RPMTable = new int[10];
    static int[] SavedData = new int[128];
    public static boolean RunUpgrade, WantConnecting;
    public static boolean WantUpgrade, WantReconnect, Files, noBT, CloseProgressDialog, ChangeSize, Invalidate, WantReset, iQSE2;
    public static String Stmp = "";
    public static String AppVer = "";
    public static String address = "";
    static int ChangedFilterType = 1;
    /**
     * Leaves Shifting, PPR, the Typeface fields, mBtAdapter, SelectedPosition and several other
     * settings untouched. Clearing FL and FLD makes GetString return empty text until those
     * buffers are filled again.
     */
    public static void ClearVars(){
        Startcounter = 0;
        BlinkBluetoothImage = 0;
        WantData = 0;
        WantSend = 0;
        TryConnectTime = 0;
        Width = 0;
        ChangedFilterType = 1;
        address = "";
        Language = "";
        AppVer = "";
        ConnectedDevice = "";
        Lastaddress = "";
        LastConnectedDevice = "";
        ReConnectaddress = "";
        ReConnectDevice = "";
        Connected = 0;
        Sended = 0;
        WantLength = 0;
        ErrorCnt = 0;
        WaitSendCnt = 0;
        StartUpgrade = 0;
        FinishUpgrade = 0;
        DelayWantReconnect = 0;
        Wizard = 0;
        WorkADZero = 0;
        Arrays.fill(V.InData, (byte) 0);
        Arrays.fill(V.DN0, (byte) 0);
        Arrays.fill(V.FL, (byte) 0);
        Arrays.fill(V.FLD, (byte) 0);
        Arrays.fill(V.UpgradeData, (byte) 0);
        Arrays.fill(V.KillTable, 0);
        Arrays.fill(V.RPMTable, 0);
        Arrays.fill(V.SavedData, 0);
        WantReset = false;
        Invalidate = false;
        iQSE2 = false;
        RunUpgrade = false;
        WantUpgrade = false;
        WantReconnect = false;
        Files = false;
        CloseProgressDialog = false;
        WantConnecting = false;
        StartScanDevice = false;
        noBT = false;
        MACAddress = "";
        ProgramVer = "";
        Ver = "";
        DN = "";
        ModulePIN = "";
        ProgressText = "";
        Stmp = "";
    }

    /**
     * Returns the text after Key up to the line end, with each literal backslash-n turned into a
     * newline. For example, FL holding "A0001 Hello" followed by LF gives "Hello" for key A0001.
     */
    static public String GetString(String Key) {
        int i;
        String Ret = Key;
        int cnt=0;
        byte[] tbuff = new byte[5000];
        if (Ret.length() == 5) {
            for (i = 0; i < 65535; i++) {
                if (V.FL[i] == 0) return "";// w razie braku pliku lub słowa
                if (V.FL[i] == Ret.charAt(0))
                    if (V.FL[i + 1] == Ret.charAt(1))
                        if (V.FL[i + 2] == Ret.charAt(2))
                            if (V.FL[i + 3] == Ret.charAt(3))
                                if (V.FL[i + 4] == Ret.charAt(4)) {
                                    // Skips the 5 key bytes and the separator byte.
                                    i += 6;
                                    while (V.FL[i] != 0x0A && V.FL[i] != 0x0D && V.FL[i] != 0) {
                                        tbuff[cnt++] = V.FL[i++];
                                    }
                                    break;
                                }

            }
            // The whole 5000-byte buffer is decoded, so the text is followed by NUL characters
            // that the final loop cuts off.
            Ret = new String(tbuff, Charset.forName("UTF-8"));
        }
        // After a 5-character lookup, Ret is the decoded buffer, far longer than 4 characters, so
        // only keys given with 4 characters reach this branch.
        if (Ret.length() == 4) {
            cnt = 0;
            for (i = 0; i < 65535; i++) {
                if (V.FLD[i] == 0) return "";// w razie braku pliku lub słowa
                if (V.FLD[i] == Ret.charAt(0))
                    if (V.FLD[i + 1] == Ret.charAt(1))
                        if (V.FLD[i + 2] == Ret.charAt(2))
                            if (V.FLD[i + 3] == Ret.charAt(3)) {
                                i+=5;
                                while (V.FLD[i] != 0x0A && V.FLD[i] != 0x0D && V.FLD[i] != 0) {
                                    tbuff[cnt++] = V.FLD[i++];
                                }
                                break;
                            }
            }

            Ret = new String(tbuff, Charset.forName("UTF-8"));
        }
        // cnt becomes the index of the first NUL. Keys of other lengths contain none and leave cnt
        // at 0, so they return empty text.
        for (i = 0; i < Ret.length(); i++)
            if (Ret.charAt(i) == 0x00) {
                cnt = i;
                break;
            }
        Ret = Ret.substring(0, cnt);
        // Turns the stored two-character sequence backslash and n into a line break.
        Ret = Ret.replace("\\n", "\n");
        return Ret;
    }
}
