/*
 * Checks, with no server, how fields and key-value records are split, how UserProfile converts
 * gender and birthday, and how UserInfo builds status labels, suffixes and names.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Vector;

import org.junit.Test;

/** The parsing and presence rules that every job's packets go through. */
public class RulesTest {
    @Test
    public void splitterKeepsEmptyFieldsAndFindsNothingInBlankText() {
        // Three delimiters give four fields, a, empty, b, empty: the empty field between
        // delimiters and the one after the last are both kept.
        Vector fields = StringSplitter.split("a\2\2b\2", '\2');
        assertEquals(4, fields.size());
        assertEquals("", fields.elementAt(1));
        assertEquals("", fields.elementAt(3));
        // Blank input gives null rather than an empty Vector.
        assertNull(StringSplitter.split("", '\2'));
        assertNull("delimiters count as blank", StringSplitter.split("\2\2", '\2'));
    }

    @Test
    public void requestPairsSplitAtFieldOrListDelimiterAndMatchByAddress() {
        Pair refresh = new Pair("1@femoo\2阿强");
        // A Pair splits at its first field or list delimiter; any later delimiters stay in the
        // value.
        Pair update = new Pair("1@femoo\3阿强\3x");
        assertEquals("1@femoo", update.key);
        assertEquals("阿强\3x", update.value);
        // Pairs are equal by key alone, so a differing name still matches.
        assertEquals(refresh, new Pair("1@femoo\2别名"));
        assertFalse(refresh.equals(new Pair("2@femoo\2阿强")));
    }

    @Test
    public void genderAndBirthdayTravelInTheProtocolsForm() {
        UserProfile profile = new UserProfile();
        profile.setGender("F");
        assertEquals("女", profile.getGender(false));
        assertEquals("F", profile.getGender(true));
        profile.setGender(null);
        assertEquals("U", profile.getGender(true));
        profile.setGender("其他");
        assertEquals("U", profile.getGender(true));
        // A single-digit day parses, and month 12 maps to Calendar.DECEMBER, since Calendar months
        // start at 0.
        profile.birthday = "1990-12-5";
        Calendar c = Calendar.getInstance();
        c.setTime(profile.getBirthdate());
        assertEquals(1990, c.get(Calendar.YEAR));
        assertEquals(Calendar.DECEMBER, c.get(Calendar.MONTH));
        assertEquals(5, c.get(Calendar.DATE));
    }

    @Test
    public void presenceLabelsAndDisplayNames() {
        UserInfo user = new UserInfo("100000001@femoo");
        user.displayName = "";
        assertEquals("a user without a name shows the FemooID", "100000001", user.getDisplayName());
        user.presence = "0";
        assertEquals("短信在线", user.getStatusLabel());
        // With online at 0 the label is offline even though presence stays 0.
        user.online = 0;
        assertEquals("离线", user.getStatusLabel());
        user.presence = "600";
        user.statusCode = "300";
        assertTrue(user.isSignedIn() && user.isBusy() && !user.isAvailable());
        assertEquals("(忙碌)", user.getStatusSuffix());
        user.statusBits = 16;
        assertEquals("no service shows offline", "(离线)", user.getStatusSuffix());
        user.displayName = "老王";
        user.alias = "王哥";
        // aliasFlag 1 puts the alias in place of the display name, with the mood in angle
        // brackets.
        user.aliasFlag = 1;
        user.mood = "钓鱼";
        assertEquals("王哥<钓鱼>", user.getFullName());
        user.setBlocked(true);
        assertTrue(user.isBlocked());
    }
}
