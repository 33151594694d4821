import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless host against the stub server in-process,
 * and drives it as its user does: keys on the main screen, commands of the current screen.
 * The MIDlet keeps its state in statics: one client per JVM (a JVM per test class).
 */
public abstract class FemooTest {
    /**
     * One stub server per JVM, started on first use; each test class runs in its own JVM, so every
     * class gets its own.
     */
    static FemooServer server;
    static File home;

    /**
     * Starts the stub lazily on a port the OS picks (0) and points user.home at a new temp
     * directory. Both happen before the host first starts, so each JVM begins with an empty home.
     */
    static FemooServer server() throws IOException {
        if (server == null) {
            server = FemooServer.start(0);
            home = Files.createTempDirectory("femoo").toFile();
            System.setProperty("user.home", home.getPath());
        }
        return server;
    }

    /**
     * Runs once after the class's tests. A test that already stopped the server gets stop called a
     * second time here.
     */
    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Starts Femoo with a JAD naming the stub and this phone's number; the splash shows. */
    static void start(String number) throws Exception {
        // The number is the path segment before getadapteruri.aspx. The proxy is the stub as well.
        startWith("http://127.0.0.1:" + server().port() + "/" + number + "/getadapteruri.aspx",
            "127.0.0.1:" + server.port());
    }

