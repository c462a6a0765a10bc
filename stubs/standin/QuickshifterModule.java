package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import iqse.quickshiftereasy.com.quickshiftereasy.MainView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the quickshifter module, a Bluetooth device that can't be had here. It serves the
 * app's serial link under Robolectric: once the app has connected its socket (MainView.mmSocket)
 * to this module's address, it reads the app's frames from the socket's shadow
 * (getOutputStreamSink) and answers on getInputStreamFeeder, until the app closes the socket.
 * Every reply is computed from the module's state: its identity, stored settings, PIN and serial,
 * and the engine speed and sensor reading that a rider (or a test) gives it.
 */
public class QuickshifterModule {
    public final String address;
    public final String name;
    /** Second model: an address containing 98:20:80, as the app tells them apart. */
    public final boolean model2;
    public volatile int version = 270;
    public final byte[] serial = new byte[6];
    /** Four PIN digits, or null when the module has no PIN. */
    public volatile byte[] pin;
    public volatile boolean unlocked;

    // Stored settings, as the settings frame (command 0x33) carries them.
    public final int[] periods = new int[9];
    public final int[] kill = new int[9];
    public volatile int sensorFlag = 1, adZero = 120, thr = 3, filterType = 1, cod = 15, ppr, bypass,
            switchVariant, polarity = 130, outputTime = 15;

    // What the rider does: engine speed, the sensor's AD value and reading, shift direction bits.
    public volatile int rpm, adValue = 120, reading, direction;

    public volatile int testCuts, connections;
    /** The loader runs after the upgrade trigger until a whole image has been written. */
    public volatile boolean loader;
    /** The version that the firmware image being loaded stands for (the placeholder carries none). */
    public volatile int imageVersion = 270;
    /** Blocks of 64 bytes in a firmware image. */
    static final int IMAGE_BLOCKS = 14848 / 64;
    public volatile int blocks;
    private boolean restarting;
    private int mask, sum;
    /** Frames received, by command byte. */
    public final int[] requests = new int[256];
    /** Line noise: this many of the next replies (or, in the loader, received blocks) are garbled. */
    public volatile int noise;

    private volatile BluetoothSocket socket;
    private volatile boolean on = true;
    /** False while the rider has taken the module out of the phone's reach. */
    public volatile boolean inRange = true;
    private final byte[] in = new byte[2048];
    private int have;

    public QuickshifterModule(String address, String name) {
        this.address = address;
        this.name = name;
        model2 = address.contains("98:20:80");
        int[] defaults = {85, 85, 85, 80, 80, 80, 75, 75, 70};
        for (int k = 0; k < 9; k++) {
            kill[k] = defaults[k];
            periods[k] = 30000000 / (3000 + 1500 * k);
        }
        Thread t = new Thread(this::serve, "Quickshifter module");
        t.setDaemon(true);
        t.start();
    }

    public boolean linked() {
        return socket != null;
    }

    /** Switches the module off. */
    public void stop() {
        on = false;
    }

    private void serve() {
        while (on) {
            BluetoothSocket s = MainView.mmSocket;
            if (!inRange && socket != null) {
                // Out of reach the link breaks: the app's next write fails.
                try { shadowOf(socket).getOutputStreamSink().close(); } catch (IOException ignored) { }
                socket = null;
            }
            if (socket == null && inRange && s != null && s.isConnected() && address.equalsIgnoreCase(s.getRemoteDevice().getAddress())) {
                socket = s;
                have = 0;
                restarting = false;
                connections++;
                unlocked = pin == null;
            }
            if (socket != null) {
                try {
                    if (!socket.isConnected()) throw new IOException("closed");
                    InputStream sink = shadowOf(socket).getOutputStreamSink();
                    int n = sink.available();
                    if (n > 0) have += sink.read(in, have, Math.min(n, in.length - have));
                    handle(shadowOf(socket).getInputStreamFeeder());
                } catch (IOException e) {
                    socket = null;
                }
            }
            try { Thread.sleep(2); } catch (InterruptedException e) { return; }
        }
        socket = null;
    }

