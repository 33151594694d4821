/*
 * Drives the contact menu of a friend and of strangers on the main screen, checking the client's
 * shared statics after each step. It blacklists and unblacklists a friend, shows the friend's
 * phone status and deletes the friend with blacklisting. Two strangers then message in: one is
 * added as a friend and one is deleted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;

import org.junit.Test;

public class J10ManageContactsTest extends FemooTest {
    @Test
    public void blacklistPhoneStatusDeleteAndStrangers() throws Exception {
        Phone b = signInWithFriend("13800001001", "13800001002", "阿B");
        // Taken before any menu action, so the same object can be watched changing in the awaits
        // below.
        UserInfo friend = (UserInfo) MMIDlet.friends.get(b.address);

        openFirstFriend();
        select("加入黑名单");
        // Blocking must both flag the contact and put it in the blacklist, so both are polled
        // together.
        await("blacklisted", () -> friend.isBlocked() && MMIDlet.blockedList.size() == 1);
        awaitMain();
        // The reply to the friend's own send is checked: the message text comes back framed with
        // the 3 code instead of being delivered.
        assertTrue("a blocked friend's message comes back unsent",
            String.join("", b.send(8, "在吗" + F + F + me.address)).contains(L + "在吗" + L + "3" + L));
        openSelected();
        select("解除黑名单");
        await("off the blacklist", () -> !friend.isBlocked() && MMIDlet.blockedList.size() == 0);
        awaitMain();
        openSelected();
        select("手机状态");
        awaitText("手机状态：开机");
        command("返回");
        awaitMain();
        openSelected();
        select("删除");
        awaitTitle("删除");
        ((ChoiceGroup) item(3)).setSelectedIndex(0, true);
        command("是");
        await("deleted and blocked", () -> !MMIDlet.friends.containsKey(b.address)
            && MMIDlet.instance.isBlocked(b.address));

        // These keys move the main screen's selection so that the DOWN and FIRE after the
        // stranger's message land on the stranger's entry.
        gameKey(Canvas.FIRE);
        gameKey(Canvas.DOWN);
        gameKey(Canvas.FIRE);
        Phone s = Phone.registered("13800001003", "陌生人甲");
        s.send(8, "你好" + F + F + me.address);
        await("stranger", () -> "陌生人甲".equals(((UserInfo) MMIDlet.strangers.get(s.address)).displayName));
        gameKey(Canvas.DOWN);
        gameKey(Canvas.FIRE);
        awaitTitle("陌生人甲");
        select("加为好友");
        // The add-friend request reaches the stranger as a packet that holds our address and name;
        // waiting for it makes sure a request exists to answer.
        s.awaitPacket(me.address + L + "我");
        // A trailing 0 lets the asker in, as the friend does in the log-in test, where a trailing
        // 1 blacklists instead.
        s.request("BC" + F + "U" + F + me.address + F + "0");
        awaitText("成功添加好友：陌生人甲");
        command("确定");
        // Once accepted, the contact moves from strangers to friends, so the stranger map must be
        // empty.
        await("a friend now", () -> MMIDlet.friends.containsKey(s.address) && MMIDlet.strangers.isEmpty());

        Phone t = Phone.registered("13800001004", "陌生人乙");
        t.send(8, "嗨" + F + F + me.address);
        await("stranger", () -> "陌生人乙".equals(((UserInfo) MMIDlet.strangers.get(t.address)).displayName));
        gameKey(Canvas.DOWN);
        gameKey(Canvas.FIRE);
        awaitTitle("陌生人乙");
        select("删除");
        // Deleting the second stranger leaves only the friend added from the first one.
        await("stranger removed", () -> MMIDlet.strangerList.size() == 0);
        assertEquals(1, MMIDlet.friendList.size());
    }
}
