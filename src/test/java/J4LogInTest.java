/*
 * Sets up a friend, a blacklisted number and a pending request on the server, then logs in. It
 * expects the request to be confirmed first, with the roster and blacklist already loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class J4LogInTest extends FemooTest {
    @Test
    public void registeredUserSeesFriendsBlacklistAndWaitingRequests() throws Exception {
        Phone me = Phone.registered("13800000401", "我");
        Phone friend = Phone.registered("13800000402", "好友");
        Phone blocked = Phone.registered("13800000403", "坏人");
        Phone asker = Phone.registered("13800000404", "新朋友");
        // AC answered by BC with 0 makes the two friends; BC with 1 blacklists; the lone AC stays
        // waiting.
        me.request("AC" + F + "U" + F + friend.address);
        friend.request("BC" + F + "U" + F + me.address + F + "0");
        me.request("BC" + F + "U" + F + blocked.address + F + "1");
        asker.request("AC" + F + "U" + F + me.address);
        start("13800000401");
        key(53);
        awaitTitle("确认添加好友");
        assertTrue(text().contains("新朋友添加您为其好友"));
        // Only the accepted friend counts; the blacklisted number is not in the friend list.
        assertEquals(1, MMIDlet.friendList.size());
        assertEquals("好友", ((UserInfo) MMIDlet.friends.get(friend.address)).getDisplayName());
        assertTrue(MMIDlet.instance.isBlocked(blocked.address));
    }
}
