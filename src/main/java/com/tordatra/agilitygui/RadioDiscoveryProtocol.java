package com.tordatra.agilitygui;

import java.io.IOException;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implement the radio discovery protocol.
 * This protocol uses UDP multicast to find radios on the local network
 * and to request changes to their network settings.
 */
// Note: to capture this network traffic use tcpdump. The command is:
// sudo tcpdump -i<iface>  host 224.10.20.30 and udp and portrange 8802-8803 -Xvv -A  -c200
public class RadioDiscoveryProtocol {
    private final Logger logger = LoggerFactory.getLogger(RadioDiscoveryProtocol.class);

    // The multicast IP address used for discovery protocol.
    static final String EMSCMD_GROUP = "224.10.20.30";

    // The request port is used as a destination for sending requests.
    static final int EMSCMD_REQUEST_PORT = 8803;

    // The response port is used as a destination for receiving responses.
    static final int EMSCMD_RESPONSE_PORT = 8802;

    // client to server
    static final int EMSCMD_GET_NET_INFO = 0;

    // client to server
    static final int EMSCMD_SET_NET_INFO = 1;

    // errors
    static final int EMSCMD_GOOD = 0;
    static final int EMSCMD_ERR_BAD_COMMAND = 1;
    static final int EMSCMD_ERR_BAD_ADDRESS = 2;

    private MulticastSocket sock;
    private volatile long sequenceNumber;
    private Thread rxThread;
    private List<RadioDiscoveryResponseListener> listeners = new CopyOnWriteArrayList<>();

    public interface RadioDiscoveryResponseListener {
        void handleResponse(EmsNetInfoResponse resp);
    }

    public static class EmsNetInfoResponse {
        int unit;
        long token;
        String ip;
        String netmask;
        String broadcast;
        String gateway;
        String macAddr;
    }

    public static class UnitInfo {
        int serialNumber;
        String ip;

        @Override
        public String toString() {
            return String.format("%d (%s)", this.serialNumber, this.ip);
        }
    }

    public RadioDiscoveryProtocol() throws IOException {
        // The counter starts at a hashed seed so tokens are unlikely to repeat across runs and
        // hosts.
        this.sequenceNumber = getSeed();

        this.openSocket();
    }

    private void openSocket() throws IOException {
        // The same socket receives on the response port and sends the requests.
        this.sock =  new MulticastSocket(EMSCMD_RESPONSE_PORT);
        // The 200 ms timeout makes receive return null regularly, so the rx thread sees an
        // interrupt within about that time.
        this.sock.setSoTimeout(200);
        // A named interface keeps requests and replies on it (for example "lo").
        String ifName = System.getProperty(RadioDiscoveryProtocol.class.getName() + ".networkInterface");
        if (ifName != null) {
            this.sock.setNetworkInterface(NetworkInterface.getByName(ifName));
        }
        this.sock.joinGroup(InetAddress.getByName(EMSCMD_GROUP));
    }

    public void close() {
        this.sock.close();
        this.sock = null;
    }

    /** Emit an EMSCMD_GET_NET_INFO request.
     */
    public void sendGetNetInfoRequest(int unit, long token) throws IOException {
        // GET layout: byte 0 command, bytes 1..3 unit, bytes 4..7 token, all big-endian.
        byte[] data = new byte[8];

        data[0] = EMSCMD_GET_NET_INFO;

        // unit takes up 3 bytes
        fillInt24Field(data, 1, unit);

        // Only the low 32 bits of the token are sent.
        fillInt32Field(data, 4, (int)token);

        DatagramPacket pack = new DatagramPacket(data, data.length, InetAddress.getByName(EMSCMD_GROUP), EMSCMD_REQUEST_PORT);
        this.sock.send(pack);
    }

