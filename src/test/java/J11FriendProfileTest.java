/*
 * Opens a friend's 查看资料 after the friend's own phone has updated its profile, and checks that the
 * fetched fields show. It then renames the friend locally and checks that the new display name is
 * saved in the friend's record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class J11FriendProfileTest extends FemooTest {
    @Test
    public void profileIsFetchedAndTheDisplayNameSaved() throws Exception {
        Phone b = signInWithFriend("13800001101", "13800001102", "老王");
        // UUP fields in order: name, mood phrase, birthday, gender, email; the screen must show
        // each of them.
        b.request("UUP" + F + "老王" + F + "钓鱼去" + F + "1970-5-6" + F + "M" + F + "w@example.com");
        openFirstFriend();
        select("查看资料");
        awaitTitle("查看资料");
        String profile = text();
        // Gender M shows as 男, and the address's first nine characters are the FemooID, the
        // account part ahead of its "@".
        assertTrue(profile, profile.contains("心情短语：钓鱼去") && profile.contains("生日：1970-5-6")
            && profile.contains("性别：男") && profile.contains("手机号码：13800001102")
            && profile.contains("FemooID：" + b.address.substring(0, 9)));
        ((TextField) item(1)).setString("王哥");
        command("保存");
        awaitMain();
        UserInfo friend = (UserInfo) MMIDlet.friends.get(b.address);
        assertEquals("王哥", friend.getDisplayName());
        assertTrue(friend.getFullName().startsWith("王哥"));
    }
}
