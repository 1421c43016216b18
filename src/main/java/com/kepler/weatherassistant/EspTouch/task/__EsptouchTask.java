/*
 * Runs the SmartConfig exchange. executeForResults opens a listening socket on 18266 and a sending
 * socket, starts a receiver thread, and on the calling thread alternates rounds of guide packets
 * and datum packets sent to port 7001 of the target. The two threads share mResults, mBssids and
 * mIsInterrupted; isDone reads them under the mResults lock, and both loops stop once the expected
 * count is reached or interrupt() is called. Sending also stops after roughly 58 seconds; the
 * listening socket is then closed to wake the receiver, and the collected results, or one failed
 * result, are returned.
 */
package com.kepler.weatherassistant.EspTouch.task;

import android.util.Log;

import com.kepler.weatherassistant.EspTouch.EsptouchResult;
import com.kepler.weatherassistant.EspTouch.IEsptouchListener;
import com.kepler.weatherassistant.EspTouch.IEsptouchResult;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 向设备的 7001 端口循环发送引导码（2 秒）和数据码（4 秒），在 18266 端口等设备回答，
 * 直到收到期望数量的回答、被取消或超时
 */
public class __EsptouchTask implements __IEsptouchTask {

    private static final String TAG = "EsptouchTask";
    private static final int TARGET_PORT = 7001;
    private static final int LISTEN_PORT = 18266;
    /**
     * Pause after each packet; a 2-second guide round therefore sends at most about 250 packets.
     */
    private static final long INTERVAL_MS = 8;
    private static final long GUIDE_CODE_MS = 2000;
    private static final long DATUM_CODE_MS = 4000;
    private static final long TIMEOUT_MS = 58000;
    /**
     * Answer size: one expected byte, six MAC bytes and four IPv4 bytes.
     */
    private static final int ANSWER_LEN = 11;

    private final IEsptouchGenerator mGenerator;
    private final String mTargetHostname;
    private final int mExpectOneByte;
    /**
     * mResults keeps answers in arrival order, and mBssids holds their BSSIDs to drop repeats. The
     * receiver thread writes both while the caller reads, so both are guarded by the mResults
     * lock.
     */
    private final List<IEsptouchResult> mResults = new ArrayList<>();
    private final Set<String> mBssids = new HashSet<>();
    /**
     * Volatile, so a flag set by interrupt() on another thread is seen by both loops without
     * locking.
     */
    private volatile boolean mIsInterrupted = false;
    /**
     * Invoked on the receiver thread, not on the thread that called executeForResults.
     */
    private IEsptouchListener mListener;

