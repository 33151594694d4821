/*
 * Answers friend requests from new accounts: agreeing with add-back makes both friends, refusing
 * blocks the asker, deciding later leaves neither friend nor block, and verification modes saved
 * in settings accept or refuse without the confirm screen.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;

import org.junit.BeforeClass;
import org.junit.Test;

public class J9AnswerFriendRequestTest extends FemooTest {
    @BeforeClass
    public static void signIn() throws Exception {
        registerAndSignIn("13800000901");
    }

    static Phone ask(String number, String name) throws Exception {
        Phone asker = Phone.registered(number, name);
        asker.request("AC" + F + "U" + F + me.address);
        return asker;
    }

    @Test
    public void agreedAndAddedBackBothBecomeFriends() throws Exception {
        Phone asker = ask("13800000902", "阿强");
        awaitTitle("确认添加好友");
        assertTrue(text().contains("阿强添加您为其好友"));
        assertTrue(text().contains("同意*|") && text().contains("同时添加对方为好友*|"));
        command("确定");
        awaitText("成功添加好友：阿强");
        asker.awaitPacket("12:" + me.address);
        command("确定");
        awaitMain();
    }

    @Test
    public void refusedBlocksAndLaterLeavesItWaiting() throws Exception {
        Phone refused = ask("13800000903", "阿坏");
        awaitTitle("确认添加好友");
        ((ChoiceGroup) item(1)).setSelectedIndex(2, true);
        ((ChoiceGroup) item(2)).setSelectedIndex(0, false);
        command("确定");
        await("blocked", () -> MMIDlet.instance.isBlocked(refused.address));

        Phone later = ask("13800000904", "阿迟");
        awaitTitle("确认添加好友");
        ChoiceGroup choice = item(1);
        choice.setSelectedIndex(0, true);
        // MIDP sends no item event for a selection set by code, so the listener is called by hand;
        // choosing 0 is expected to empty the add-back group.
        MMIDlet.instance.itemStateChanged(choice);
        assertTrue(((ChoiceGroup) item(2)).size() == 0);
        command("确定");
        awaitMain();
        assertTrue(MMIDlet.confirmedRequests.contains(new Pair(later.address + F + "阿迟")));
        assertTrue(!MMIDlet.friends.containsKey(later.address) && !MMIDlet.instance.isBlocked(later.address));
    }

    @Test
    public void verificationModesAnswerWithoutAsking() throws Exception {
        openSettings();
        ((ChoiceGroup) item(1)).setSelectedIndex(0, true);
        command("保存");
        await("mode 1", () -> UserProfile.verifyMode == 1);
        Phone welcome = ask("13800000905", "阿来");
        welcome.awaitPacket("12:" + me.address);

        awaitTitle("选项");
        select("系统设定");
        awaitTitle("系统设定");
        ((ChoiceGroup) item(1)).setSelectedIndex(2, true);
        command("保存");
        await("mode 3", () -> UserProfile.verifyMode == 3);
        Phone refused = ask("13800000906", "阿拒");
        await("refused", () -> MMIDlet.instance.isBlocked(refused.address));
        assertTrue(!"确认添加好友".equals(title()));
    }
}
