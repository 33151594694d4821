/*
 * Orders the service for a paid number and expects the registration form with the first FemooID.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class J2OrderServiceTest extends FemooTest {
    @Test
    public void paidOrderAssignsAFemooIdAndShowsTheRegistrationForm() throws Exception {
        server().markPaid("13800000201");
        orderService("13800000201");
        // The longer 45-second wait allows for the ordering round trips.
        await("registration form", () -> "注册资料".equals(title()), 45);
        // 100000001 is the account that the server assigns to the first order.
        assertTrue(text().contains("FemooID100000001"));
        assertEquals("100000001", MMIDlet.userProfile.account);
    }
}