    public __EsptouchTask(String apSsid, String apBssid, String apPassword, byte[] localIp,
                          boolean isSsidHidden, String targetHostname) {
        // Encoded as UTF-8, so the lengths below are byte counts; for example, a Chinese character
        // adds three bytes.
        byte[] ssid = apSsid.getBytes(StandardCharsets.UTF_8);
        byte[] password = apPassword.getBytes(StandardCharsets.UTF_8);
        byte[] bssid = new byte[6];
        // The BSSID must be six colon-separated hex pairs; other input throws from the
        // constructor. For 02:1a:11:f0:00:01 the result is {0x02, 0x1A, 0x11, 0xF0, 0x00, 0x01}.
        String[] parts = apBssid.split(":");
        for (int i = 0; i < bssid.length; i++) {
            bssid[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        mGenerator = new EsptouchGenerator(ssid, bssid, password, localIp, isSsidHidden);
        mTargetHostname = targetHostname;
        // With a 9-byte SSID and an 8-byte password, a valid answer must start with 9 + 8 + 9 =
        // 26.
        mExpectOneByte = ssid.length + password.length + 9;
    }

    @Override
    public void interrupt() {
        // Only sets the flag. A receiver blocked in receive wakes on the next datagram or when the
        // socket is closed.
        mIsInterrupted = true;
    }

    @Override
    public boolean isCancelled() {
        return mIsInterrupted;
    }

    @Override
    public IEsptouchResult executeForResult() throws RuntimeException {
        // The returned list is never empty, because a failed result stands in when no device
        // answers, so get(0) does not throw.
        return executeForResults(1).get(0);
    }

    /**
     * @param expectTaskResultCount 期望回答的设备数，小于 1 时等到超时
     */
    @Override
    public List<IEsptouchResult> executeForResults(final int expectTaskResultCount) throws RuntimeException {
        // If port 18266 is already bound, the IOException surfaces as a RuntimeException.
        // Try-with-resources closes both sockets on every path.
        try (final DatagramSocket listenSocket = new DatagramSocket(LISTEN_PORT);
             DatagramSocket sendSocket = new DatagramSocket()) {
            // The receiver needs its own thread because DatagramSocket.receive blocks.
            Thread receiver = new Thread() {
                @Override
                public void run() {
                    receive(listenSocket, expectTaskResultCount);
                }
            };
            receiver.start();
            // Resolving a host name can fail with UnknownHostException, an IOException.
            InetAddress target = InetAddress.getByName(mTargetHostname);
            long start = System.currentTimeMillis();
            // The timeout is checked only before each guide and datum pair, so the last pair can
            // run up to 6 s past 58 s.
            while (!isDone(expectTaskResultCount) && System.currentTimeMillis() - start < TIMEOUT_MS) {
                send(sendSocket, target, mGenerator.getGCBytes2(), GUIDE_CODE_MS, expectTaskResultCount);
                send(sendSocket, target, mGenerator.getDCBytes2(), DATUM_CODE_MS, expectTaskResultCount);
            }
            // Closing the socket makes the blocked receive throw, which ends the receiver. Without
            // the close, join would wait forever when no answer ever arrives.
            listenSocket.close();
            receiver.join();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            // By the time this catch runs, try-with-resources has already closed the sockets, so
            // the receiver still ends.
            mIsInterrupted = true;
        }
        // Copies under the lock, so the caller gets a snapshot that the receiver can no longer
        // change.
        synchronized (mResults) {
            if (mResults.isEmpty()) {
                if (DEBUG) {
                    Log.i(TAG, "no device answered, cancelled: " + mIsInterrupted);
                }
                // No answers: the failed result's cancelled flag tells an interrupt (true) from a
                // plain timeout (false).
                return Arrays.<IEsptouchResult>asList(new EsptouchResult(false, null, null, mIsInterrupted));
            }
            return new ArrayList<>(mResults);
        }
    }

    @Override
    public void setEsptouchListener(IEsptouchListener esptouchListener) {
        mListener = esptouchListener;
    }

    private boolean isDone(int expectTaskResultCount) {
        synchronized (mResults) {
            // With a count below 1, only an interrupt ends the loops early.
            return mIsInterrupted || (expectTaskResultCount > 0 && mResults.size() >= expectTaskResultCount);
        }
    }

    private void send(DatagramSocket socket, InetAddress target, byte[][] packets, long durationMs,
                      int expectTaskResultCount) throws IOException {
        long start = System.currentTimeMillis();
        // The index cycles through the packets; with four guide packets, i = 5 sends packets[1].
        for (int i = 0; System.currentTimeMillis() - start < durationMs && !isDone(expectTaskResultCount); i++) {
            byte[] packet = packets[i % packets.length];
            socket.send(new DatagramPacket(packet, packet.length, target, TARGET_PORT));
            try {
                Thread.sleep(INTERVAL_MS);
            } catch (InterruptedException e) {
                // An interrupt during the pause becomes cancellation, so both loops stop at their
                // next isDone check.
                mIsInterrupted = true;
            }
        }
    }

    // 设备的回答：期望字节、6 字节 MAC、4 字节 IP；首字节不符的忽略
    private void receive(DatagramSocket socket, int expectTaskResultCount) {
        byte[] buf = new byte[ANSWER_LEN];
        while (!isDone(expectTaskResultCount)) {
            // A new packet object each pass resets its length to the full buffer, since receive
            // shrinks it to the datagram size.
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                return;  // 发送结束时关闭
            }
            // Datagrams of the wrong size, or with any other first byte, are skipped.
            if (packet.getLength() != ANSWER_LEN || (buf[0] & 0xFF) != mExpectOneByte) {
                continue;
            }
            StringBuilder bssid = new StringBuilder();
            // Bytes 1 to 6 become lowercase hex without separators, for example 18fe34a1b2c3.
            for (int i = 1; i <= 6; i++) {
                bssid.append(String.format("%02x", buf[i] & 0xFF));
            }
            IEsptouchResult result;
            try {
                // Bytes 7 to 10 are the IPv4 address; getByAddress with four bytes does no name
                // lookup.
                result = new EsptouchResult(true, bssid.toString(),
                        InetAddress.getByAddress(Arrays.copyOfRange(buf, 7, ANSWER_LEN)), false);
            } catch (IOException e) {
                continue;
            }
            synchronized (mResults) {
                // Set.add returns false for a BSSID already seen, so each device is reported once.
                if (!mBssids.add(result.getBssid())) {
                    continue;  // 同一设备的重复回答
                }
                mResults.add(result);
            }
            if (DEBUG) {
                Log.i(TAG, "device answered: " + result);
            }
            // The listener is called outside the lock.
            if (mListener != null) {
                mListener.onEsptouchResultAdded(result);
            }
        }
    }
}
