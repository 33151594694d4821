/*
 * Saves notification and verification settings, quits and signs in again. It checks that the
 * notification flags survive the restart, and that the saved verification choice comes back from
 * the server rather than from client memory.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;

import org.junit.Test;

public class J14SettingsTest extends FemooTest {
    @Test
    public void notificationsAreKeptAcrossRestartsAndVerificationByTheServer() throws Exception {
        registerAndSignIn("13800001401");
        openSettings();
        ((ChoiceGroup) item(0)).setSelectedFlags(new boolean[] { false, true });
        ((ChoiceGroup) item(1)).setSelectedIndex(2, true);
        command("保存");
        await("mode 3", () -> UserProfile.verifyMode == 3);
        awaitTitle("选项");
        backToMain();
        quit();

        // The static survives in this JVM, so it is cleared; the settings form must then get mode
        // 3 from the server at sign-in.
        UserProfile.verifyMode = 0; // a new JVM starts without it
        signIn("13800001401");
        assertFalse(MMIDlet.instance.notifyFlags[0]);
        assertTrue(MMIDlet.instance.notifyFlags[1]);
        openSettings();
        assertTrue(text(), text().contains("响铃|震动*|") && text().contains("全部拒绝*|"));
    }
}
