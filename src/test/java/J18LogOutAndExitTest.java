/*
 * Logs out, logs back in and exits, and checks each time what the friend's phone sees. Logout and
 * exit send presence 0/0; login sends 300/400.
 */
import org.junit.Test;

public class J18LogOutAndExitTest extends FemooTest {
    @Test
    public void logOutLogInAndExitAsFriendsSee() throws Exception {
        Phone b = signInWithFriend("13800001801", "13800001802", "朋友");
        menu("注销");
        awaitTitle("提示");
        b.awaitPacket(me.address + L + "我" + L + L + L + "U" + L + "1990-1-1" + L + "0" + presence("0", "0"));
        command("登录");
        awaitMain();
        // 300 and 400 are the status and presence that a registered phone signs in with.
        b.awaitPacket(me.address + L + "我" + L + L + L + "U" + L + "1990-1-1" + L + "0" + presence("300", "400"));
        // The right soft key opens 关闭程序.
        key(-7);
        awaitTitle("关闭程序");
        command("确定");
        awaitExit();
        b.awaitPacket(me.address + L + "我" + L + L + L + "U" + L + "1990-1-1" + L + "0" + presence("0", "0"));
    }
}
