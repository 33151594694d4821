/*
 * A friend's message opens a chat; inviting a second friend makes it a group all three share, a
 * later invite is refused, and a member's exit is announced.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class J7GroupChatTest extends FemooTest {
    @Test
    public void invitedFriendsShareOneGroupSession() throws Exception {
        Phone me = Phone.registered("13800000701", "我");
        Phone b = Phone.registered("13800000702", "小白");
        Phone c = Phone.registered("13800000703", "小陈");
        befriend(me, b);
        befriend(me, c);
        signIn("13800000701");
        // An empty session field together with my address makes the stub open a new two-person
        // session.
        b.send(8, "开会了" + F + F + me.address);
        await("unread", () -> ChatSession.totalUnread == 1);
        key(53);
        awaitText("小白说:开会了");
        command("消息");
        awaitTitle("写消息");
        ((TextBox) current()).setString("好的");
        command("发送");
        b.awaitPacket("好的");
        command("返回");
        awaitTitle("小白 - 对话");

        command("邀请多人");
        awaitTitle("邀请多人");
        // Only the friend not yet in the session is expected on the invite list.
        assertEquals("小陈|", text());
        ((javax.microedition.lcdui.List) current()).setSelectedIndex(0, true);
        command("选择");
        await("group", () -> MMIDlet.instance.activeSession.friends.size() == 2);
        ChatSession group = MMIDlet.instance.activeSession;
        assertTrue(b.awaitPacket(c.address).contains("10:" + b.lastSession));
        c.awaitPacket("10:" + b.lastSession);

        c.send(8, "我来了" + F + c.lastSession + F);
        b.awaitPacket("我来了");
        await("message", () -> group.messages.toString().contains("我来了"));

        command("返回");
        awaitMain();
        gameKey(Canvas.RIGHT);
        gameKey(Canvas.FIRE);
        select("打开");
        awaitText("小陈说:我来了");
        command("邀请多人");
        awaitText("现在无法邀请好友加入这个会话");

        // Type 11 drops 小陈 from the three-member group, so the stub queues the others an entry of
        // kind 6 with empty text: the address, three separators, then 6.
        c.send(11, c.lastSession);
        b.awaitPacket(c.address + L + L + L + "6");
        awaitText("小陈退出了此对话。");
        assertEquals(1, group.friends.size());
    }
}
