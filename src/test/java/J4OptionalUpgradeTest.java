
/*
 * Makes the server offer a version newer than the client's, declines the upgrade and still logs
 * in.
 */
import org.junit.Test;

public class J4OptionalUpgradeTest extends FemooTest {
    @Test
    public void optionalUpgradeCanBeDeclined() throws Exception {
        Phone.registered("13800000405", "旧版");
        // It is newer than the 1.0.10 that the client reports, so the upgrade screen shows first.
        server().latestVersion = "1.0.11";
        start("13800000405");
        key(53);
        awaitTitle("升级程序");
        command("取消");
        awaitTitle("提示");
        command("登录");
        awaitMain();
    }
}
