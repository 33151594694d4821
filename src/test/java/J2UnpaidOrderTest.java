import org.junit.Test;

/**
 * Orders the service for an unpaid number, which is refused with the UNPAID error code.
 */
public class J2UnpaidOrderTest extends FemooTest {
    @Test
    public void unpaidOrderIsRefusedAndTheClientExits() throws Exception {
        orderService("13800000202");
        awaitText("错误码：" + FemooServer.UNPAID);
        command("退出");
        awaitExit();
    }
}