    /**
     * Send packets to radios requesting them to change their network settings.
     * All addresses are passed as 32-bit big-endian integers.
     */
    public void sendSetNetInfoRequest(int unit, int ip, int netmask, int broadcast, int gateway)
            throws IOException {

        // SET layout adds ip, netmask, broadcast and gateway at bytes 8..23; bytes 24..29 stay
        // zero.
        byte[] data = new byte[30];

        data[0] = EMSCMD_SET_NET_INFO;

        fillInt24Field(data, 1, unit);

        // SET takes a fresh token from the counter, not one from the caller.
        fillInt32Field(data, 4, (int)getNewEmsToken());

        fillInt32Field(data, 8, ip);
        fillInt32Field(data, 12, netmask);
        fillInt32Field(data, 16, broadcast);
        fillInt32Field(data, 20, gateway);

        DatagramPacket pack = new DatagramPacket(data, data.length, InetAddress.getByName(EMSCMD_GROUP), EMSCMD_REQUEST_PORT);
        this.sock.send(pack);
    }

    /** Receive a radio response.
     */
    private EmsNetInfoResponse receive() throws IOException {
        byte[] buf = new byte[2048];
        DatagramPacket pack = new DatagramPacket(buf, buf.length);
        try {
            this.sock.receive(pack);
        } catch (SocketTimeoutException ex) {
            // This is normal, just return null.
            return null;
        }

        // Replies shorter than the 30-byte layout are dropped. Only unit, token and ip are parsed,
        // so netmask, broadcast, gateway and macAddr stay null.
        if (pack.getLength() < 30) {
            return null;
        }

        byte[] data = pack.getData();

        // Replies carry the GET_NET_INFO command code; any other first byte is skipped.
        if (data[0] != EMSCMD_GET_NET_INFO) {
            // If it isn't a response, just skip the packet.
            return null;
        }

        EmsNetInfoResponse info = new EmsNetInfoResponse();
        // The token comes back as a signed int widened to long, so FF FF FF FE reads as -2;
        // compare it with the (int) cast used when sending.
        info.token = extractInt32Field(data, 4);
        // Unit is an unsigned 24-bit big-endian value in bytes 1..3, so 0..16777215; bytes 01 02
        // 03 give 66051.
        info.unit = ((data[1]&0xff)<<16) + ((data[2]&0xff)<<8) + ((data[3]&0xff)<<0);
        info.ip = extractIpAddressField(data, 8);
        return info;
    }

