/*
 * Stand-in for the Femoo server, which can't be had here, together with the operator network in
 * front of it and the operator's billing. It answers the wire protocol that ChatProtocol,
 * RequestSender and MMIDlet speak (../shared/protocol.md), every answer computed from its own
 * state, all of it in memory.
 *
 *   java stubs/FemooServer.java [port]      serves on 127.0.0.1, port 8080 by default
 *
 * Operator network: the caller's mobile number is the first path segment of the adapter URL;
 * a request without one did not come through the operator's gateway.
 * Billing: every number is unpaid; only a test's own call to markPaid(number) marks one paid.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class FemooServer implements HttpHandler {
    static final String P = "\1", F = "\2", L = "\3";
    static final String DOMAIN = "femoo";
    static final String PROMO = "Femoo手机聊天：随时随地与好友聊天。";
    static final String FEES = "Femoo服务费每月5元，GPRS流量费按当地标准另计。";
    // error code of an order from a number the billing stand-in finds unpaid
    static final String UNPAID = "905";

    // upgrade settings: the latest and the oldest supported client version (null: none)
    public String latestVersion;
    public String oldestVersion;
    public String upgradeUrl;
    public int friendLimit = 100;

    private final HttpServer http;
    private final Map<String, Account> byNumber = new HashMap<>();
    private final Map<String, Account> byGuid = new HashMap<>();
    private final Set<String> supersededGuids = new HashSet<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private int nextFemooId = 100000001;
    private int nextSession = 1;
    private int nextRequest = 1;

    static final class Account {
        final String number;
        String femooId;
        String guid;
        boolean paid, open, registered, connected;
        String displayName = "", gender = "U", birthday = "1983-1-1", mood = "", email = "";
        String statusCode = "0", presence = "0";
        int verifyMode = 2;
        int rosterVersion;
        final Set<Account> friends = new LinkedHashSet<>();
        final Set<Account> allowed = new HashSet<>();
        final Set<Account> blocked = new LinkedHashSet<>();
        final Set<Account> askers = new LinkedHashSet<>();
        final Map<Account, String> aliases = new HashMap<>();
        final List<byte[]> pending = new ArrayList<>();
        final Map<String, String> results = new HashMap<>();

        Account(String number) {
            this.number = number;
        }

        String address() {
            return femooId + "@" + DOMAIN;
        }
    }

    static final class Session {
        final String name;
        final Set<Account> members = new LinkedHashSet<>();
        boolean group;

        Session(String name) {
            this.name = name;
        }
    }

    private FemooServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this);
        upgradeUrl = "http://127.0.0.1:" + port() + "/Femoo.jad";
    }

    public static void main(String[] args) throws IOException {
        FemooServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Femoo stub server on 127.0.0.1:" + server.port());
    }

    public static FemooServer start(int port) throws IOException {
        FemooServer server = new FemooServer(port);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    // billing: the only way a number becomes paid
    public synchronized void markPaid(String number) {
        account(number).paid = true;
    }

    // the server forgets a login: that guid answers 900 from now on
    public synchronized void expireLogin(String number) {
        Account a = account(number);
        byGuid.remove(a.guid);
        a.guid = null;
        signOut(a);
    }

    // a group session ends: messages to it answer 902
    public synchronized void expireSession(String name) {
        sessions.remove(name);
    }

    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String[] segments = path.split("/");
        String number = segments.length > 2 && segments[1].matches("\\d+") ? segments[1] : null;
        byte[] reply;
        if (body.length > 3 && body[3] == 16) {
            // a queued request's reply crosses the operator's network: the client has gone back
            // from the screen that queued it before the reply arrives
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        synchronized (this) {
            if (path.endsWith("getadapteruri.aspx")) {
                // a request through the WAP gateway names the real host in X-Online-Host
                String host = exchange.getRequestHeaders().getFirst("X-Online-Host");
                if (host == null) {
                    host = exchange.getRequestHeaders().getFirst("Host");
                }
                String uri = "http://" + host + (number == null ? "" : "/" + number) + "/chat";
                reply = ("<Uri>" + uri + "</Uri>").getBytes(StandardCharsets.UTF_8);
            } else if (query == null || !query.startsWith("guid=")) {
                reply = handshake(number);
            } else {
                reply = answer(query.substring(5), body);
            }
        }
        exchange.sendResponseHeaders(200, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    private byte[] handshake(String number) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(1);
        if (number == null) {
            out.write(0);
            return withLength(out.toByteArray());
        }
        Account a = account(number);
        if (a.guid != null) {
            supersededGuids.add(a.guid);
            byGuid.remove(a.guid);
            signOut(a);
        }
        a.guid = UUID.randomUUID().toString();
        byGuid.put(a.guid, a);
        a.pending.clear();
        out.write(0x80 | (a.open ? 0x10 : 0) | (a.registered ? 0x20 : 0));
        long phone = Long.parseLong(number);
        for (int shift = 32; shift >= 0; shift -= 8) {
            out.write((int) (phone >> shift));
        }
        String fields = a.guid + F + "0" + L + PROMO + L + FEES + F + a.displayName + F + a.gender
            + F + a.birthday + F + (a.femooId == null ? "0" : a.femooId);
        byte[] text = fields.getBytes(StandardCharsets.UTF_8);
        out.write(text, 0, text.length);
        return withLength(out.toByteArray());
    }

    private byte[] answer(String guid, byte[] body) {
        Account a = byGuid.get(guid);
        List<byte[]> out = new ArrayList<>();
        if (a == null) {
            out.add(packet(-2, supersededGuids.contains(guid) ? "901" : "900"));
            return envelope(out);
        }
        String payload = new String(body, 4, body.length - 4, StandardCharsets.UTF_8);
        String[] f = payload.split(F, -1);
        switch (body[3]) {
        case 0: // poll: what is pending, and the result of the request whose id it carries
            out.addAll(a.pending);
            a.pending.clear();
            if (f.length > 1 && a.results.containsKey(f[1])) {
                out.add(packet(17, a.results.remove(f[1])));
            }
            break;
        case 2:
            login(a, f[0], out);
            break;
        case 3: // order the service
            if (!a.paid) {
                out.add(packet(-2, UNPAID));
                break;
            }
            a.open = true;
            if (a.femooId == null) {
                a.femooId = String.valueOf(nextFemooId++);
            }
            out.add(a.registered ? packet(4, "") : packet(3, a.femooId));
            break;
        case 4: // registration profile
            a.displayName = f[0];
            a.gender = f[1];
            a.birthday = f[2];
            a.registered = true;
            out.add(packet(4, ""));
            break;
        case 5: // status after login: sign in, answer the full refresh
            String[] status = payload.split(L, -1);
            a.statusCode = status[0];
            a.presence = status[1];
            a.connected = true;
            out.add(packet(5, fullRefresh(a)));
            pushRoster(a);
            break;
        case 7:
            out.add(packet(7, ""));
            signOut(a);
            break;
        case 8:
            message(a, f, out);
            break;
        case 10:
            invite(a, f, out);
            break;
        case 11:
            for (int i = 0; i < f.length; i++) {
                leave(a, sessions.get(f[i]));
            }
            break;
        case 13: // unsubscribe: the service closes and the payment ends
            a.open = false;
            a.paid = false;
            out.add(packet(7, ""));
            signOut(a);
            break;
        case 14:
            a.statusCode = f[0];
            a.presence = f[1];
            out.add(packet(14, payload));
            pushRoster(a);
            break;
        case 15:
            Account b = find("U", f[1]);
            if (b != null) {
                out.add(packet(15, join(F, b.address(), b.gender, b.birthday, "保密", "保密", b.email,
                    b.number, b.displayName, b.mood, b.open ? "1" : "0")));
            }
            break;
        case 16:
            request(a, f, out);
            break;
        case 20:
            a.verifyMode = Integer.parseInt(payload.trim());
            out.add(packet(20, payload));
            break;
        default:
            break;
        }
        return envelope(out);
    }

    private void login(Account a, String clientVersion, List<byte[]> out) {
        String version = clientVersion.substring(clientVersion.lastIndexOf('/') + 1);
        String upgrade = older(version, oldestVersion) ? "2" : older(version, latestVersion) ? "1" : "0";
        out.add(packet(2, join(P, a.address(), "0", "0", "0", "0", upgrade, upgradeUrl)));
    }

    private void message(Account a, String[] f, List<byte[]> out) {
        Session s = sessions.get(f[1]);
        if (f.length < 3 || f[2].length() == 0) {
            if (s == null || !s.members.contains(a)) {
                out.add(packet(-2, "902" + F + f[1]));
                return;
            }
        } else {
            Account to = find("U", f[2]);
            if (to == null) {
                out.add(packet(-2, "903"));
                return;
            }
            if (s == null || !s.members.contains(a) || !s.members.contains(to)) {
                s = new Session("s" + nextSession++);
                s.members.add(a);
                s.members.add(to);
                sessions.put(s.name, s);
            }
        }
        out.add(packet(8, s.name + F + others(s, a)));
        for (Account m : s.members) {
            if (m == a) {
                continue;
            }
            if (m.blocked.contains(a)) {
                out.add(packet(8, s.name + F + others(s, a) + F + entry(m, f[0], 3)));
            } else {
                m.pending.add(packet(8, s.name + F + others(s, m) + F + entry(a, f[0], 0)));
            }
        }
    }

    private void invite(Account a, String[] f, List<byte[]> out) {
        Session s = sessions.get(f[0]);
        if (s == null || !s.members.contains(a)) {
            out.add(packet(-2, "902" + F + f[0]));
            return;
        }
        List<Account> added = new ArrayList<>();
        for (int i = 1; i < f.length; i++) {
            Account b = find("U", f[i]);
            if (b != null && b.connected && s.members.add(b)) {
                added.add(b);
            }
        }
        s.group = s.members.size() > 2;
        for (Account m : s.members) {
            StringBuilder e = new StringBuilder(s.name).append(F).append(others(s, m));
            for (Account b : added) {
                e.append(F).append(entry(b, "", 5));
            }
            if (m == a) {
                out.add(packet(10, e.toString()));
            } else if (!added.isEmpty()) {
                m.pending.add(packet(10, e.toString()));
            }
        }
    }

    private void leave(Account a, Session s) {
        if (s == null || !s.members.remove(a)) {
            return;
        }
        if (s.members.size() < 2) {
            sessions.remove(s.name);
        } else if (s.group) {
            for (Account m : s.members) {
                m.pending.add(packet(8, s.name + F + others(s, m) + F + entry(a, "", 6)));
            }
        }
    }

    private void request(Account a, String[] r, List<byte[]> out) {
        String id = String.valueOf(nextRequest++);
        String code = "200";
        String detail = "0";
        if ("AC".equals(r[0])) {
            Account b = find(r[1], r[2]);
            if (b == null || !b.open) {
                out.add(packet(-2, "903"));
                out.add(packet(16, "-1"));
                return;
            }
            if (a.friends.contains(b)) {
                out.add(packet(16, "-2"));
                return;
            }
            a.allowed.add(b);
            a.blocked.remove(b);
            if (a.friends.size() >= friendLimit) {
                code = "413";
            } else if (b.allowed.contains(a)) {
                befriend(a, b);
                if (a.askers.remove(b)) {
                    befriend(b, a);
                }
            } else if (!b.blocked.contains(a) && b.askers.add(a) && b.connected) {
                b.pending.add(packet(12, P + a.address() + L + a.displayName + P + ++b.rosterVersion));
            }
        } else if ("DC".equals(r[0])) {
            a.friends.remove(find("U", r[1]));
        } else if ("BC".equals(r[0])) {
            Account b = find(r[1], r[2]);
            if (b != null && "1".equals(r[3])) {
                a.blocked.add(b);
                a.allowed.remove(b);
                a.askers.remove(b);
            } else if (b != null) {
                a.blocked.remove(b);
                a.allowed.add(b);
                if (a.askers.remove(b)) {
                    befriend(b, a);
                }
            }
        } else if ("GMI".equals(r[0])) {
            Account b = find("U", r[1]);
            detail = b == null || !b.open ? "10" : b.connected ? "01" : "09";
        } else if ("UUP".equals(r[0])) {
            a.displayName = r[1];
            a.mood = r[2];
            a.birthday = r[3];
            a.gender = r[4];
            a.email = r[5];
            pushRoster(a);
        } else if ("CUBG".equals(r[0])) {
            Account b = find("U", r[1]);
            if (b != null && r[2].length() == 0) {
                a.aliases.remove(b);
            } else if (b != null) {
                a.aliases.put(b, r[2]);
            }
        }
        a.results.put(id, join(F, id, code, "", detail));
        out.add(packet(16, id));
    }

    // the asker gets the target on its friend list, and the target's roster record
    private void befriend(Account asker, Account target) {
        asker.friends.add(target);
        if (asker.connected) {
            asker.pending.add(packet(12, roster(target) + P + P + ++asker.rosterVersion));
        }
    }

    private void signOut(Account a) {
        if (a.connected) {
            a.connected = false;
            pushRoster(a);
        }
    }

    // a change of a user reaches everyone who has that user as a friend
    private void pushRoster(Account a) {
        for (Account b : byNumber.values()) {
            if (b.connected && b.friends.contains(a)) {
                b.pending.add(packet(12, roster(a) + P + P + ++b.rosterVersion));
            }
        }
    }

    private String fullRefresh(Account a) {
        StringBuilder b = new StringBuilder();
        b.append(join(F, a.displayName, a.mood, "", "", "", "", a.gender, "", a.email, "保密", "保密",
            "", "", "", "", "0", "", "", "", String.valueOf(a.verifyMode)));
        b.append(P).append(a.friends.size());
        for (Account f : a.friends) {
            String alias = a.aliases.get(f);
            b.append(P).append(join(F, f.address(), alias != null ? alias : f.displayName, f.mood, "", "", "",
                "", f.gender, f.number, f.email, "保密", "保密", "", "", "0", "", f.birthday,
                String.valueOf(statusBits(f) | (alias != null ? 256 : 0)), "0", "",
                a.blocked.contains(f) ? "BD" : "AA", "", "0", alias != null ? "1" : "0",
                statusCode(f), presence(f), f.open ? "1" : "0"));
        }
        b.append(P);
        String separator = "";
        for (Account x : a.blocked) {
            b.append(separator).append(x.address());
            separator = F;
        }
        b.append(P).append(a.askers.size());
        for (Account x : a.askers) {
            b.append(P).append(x.address()).append(F).append(x.displayName);
        }
        return b.toString();
    }

    private String roster(Account f) {
        return join(L, f.address(), f.displayName, f.mood, f.email, f.gender, f.birthday,
            String.valueOf(statusBits(f)), statusCode(f), presence(f), "", f.open ? "1" : "0");
    }

    private static int statusBits(Account f) {
        return f.open ? 0 : 16;
    }

    private static String statusCode(Account f) {
        return f.connected ? f.statusCode : "0";
    }

    private static String presence(Account f) {
        return f.connected ? f.presence : "0";
    }

    private static String entry(Account sender, String text, int kind) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        return join(L, sender.address(), "", text, String.valueOf(kind), time);
    }

    private static String others(Session s, Account viewer) {
        StringBuilder b = new StringBuilder();
        for (Account m : s.members) {
            if (m != viewer) {
                b.append(b.length() == 0 ? "" : L).append(m.address());
            }
        }
        return b.toString();
    }

    // a user by type: S FemooID, M mobile number, U address
    private Account find(String type, String id) {
        for (Account a : byNumber.values()) {
            if (a.femooId != null && ("S".equals(type) ? id.equals(a.femooId)
                    : "M".equals(type) ? id.equals(a.number) : id.equals(a.address()))) {
                return a;
            }
        }
        return null;
    }

    private Account account(String number) {
        Account a = byNumber.get(number);
        if (a == null) {
            a = new Account(number);
            byNumber.put(number, a);
        }
        return a;
    }

    // true when version is older than the reference, compared part by part
    static boolean older(String version, String reference) {
        if (reference == null) {
            return false;
        }
        String[] v = version.split("\\."), r = reference.split("\\.");
        for (int i = 0; i < Math.max(v.length, r.length); i++) {
            int x = i < v.length ? Integer.parseInt(v[i]) : 0;
            int y = i < r.length ? Integer.parseInt(r[i]) : 0;
            if (x != y) {
                return x < y;
            }
        }
        return false;
    }

    static String join(String separator, String... parts) {
        return String.join(separator, parts);
    }

    static byte[] packet(int type, String payload) {
        byte[] text = payload.getBytes(StandardCharsets.UTF_8);
        byte[] p = new byte[text.length + 4];
        p[3] = (byte) type;
        System.arraycopy(text, 0, p, 4, text.length);
        return withLength(p);
    }

    // one packet, or the -1 envelope holding several; nothing pending answers 11
    static byte[] envelope(List<byte[]> packets) {
        if (packets.isEmpty()) {
            return packet(11, "");
        }
        if (packets.size() == 1) {
            return packets.get(0);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] { 0, 0, 0, -1, (byte) packets.size() }, 0, 5);
        for (byte[] p : packets) {
            out.write(p, 0, p.length);
        }
        return withLength(out.toByteArray());
    }

    static byte[] withLength(byte[] p) {
        p[0] = (byte) (p.length >> 16);
        p[1] = (byte) (p.length >> 8);
        p[2] = (byte) p.length;
        return p;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) != -1;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
