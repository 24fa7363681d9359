// Stand-in for the controller of the outside transcoding engine ("Flip Accelerator") that
// net.sylerix.episode.enginectrl controls, which can't be had here. It listens on this machine's
// loopback address and speaks the controller's binary protocol: 16-byte big-endian frames (type,
// id, param, payload size) carrying u32, string, dictionary and buffer fields. It checks the login
// (user name and the SHA-1 of the password), sends its state, lists one depot, keeps a tree of
// pattern groups and patterns in memory, and takes jobs: nothing is transcoded, each accepted job
// just runs through created, queued, running and finished, with an output file name, as events.
//
// Start: java net.sylerix.episode.enginestub.EngineStub [port [username password]]
// (defaults 40455, anonymous, anonymous, as the engine's episode_engine setup parameters).
package net.sylerix.episode.enginestub;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EngineStub extends Thread {
    private static final Logger ENGINE = Logger.getLogger("net.sylerix.episode.enginestub.EngineStub");

    private static final int PROTOCOL_VERSION = 3;
    private static final int NODE = 1;
    private static final String NODE_NAME = "node1";
    private static final String DEPOT = "/Media";

    // request and reply types: four-character codes
    private static final int AUTH = code("auth"), RQST = code("rqst"), ALLO = code("allo"), DENY = code("deny"),
            STAT = code("stat"), RDEP = code("rdep"), DEPS = code("deps"), RSGD = code("rsgd"), SGCD = code("sgcd"),
            RSET = code("rset"), SETI = code("seti"), NSGR = code("nsgr"), NSET = code("nset"),
            DSGR = code("dsgr"), DSET = code("dset"), SJOB = code("sjob"), SSJB = code("ssjb"),
            SJOG = code("sjog"), RJOB = code("rjob"), JOBI = code("jobi"), AJOB = code("ajob"),
            PJOB = code("pjob"), JCRE = code("jcre"), JQUE = code("jque"), JSTA = code("jsta"),
            JMSG = code("jmsg"), JOUT = code("jout"), JSTO = code("jsto"), JDRO = code("jdro");

    // job stages and reasons
    private static final int CREATED = 0, QUEUED = 1, RUNNING = 2, STOPPED = 3, DROPPED = 4;
    private static final int ABORT = 8, FINISH = 9;

    private final ServerSocket server;
    private final String username;
    private final String password;
    private final int started = time();
    private final List<Connection> connections = new ArrayList<Connection>();

    /** Pattern groups by path ("" is the top), each with its groups and patterns in order. */
    private final Map<String, Group> groups = new LinkedHashMap<String, Group>();
    private final Map<String, Pattern> patterns = new LinkedHashMap<String, Pattern>();
    private final Map<Integer, Job> jobs = new LinkedHashMap<Integer, Job>();
    private int nextJob = 1;
    private int nextClient = 1;

    private static class Group {
        String path;
        String name;
        List<String> groups = new ArrayList<String>();
        List<String> patterns = new ArrayList<String>();
    }

    private static class Pattern {
        String path;
        String name;
        String comment;
        String xml;
    }

    private static class Job {
        int id;
        int group;
        int prio;
        Map<String, String> options;
        int client;
        List<int[]> history = new ArrayList<int[]>();
        int progress;
        boolean aborted;
    }

    public EngineStub(ServerSocket server, String username, String password) {
        super("EngineStub " + server.getLocalPort());
        this.server = server;
        this.username = username;
        this.password = password;
        Group top = new Group();
        top.path = "";
        top.name = "";
        groups.put("", top);
        addGroup("", "Web");
        addPattern("/Web", "H.264 640x360", "MPEG-4 file, H.264 video and AAC audio, 640x360", "h264");
        addPattern("/Web", "Flash 480x270", "Flash video, VP6 and MP3, 480x270", "flv");
        addGroup("", "Broadcast");
        addGroup("/Broadcast", "SD");
        addPattern("/Broadcast/SD", "IMX50 PAL", "MPEG-2 IMX 50 Mbit/s in QuickTime, 720x608", "imx50");
        addPattern("/Broadcast", "DV25", "DV 25 Mbit/s in QuickTime", "dv");
        addPattern("", "Preview JPEG", "", "jpeg");
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 40455;
        String user = args.length > 2 ? args[1] : "anonymous";
        String pass = args.length > 2 ? args[2] : "anonymous";
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        ENGINE.info("Engine controller stand-in listening on " + server.getLocalSocketAddress() + ", user " + user);
        new EngineStub(server, user, pass).start();
    }

    public void run() {
        try {
            while (true) {
                Socket socket = server.accept();
                Connection connection = new Connection(socket);
                synchronized (connections) {
                    connections.add(connection);
                }
                connection.start();
            }
        } catch (IOException e) {
            if (!server.isClosed()) {
                ENGINE.log(Level.SEVERE, "accept failed", e);
            }
        }
    }

    /** Stops listening and drops every client. */
    public void close() throws IOException {
        server.close();
        synchronized (connections) {
            for (Connection connection : connections) {
                connection.socket.close();
            }
        }
    }

    private static int code(String fourCC) {
        return (fourCC.charAt(0) << 24) | (fourCC.charAt(1) << 16) | (fourCC.charAt(2) << 8) | fourCC.charAt(3);
    }

    private static int time() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    static String sha1(String password) {
        if (password.length() == 0) {
            return "";
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(password.getBytes())) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String parent(String path) {
        return path.substring(0, Math.max(0, path.lastIndexOf('/')));
    }

    private synchronized String addGroup(String parentPath, String name) {
        Group parent = groups.get(parentPath);
        Group group = new Group();
        group.path = parentPath + "/" + name;
        group.name = name;
        groups.put(group.path, group);
        parent.groups.add(group.path);
        return group.path;
    }

    private synchronized void addPattern(String groupPath, String name, String comment, String xml) {
        Pattern pattern = new Pattern();
        pattern.path = groupPath + "/" + name;
        pattern.name = name;
        pattern.comment = comment;
        pattern.xml = xml.startsWith("<") ? xml
                : "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<pattern name=\"" + name + "\" encoder=\"" + xml + "\"/>\n";
        patterns.put(pattern.path, pattern);
        groups.get(groupPath).patterns.add(pattern.path);
    }

    private synchronized void deleteGroup(String path) {
        Group group = groups.remove(path);
        for (String child : new ArrayList<String>(group.groups)) {
            deleteGroup(child);
        }
        for (String pattern : group.patterns) {
            patterns.remove(pattern);
        }
        groups.get(parent(path)).groups.remove(path);
    }

    private static boolean legalName(String name) {
        return name.length() > 0 && name.indexOf('/') < 0;
    }

    /** A payload being written: the field encodings of the protocol. */
    static class Payload {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final DataOutputStream out = new DataOutputStream(bytes);

        Payload u32(int value) throws IOException {
            out.writeInt(value);
            return this;
        }

        Payload u64(long value) throws IOException {
            out.writeLong(value);
            return this;
        }

        Payload f64(double value) throws IOException {
            out.writeDouble(value);
            return this;
        }

        /** Length with the terminating zero, the US-ASCII characters, the zero. */
        Payload string(String value) throws IOException {
            byte[] text = value.getBytes("US-ASCII");
            out.writeInt(text.length + 1);
            out.write(text);
            out.write(0);
            return this;
        }

        Payload buffer(byte[] value) throws IOException {
            out.writeInt(value.length);
            out.write(value);
            return this;
        }

        Payload dict(Map<String, String> value) throws IOException {
            out.writeInt(value.size());
            for (Map.Entry<String, String> entry : value.entrySet()) {
                string(entry.getKey());
                string(entry.getValue());
            }
            return this;
        }

        byte[] toByteArray() {
            return bytes.toByteArray();
        }
    }

    /** Reads the fields of a received payload. */
    static class Reader {
        private final ByteBuffer buffer;

        Reader(byte[] payload) {
            buffer = ByteBuffer.wrap(payload);
        }

        int u32() {
            return buffer.getInt();
        }

        /** A length of 0 is read as "" too. */
        String string() throws IOException {
            int length = buffer.getInt();
            if (length == 0) {
                return "";
            }
            byte[] text = new byte[length - 1];
            buffer.get(text);
            buffer.get();
            return new String(text, "US-ASCII");
        }

        Map<String, String> dict() throws IOException {
            Map<String, String> dict = new LinkedHashMap<String, String>();
            for (int count = buffer.getInt(); count > 0; count--) {
                String key = string();
                dict.put(key, string());
            }
            return dict;
        }
    }

    /** One client: its frames are read and answered in order; job events go to it as well. */
    private class Connection extends Thread {
        final Socket socket;
        final DataOutputStream out;
        int id;
        String name = "";
        boolean authorized;

        Connection(Socket socket) throws IOException {
            super("EngineStub client " + socket.getRemoteSocketAddress());
            this.socket = socket;
            out = new DataOutputStream(socket.getOutputStream());
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    int type = in.readInt();
                    int cmdId = in.readInt();
                    int param = in.readInt();
                    byte[] payload = new byte[in.readInt()];
                    in.readFully(payload);
                    if (!handle(type, cmdId, param, new Reader(payload))) {
                        break;
                    }
                }
            } catch (EOFException e) {
                // the client went away
            } catch (Exception e) {
                if (!socket.isClosed()) {
                    ENGINE.log(Level.WARNING, "client " + name + " dropped", e);
                }
            } finally {
                synchronized (connections) {
                    connections.remove(this);
                }
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }

        synchronized void send(int type, int cmdId, int param, Payload payload) throws IOException {
            byte[] data = payload == null ? new byte[0] : payload.toByteArray();
            out.writeInt(type);
            out.writeInt(cmdId);
            out.writeInt(param);
            out.writeInt(data.length);
            out.write(data);
            out.flush();
        }

        /** Returns false when the connection is to end. */
        boolean handle(int type, int cmdId, int param, Reader in) throws IOException {
            if (type == AUTH) {
                String user = in.string();
                String pass = in.string();
                name = in.dict().get("client-name");
                if (cmdId != PROTOCOL_VERSION) {
                    ENGINE.warning("client " + name + " speaks protocol " + cmdId);
                    send(DENY, 1, 0, null);
                    return false;
                }
                if (!user.equals(username) || !pass.equals(sha1(password))) {
                    ENGINE.warning("wrong login for user " + user + " from " + name);
                    send(DENY, 2, 0, null);
                    return false;
                }
                authorized = true;
                synchronized (EngineStub.this) {
                    id = nextClient++;
                }
                ENGINE.info("client " + name + " logged in as " + user);
                send(ALLO, 0, 0, null);
            } else if (!authorized) {
                send(DENY, 0, 0, null);
                return false;
            } else if (type == RQST) {
                send(STAT, 0, 0, state());
            } else if (type == RDEP) {
                Payload depots = new Payload().u32(1).string("Media").string(DEPOT).string("localhost").u32(0);
                send(DEPS, 0, 0, depots.u32(1).string("file://localhost" + DEPOT));
            } else if (type == RSGD) {
                listGroup(in.string());
            } else if (type == RSET) {
                Pattern pattern;
                synchronized (EngineStub.this) {
                    pattern = patterns.get(in.string());
                }
                if (pattern == null) {
                    send(SETI, 0, 1, new Payload().string("No such pattern"));
                } else {
                    send(SETI, 0, 0, new Payload().string(pattern.name).buffer(pattern.xml.getBytes("UTF-8")));
                }
            } else if (type == NSGR) {
                String parentPath = in.string();
                String groupName = in.string();
                int status;
                synchronized (EngineStub.this) {
                    if (!groups.containsKey(parentPath)) {
                        status = 2;
                    } else if (!legalName(groupName) || groups.containsKey(parentPath + "/" + groupName)) {
                        status = 1;
                    } else {
                        addGroup(parentPath, groupName);
                        status = 0;
                    }
                }
                send(NSGR, 0, status, null);
            } else if (type == NSET) {
                String groupPath = in.string();
                String patternName = in.string();
                String xml = in.string();
                int status;
                synchronized (EngineStub.this) {
                    if (!groups.containsKey(groupPath)) {
                        status = 2;
                    } else if (!legalName(patternName) || patterns.containsKey(groupPath + "/" + patternName)) {
                        status = 1;
                    } else {
                        addPattern(groupPath, patternName, "", xml);
                        status = 0;
                    }
                }
                send(NSET, 0, status, null);
            } else if (type == DSGR) {
                String path = in.string();
                int status = 1;
                synchronized (EngineStub.this) {
                    if (path.length() > 0 && groups.containsKey(path)) {
                        deleteGroup(path);
                        status = 0;
                    }
                }
                send(DSGR, 0, status, null);
            } else if (type == DSET) {
                String path = in.string();
                int status = 1;
                synchronized (EngineStub.this) {
                    if (patterns.remove(path) != null) {
                        groups.get(parent(path)).patterns.remove(path);
                        status = 0;
                    }
                }
                send(DSET, 0, status, null);
            } else if (type == SJOB) {
                submit(cmdId, in);
            } else if (type == SSJB) {
                submitSegments(in);
            } else if (type == RJOB) {
                Job job;
                synchronized (EngineStub.this) {
                    job = jobs.get(cmdId);
                }
                if (job == null) {
                    send(JOBI, cmdId, 1, null);
                } else {
                    send(JOBI, cmdId, 0, record(new Payload(), job));
                }
            } else if (type == AJOB) {
                Job job;
                synchronized (EngineStub.this) {
                    job = jobs.get(cmdId);
                }
                boolean running = job != null && !job.aborted && job.history.size() < 5;
                if (running) {
                    job.aborted = true;
                }
                send(AJOB, cmdId, running ? 0 : 1, null);
            } else if (type == PJOB) {
                Job job;
                synchronized (EngineStub.this) {
                    job = jobs.get(cmdId);
                }
                if (job != null) {
                    job.prio = param;
                }
                send(PJOB, cmdId, job != null ? 0 : 1, null);
            } else {
                ENGINE.info("unknown request " + new String(ByteBuffer.allocate(4).putInt(type).array(), "US-ASCII"));
            }
            return true;
        }

        /** Build, users, clients, nodes, then the jobs: done, running (with a node) and waiting. */
        Payload state() throws IOException {
            Payload state = new Payload().string(new java.util.Date(started * 1000L).toString()).u32(started);
            state.u32(1).u32(1).string(username);
            List<Connection> clients;
            synchronized (connections) {
                clients = new ArrayList<Connection>(connections);
            }
            state.u32(clients.size());
            for (Connection client : clients) {
                Map<String, String> info = new LinkedHashMap<String, String>();
                info.put("client-name", client.name == null ? "" : client.name);
                state.u32(client.id).string(client.socket.getInetAddress().getHostAddress()).u32(0).u32(1).dict(info);
            }
            state.u32(1).u32(NODE).string(NODE_NAME).u32(0).u32(0x7f000001).string(DEPOT).u32(0);
            state.u64(Runtime.getRuntime().totalMemory()).u64(0).u64(Runtime.getRuntime().freeMemory()).u32(0).u32(0);
            synchronized (EngineStub.this) {
                state.u32(jobs.size());
                for (Job job : jobs.values()) {
                    record(state, job);
                }
            }
            return state.u32(0).u32(0);
        }

        void listGroup(String path) throws IOException {
            Payload contents = new Payload();
            synchronized (EngineStub.this) {
                Group group = groups.get(path);
                if (group == null) {
                    send(SGCD, 0, 1, new Payload().string("No such group: " + path));
                    return;
                }
                contents.string(path).u32(group.groups.size());
                for (String child : group.groups) {
                    contents.string(child).string(groups.get(child).name);
                }
                contents.u32(group.patterns.size());
                for (String child : group.patterns) {
                    Pattern pattern = patterns.get(child);
                    contents.string(pattern.path).string(pattern.name).string(pattern.comment);
                }
            }
            send(SGCD, 0, 0, contents);
        }

        /** id 1: by pattern path and media path; id 0: with the whole pattern. */
        void submit(int cmdId, Reader in) throws IOException {
            in.u32();
            int prio = in.u32();
            Map<String, String> options = in.dict();
            in.u32();
            int status = 0;
            if (cmdId == 1) {
                String setting = in.string();
                String media = in.string();
                synchronized (EngineStub.this) {
                    if (!patterns.containsKey(setting)) {
                        status = 1;
                    } else if (!media.startsWith(DEPOT + "/")) {
                        status = 2;
                    }
                }
                if (status != 0) {
                    ENGINE.warning("job refused: pattern " + setting + ", media " + media);
                    send(SJOB, 0, status, null);
                    return;
                }
            } else {
                in.string();
            }
            Job job = newJob(prio, options, 0);
            send(SJOB, job.id, 0, null);
            run(job);
        }

        /** One job per segment number from start to end, all in one group. */
        void submitSegments(Reader in) throws IOException {
            in.u32();
            int prio = in.u32();
            Map<String, String> options = in.dict();
            in.u32();
            int start = in.u32();
            int end = Math.max(start, in.u32());
            in.u32();
            in.string();
            List<Job> segments = new ArrayList<Job>();
            Payload reply = new Payload().u32(end - start + 1);
            synchronized (EngineStub.this) {
                // the group is named after its first job
                int group = nextJob;
                for (int n = start; n <= end; n++) {
                    Map<String, String> segment = new LinkedHashMap<String, String>(options);
                    segment.put("job-name", options.get("job-name") + " [" + n + "]");
                    Job job = newJob(prio, segment, group);
                    segments.add(job);
                    reply.u32(job.id).u32(group).u32(CREATED);
                }
            }
            send(SJOG, 0, 0, reply);
            for (Job job : segments) {
                run(job);
            }
        }

        Job newJob(int prio, Map<String, String> options, int group) {
            Job job = new Job();
            synchronized (EngineStub.this) {
                job.id = nextJob++;
                jobs.put(job.id, job);
            }
            job.group = group == 0 ? job.id : group;
            job.prio = prio;
            job.options = options;
            job.client = id;
            ENGINE.info("job " + job.id + " accepted: " + options.get("job-name"));
            return job;
        }

        Payload record(Payload out, Job job) throws IOException {
            out.u32(job.id).u32(job.group).u32(job.prio).dict(job.options).u32(1).u32(job.client);
            out.u32(job.history.size());
            for (int[] entry : job.history) {
                out.u32(entry[0]).u32(entry[1]).u32(entry[2]);
            }
            return out.u32(job.progress).u32(NODE);
        }

        /** Runs the job's events, a tenth of a second apart, on a thread of its own. */
        void run(final Job job) {
            new Thread("EngineStub job " + job.id) {
                public void run() {
                    try {
                        job.history.add(new int[] { CREATED, 0, time() });
                        send(JCRE, job.id, job.group, record(new Payload(), job));
                        step();
                        job.history.add(new int[] { QUEUED, 0, time() });
                        send(JQUE, job.id, job.group, new Payload().u32(id).u32(0).u32(job.prio));
                        step();
                        job.history.add(new int[] { RUNNING, NODE, time() });
                        send(JSTA, job.id, job.group, new Payload().u32(NODE));
                        step();
                        int reason = FINISH;
                        if (job.aborted) {
                            reason = ABORT;
                        } else {
                            job.progress = 100;
                            send(JMSG, job.id, job.group, new Payload().u32(1).string("Transcoded on " + NODE_NAME));
                            String media = job.options.get("job-media");
                            media = media == null ? "job" + job.id : media.replaceFirst("\\.[^.]*$", "");
                            send(JOUT, job.id, job.group, new Payload().string(DEPOT + "/Output/" + media + ".mov").u32(0));
                        }
                        job.history.add(new int[] { STOPPED, reason, time() });
                        send(JSTO, job.id, job.group, new Payload().u32(NODE).f64(job.progress / 100.0).f64(1.0).f64(0.0));
                        step();
                        job.history.add(new int[] { DROPPED, reason, time() });
                        send(JDRO, job.id, job.group, new Payload().u32(reason));
                        ENGINE.info("job " + job.id + (reason == FINISH ? " finished" : " aborted"));
                    } catch (IOException e) {
                        ENGINE.info("job " + job.id + ": client gone");
                    }
                }

                void step() {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            }.start();
        }
    }
}
