/*
 * Wraps either a UserInfo or a ChatSession as one row drawn by ItemList, and links the wrapped
 * object back to it through its listItem field. paint chooses a branch by whether user is set.
 * Each branch draws a 16-pixel icon from the icon sheet and text 17 pixels to its right, in white
 * while ItemList marks the row selected. Text wider than its space is shortened by truncate.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 在联系人列表和会话列表中都可以使用ListItem，可代表一个用户或一次会话。
 */
public final class ListItem
{
    public static byte TYPE_USER = 0;
    public static byte TYPE_SESSION = 1;

    public byte type = TYPE_USER;
    UserInfo user;
    ChatSession session;
    boolean selected;

    public ListItem(UserInfo user)
    {
        type = TYPE_USER;
        this.user = user;
        this.user.listItem = this;
    }

    public ListItem(ChatSession session)
    {
        this.session = session;
        this.session.listItem = this;

        type = TYPE_SESSION;
    }

    /**
     * Dispatch depends on whether user is null, not on type.
     */
    public final void paint(int x, int y, Graphics g)
    {
        if (user != null)
        {
            paintUser(x, y, g);
        }
        else
        {
            paintSession(x, y, g);
        }
    }

    private void paintSession(int x, int y, Graphics g)
    {
        g.setColor(0x000000);
        // An ended session, with no participants, gets grey text and no icon. One-to-one and
        // multi-party sessions get different icons.
        if (this.session.friends == null)
        {
            g.setColor(0x666666);
        }
        else if (this.session.friends.size() == 1)
        {
            GameCanvas.drawImagePart(
                GameCanvas.iconSheet, 64, 0, 16, 16, x, y, g);
        }
        else
        {
            GameCanvas.drawImagePart(
                GameCanvas.iconSheet, 80, 0, 16, 16, x, y, g);
        }

        StringBuffer buffer = new StringBuffer();
        // Unread counts come first in red, so 3 unread messages give "[3新消息]" followed by the
        // title.
        if (this.session.unreadCount > 0)
        {
            g.setColor(0xFF0000);
            buffer.append('[');
            buffer.append(this.session.unreadCount);
            buffer.append("新消息");
            buffer.append(']');
        }

        if (selected)
        {
            g.setColor(0xFFFFFF);
        }

        buffer.append(session.getTitle());
        // The whole label is cut to fit 158 pixels.
        g.drawString(truncate(buffer.toString(), 158),
                     x + 16 + 1, y + 1,
                     Graphics.LEFT | Graphics.TOP);
    }

    //文字超出宽度时截断并以"..."结尾。
    private String truncate(String label, int maxWidth)
    {
        // Removes one character at a time until the prefix plus "..." fits maxWidth. Labels that
        // already fit are returned unchanged.
        int strWidth = MMIDlet.font.stringWidth(label);
        if (strWidth > maxWidth)
        {
            int dotsWidth = MMIDlet.font.stringWidth("...");
            int i = label.length();
            while (strWidth > maxWidth)
            {
                i--;
                strWidth = dotsWidth + MMIDlet.font.stringWidth(label.substring
                    (0, i));
            }
            return label.substring(0, i) + "...";
        }
        else
        {
            return label;
        }
    }

    private void paintUser(int x, int y, Graphics g)
    {
        // Signed-in users get black text, with a busy or other overlay icon when not available.
        // Users online but not signed in get orange text, and everyone else gets grey.
        if (this.user.isSignedIn())
        {
            GameCanvas.drawImagePart(GameCanvas.iconSheet, 0, 0, 16, 16, x, y, g);
            g.setColor(0x000000);

            if (!this.user.isAvailable())
            {
                if (this.user.isBusy())
                {
                    GameCanvas.drawImagePart(GameCanvas.iconSheet, 176, 0, 16, 16, x, y, g);
                }
                else
                {
                    GameCanvas.drawImagePart(GameCanvas.iconSheet, 192, 0, 16, 16, x, y, g);
                }
            }
        }
        else if (this.user.isOnline())
        {
            GameCanvas.drawImagePart(
                GameCanvas.iconSheet, 0, 0, 16, 16, x, y, g);
            g.setColor(0xFFBB00);
        }
        else
        {
            GameCanvas.drawImagePart(GameCanvas.iconSheet, 16, 0,
                                     16, 16, x, y, g);
            g.setColor(0x666666);
        }

        // Offline status forces grey, and a selected row then overrides any colour with white.
        if (this.user.isOffline())
        {
            g.setColor(0x666666);
        }

        if (selected)
        {
            g.setColor(0xFFFFFF);
        }

        // The name is cut so it does not run into the status suffix, which is right-aligned at x
        // 174.
        int suffixWidth = MMIDlet.font.stringWidth(user.getStatusSuffix());
        int maxNameWidth = 160 - suffixWidth - 2;

        g.drawString(truncate(this.user.getFullName(), maxNameWidth),
                     x + 16 + 1, y + 1,
                     Graphics.LEFT | Graphics.TOP);

        g.drawString(this.user.getStatusSuffix(), 174, y + 1,
                     Graphics.RIGHT | Graphics.TOP);

        // The blocked overlay is drawn last, on top of the presence icon.
        if (this.user.isBlocked())
        {
            GameCanvas.drawImagePart(
                GameCanvas.iconSheet, 112, 0, 16, 16, x, y, g);
        }
    }

    /**
     * Chooses by type, returning the UserInfo or the ChatSession.
     */
    public final Object getItem()
    {
        if (type == TYPE_USER)
        {
            return this.user;
        }
        else
        {
            return this.session;
        }
    }
}
