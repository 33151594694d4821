/*
 * Skips 注册资料 and expects the main screen with an address built as the account followed by "@".
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class J3SkipRegistrationTest extends FemooTest {
    @Test
    public void skipLogsInWithoutAProfile() throws Exception {
        startOrdered("13800000302");
        command("跳过");
        awaitMain();
        assertTrue(MMIDlet.userProfile.address.startsWith(MMIDlet.userProfile.account + "@"));
    }
}
