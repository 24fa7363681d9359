// Stand-in for the Pipeline capture device (a networked video capture box with a tape deck on its
// Sony 9-pin port) that net.sylerix.pipeline and ui.PipelineDialog control, which can't be had
// here. It answers the device's RTSP control requests on TCP port 554 of the address it is given
// (the client always uses 554): DESCRIBE, SETUP (with the status port as server_port), PLAY,
// PAUSE, TEARDOWN, and GET_PARAMETER carrying hex-encoded Sony deck commands (stop, play, fast
// forward, rewind, variable speed, cue to a timecode). A simulated PAL deck moves its timecode
// accordingly, and while a session plays, a status packet goes to the client's RTP port ten times
// a second from the status port: an RTP header whose extension holds the timecode and a Sony
// status reply as payload. No video is sent. It registers itself as a "_rtsp._tcp" service named
// by its name argument over mDNS (jmdns) on its address, with the TXT status "s" = "I" (idle), when
// an interface has that address (on loopback: 127.0.0.1, not the rest of 127/8).
//
// Start (port 554 needs root or CAP_NET_BIND_SERVICE):
//   java net.sylerix.pipeline.devicestub.DeviceStub [address [name]]   (defaults 127.0.0.1, Pipeline1)
package net.sylerix.pipeline.devicestub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class DeviceStub extends Thread {
    private static final Logger DEVICE = Logger.getLogger("net.sylerix.pipeline.devicestub.DeviceStub");

    public static final int RTSP_PORT = 554;
    private static final String SESSION = "12345678";
    private static final int FPS = 25;
    private static final int DAY = 24 * 60 * 60 * FPS;

    private final ServerSocket server;
    private final List<Session> sessions = new ArrayList<Session>();

    // the deck: position in frames, speed in play speeds, and the transport bits of its status
    private double position = 10 * 60 * 60 * FPS;
    private double speed = 0;
    private int transport = 0;
    private long moved = System.currentTimeMillis();

    private static final int PLAY = 0x01, FAST_FORWARD = 0x04, REWIND = 0x08;

    public DeviceStub(ServerSocket server) {
        super("DeviceStub " + server.getLocalSocketAddress());
        this.server = server;
    }

    public static void main(String[] args) throws IOException {
        InetAddress address = InetAddress.getByName(args.length > 0 ? args[0] : "127.0.0.1");
        String name = args.length > 1 ? args[1] : "Pipeline1";
        ServerSocket server = new ServerSocket(RTSP_PORT, 50, address);
        DEVICE.info("Capture device stand-in " + name + " listening on " + server.getLocalSocketAddress());
        new DeviceStub(server).start();
        // jmdns would take the default route's interface for an address no interface has
        if (NetworkInterface.getByInetAddress(address) == null) {
            DEVICE.warning("Not registered over mDNS: no interface has the address " + address.getHostAddress());
            return;
        }
        try {
            Map<String, String> txt = new HashMap<String, String>();
            txt.put("s", "I");
            final JmDNS mdns = JmDNS.create(address, name.replaceAll("[^A-Za-z0-9-]", "-"));
            mdns.registerService(ServiceInfo.create("_rtsp._tcp.local.", name, RTSP_PORT, 0, 0, txt));
            // withdrawn when the device is stopped
            Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() {
                    try {
                        mdns.close();
                    } catch (IOException e) {
                    }
                }
            });
            DEVICE.info("Registered " + name + "._rtsp._tcp.local. over mDNS on " + address.getHostAddress());
        } catch (IOException e) {
            DEVICE.log(Level.WARNING, "mDNS registration failed", e);
        }
    }

    public void run() {
        Thread status = new Thread("DeviceStub status") {
            public void run() {
                while (!server.isClosed()) {
                    sendStatus();
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            }
        };
        status.setDaemon(true);
        status.start();
        try {
            while (true) {
                final Session session = new Session(server.accept());
                synchronized (sessions) {
                    sessions.add(session);
                }
                session.start();
            }
        } catch (IOException e) {
            if (!server.isClosed()) {
                DEVICE.log(Level.SEVERE, "accept failed", e);
            }
        }
    }

    /** Stops listening and ends every session. */
    public void close() throws IOException {
        server.close();
        synchronized (sessions) {
            for (Session session : sessions) {
                session.close();
            }
        }
    }

    /** The deck position now, in frames. */
    private synchronized int position() {
        long now = System.currentTimeMillis();
        position = ((position + speed * FPS * (now - moved) / 1000.0) % DAY + DAY) % DAY;
        moved = now;
        return (int) position;
    }

    private synchronized void setTransport(double speed, int transport) {
        position();
        this.speed = speed;
        this.transport = transport;
    }

    private static int bcd(byte b) {
        return (b >> 4 & 0x0f) * 10 + (b & 0x0f);
    }

    /** Carries out a Sony 9-pin command; false when it is not one the deck knows. */
    boolean sony(byte[] cmd) {
        if (cmd.length == 2 && cmd[0] == 0x20 && cmd[1] == 0x00) {
            setTransport(0, 0);
        } else if (cmd.length == 2 && cmd[0] == 0x20 && cmd[1] == 0x01) {
            setTransport(1, PLAY);
        } else if (cmd.length == 2 && cmd[0] == 0x20 && cmd[1] == 0x10) {
            setTransport(10, FAST_FORWARD);
        } else if (cmd.length == 2 && cmd[0] == 0x20 && cmd[1] == 0x20) {
            setTransport(-10, REWIND);
        } else if (cmd.length == 3 && cmd[0] == 0x21 && (cmd[1] == 0x12 || cmd[1] == 0x22)) {
            // variable speed: data N gives 10^(N/32 - 2) times play speed; 0 holds still
            int n = cmd[2] & 0xff;
            double rate = n == 0 ? 0 : Math.pow(10, n / 32.0 - 2);
            setTransport(cmd[1] == 0x12 ? rate : -rate, 0);
        } else if (cmd.length == 6 && cmd[0] == 0x24 && cmd[1] == 0x31) {
            // cue up with data: frames, seconds, minutes, hours in BCD
            synchronized (this) {
                setTransport(0, 0);
                // The deck here is at the cue point at once, whereas a real tape deck takes time
                // to wind there.
                position = ((bcd(cmd[5]) * 60 + bcd(cmd[4])) * 60 + bcd(cmd[3])) * FPS + bcd(cmd[2]);
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * RTP header with the extension bit; the one-word extension holds the timecode, little-endian,
     * packed as hours << 1 | minutes << 6 | seconds << 12 | frames << 18. The payload is a Sony
     * status reply (7B 20 and eleven data bytes): data 0 local and tape-out bits (clear: remote,
     * tape in), data 1 the transport bits, data 8 lock and alarm bits, data 10 bit 0 PAL.
     */
    byte[] statusPacket(int seq) {
        int frames;
        int bits;
        synchronized (this) {
            frames = position();
            bits = transport;
        }
        int f = frames % FPS, s = frames / FPS % 60, m = frames / FPS / 60 % 60, h = frames / FPS / 3600;
        int tc = h << 1 | m << 6 | s << 12 | f << 18;
        byte[] packet = new byte[34];
        packet[0] = (byte) 0x90;
        packet[1] = 96;
        packet[2] = (byte) (seq >> 8);
        packet[3] = (byte) seq;
        long timestamp = frames * 3600L;
        for (int i = 0; i < 4; i++) {
            packet[4 + i] = (byte) (timestamp >> (24 - 8 * i));
            packet[8 + i] = (byte) (0x50495045 >> (24 - 8 * i));
        }
        packet[15] = 1;
        for (int i = 0; i < 4; i++) {
            packet[16 + i] = (byte) (tc >> (8 * i));
        }
        packet[20] = 0x7b;
        packet[21] = 0x20;
        packet[22 + 1] = (byte) bits;
        packet[22 + 10] = 0x01;
        int sum = 0;
        for (int i = 20; i < 33; i++) {
            sum += packet[i];
        }
        packet[33] = (byte) sum;
        return packet;
    }

    private void sendStatus() {
        List<Session> playing = new ArrayList<Session>();
        synchronized (sessions) {
            for (Session session : sessions) {
                if (session.playing) {
                    playing.add(session);
                }
            }
        }
        for (Session session : playing) {
            session.sendStatus();
        }
    }

    /** One RTSP control connection and the status stream it sets up. */
    private class Session extends Thread {
        final Socket socket;
        DatagramSocket rtp;
        int clientPort;
        int seq;
        volatile boolean playing;

        Session(Socket socket) {
            super("DeviceStub session " + socket.getRemoteSocketAddress());
            this.socket = socket;
        }

        public void run() {
            try {
                InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                for (Request request = Request.read(in); request != null; request = Request.read(in)) {
                    out.write(answer(request).getBytes("US-ASCII"));
                    out.flush();
                }
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    DEVICE.log(Level.WARNING, "session dropped", e);
                }
            } finally {
                close();
                synchronized (sessions) {
                    sessions.remove(this);
                }
            }
        }

        void close() {
            playing = false;
            if (rtp != null) {
                rtp.close();
            }
            try {
                socket.close();
            } catch (IOException e) {
            }
        }

        void sendStatus() {
            try {
                byte[] packet = statusPacket(seq++);
                rtp.send(new DatagramPacket(packet, packet.length, socket.getInetAddress(), clientPort));
            } catch (IOException e) {
                playing = false;
            }
        }

        /** The whole reply, written at once. */
        String answer(Request request) throws IOException {
            String headers = "";
            String body = "";
            int status = 200;
            if (request.method.equals("DESCRIBE")) {
                String address = socket.getLocalAddress().getHostAddress();
                body = "v=0\r\no=- 0 0 IN IP4 " + address + "\r\ns=status\r\nc=IN IP4 " + address
                        + "\r\nt=0 0\r\nm=application 0 RTP/AVP 96\r\na=control:status\r\n";
                headers = "Content-Type: application/sdp\r\n";
            } else if (request.method.equals("SETUP")) {
                String transport = request.headers.get("transport");
                int at = transport == null ? -1 : transport.indexOf("client_port=");
                if (at < 0) {
                    status = 461;
                } else {
                    clientPort = Integer.parseInt(transport.substring(at + 12).split("[-;]")[0].trim());
                    if (rtp == null) {
                        rtp = new DatagramSocket(0, socket.getLocalAddress());
                    }
                    // the client reads the port up to the end of the line: it must come last
                    headers = "Transport: RTP/AVP/UDP;unicast;client_port=" + clientPort + ";server_port="
                            + rtp.getLocalPort() + "\r\nSession: " + SESSION + "\r\n";
                }
            } else if (request.method.equals("PLAY")) {
                if (rtp == null) {
                    status = 455;
                } else {
                    playing = true;
                    headers = "Session: " + SESSION + "\r\n";
                }
            } else if (request.method.equals("PAUSE")) {
                playing = false;
                headers = "Session: " + SESSION + "\r\n";
            } else if (request.method.equals("TEARDOWN")) {
                playing = false;
                if (rtp != null) {
                    rtp.close();
                    rtp = null;
                }
                headers = "Session: " + SESSION + "\r\n";
            } else if (request.method.equals("GET_PARAMETER")) {
                if (!"application/x-external-sony".equals(request.headers.get("content-type"))) {
                    status = 451;
                } else if (!request.body.matches("([0-9A-Fa-f]{2})+") || !sony(request.hexBody())) {
                    DEVICE.warning("unknown deck command " + request.body);
                    status = 451;
                } else {
                    DEVICE.fine("deck command " + request.body);
                }
            } else {
                status = 501;
            }
            if (body.length() > 0) {
                headers += "Content-Length: " + body.length() + "\r\n";
            }
            String reason = status == 200 ? "OK" : status == 451 ? "Parameter Not Understood"
                    : status == 455 ? "Method Not Valid in This State" : status == 461 ? "Unsupported Transport"
                    : "Not Implemented";
            return "RTSP/1.0 " + status + " " + reason + "\r\nCSeq: " + request.headers.get("cseq") + "\r\n" + headers
                    + "\r\n" + body;
        }
    }

    /** An RTSP request: request line, headers (names in lower case) and body. */
    static class Request {
        String method;
        String url;
        Map<String, String> headers = new HashMap<String, String>();
        String body = "";

        /** null at the end of the stream. */
        static Request read(InputStream in) throws IOException {
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int c;
            int last = 0;
            while ((c = in.read()) >= 0) {
                head.write(c);
                last = last << 8 | c;
                if (last == 0x0d0a0d0a) {
                    break;
                }
            }
            if (c < 0) {
                return null;
            }
            Request request = new Request();
            String[] lines = head.toString("US-ASCII").split("\r\n");
            String[] first = lines[0].split(" ");
            request.method = first[0];
            request.url = first.length > 1 ? first[1] : "";
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0) {
                    request.headers.put(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon + 1).trim());
                }
            }
            String length = request.headers.get("content-length");
            if (length != null) {
                byte[] body = new byte[Integer.parseInt(length)];
                for (int read = 0; read < body.length;) {
                    int n = in.read(body, read, body.length - read);
                    if (n < 0) {
                        return null;
                    }
                    read += n;
                }
                request.body = new String(body, "US-ASCII");
            }
            return request;
        }

        byte[] hexBody() {
            byte[] bytes = new byte[body.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(body.substring(2 * i, 2 * i + 2), 16);
            }
            return bytes;
        }
    }
}
