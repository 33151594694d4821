/*
 * Edits the 编辑常用语 list with its editor, saves one change, discards another with 返回, and restarts.
 * The saved phrase must come back and the discarded one must not.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class J15PhrasesTest extends FemooTest {
    /**
     * Picks a phrase, waits for its TextBox editor, replaces the text and confirms.
     */
    static void edit(String phrase, String text) throws Exception {
        select(phrase);
        await("editor", () -> current() instanceof TextBox);
        ((TextBox) current()).setString(text);
        command("确定");
    }

    /**
     * Must be called on 选项; it returns once the phrase list shows.
     */
    static void openPhrases() throws Exception {
        awaitTitle("选项");
        select("编辑常用语");
        awaitPhrases("");
    }

    /**
     * The list is matched by type and title together, as the editor and 选项 are other screens.
     */
    static void awaitPhrases(String part) throws Exception {
        await("phrases", () -> current() instanceof javax.microedition.lcdui.List && "编辑常用语".equals(title())
            && text().contains(part));
    }

    @Test
    public void savedPhraseIsKeptAcrossRestartsAndBackDropsEdits() throws Exception {
        registerAndSignIn("13800001501");
        menu("选项");
        openPhrases();
        // Empty text is refused with a notice; 确定 on it returns to the editor.
        edit("你好。", "");
        awaitText("内容不能为空，请重新输入。");
        command("确定");
        await("editor", () -> current() instanceof TextBox);
        ((TextBox) current()).setString("早上好");
        command("确定");
        // The edited first entry now reads 早上好 and is the selected one, marked by "*".
        awaitPhrases("早上好*|");
        // Setting a phrase to its own text must leave the earlier edit in place.
        edit("为什么不说话？", "为什么不说话？");
        awaitPhrases("早上好");
        // 保存 keeps the edits and returns to 选项, which is where openPhrases expects to be.
        command("保存");
        openPhrases();
        edit("为什么不说话？", "别走");
        awaitPhrases("别走");
        // 返回 leaves without saving, so 别走 must be gone on reopening.
        command("返回");
        openPhrases();
        assertFalse(text().contains("别走"));
        backToMain();
        quit();

        signIn("13800001501");
        menu("选项");
        openPhrases();
        assertTrue(text(), text().startsWith("早上好") && text().contains("为什么不说话？"));
    }
}
