/*
 * Unsubscribes through 业务退订, which closes the client. It then starts again and expects the
 * subscribe form with its promotion once more.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class J17UnsubscribeTest extends FemooTest {
    @Test
    public void unsubscribedUserIsAskedToOrderAgain() throws Exception {
        registerAndSignIn("13800001701");
        menu("业务退订");
        awaitTitle("业务退订");
        command("确定");
        awaitText("退订成功。");
        awaitExit();

        // Key 53 is the code of the character '5', which logs in from the splash.
        start("13800001701");
        key(53);
        awaitTitle("Femoo");
        assertTrue(text().contains(FemooServer.PROMO));
    }
}
