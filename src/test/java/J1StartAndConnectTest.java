/*
 * Starts a new number, which shows the splash, logs in with key 5 and expects the subscribe form.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class J1StartAndConnectTest extends FemooTest {
    @Test
    public void key5LooksUpTheAdapterHandshakesAndShowsTheSubscribeForm() throws Exception {
        start("13800000101");
        // The splash is showing while the canvas is still loading.
        assertTrue(MMIDlet.mainScreen.loading);
        key(53);
        awaitTitle("Femoo");
        assertTrue(text().contains(FemooServer.PROMO));
    }
}
