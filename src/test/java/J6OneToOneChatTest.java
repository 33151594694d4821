/*
 * One friend chat carries messages both ways: an empty send is refused, a stock phrase fills the
 * box, a send while another is pending is refused, the reply is read from the main screen, and
 * closing the session ends it at the server.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class J6OneToOneChatTest extends FemooTest {
    @Test
    public void messagesGoBothWaysThroughOneSession() throws Exception {
        Phone friend = signInWithFriend("13800000601", "13800000602", "老李");
        openFirstFriend();
        assertEquals("老李", title());
        select("发送消息");
        awaitTitle("写消息");
        TextBox box = (TextBox) current();
        command("发送");
        awaitText("发送内容不能为空");
        command("确定");
        awaitTitle("写消息");
        command("常用短语");
        awaitTitle("常用短语");
        select("你好。");
        awaitTitle("写消息");
        assertEquals("你好。", box.getString());
        command("发送");
        box.setString("还在吗？");
        command("发送");
        awaitText("当前不能发送消息，请稍候。");

        assertTrue(friend.awaitPacket("你好。").contains(me.address));
        // The stub reuses the named session because the sender and the addressee are both already
        // its members.
        friend.send(8, "你也好" + F + friend.lastSession + F + me.address);
        await("unread", () -> ChatSession.totalUnread == 1);
        command("确定");
        awaitTitle("写消息");
        backToMain();
        key(53);
        awaitText("老李说:你也好");
        assertEquals(0, ChatSession.totalUnread);

        command("消息");
        awaitTitle("写消息");
        box.setString("晚上见");
        command("发送");
        friend.awaitPacket("晚上见");

        backToMain();
        gameKey(Canvas.RIGHT);
        openSelected();
        select("关闭");
        awaitMain();
        assertEquals(0, MMIDlet.sessionList.size());
        String closed = friend.lastSession;
        // Leaving emptied the stub's two-member session, so this message with an address opens a
        // new one.
        friend.send(8, "人呢？" + F + closed + F + me.address);
        assertTrue("the closed session is gone at the server", !closed.equals(friend.lastSession));
    }
}
