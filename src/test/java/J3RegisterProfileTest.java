/*
 * From 注册资料, tries an empty nickname and an out-of-range age, then saves a valid profile. It
 * checks that saving logs in with that name and status 300.
 */
import static org.junit.Assert.assertEquals;

import java.util.Date;

import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class J3RegisterProfileTest extends FemooTest {
    @Test
    public void savedProfileLogsIn() throws Exception {
        startOrdered("13800000301");
        // The nickname is the form's fourth item, after other entries such as the FemooID.
        TextField nickname = item(3);
        nickname.setString("");
        command("保存");
        awaitText("昵称不能为空。");
        command("确定");
        awaitTitle("注册资料");
        nickname.setString("小明");
        ((DateField) item(5)).setDate(new Date());
        command("保存");
        awaitText("年龄区间应该在2-99之间");
        command("确定");
        awaitTitle("注册资料");
        ((DateField) item(5)).setDate(new Date(90, 0, 1));
        command("保存");
        await("main screen", () -> current() == MMIDlet.mainScreen && !MMIDlet.mainScreen.loading, 45);
        assertEquals("小明", MMIDlet.userProfile.displayName);
        // 300 is the status of a signed-in user.
        assertEquals("300", MMIDlet.userProfile.statusCode);
    }
}
