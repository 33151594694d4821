/*
 * Drives the client through server notices: a second login on the same number, an expired login,
 * an expired group session and a stopped server. Each notice leads back to a usable screen or
 * shows the unsent message.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class J19ServerNoticesTest extends FemooTest {
    /**
     * After the notice, 确定 leads to the tips screen, and 登录 there signs in again.
     */
    static void logInAgain() throws Exception {
        command("确定");
        awaitText("联系人列表操作技巧");
        command("登录");
        awaitMain();
    }

    /**
     * Fills 写消息 and sends it.
     */
    static void send(String text) throws Exception {
        awaitTitle("写消息");
        ((TextBox) current()).setString(text);
        command("发送");
    }

    @Test
    public void expiredSignedInElsewhereGroupGoneAndServerGone() throws Exception {
        Phone me = Phone.registered("13800001901", "我");
        Phone b = Phone.registered("13800001902", "阿B");
        Phone c = Phone.registered("13800001903", "阿C");
        befriend(me, b);
        befriend(me, c);
        signIn("13800001901");

        // A second connection for the same number pushes this client out.
        new Phone("13800001901").connect();
        awaitText("此帐户已在其他客户端登录！");
        logInAgain();
        server.expireLogin("13800001901");
        awaitText("会话过期，请重新登录。");
        logInAgain();

        b.send(8, "开会" + F + F + me.address);
        // Type 10 with the session of b's last message and c's address brings c into that chat, so
        // the message and the join notice give two unread.
        b.send(10, b.lastSession + F + c.address);
        await("group", () -> ChatSession.totalUnread == 2);
        // Key 5 calls up unread messages.
        key(53);
        awaitText("阿C加入此对话。");
        // The session is expired before our reply, so sending into it yields the expiry notice.
        server.expireSession(b.lastSession);
        command("消息");
        send("还在吗");
        command("返回");
        awaitText("该会话已经过期");
        backToMain();

        // With the server gone, a send fails with the error notice and the editor comes back.
        server.stop();
        openFirstFriend();
        select("发送消息");
        send("最后一句");
        awaitText("发生异常，请稍候片刻再使用该程序。");
        command("确定");
        awaitTitle("写消息");
        backToMain();
        // RIGHT moves to the tab where the chat is listed; opening it shows the failed message.
        gameKey(Canvas.RIGHT);
        openSelected();
        select("打开");
        awaitText("网络错误，以下消息无法发送最后一句");
    }
}
