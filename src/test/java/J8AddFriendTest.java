/*
 * Adds friends from the direct-add form: an accepted request shows a success message and the new
 * friend, while empty input, one's own number or FemooID, an existing friend, an unknown number
 * and a full list each get their own error.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

public class J8AddFriendTest extends FemooTest {
    /**
     * Set once before all tests of the class and shared by them.
     */
    static Phone friend;

    @BeforeClass
    public static void signIn() throws Exception {
        friend = signInWithFriend("13800000801", "13800000802", "老友");
    }

    static void add(String mobile, String femooId) throws Exception {
        menu("直接添加好友");
        awaitTitle("直接添加好友");
        ((TextField) item(0)).setString(mobile);
        ((TextField) item(1)).setString(femooId);
        command("确定");
    }

    /** The error, 确定, and the screen it was shown over. */
    static void awaitError(String message) throws Exception {
        awaitText(message);
        Displayable error = current();
        command("确定");
        await("back from the error", () -> current() != error);
    }

    @Test
    public void addedByNumberAndAcceptedShowsTheNewFriend() throws Exception {
        Phone target = Phone.registered("13800000803", "新朋友");
        add("13800000803", "");
        // The target sees my address and my name, then allows me with BC ending in 0, which makes
        // the stub add the target to my friends.
        target.awaitPacket(me.address + L + "我");
        target.request("BC" + F + "U" + F + me.address + F + "0");
        awaitError("成功添加好友：新朋友");
        assertTrue(MMIDlet.friends.containsKey(target.address));
        backToMain();
    }

    @Test
    public void mistakesAreRefused() throws Exception {
        add("", "");
        awaitError("该必须输入其中一项！");
        ((TextField) item(0)).setString("13800000801");
        command("确定");
        awaitError("不允许添加自己为好友");
        ((TextField) item(0)).setString("");
        ((TextField) item(1)).setString(me.address.substring(0, 9));
        command("确定");
        awaitError("不允许添加自己为好友");
        ((TextField) item(1)).setString(friend.address.substring(0, 9));
        command("确定");
        awaitError("您已经添加了FemooID为" + friend.address.substring(0, 9) + "的好友");
        backToMain();

        add("13899999999", "");
        awaitError("该用户尚未开通Femoo");
        backToMain();

        Phone.registered("13800000804", "路人");
        // A limit equal to the current count makes the stub answer 413; it is set back to the
        // stub's default of 100 afterwards.
        server.friendLimit = MMIDlet.friendList.size();
        add("13800000804", "");
        awaitError("您的好友数目已经达到最大值");
        server.friendLimit = 100;
        backToMain();
    }
}
