/*
 * Changes 我的状态 twice from 主菜单 and checks what the friend's phone is told. Busy keeps status 300
 * with presence 600. Invisible sends 0 and 0, and the client counts itself as not signed in.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class J13MyStatusTest extends FemooTest {
    @Test
    public void busyAndInvisibleReachFriends() throws Exception {
        Phone b = signInWithFriend("13800001301", "13800001302", "朋友");
        menu("我的状态");
        awaitTitle("我的状态");
        select("忙碌");
        await("busy", () -> "600".equals(MMIDlet.userProfile.presence));
        b.awaitPacket(L + "300" + L + "600" + L);
        // After a status pick, the client returns to 主菜单, so 我的状态 can be chosen again from there.
        awaitTitle("主菜单");
        select("我的状态");
        awaitTitle("我的状态");
        select("隐身");
        await("invisible", () -> "0".equals(MMIDlet.userProfile.statusCode));
        b.awaitPacket(L + "0" + L + "0" + L + L + "1");
        assertEquals(false, MMIDlet.userProfile.isSignedIn());
    }
}