    /** Answers every complete request in the buffer. A frame is 01 23 cmd and its payload. */
    private void handle(OutputStream out) throws IOException {
        if (restarting) {
            have = 0;
            return;
        }
        if (loader) {
            load(out);
            return;
        }
        int start = 0;
        while (true) {
            int h = start;
            while (h + 2 < have && !(in[h] == 0x01 && (in[h + 1] == 0x23 || in[h + 1] == 0x19))) h++;
            if (h + 2 >= have) break;
            if (in[h + 1] == 0x19) {
                if (h + 3 >= have) break;
                if (in[h + 2] == (byte) 0x81 && in[h + 3] == (byte) 0x86) {
                    // Upgrade trigger: the module restarts into its loader and hears nothing more on this link.
                    loader = true;
                    restarting = true;
                    have = 0;
                    return;
                }
                start = h + 1;
                continue;
            }
            int cmd = in[h + 2] & 0xFF;
            int need = payload(cmd);
            int p = h + 3;
            // The app writes header and payload from two threads; a payload that came first
            // stands just before its header.
            if (need > 0 && h - start == need) p = start;
            else if (p + need > have) break;
            byte[] data = new byte[need];
            System.arraycopy(in, p, data, 0, need);
            start = (p == start) ? h + 3 : p + need;
            requests[cmd]++;
            byte[] reply = answer(cmd, data);
            if (reply != null && noise > 0) {
                noise--;
                reply[reply.length - 1] ^= 0x5A;
            }
            if (reply != null) {
                out.write(reply);
                out.flush();
            }
        }
        System.arraycopy(in, start, in, 0, have - start);
        have -= start;
    }

    /**
     * The loader: 01 23 66 asks for the model ("Ot" first, "oT" second); then each 65-byte block is
     * 64 masked bytes and the running sum of all plain bytes. The mask starts by model and grows by
     * each block's sum. A good block is answered 111, a bad one 110; after a whole image the
     * module leaves the loader and runs the new firmware.
     */
    private void load(OutputStream out) throws IOException {
        int start = 0;
        while (true) {
            if (have - start >= 3 && in[start] == 0x01 && in[start + 1] == 0x23 && in[start + 2] == 0x66) {
                out.write(model2 ? new byte[] {0x6f, 0x54} : new byte[] {0x4f, 0x74});
                out.flush();
                mask = model2 ? 0x6C : 0x5B;
                sum = 0;
                blocks = 0;
                start += 3;
                continue;
            }
            if (have - start < 65) break;
            byte[] b = new byte[65];
            System.arraycopy(in, start, b, 0, 65);
            start += 65;
            if (noise > 0) {
                noise--;
                b[10] ^= 0x5A;
            }
            int s = sum;
            for (int i = 0; i < 64; i++) s += (b[i] ^ mask) & 0xFF;
            boolean good = (s & 0xFF) == (b[64] & 0xFF);
            if (good) {
                sum = s & 0xFF;
                mask = (mask + b[64]) & 0xFF;
                if (++blocks == IMAGE_BLOCKS) {
                    loader = false;
                    version = imageVersion;
                }
            }
            out.write(good ? 111 : 110);
            out.flush();
        }
        System.arraycopy(in, start, in, 0, have - start);
        have -= start;
    }

    private static int payload(int cmd) {
        switch (cmd) {
            case 0x33: return 65;
            case 0x32: return 4;
            case 0x55: case 0x56: return 17;
            case 0x44: return 1;
            default: return 0;
        }
    }

