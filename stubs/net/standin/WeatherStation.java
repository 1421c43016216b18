/*
 * Stand-in for the Wi-Fi weather station (a device, which is not rebuilt here): a plain program
 * that plays the device's side of the app's two jobs on the network.
 * 1. SmartConfig: it listens on UDP 7001, reads the datum code from the datagrams' lengths
 *    (checking each data code's CRC8 and the XOR), prints the password and the phone's IP, and
 *    answers the phone on UDP 18266 with its MAC and IP.
 * 2. The exchange on UDP 2002: it asks for the time (aa55ff66) each second, then takes the time,
 *    server and city frames in turn, prints each decoded and acknowledges it.
 *
 * Run: java stubs/net/standin/WeatherStation.java SSID OWN_IP [MAC]
 * (SSID: the network the station is in, as a device knows it from the access point's beacons;
 * stubs/net/station.sh runs it in a network namespace of its own.)
 */
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class WeatherStation {

    /** Collects the datum code's bytes from the datagrams' lengths. */
    public static class Datum {
        private final byte[] knownSsid;
        private final int[] bytes = new int[256];
        private final int[] window = new int[3];
        private int seen = 0;
        public byte[] password;
        public byte[] ssid;
        public byte[] phoneIp;

        public Datum(String knownSsid) {
            this.knownSsid = knownSsid.getBytes(StandardCharsets.UTF_8);
            Arrays.fill(bytes, -1);
        }

        /** Takes one datagram's length; true once the whole datum code is read and checked. */
        public boolean add(int length) {
            if (length >= 512 && length <= 515) {
                return false;  // guide code
            }
            window[0] = window[1];
            window[1] = window[2];
            // This reads UDP payload lengths; a real device sees sniffed 802.11 frame lengths,
            // which include header bytes it has to allow for.
            window[2] = length - 40;
            if (++seen < 3 || window[1] < 0x100 || window[1] > 0x1FF || window[0] > 0xFF || window[2] > 0xFF
                    || window[0] < 0 || window[2] < 0) {
                return false;
            }
            int index = window[1] - 0x100;
            int data = (window[0] & 0x0F) << 4 | (window[2] & 0x0F);
            int crc = (window[0] & 0xF0) | (window[2] >> 4);
            if (crc8(new byte[]{(byte) data, (byte) index}) != crc) {
                return false;
            }
            bytes[index] = data;
            return complete();
        }

        private boolean complete() {
            if (bytes[0] < 0 || bytes[1] < 0) {
                return false;
            }
            int passwordEnd = 9 + bytes[1];
            for (int i = 0; i < passwordEnd; i++) {
                if (bytes[i] < 0) {
                    return false;
                }
            }
            byte[] candidate = knownSsid;
            if (crc8(candidate) != bytes[2]) {  // a hidden SSID comes in the datum code itself
                candidate = new byte[bytes[0] - passwordEnd];
                for (int i = 0; i < candidate.length; i++) {
                    if (bytes[passwordEnd + i] < 0) {
                        return false;
                    }
                    candidate[i] = (byte) bytes[passwordEnd + i];
                }
                if (crc8(candidate) != bytes[2]) {
                    return false;
                }
            }
            int xor = 0;
            for (int i = 0; i < passwordEnd; i++) {
                xor ^= i == 4 ? 0 : bytes[i];
            }
            for (byte b : candidate) {
                xor ^= b & 0xFF;
            }
            if (xor != bytes[4] || bytes[0] != passwordEnd + candidate.length) {
                Arrays.fill(bytes, -1);
                return false;
            }
            ssid = candidate;
            phoneIp = new byte[4];
            for (int i = 0; i < 4; i++) {
                phoneIp[i] = (byte) bytes[5 + i];
            }
            password = new byte[bytes[1]];
            for (int i = 0; i < password.length; i++) {
                password[i] = (byte) bytes[9 + i];
            }
            return true;
        }

        public int total() {
            return bytes[0];
        }
    }

    // CRC8, Dallas/Maxim: reflected polynomial 0x8C, initial 0
    static int crc8(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            int v = b & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                boolean mix = ((crc ^ v) & 1) != 0;
                crc >>>= 1;
                if (mix) {
                    crc ^= 0x8C;
                }
                v >>>= 1;
            }
        }
        return crc;
    }

    private final String ssid;
    private final byte[] mac;
    private final InetAddress ownIp;

    public WeatherStation(String ssid, byte[] mac, InetAddress ownIp) {
        this.ssid = ssid;
        this.mac = mac;
        this.ownIp = ownIp;
    }

    /** Reads the datum code from the datagrams on the socket, answers the phone and returns its address. */
    public InetAddress smartConfig(DatagramSocket socket) throws IOException {
        Datum datum = new Datum(ssid);
        byte[] buf = new byte[1024];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        do {
            packet.setLength(buf.length);
            socket.receive(packet);
        } while (!datum.add(packet.getLength()));
        System.out.println("station: SSID " + new String(datum.ssid, StandardCharsets.UTF_8)
                + ", password " + new String(datum.password, StandardCharsets.UTF_8)
                + ", phone IP " + InetAddress.getByAddress(datum.phoneIp).getHostAddress());
        byte[] answer = new byte[11];
        answer[0] = (byte) datum.total();
        System.arraycopy(mac, 0, answer, 1, 6);
        System.arraycopy(ownIp.getAddress(), 0, answer, 7, 4);
        socket.send(new DatagramPacket(answer, answer.length, packet.getAddress(), 18266));
        return packet.getAddress();
    }

    /** The exchange on port 2002: time, server, then city and hours. */
    public void exchange(DatagramSocket socket, InetAddress phone) throws IOException {
        byte[] buf = new byte[100];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        socket.setSoTimeout(1000);
        boolean hasTime = false;
        while (true) {
            if (!hasTime) {
                send(socket, phone, 0x66);
            }
            try {
                packet.setLength(buf.length);
                socket.receive(packet);
            } catch (SocketTimeoutException e) {
                continue;
            }
            if ((buf[0] & 0xFF) != 0xAA || (buf[1] & 0xFF) != 0x55 || (buf[2] & 0xFF) != 0xFF) {
                continue;
            }
            int len = buf[4] & 0xFF;
            switch (buf[3] & 0xFF) {
                case 0x67:
                    hasTime = true;
                    System.out.println("station: time " + new String(buf, 5, len, StandardCharsets.US_ASCII));
                    send(socket, phone, 0x68, 0x01);
                    break;
                case 0x69: {
                    int plus = indexOf(buf, 5, '+');
                    int port = (buf[plus + 1] & 0xFF) << 8 | (buf[plus + 2] & 0xFF);
                    System.out.println("station: server " + new String(buf, 5, plus - 5, StandardCharsets.US_ASCII)
                            + " port " + port);
                    send(socket, phone, 0x6A, 0x01);
                    break;
                }
                case 0x6B: {
                    int plus = indexOf(buf, 5, '+');
                    System.out.println("station: city " + new String(buf, 5, plus - 5, Charset.forName("GB2312"))
                            + ", every " + buf[plus + 1] + " hours");
                    send(socket, phone, 0x6C, 0x01);
                    return;
                }
                default:
                    break;
            }
        }
    }

    private static int indexOf(byte[] buf, int from, char c) {
        int i = from;
        while (buf[i] != c) {
            i++;
        }
        return i;
    }

    private static void send(DatagramSocket socket, InetAddress phone, int... tail) throws IOException {
        byte[] frame = {(byte) 0xAA, 0x55, (byte) 0xFF, 0, 0};
        for (int i = 0; i < tail.length; i++) {
            frame[3 + i] = (byte) tail[i];
        }
        socket.send(new DatagramPacket(frame, 3 + tail.length, phone, 2002));
    }

    public static void main(String[] args) throws IOException {
        InetAddress ownIp = InetAddress.getByName(args[1]);
        byte[] mac = new byte[6];
        String[] parts = (args.length > 2 ? args[2] : "18:fe:34:a1:b2:c3").split(":");
        for (int i = 0; i < 6; i++) {
            mac[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        WeatherStation station = new WeatherStation(args[0], mac, ownIp);
        System.out.println("station: waiting for SmartConfig on UDP 7001");
        InetAddress phone;
        try (DatagramSocket socket = new DatagramSocket(7001)) {
            phone = station.smartConfig(socket);
        }
        System.out.println("station: answered " + phone.getHostAddress() + ":18266; asking for the time on UDP 2002");
        try (DatagramSocket socket = new DatagramSocket(2002)) {
            station.exchange(socket, phone);
        }
        System.out.println("station: configured");
    }
}
