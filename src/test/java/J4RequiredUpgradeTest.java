/*
 * Sets the server's oldest supported version to 1.0.11 and expects a required-upgrade screen whose
 * cancel command exits the client.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class J4RequiredUpgradeTest extends FemooTest {
    @Test
    public void requiredUpgradeDeclinedExits() throws Exception {
        Phone.registered("13800000406", "旧版");
        server().oldestVersion = "1.0.11";
        start("13800000406");
        key(53);
        awaitTitle("升级程序");
        assertTrue(text().contains("必须更新"));
        command("取消");
        awaitExit();
    }
}