    private byte[] answer(int cmd, byte[] d) {
        switch (cmd) {
            case 0x66:
                String v = String.valueOf(version);
                return reply(0x66, 8, 'V', v.charAt(0), '.', v.charAt(1), v.charAt(2));
            case 0x77: {
                String[] b = address.split(":");
                int[] r = new int[6];
                for (int i = 0; i < 6; i++) r[i] = Integer.parseInt(b[5 - i], 16);
                return reply(0x77, 9, r);
            }
            case 0x78:
                return reply(0x78, 9, serial[0] & 0xFF, serial[1] & 0xFF, serial[2] & 0xFF, serial[3] & 0xFF, serial[4] & 0xFF, serial[5] & 0xFF);
            case 0x11:
                return settings();
            case 0x22: {
                int period = rpm == 0 ? 65535 : 30000000 / rpm;
                return reply(0x22, 9, period >> 8, period, adValue, reading, direction, 0);
            }
            case 0x33: {
                int sum = 0;
                for (int i = 0; i < 64; i++) sum += d[i] & 0xFF;
                if ((sum & 0xFF) != (d[64] & 0xFF)) return reply(0x6e, 5, 0, 0);
                store(d);
                return reply(0x6f, 5, 0, 0);
            }
            case 0x32:
                if (pin != null && java.util.Arrays.equals(pin, d)) unlocked = true;
                return new byte[] {0x23, 0x32};
            case 0x55:
                if (!checked(d)) return reply(0x6e, 3);
                pin = (d[10] & 0xFF) == 0xF8 ? new byte[] {d[6], d[7], d[8], d[9]} : null;
                unlocked = true;
                return reply(0x6f, 3);
            case 0x56:
                if (!checked(d)) return reply(0x6e, 3);
                System.arraycopy(d, 0, serial, 0, 6);
                return reply(0x6f, 3);
            case 0x44:
                testCuts++;
                return new byte[] {0x23, 0x44};
            default:
                return null;
        }
    }

    /** The 17-byte PIN and serial frames carry the low byte of the sum of bytes 0..15 at 16. */
    private static boolean checked(byte[] d) {
        int sum = 0;
        for (int i = 0; i < 16; i++) sum += d[i];
        return (byte) sum == d[16];
    }

    private void store(byte[] d) {
        sensorFlag = d[0] & 0xFF;
        if ((d[1] & 0xFF) != 0) adZero = d[1] & 0xFF;
        thr = d[2] & 0xFF;
        filterType = d[3] & 0xFF;
        cod = d[6] & 0xFF;
        ppr = d[7] & 0xFF;
        for (int k = 0; k < 9; k++) {
            kill[k] = d[9 + k] & 0xFF;
            periods[k] = ((d[34 + 2 * k] & 0xFF) << 8) | (d[35 + 2 * k] & 0xFF);
        }
        bypass = d[19] & 0xFF;
        switchVariant = d[20] & 0xFF;
        polarity = d[22] & 0xFF;
        outputTime = d[23] & 0xFF;
    }

    /** The 57-byte settings reply, laid out as MainView.CheckInData reads it. */
    private byte[] settings() {
        int[] r = new int[54];
        for (int k = 0; k < 9; k++) {
            r[3 + 3 * k] = periods[k] >> 8;
            r[4 + 3 * k] = periods[k];
            r[5 + 3 * k] = kill[k];
        }
        r[30] = sensorFlag;
        r[31] = polarity;
        r[32] = thr;
        r[33] = outputTime;
        r[35] = adZero;
        r[36] = cod;
        r[37] = ppr;
        r[38] = filterType;
        r[51] = bypass;
        r[52] = switchVariant;
        r[53] = unlocked ? 1 : 0;
        return reply(0x11, 57, r);
    }

    private static byte[] reply(int cmd, int length, int... body) {
        byte[] b = new byte[length];
        b[0] = 0x23;
        b[1] = (byte) cmd;
        for (int i = 0; i < body.length && i + 2 < length - 1; i++) b[i + 2] = (byte) body[i];
        int sum = 0;
        for (int i = 2; i < length - 1; i++) sum += b[i];
        b[length - 1] = (byte) sum;
        return b;
    }
}