    static void startWith(String serverIp, String proxyIp) throws Exception {
        // Called first so the port and home exist before the JAD is written into home.
        server();
        // nanoTime gives each start its own JAD, so a restart within one test never reuses a file.
        File jad = new File(home, "Femoo-" + System.nanoTime() + ".jad");
        // Femoo.jad is read from the working directory. ".*" replaces to the end of each line. The
        // new values are regex replacement strings, so a "$" or "\" in them would not be copied as
        // is.
        String text = new String(Files.readAllBytes(new File("Femoo.jad").toPath()), StandardCharsets.UTF_8)
            .replaceAll("serverIP: .*", "serverIP: " + serverIp)
            .replaceAll("proxyIP: .*", "proxyIP: " + proxyIp);
        Files.write(jad.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // a phone reloads the MIDlet's classes on every start; here one JVM starts it again
        GameCanvas.selectorImage = null;
        // With the system class loader, the MIDlet runs on the same classes whose statics
        // (MMIDlet, GameCanvas) these tests read.
        Headless.main(new String[] { "--appclassloader", "system", "--rms", "file", "--propertiesjad", jad.getPath(), "MMIDlet" });
        // The splash is the main screen, still loading until key 5 is pressed.
        await("splash", () -> MMIDlet.display != null && MMIDlet.display.getCurrent() == MMIDlet.mainScreen);
    }

    /** Starts Femoo for a registered number and logs in: the main screen shows. */
    static void signIn(String number) throws Exception {
        start(number);
        // 53 is the key code of the 5 key (Canvas.KEY_NUM5).
        key(53);
        awaitMain();
    }

    /** A new number orders the service: subscribe form, 服务介绍 with the fees, 确定. */
    static void orderService(String number) throws Exception {
        start(number);
        key(53);
        awaitTitle("Femoo");
        command("确定");
        awaitTitle("服务介绍");
        assertTrue(text().contains(FemooServer.FEES));
        command("确定");
    }

    /** The service is ordered but no profile registered: key 5 leads to 注册资料. */
    static void startOrdered(String number) throws Exception {
        // The Phone for this number orders the service (packet 3) itself, so the client finds an
        // order but no profile.
        server().markPaid(number);
        new Phone(number).connect().send(3, "");
        start(number);
        key(53);
        awaitTitle("注册资料");
    }

    static Phone me;

    /** "我" at this number, registered and signed in on the main screen. */
    static void registerAndSignIn(String number) throws Exception {
        // me talks to the stub under the client's own number; the client signs in after it.
        me = Phone.registered(number, "我");
        signIn(number);
    }

    /** "我" at this number, friends with a second registered phone, signed in on the main screen. */
    static Phone signInWithFriend(String number, String friendNumber, String friendName) throws Exception {
        me = Phone.registered(number, "我");
        Phone friend = Phone.registered(friendNumber, friendName);
        befriend(me, friend);
        signIn(number);
        return friend;
    }

    /** 返回 until the main screen shows. */
    static void backToMain() throws Exception {
        // Each 返回 must change the screen within the wait, or the test fails instead of looping.
        while (current() != MMIDlet.mainScreen) {
            Displayable screen = current();
            command("返回");
            await("back from " + screen.getTitle(), () -> current() != screen);
        }
    }

    /** Each of the two asks the other and is let in: both have the other as a friend. */
    static void befriend(Phone a, Phone b) throws Exception {
        // AC in both directions. A single request only asks; it does not make both sides friends.
        a.request("AC" + F + "U" + F + b.address);
        b.request("AC" + F + "U" + F + a.address);
    }

    /** On the main screen: opens 好友 and the contact menu of its first friend. */
    static void openFirstFriend() throws Exception {
        // This FIRE opens 好友; the one in openSelected opens its first entry.
        gameKey(Canvas.FIRE);
        openSelected();
    }

    /** FIRE on the selected entry of an open group or tab: its menu. */
    static void openSelected() throws Exception {
        gameKey(Canvas.FIRE);
        // Awaited as any List, because the menu's title is the contact's name.
        await("contact menu", () -> current() instanceof javax.microedition.lcdui.List);
    }

    /** The left soft key opens 主菜单; picks an entry of it. */
    static void menu(String entry) throws Exception {
        key(-6);
        awaitTitle("主菜单");
        select(entry);
    }

    /** 主菜单 → 选项 → 系统设定 */
    static void openSettings() throws Exception {
        menu("选项");
        awaitTitle("选项");
        select("系统设定");
        awaitTitle("系统设定");
    }

    /** 主菜单 → 退出 → 关闭程序 → 确定: signed out and closed. */
    static void quit() throws Exception {
        menu("退出");
        awaitTitle("关闭程序");
        command("确定");
        awaitExit();
    }

    /** A friend's roster record with this presence: statusCode, presence, reachable. */
    static String presence(String statusCode, String presence) {
        // Fields are joined by L and the record ends in "\1". For example, presence("300", "400")
        // gives "\3300\3400\3\31\1".
        return L + statusCode + L + presence + L + L + "1" + "\1";
    }

    static void awaitMain() throws Exception {
        // Captured, so a replaced main screen does not satisfy the wait.
        GameCanvas screen = MMIDlet.mainScreen;
        await("main screen", () -> current() == screen && !screen.loading);
        // painted since: the host has finished switching to it (a switch drops a pending key)
        Thread.sleep(5);
        // frameStart is read before the repaint; a changed value proves a paint after this point.
        long painted = screen.frameStart;
        screen.repaint();
        await("main screen painted", () -> screen.frameStart != painted);
    }

    static void awaitExit() throws Exception {
        // The host drops the MIDlet's context once it has been destroyed.
        await("exit", () -> MIDletBridge.getMIDletContext(MMIDlet.instance) == null);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Default wait: 20 seconds.
     */
    static void await(String what, Condition condition) throws Exception {
        await(what, condition, 20);
    }

    /**
     * Polls every 50 ms. A RuntimeException from the condition (a cast or null while screens
     * change) counts as not yet; checked exceptions end the wait. On timeout the failure shows the
     * current title and texts.
     */
    static void await(String what, Condition condition, int seconds) throws Exception {
        // 1000L keeps the product in long arithmetic.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (RuntimeException e) {
                // not there yet
            }
            Thread.sleep(50);
        }
        fail("waited for " + what + "; the screen shows " + title() + ": " + text());
    }

    static Displayable current() {
        return MMIDlet.display.getCurrent();
    }

    static String title() {
        Displayable d = current();
        return d == null ? null : d.getTitle();
    }

    static void awaitTitle(String title) throws Exception {
        await(title, () -> title.equals(title()));
    }