    private void runRxThread() {
        long rxErrors = 0;
        int rxErrorLogInterval = 1;
        for (;;) {
            if (Thread.interrupted()) {
                return;
            }
            EmsNetInfoResponse netInfo;
            try {
                netInfo = this.receive();
            } catch (IOException ex) {
                System.err.println(ex);
                rxErrors += 1;
                if (rxErrors > 20) {
                    rxErrorLogInterval = 2880;  // every 4 hours
                }
                // With the 5 s sleep below, an interval of 2880 errors is 2880 × 5 s = 14400 s,
                // four hours. The first 20 errors are each logged; after that only every 2880th
                // count is.
                if ((rxErrors % rxErrorLogInterval) == 0) {
                    logger.error("RadioDiscoveryProtocol receive:", ex);
                }
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException ex2) {
                    return;
                }
                continue;
            }
            if (netInfo == null) {
                continue;
            }
            // Listeners run on the rx thread, one after another, for every parsed reply; the list is
            // copied on write, so other threads may add or remove listeners meanwhile.
            for (RadioDiscoveryResponseListener listener: this.listeners) {
                listener.handleResponse(netInfo);
            }
        }
    }

    private void startThread() {
        this.rxThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runRxThread();
            }
        });
        this.rxThread.setName("RadioDiscoveryProtocol.RxThread");
        this.rxThread.start();
    }

    private void stopThread() {
        this.rxThread.interrupt();
        // Waits in 5 s steps and reports each step the thread is still alive. If this thread is
        // interrupted it stops waiting and drops the reference anyway.
        while (this.rxThread.isAlive()) {
            try {
                this.rxThread.join(5000);
            } catch (InterruptedException ex) {
                break;
            }
            if (this.rxThread.isAlive()) {
                System.err.println("RadioDiscoverProtocol.RxThread is stuck");
            }
        }
        this.rxThread = null;
    }


    /**
     * The rx thread starts with the first listener and is not started again while it exists.
     */
    public synchronized void addResponseListener(RadioDiscoveryResponseListener listener) {
        this.listeners.add(listener);
        if (this.rxThread == null) {
            this.startThread();
        }
    }

    public synchronized void removeResponseListener(RadioDiscoveryResponseListener listener) {
        this.listeners.remove(listener);
        // The rx thread is stopped once the last listener is gone.
        if (this.listeners.isEmpty()) {
            if (this.rxThread != null) {
                this.stopThread();
            }
        }
    }

    public synchronized long getNewEmsToken() {
        long result = this.sequenceNumber;
        // Masking with ~0L keeps all 64 bits, so this is a plain increment; only the low 32 bits
        // go on the wire because callers cast to int.
        this.sequenceNumber = (this.sequenceNumber + 1) & ~0L;
        return result;
    }

    public static int convertInetAddressToInt(Inet4Address addr) {
        byte[] b = addr.getAddress();
        return ((b[0]&0xff)<<24) + ((b[1]&0xff)<<16) + ((b[2]&0xff)<<8) + ((b[3]&0xff)<<0);
    }

    private static String extractIpAddressField(byte[] buf, int offset) {
        return String.format("%d.%d.%d.%d",
                buf[offset+0] & 0xff, buf[offset+1] & 0xff, buf[offset+2] & 0xff, buf[offset+3] & 0xff);
    }

    private static int extractInt32Field(byte[] buf, int offset) {
        return ((buf[offset+0]&0xff)<<24) + ((buf[offset+1]&0xff)<<16) + ((buf[offset+2]&0xff)<<8) + ((buf[offset+3]&0xff)<<0);
    }

    // Writes the low 3 bytes of value, big-endian.
    private static void fillInt24Field(byte[] buf, int offset, int value) {
        // Bits above 24 are dropped: 0x01123456 writes 12 34 56.
        buf[offset+0] = (byte)((value >> 16) & 0xff);
        buf[offset+1] = (byte)((value >> 8) & 0xff);
        buf[offset+2] = (byte)((value >> 0) & 0xff);
    }

    // Writes all 4 bytes of value, big-endian.
    private static void fillInt32Field(byte[] buf, int offset, int value) {
        buf[offset+0] = (byte)((value >> 24) & 0xff);
        buf[offset+1] = (byte)((value >> 16) & 0xff);
        buf[offset+2] = (byte)((value >> 8) & 0xff);
        buf[offset+3] = (byte)((value >> 0) & 0xff);
    }

    /*
     * Return a pseudo-random 32 bit integer based on the current time,
     * the system properties, the local host address and its MAC address,
     * hashed with SHA-1.
     *
     * @return int32  random integer.
     */
    private static int getSeed() {
        InetAddress localAddress = null;
        String info = Long.toString(System.nanoTime());
        try {
            StringWriter sw = new StringWriter(1000);
            System.getProperties().store(sw, "");
            info = info + "\n" + sw.toString();
        } catch (IOException ex) {
        }
        try {
            localAddress = InetAddress.getLocalHost();
            info = info + " " + localAddress.toString();
        } catch (UnknownHostException ex) {
        }

        if (localAddress != null) {
            try {
                NetworkInterface ni = NetworkInterface.getByInetAddress(localAddress);
                if (ni != null) {
                    byte[] mac = ni.getHardwareAddress();
                    if (mac != null) {
                        for (int i = 0; i < mac.length; i += 1) {
                            info = info + String.format(" %02X", mac[i]);
                        }
                    }
                }
            } catch (SocketException ex) {
            }
        }

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] digest = md.digest(info.getBytes("UTF-8"));
            // The first four digest bytes, big-endian, form the seed.
            return ((digest[0]&0xff)<<24) + ((digest[1]&0xff)<<16) + ((digest[2]&0xff)<<8) + ((digest[3]&0xff)<<0);
        } catch (Exception ex){
            // SHA-1 and UTF-8 are required of every Java platform, so this is not expected.
            throw new RuntimeException(ex);
        }
    }

}
