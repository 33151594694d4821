/*
 * Starts with a serverIP that lacks the phone number and expects the cmwap access point message
 * and an exit.
 */
import org.junit.Test;

public class J1CmwapTest extends FemooTest {
    @Test
    public void serverIpWithoutANumberGetsTheCmwapMessage() throws Exception {
        startWith("http://127.0.0.1:" + server().port() + "/getadapteruri.aspx", "127.0.0.1:1");
        key(53);
        awaitText("请使用cmwap接入点上网");
        command("退出");
        awaitExit();
    }
}
