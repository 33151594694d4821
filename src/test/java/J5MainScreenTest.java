/*
 * Signs in a user with six friends, one of them blocked, and drives the main screen: opening and
 * closing groups, moving the cursor by arrows and number keys, switching tabs, and reopening a
 * group by touch.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class J5MainScreenTest extends FemooTest {
    @Test
    public void groupsOpenAndCloseKeysMoveAndPageAndTabsSwitch() throws Exception {
        Phone me = Phone.registered("13800000501", "我");
        for (int i = 2; i <= 7; i++) {
            befriend(me, Phone.registered("1380000050" + i, "好友" + i));
        }
        // BC ending in 1 makes the stub server block that address, so the blocked tab later holds
        // one entry while six friends remain.
        me.request("BC" + F + "U" + F + "100000002@femoo" + F + "1");
        signIn("13800000501");
        GameCanvas screen = MMIDlet.mainScreen;
        ItemList friends = MMIDlet.friendList;
        assertEquals(6, friends.size());
        assertFalse(friends.visible);

        gameKey(Canvas.FIRE);
        assertTrue(friends.visible && friends.cursorVisible);
        gameKey(Canvas.DOWN);
        gameKey(Canvas.DOWN);
        assertEquals(2, friends.selectedIndex);
        gameKey(Canvas.UP);
        assertEquals(1, friends.selectedIndex);
        // 56, 50, 35 and 42 are the MIDP key codes of 8, 2, # and *; 8 and # are expected to jump
        // to the last of the six friends, and 2 and * to the first.
        key(56);
        assertEquals(5, friends.selectedIndex);
        key(50);
        assertEquals(0, friends.selectedIndex);
        key(35);
        assertEquals(5, friends.selectedIndex);
        key(42);
        assertEquals(0, friends.selectedIndex);

        // Tabs run friends, sessions, blocked: two RIGHT presses reach the blocked tab and each
        // LEFT steps back one.
        gameKey(Canvas.RIGHT);
        gameKey(Canvas.RIGHT);
        assertEquals(MMIDlet.blockedList, screen.currentScreen);
        assertEquals(1, MMIDlet.blockedList.size());
        gameKey(Canvas.LEFT);
        assertEquals(MMIDlet.sessionList, screen.currentScreen);
        gameKey(Canvas.LEFT);
        assertEquals(friends, screen.currentScreen);

        gameKey(Canvas.UP);
        gameKey(Canvas.FIRE);
        assertFalse(friends.visible);
        gameKey(Canvas.DOWN);
        gameKey(Canvas.FIRE);
        assertTrue(MMIDlet.strangerList.visible);
        gameKey(Canvas.DOWN);
        assertTrue("an empty group keeps its cursor closed", screen.strangerHeader.highlighted);
        assertFalse(MMIDlet.strangerList.cursorVisible);

        // A tap at (50, 50) is expected to land on the friend group's header and open it again.
        screen.pointerPressed(50, 50);
        screen.pointerReleased(50, 50);
        assertTrue(screen.friendHeader.expanded && friends.visible);
    }
}