    /** The texts of the current screen: labels and contents of its items, or its list entries. */
    static String text() {
        Displayable d = current();
        StringBuilder b = new StringBuilder();
        if (d instanceof Form) {
            Form form = (Form) d;
            for (int i = 0; i < form.size(); i++) {
                Item item = form.get(i);
                b.append(item.getLabel() == null ? "" : item.getLabel());
                if (item instanceof StringItem) {
                    b.append(((StringItem) item).getText());
                } else if (item instanceof TextField) {
                    b.append(((TextField) item).getString());
                } else if (item instanceof ChoiceGroup) {
                    b.append(choices((ChoiceGroup) item));
                }
                b.append('\n');
            }
        } else if (d instanceof Choice) {
            b.append(choices((Choice) d));
        } else if (d instanceof TextBox) {
            b.append(((TextBox) d).getString());
        }
        return b.toString();
    }

    /**
     * Each entry is followed by "*" if selected, then "|". For example, "响铃|震动*|" has the second
     * entry selected.
     */
    static String choices(Choice c) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < c.size(); i++) {
            b.append(c.getString(i)).append(c.isSelected(i) ? "*" : "").append('|');
        }
        return b.toString();
    }

    static void awaitText(String part) throws Exception {
        await(part, () -> text().contains(part));
    }

    /** A key on the main screen, handled when the canvas paints. */
    static void key(int code) throws Exception {
        GameCanvas screen = MMIDlet.mainScreen;
        // on the host's event thread, as a phone delivers keys between paints
        boolean[] delivered = new boolean[1];
        MMIDlet.display.callSerially(() -> {
            screen.keyPressed(code);
            delivered[0] = true;
        });
        // Released only after the canvas has taken the press at a paint (keyPending cleared), so
        // the press is not lost.
        await("key " + code, () -> delivered[0] && !screen.keyPending);
        MMIDlet.display.callSerially(() -> screen.keyReleased(code));
    }

    static void gameKey(int action) throws Exception {
        // Game actions go through the device's key code for that action.
        key(MMIDlet.mainScreen.getKeyCode(action));
    }

    /** Gives the current screen's command with this label to the screen's listener. */
    static void command(String label) throws Exception {
        Displayable d = current();
        // getCommands and getCommandListener are not public in MIDP, so they are reached by
        // reflection on the host's Displayable.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Object c : (Vector) commands.invoke(d)) {
            // Either the short or the long label matches; the first match wins.
            if (label.equals(((Command) c).getLabel()) || label.equals(((Command) c).getLongLabel())) {
                ((CommandListener) listener.invoke(d)).commandAction((Command) c, d);
                return;
            }
        }
        fail("no command " + label + " on " + d.getTitle());
    }

    /** Picks an entry of the current implicit list. */
    static void select(String entry) throws Exception {
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
        for (int i = 0; i < list.size(); i++) {
            if (entry.equals(list.getString(i))) {
                // The entry is selected before SELECT_COMMAND is given, as an implicit list does
                // when an entry is picked.
                list.setSelectedIndex(i, true);
                Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
                listener.setAccessible(true);
                ((CommandListener) listener.invoke(list)).commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
                return;
            }
        }
        fail("no entry " + entry + " in " + text());
    }

    /**
     * T is taken from the caller's target type. A mismatch fails with ClassCastException at the
     * caller.
     */
    static <T extends Item> T item(int index) {
        return (T) ((Form) current()).get(index);
    }

    /**
     * F separates a packet's fields; L separates the fields of a record.
     */
    static final String F = "\2", L = "\3";

    /** The other party: a phone that speaks the wire protocol to the stub itself. */
    static final class Phone {
        final String number;
        String chat;
        String address;
        String lastSession;

        Phone(String number) {
            this.number = number;
        }

        /** Orders the service, registers and signs in, as the client does. */
        static Phone registered(String number, String name) throws Exception {
            Phone phone = new Phone(number);
            server().markPaid(number);
            phone.connect();
            phone.send(3, "");
            phone.send(4, name + F + "U" + F + "1990-1-1");
            // The login reply's first packet is "2:" then the address up to "\1". substring(2)
            // assumes a one-digit type.
            phone.address = phone.send(2, "Test/1.0.10" + F + "0").get(0).split("\1")[0].substring(2);
            // Packet 5 sets presence 300/400, the same pair friends see for a signed-in client.
            phone.send(5, "300" + L + "400" + L + phone.address);
            return phone;
        }

        Phone connect() throws Exception {
            // One zero byte asks the stub for the adapter; the reply holds the chat URL between
            // <Uri> and </Uri>.
            String uri = new String(post("http://127.0.0.1:" + server().port() + "/" + number
                + "/getadapteruri.aspx", new byte[] { 0 }), StandardCharsets.UTF_8);
            chat = uri.substring(uri.indexOf("<Uri>") + 5, uri.indexOf("</Uri>"));
            // The handshake packet in full form: {0,0,4} is its size of 4, big-endian and counting
            // the header, and 1 is its type.
            byte[] reply = post(chat, new byte[] { 0, 0, 4, 1 });
            // The reply's first 10 bytes are skipped. The guid runs up to the first "\2" and is
            // required; without it indexOf gives -1 and substring throws.
            String fields = new String(reply, 10, reply.length - 10, StandardCharsets.UTF_8);
            chat += "?guid=" + fields.substring(0, fields.indexOf('\2'));
            return this;
        }

        /** Sends one packet; the reply's packets as "type:payload". */
        List<String> send(int type, String payload) throws Exception {
            byte[] text = payload.getBytes(StandardCharsets.UTF_8);
            // Bytes 0–2 are left zero and byte 3 holds the type; the array goes through withLength
            // before posting.
            byte[] p = new byte[text.length + 4];
            p[3] = (byte) type;
            System.arraycopy(text, 0, p, 4, text.length);
            byte[] r = post(chat, FemooServer.withLength(p));
            List<String> packets = new ArrayList<>();
            // A reply with 0xff at byte 3 is a batch: packets start at byte 5 and run to the end.
            // Otherwise end stays 0, so the loop reads one packet at 0.
            int off = r[3] == -1 ? 5 : 0;
            int end = r[3] == -1 ? r.length : 0;
            do {
                // A three-byte big-endian size that includes the 4-byte header. For example, 0,0,9
                // is a 4-byte header plus a 5-byte payload.
                int size = (r[off] & 0xff) << 16 | (r[off + 1] & 0xff) << 8 | (r[off + 2] & 0xff);
                // The type is a signed byte, so a type above 127 would print negative.
                packets.add(r[off + 3] + ":" + new String(r, off + 4, size - 4, StandardCharsets.UTF_8));
                off += size;
            } while (off < end);
            for (String packet : packets) {
                // Session packets (8, 10) start with the session id; the last one seen wins. They
                // must hold a "\2", or substring throws.
                if (packet.startsWith("8:") || packet.startsWith("10:")) {
                    lastSession = packet.substring(packet.indexOf(':') + 1, packet.indexOf('\2'));
                }
            }
            return packets;
        }

        /** Queues a request (16) and answers with its result (17). */
        String request(String request) throws Exception {
            // substring(3) drops a two-digit type and its colon, leaving the request's id.
            String id = send(16, request).get(0).substring(3);
            return String.join(",", send(0, "0" + F + id));
        }

        /** Polls until a packet holding this text arrives. */
        String awaitPacket(String part) throws Exception {
            StringBuilder seen = new StringBuilder();
            await(part + " at " + number, () -> {
                // Packets from every poll are kept, so the returned text also includes packets
                // that arrived before the match.
                for (String packet : send(0, "0")) {
                    seen.append(packet).append('\n');
                }
                return seen.indexOf(part) >= 0;
            });
            return seen.toString();
        }
    }

    static byte[] post(String url, byte[] body) throws IOException {
        // A new connection per post. A non-2xx status makes getInputStream throw IOException.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        try (InputStream in = c.getInputStream()) {
            return FemooServer.readAll(in);
        }
    }
}
