/*
 * Runs the upload screen. A 100 ms Timer posts timerTick to the UI thread. Each tick reads the
 * asset image 64 bytes at a time, decrypts the bytes through ConvertFile, assemble and code, and
 * packs them into 32 words. It then leaves a 65-byte masked block in V.UpgradeData for sending.
 * The class never talks to the device itself: it sets V.WantSend and V.WantLength, then reads the
 * one-byte reply in V.InData[0], where 111 advances to the next block and 110 aborts. CRC and LCRC
 * chain each block to all earlier ones, and the key changes with every decrypted byte, so blocks
 * must be read and sent strictly in order.
 */
package iqse.quickshiftereasy.com.quickshiftereasy;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class UpgradeView extends AppCompatActivity {

    public Timer UpgradeTimer;
    ProgressBar Pr1;
    /**
     * Adr is the word offset of the last block sent, stepping by 32. Error counts ticks since the
     * last send, TmrWait delays the first block, and Red counts calls to Send.
     */
    int Adr, Red, Error, TmrWait, SendOK;
    /**
     * CRC is a running byte sum of every plain word byte sent, reset only on the first tick. LCRC
     * is the XOR mask, seeded per device variant and advanced by CRC after each block.
     */
    byte CRC, LCRC;
    TextView PercentText;
    int[] dat0 = new int[100];
    InputStream fis;
    double Percent;
    int PercentTenths;
    /**
     * Together with si and x1a0, these hold the decryption state that code and assemble carry from
     * one byte to the next.
     */
    int Start, Try, res, inter, x1a2, l, c, tmp, ax, bx, cx, dx;
    int compte, cfc, cfd, si;
    int[] x1a0 = new int[16];
    /**
     * ConvertFile XORs every decrypted byte into all 32 key characters, so the key changes
     * throughout the upload.
     */
    char[] cle = new char[32];
    /**
     * rb receives the raw file bytes. readbuff receives the same bytes as chars in 0..255, then
     * their decrypted values.
     */
    byte[] rb = new byte[64];
    char[] readbuff = new char[100];
    boolean Finished,first,TmrExit;
    LinearLayout UpgradeLayout;

    /**
     * Left empty, so Back does not close the screen while blocks are going out.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Returning true marks every touch as handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent touchevent)
    {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade_view);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Pr1 = findViewById(R.id.progressBar1);
        if (Pr1 != null) {
            Pr1.setMax(230);
            Pr1.setProgress(0);
        }
        // WantData stays 100 while this screen runs, and finish sets it back to 6.
        V.WantData = 100;
        // The keystream state starts at zero. l must be 0 whenever assemble begins, because code
        // uses it as the index into x1a0.
        si = 0;
        x1a2 = 0;
        l = 0;
        // placeholder key; replace with the real 32-character key
        cle[0] = 'P';cle[1] = 'L';cle[2] = 'A';cle[3] = 'C';cle[4] = 'E';cle[5] = 'H';cle[6] = 'O';cle[7] = 'L';cle[8] = 'D';cle[9] = 'E';
        cle[10] = 'R';cle[11] = '_';cle[12] = 'K';cle[13] = 'E';cle[14] = 'Y';cle[15] = '_';cle[16] = '0';cle[17] = '0';cle[18] = '0';cle[19] = '0';
        cle[20] = '0';cle[21] = '0';cle[22] = '0';cle[23] = '0';cle[24] = '0';cle[25] = '0';cle[26] = '0';cle[27] = '0';cle[28] = '0';cle[29] = '0';
        cle[30] = '0';cle[31] = '0';
        // The same variant flag picks the LCRC seed on the first tick, so the asset and the seed
        // change together.
        if (!V.iQSE2) {
            try {
                fis = getAssets().open("iqse" + "/" + "qse.dat");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else
        {
            try {
                fis = getAssets().open("iqse" + "/" + "qse2.dat");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        PercentText = findViewById(R.id.textView3);
        PercentText.setText("0.0 " + V.GetString("D004"));
        Error=0;
        UpgradeLayout = findViewById(R.id.UpgradeLayout);
        Style(R.id.TextView01, V.GetString("T0506"), 22, true, 0);
        Style(R.id.textView1, V.GetString("T0507"), 16, false, 0);
        Style(R.id.textView2, V.GetString("T0510"), 16, false, 0);
        Style(R.id.textView4, V.GetString("T0508") + "\n" + V.GetString("T0509"), 16, false, 0);
        first=true;
        Start=0;
        Finished=false;
        Red=0;
        TmrExit=false;
        TmrWait=0;
        // All work runs in timerTick on the UI thread, so the fields need no locking.
        if(UpgradeTimer==null) {
            UpgradeTimer = new Timer();
            UpgradeTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timerMethodUpgrade();
                }
            }, 0, 100);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // At widths of 250 or less the layout keeps its own width.
        if (V.Width > 250) {
            ViewGroup.LayoutParams UpgradeParams = UpgradeLayout.getLayoutParams();
            UpgradeParams.width = V.Width;
            UpgradeLayout.setLayoutParams(UpgradeParams);
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Empty text and zero size or margin leave the current value. A margin m gives a top margin of
     * -m and a bottom margin of m, so 5 gives -5 and 5, with WRAP_CONTENT size.
     */
    public void Style(int ResId, String
            Text, float Size, boolean Bold, int Margin) {
        TextView Tw = findViewById(ResId);
        if (Tw == null) return;
        if (Text.length() != 0) Tw.setText(Text);
        if (Size != 0) Tw.setTextSize(Size);
        Tw.setTypeface(Bold?V.twB:V.twR);
        if (Margin != 0) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, Margin * -1, 0, Margin);
            Tw.setLayoutParams(lp);
            Tw.invalidate();
        }
    }

    private final Runnable timerTick = new Runnable() {
        @Override
        public void run() {
            // RunUpgrade is set on every tick and cleared only in finish.
            V.RunUpgrade=true;
            if(MainView.Anime==0) MainView.Anime=1;
            if(UpgradeTimer != null) UpgradeTimer.purge();
            if(TmrExit) return;
            if (Finished) return;
            // Reading block 0 advances both the file and the keystream by 64 bytes. Its first four
            // words are then replaced by fixed values, so only words 4 to 31 of this block come
            // from the file.
            if (first) {
                first = false;
                read();
                Adr=0;
                dat0[0] = 12696;
                dat0[1] = 12034;
                dat0[2] = 16383; //'3FFF';
                dat0[3] = 16383; //'3FFF';
                Start = 0;
                CRC = 0x00;
                if (!V.iQSE2) LCRC = (byte) 0x5B;
                else LCRC = (byte) 0x6C;
                Try = 0;
                if(UpgradeTimer != null) UpgradeTimer.purge();
            }
            // Because of the post-increment, the check passes when TmrWait was 6. That is the
            // seventh tick, about 600 ms after start. Setting Start to 100 makes this block go out
            // only once.
            if (TmrWait++ > 5 && Start < 100) {
                TmrWait = 0;
                SendZero();
                // SendZero leaves LCRC unchanged, so LCRC is advanced here by the same rule Send
                // applies.
                LCRC = (byte) (LCRC + CRC);
                SendOK = 0;
                V.InData[0] = 0;
                Error =0;
                Start = 100;
            }
            V.WantLength = 1;
            // Each acknowledgement below 7392 sends the next block, so blocks 0 to 7392 go out:
            // 232 blocks of 32 words, the 14848 bytes that Start checks.
            if (Adr < 7392) {
                // Each send resets Error. More than 100 ticks, about 10 s, without a 111 reply
                // ends the upload through NoUpgr.
                if(Error++ > 100) NoUpgr();
                if (V.InData[0] == 111 && Start == 100){
                    V.InData[0] = 0;
                    TmrExit = true;
                    Adr += 32;
                    read();
                    Send();
                    // The bar moves one step per block, so Adr 3200 shows 100 of 230.
                    Pr1.setProgress(Adr / 32);
                    // Truncation keeps one decimal: Adr 3200 gives 432 and then 43.2, and Adr 7392
                    // gives 997.92, then 997, then 99.7.
                    Percent = Adr;
                    Percent *= 0.135;
                    PercentTenths = (int) Percent;
                    Percent = PercentTenths;
                    Percent /= 10;
                    PercentText.setText(Percent + " " + V.GetString("D004"));
                }
                if(V.InData[0] == 110) NoUpgr();
                return;
            }
            // Reached on the tick after Adr becomes 7392, with no reply awaited for that last
            // block.
            Finished = true;
            finish();
        }
    };

    /**
     * The word packing is low byte first, so bytes 0x34 and 0x12 give the word 0x1234.
     */
    void read() {
        int tmp;
        int tmp2;
        byte food[] = new byte[10];
        try {
            fis.read(rb);
        } catch (IOException e) {
            e.printStackTrace();
        }
            for (int k = 0; k < 64; k++) {
                readbuff[k] = (char) rb[k];
                readbuff[k] &= 0xFF;
            }
            ConvertFile();
            for (int n = 0; n < 32; n++) {
                readbuff[n * 2] &= 0xFF;
                readbuff[n * 2 + 1] &= 0xFF;
                food[0] = (byte) (readbuff[n * 2]);
                food[1] = (byte) (readbuff[n * 2 + 1]);
                // High bytes of 64 to 127 become 63, capping such a word at 0x3FFF. Because food
                // is signed, bytes 128 to 255 read as negative and pass unchanged.
                if (food[1] > 63) food[1] = 63;
                tmp = food[1] & 0xFF;
                dat0[n] = tmp << 8;
                tmp2 = food[0] & 0xFF;
                dat0[n] += tmp2;

            }

    }

    /**
     * Each word goes out high byte first, and both bytes are XORed with LCRC's low byte. With LCRC
     * 0x5B, word 0x1234 becomes 0x49, 0x6F. Byte 64 carries CRC, then LCRC grows by CRC, so the
     * mask for each block depends on every earlier sum. WantSend is the 65-byte block length, and
     * WantLength is the 1-byte reply that timerTick checks.
     */
    void Send() {
        Red++;
        for (int i = 0; i < 32; i++) {
            V.UpgradeData[i * 2] = (byte) ((LCRC&0xFF) ^ (dat0[i] >> 8));
            V.UpgradeData[i * 2 + 1] = (byte) ((LCRC&0xFF) ^ (dat0[i]));
            // The sum wraps mod 256 and carries over from block to block.
            CRC += (byte) ((byte) (dat0[i] >> 8) & 0xFF);
            CRC += (byte) ((byte) (dat0[i]) & 0xFF);
        }
        V.UpgradeData[64] = CRC;
        LCRC = (byte) (LCRC + V.UpgradeData[64]);
        SendOK = 0;
        Error=0;
        if(UpgradeTimer != null) UpgradeTimer.purge();
        // Clearing the reply here means only a reply that arrives after this send can match 111 or
        // 110.
        V.InData[0] = 0;
        TmrExit = false;
        V.WantLength = 1;
        V.WantSend = 65;
    }

    /**
     * Value 2 survives finish, which sets 1 only when FinishUpgrade is still 0.
     */
    void NoUpgr() {
        V.FinishUpgrade = 2;
        finish();
    }

    /**
     * Builds block 0 the same way Send does, but does not count Red or advance LCRC. timerTick
     * advances LCRC after this call.
     */
    void SendZero() {
        for (int i = 0; i < 32; i++) {
            V.UpgradeData[i * 2] = (byte) ((LCRC&0xFF) ^ (dat0[i] >> 8));
            V.UpgradeData[i * 2 + 1] = (byte) ((LCRC&0xFF) ^ (dat0[i]));
            CRC += (byte) ((byte) (dat0[i] >> 8) & 0xFF);
            CRC += (byte) ((byte) (dat0[i]) & 0xFF);
        }
        V.UpgradeData[64] = CRC;
        SendOK = 0;
        Error=0;
        if(UpgradeTimer != null) UpgradeTimer.purge();
        V.InData[0] = 0;
        TmrExit = false;
        V.WantLength = 1;
        V.WantSend = 65;
    }

    /**
     * FinishUpgrade stays 2 if NoUpgr set it and otherwise becomes 1. The timer is cancelled first
     * so no further tick runs after closing, and the image stream is closed.
     */
    @Override
    public void finish() {
        V.WantData=6;
        V.StartUpgrade=0;
        V.RunUpgrade=false;
        V.Connected=0;
        if(V.FinishUpgrade==0) V.FinishUpgrade=1;
        // The null check makes a repeated call skip the timer teardown.
        if (this.UpgradeTimer != null) {
            this.UpgradeTimer.cancel();
            this.UpgradeTimer.purge();
            this.UpgradeTimer = null;
        }
        try {
            if (fis != null) fis.close();
        } catch (IOException ignored) {
        }
        super.finish();
    }

    /**
     * Called on the Timer's own thread, and only posts timerTick.
     */
    private void timerMethodUpgrade() {
        this.runOnUiThread(this.timerTick);
    }

    /**
     * Builds one 16-bit keystream value in inter from the whole key. Round 0 uses key chars 0 and
     * 1 as a high-first 16-bit value. Each later round XORs the next pair into the previous x1a0
     * entry, stirs it with code, and XORs res into inter. x1a0 and the state of code persist
     * between calls, so every value depends on all earlier ones. l ends at 0, so the next call
     * again walks x1a0[0] to x1a0[15].
     */
    void assemble() {
        x1a0[0] = (cle[0] * 256 + cle[1]);
        code();
        inter = res & 0xFFFF;
        x1a0[1] = (x1a0[0] ^ (cle[2] * 256 + cle[3]));
        code();
        inter = (inter ^ res) & 0xFFFF;
        x1a0[2] = (x1a0[1] ^ (cle[4] * 256 + cle[5]));
        code();
        inter = (inter ^ res) & 0xFFFF;
        x1a0[3] = (x1a0[2] ^ (cle[6] * 256 + cle[7]));
        code();
        inter = (inter ^ res) & 0xFFFF;
        x1a0[4] = (x1a0[3] ^ (cle[8] * 256 + cle[9]));
        code();
        inter = (inter ^ res) & 0xFFFF;
        x1a0[5] = (x1a0[4] ^ (cle[10] * 256 + cle[11]));
        code();
        inter = (inter ^ res) & 0xFFFF;
        x1a0[6] = (x1a0[5] ^ (cle[12] * 256 + cle[13]));
        code();
        inter = (inter ^ res) & 0xFFFF;
        x1a0[7] = (x1a0[6] ^ (cle[14] * 256 + cle[15]));
        code();
        inter = (inter ^ res) & 0xFFFF;
        x1a0[8] = (x1a0[7] ^ (cle[16] * 256 + cle[17]));
        code();
        inter = (inter ^ res) & 0xFFFF;
        x1a0[9] = (x1a0[8] ^ (cle[18] * 256 + cle[19]));
        code();
        inter = (inter ^ res) & 0xFFFF;
        x1a0[10] = (x1a0[9] ^ (cle[20] * 256 + cle[21]));
        code();
        inter = (inter ^ res) & 0xFFFF;
        x1a0[11] = (x1a0[10] ^ (cle[22] * 256 + cle[23]));
        code();
        inter = (inter ^ res) & 0xFFFF;
        x1a0[12] = (x1a0[11] ^ (cle[24] * 256 + cle[25]));
        code();
        inter = (inter ^ res) & 0xFFFF;
        x1a0[13] = (x1a0[12] ^ (cle[26] * 256 + cle[27]));
        code();
        inter = (inter ^ res) & 0xFFFF;
        x1a0[14] = (x1a0[13] ^ (cle[28] * 256 + cle[29]));
        code();
        inter = (inter ^ res) & 0xFFFF;
        x1a0[15] = (x1a0[14] ^ (cle[30] * 256 + cle[31]));
        code();
        inter = (inter ^ res) & 0xFFFF;
        l = 0;
    }

    /**
     * Performs one 16-bit mixing step on x1a0[l]. It sets x1a2 = (x1a2 + l) * 20021 + 346 *
     * x1a0[l] + old si, si = 346 * x1a0[l], x1a0[l] = x1a0[l] * 20021 + 1, and res = new x1a0[l]
     * XOR x1a2, all mod 65536. Example with x1a2, l and si at 0 and x1a0[0] = 1: x1a2 = 346, si =
     * 346, x1a0[0] = 20022, and res = 20332.
     */
    void code() {
        int x1a1;
        x1a1 = 346;
        int x1d;
        x1d = 20021;
        cx = x1a1;
        bx = x1d;
        // the previous si is added into dx below
        int oldSi = si;
        si = x1a0[l];
        tmp = oldSi;
        ax = x1a2 + l;
        dx = oldSi;
        if (ax != 0) ax = (ax * x1d) & 65535;
        cx = (ax + x1a1 * x1a0[l]) & 65535;
        tmp = (x1a1 * x1a0[l]) & 65535;
        si = (x1a1 * x1a0[l]) & 0xFFFF;
        dx = (cx + oldSi) & 0xFFFF;
        ax = (x1a0[l] * x1d + 1) & 0xFFFF;
        x1a2 = dx;
        x1a0[l] = ax;
        res = (ax ^ dx) & 0xFFFF;
        ++l;
        if (l > 65535) l = l & 65535;
    }

    //Wyciagniecie danych z pliku
    void ConvertFile() {
        // Decrypts readbuff[0..63] in place by XORing each byte with both bytes of a fresh
        // assemble value. For example, inter 0x4F6C and byte 0x20 give 0x4F ^ 0x6C ^ 0x20 = 0x03.
        for (int q = 0; q < 64; q++) {
            c = (int) readbuff[q];
            assemble();
            cfc = (inter >> 8);
            cfd = (inter & 0xFF);
            c = (int) (cfd ^ cfc ^ c);
            compte = 0;

            // Feeding the plain byte back into the key makes the next keystream depend on all data
            // decrypted so far.
            while (compte <= 31) {
                cle[compte] ^= c;
                compte++;
            }
            readbuff[q] = (char) (c);
        }
    }
}
