/*
 * Edits 本人资料 through its validation messages and saves. It checks that friends receive the new
 * profile as a type 12 packet and that the client's own profile takes the new name.
 */
import static org.junit.Assert.assertEquals;

import java.util.Date;

import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class J12OwnProfileTest extends FemooTest {
    @Test
    public void savedProfileReachesFriends() throws Exception {
        Phone b = signInWithFriend("13800001201", "13800001202", "朋友");
        menu("本人资料");
        awaitTitle("本人资料");
        TextField nickname = item(0);
        // An empty nickname is refused before anything is sent.
        nickname.setString("");
        command("保存");
        awaitText("昵称不能为空。");
        command("确定");
        awaitTitle("本人资料");
        nickname.setString("新名");
        ((TextField) item(1)).setString("今天真好");
        ((DateField) item(2)).setDate(new Date());
        command("保存");
        awaitText("年龄区间应该在2-99之间");
        command("确定");
        awaitTitle("本人资料");
        ((DateField) item(2)).setDate(new Date(88, 7, 8));
        ((TextField) item(4)).setString("new@example.com");
        command("保存");
        // Fields in order: address, nickname, mood, email, gender, birthday.
        b.awaitPacket("12:" + me.address + L + "新名" + L + "今天真好" + L + "new@example.com" + L + "U" + L + "1988-8-8");
        assertEquals("新名", MMIDlet.userProfile.displayName);
    }
}
