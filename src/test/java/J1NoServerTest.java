import org.junit.Test;

/**
 * Points the client at port 1, where nothing listens, and expects the gprs message and an exit.
 */
public class J1NoServerTest extends FemooTest {
    @Test
    public void noServerRetriesThenTheGprsMessageAndExit() throws Exception {
        startWith("http://127.0.0.1:1/13800000102/getadapteruri.aspx", "127.0.0.1:1");
        key(53);
        awaitText("请确认您开通了gprs");
        command("退出");
        awaitExit();
    }
}
