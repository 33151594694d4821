/*
 * Opens each entry of 帮助 and checks the fee text, a usage tip and the 关于 screen.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class J16HelpTest extends FemooTest {
    @Test
    public void feesTipsAndAbout() throws Exception {
        registerAndSignIn("13800001601");
        menu("帮助");
        awaitTitle("帮助");
        select("资费说明");
        awaitText(FemooServer.FEES);
        command("返回");
        awaitTitle("帮助");
        select("操作技巧");
        awaitText("数字键5，呼出未查看的新消息");
        command("返回");
        awaitTitle("帮助");
        select("关于");
        awaitTitle("关于");
        // The version string here carries the same 1.0.10 that the test phones report.
        assertTrue(text(), text().contains("提供商：Femoo\n") && text().contains("版本：J2ME_C11M20_N_7260/1.0.10/1"));
    }
}
