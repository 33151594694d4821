/*
 * Holds one chat conversation: its participants, up to 30 most recent messages, and an LCDUI Form
 * that shows them newest first. Unread counters are shared by every session through static fields.
 * The constructor chooses one-to-one or multi-party by whether friends holds more than one entry,
 * and key follows that choice: the friend for one-to-one, the session name for multi-party. update
 * merges participant lists and messages pushed in from outside, switches between the two kinds and
 * asks MMIDlet to rename the session's key. refresh reapplies block-list state, show marks the
 * session read, and close releases everything.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.Ticker;

public final class ChatSession implements CommandListener
{
    /**
     * Shared by all sessions and matched by identity in commandAction; it goes onto a form only
     * after the first accepted sendMessage.
     */
    public static final Command inviteCommand =
        new Command("邀请多人", Command.ITEM, 1);

    /**
     * Raised by each constructor call and lowered by each close, so it counts sessions not yet
     * closed.
     */
    public static int openCount = 0;

    /**
     * Sessions with unread messages, each at most once. update adds a session when messages arrive
     * while its form is hidden; show and close remove it.
     */
    public static Vector unreadSessions = new Vector();

    /**
     * Sum of unreadCount over all sessions; update adds to both counters together and show and
     * close subtract this session's share.
     */
    public static int totalUnread = 0;
    public int unreadCount = 0;

    //以friends.size()是否大于1为区分标准。
    //以下两个字段，friends指会话内所有好友。sessionName对一对一会话无意义。
    private String sessionName;
    /**
     * Set to null when update gets no list for a multi-party session; refresh then returns early
     * and containsUser returns false.
     */
    public Vector friends;

    /**
     * Oldest first, capped at 30 by addMessageItem.
     */
    public Vector messages;
    private Form form;
    private Ticker ticker;
    /**
     * Set to 2 by a non-empty name or by update, reset to 0 by expire on one-to-one sessions, and
     * bumped by each accepted send; sendMessage refuses while it equals 1.
     */
    public byte state = 0;

    /*一对一会话，key指定为好友的用户名；
     *多方会话，key指定为sessionName。
     */
    public Object key = null;

    /**
     * Only commands added through addCommand are recorded, so removeCommands leaves back and close
     * on the form.
     */
    private Vector commands = null;

    /**
     * Set by the ListItem constructor; show hands it to MMIDlet.pendingTarget.
     */
    public ListItem listItem;

    /**
     * friends must be non-null and non-empty, since the one-to-one branch reads element 0 and
     * buildTitle needs at least one name.
     */
    public ChatSession(String sessionName, Vector friends)
    {
        //一对一会话名称为空。
        this.sessionName = sessionName;
        if (this.sessionName != null &&
            this.sessionName.length() != 0)
        {
            state = 2;
        }

        messages = new Vector(2);
        this.friends = friends;

        // With two or more friends the title scrolls in a ticker and the session is keyed by its
        // name; otherwise the key is the single friend entry.
        if (this.friends.size() > 1)
        {
            //显示滚动字幕。
            ticker = new Ticker(buildTitle(this.friends));
            form = new Form(ticker.getString());
            form.setTicker(ticker);
            key = sessionName;
        }
        else
        {
            form = new Form(buildTitle(friends));
            key = friends.elementAt(0);
        }

        form.setCommandListener(this);

        commands = new Vector();
        // The message command goes through addCommand so it is tracked and can be removed; back
        // and close are added directly and stay on the form.
        this.addCommand(UiConstants.messageCommand);
        form.addCommand(UiConstants.backCommand);
        form.addCommand(UiConstants.closeCommand);

        this.openCount++;
    }

    private void addCommand(Command cmd)
    {
        // sendMessage calls this with inviteCommand on every send, so the check keeps one entry
        // per command.
        if (!commands.contains(cmd))
        {
            commands.addElement(cmd);
            form.addCommand(cmd);
        }
    }

    /**
     * Restores every tracked command after removeCommands. Under MIDP, adding a command the form
     * already has has no effect, so calling this twice is harmless.
     */
    private void addAllCommands()
    {
        Command cmd;

        for (Enumeration iter = commands.elements();
             iter.hasMoreElements(); )
        {
            cmd = (Command) iter.nextElement();
            form.addCommand(cmd);
        }
    }

    public final void show(Display display)
    {
        // The session's unread count is cleared from the shared counters before its form becomes
        // current.
        MMIDlet.instance.activeSession = this;
        MMIDlet.pendingTarget = this.listItem;

        this.totalUnread -= this.unreadCount;
        this.unreadCount = 0;

        this.unreadSessions.removeElement(this);

        MMIDlet.instance.pushDisplayable(MMIDlet.mainScreen);
        display.setCurrent(form);
    }

    public final boolean containsUser(UserInfo info)
    {
        if (this.friends != null)
        {
            // Participants are matched against info.address by equals.
            return this.friends.contains(info.address);
        }
        else
        {
            return false;
        }
    }

    public final String getTitle()
    {
        return form.getTitle();
    }

    /**
     * A null friends argument means no list was sent. For a session that is multi-party or already
     * ended, the participants are dropped and commands removed. For one-to-one, only the name is
     * cleared. Messages, if any, are appended in order.
     */
    public final void update(
        String sessionName, Vector friends, Vector messages)
    {
        state = 2;

        //sessionName暂时先接收。
        this.sessionName = sessionName;

        if (friends == null) //没有传过来好友清单。
        {
            if (this.friends == null || this.friends.size() > 1)
            {
                this.friends = null;
                removeCommands();
            }
            else
            {
                this.sessionName = null;
            }
        }
        else
        {
            // Growth example: existing friends [a] with new list [a,b]. The form gets a ticker,
            // key becomes the new sessionName, and MMIDlet is told to rename the session from a to
            // that name.
            if (this.friends.size() == 1 &&
                friends.size() > 1) //由一对一会话演化为多方会话。
            {
                String title = buildTitle(friends);

                if (ticker == null)
                {
                    ticker = new Ticker(title);
                }

                form.setTitle(title);
                form.setTicker(ticker);

                //更名。
                Object key = this.key; //保存原始key，通知更名之用。

                this.key = this.sessionName;
                this.friends = friends;

                MMIDlet.instance.renameSession(key, this.key);
            }
            else if (this.friends.size() > 1 &&
                     friends.size() == 1) //多方会话缩减至一对一会话。
            {
                form.setTitle(buildTitle(friends));
                this.key = friends.firstElement(); //更改key。
                this.friends = friends; //好友变更。

                if (MMIDlet.instance.isBlocked(this.key.toString()))
                {
                    String warningText = "被加入黑名单，" +
                                          "会话不能继续进行。\n";
                    warningText = MMIDlet.instance.getDisplayName(
                        this.key.toString()) + warningText;
                    form.insert(0, new StringItem("", warningText));
                    removeCommands();
                }
                else
                {
                    form.setTicker(null); //删除滚动字幕。
                    this.ticker = null;

                    //更名。
                    MMIDlet.instance.renameSession(this.sessionName, this.key);
                }
            }
        }

        if (messages != null)
        {
            int count;
            if ((count = messages.size()) > 0) //非空消息。
            {
                MessageItem item = null;

                for (int i = 0; i < count; i++)
                {
                    item = (MessageItem) messages.elementAt(i);
                    this.addMessageItem(item);
                }

                // Messages count as unread only when they arrive while the form is off screen;
                // notifySession is called for every non-empty batch.
                if (!form.isShown())
                {
                    this.unreadCount += count;
                    this.totalUnread += count;

                    if (!this.unreadSessions.contains(this))
                    {
                        this.unreadSessions.addElement(this);
                    }
                }

                MMIDlet.instance.notifySession(this);
            }
        }
    }

    /**
     * messages keeps arrival order at the tail while the form shows the newest at index 0. The
     * 31st message therefore drops messages[0] and the form's last item, leaving 30.
     */
    private void addMessageItem(MessageItem item)
    {
        messages.addElement(item); //添加到列表尾部。
        form.insert(0, item); //插入到form首部。

        //只保留最新的30条记录。
        if (messages.size() > 30)
        {
            messages.removeElementAt(0);
            form.delete(form.size() - 1);
        }
    }

    /**
     * Reapplies block-list state. For a blocked single friend it closes the live session name
     * once, removes commands and shows a warning ticker. For an unblocked single friend it drops
     * the ticker and restores commands. Multi-party sessions only refresh the ticker text.
     */
    public final void refresh()
    {
        if (this.friends == null) //多方会话已结束。
        {
            return;
        }

        if (this.friends.size() == 1)
        {
            if (MMIDlet.instance.isBlocked(friends.firstElement().
                toString()))
            {

                if (sessionName != null)
                {
                    //结束一对一会话。
                    ChatProtocol.INSTANCE.sendCloseSessions(new String[]
                        {
                        getSessionName()}
                        );
                    sessionName = null;
                }

                removeCommands();

                Ticker ticker;
                if ((ticker = form.getTicker()) == null)
                {
                    String warning = "该好友在黑名单中，" +
                        "从黑名单解除才能继续该会话。";
                    ticker = new Ticker(warning);
                    form.setTicker(ticker);
                }
                else
                {
                    ticker.setString("该好友在黑名单中，" +
                        "从黑名单解除才能继续该会话。");
                }
            }
            else
            {
                form.setTicker(null);
                this.addAllCommands();
            }
        }
        else
        {
            Ticker ticker;
            if ((ticker = form.getTicker()) != null)
            {
                ticker.setString(buildTitle(friends));
            }
        }

        form.setTitle(buildTitle(friends));
    }

    /**
     * The commands vector itself is kept, so addAllCommands can put the same commands back.
     */
    private void removeCommands()
    {
        Command cmd;
        for (Enumeration iter = commands.elements();
             iter.hasMoreElements(); )
        {
            cmd = (Command) iter.nextElement();
            form.removeCommand(cmd);
        }
    }

    /**
     * Joins display names with a separator character after each, removes the final separator, then
     * appends " - 对话". Two entries a and b give "A<sep>B - 对话". An empty vector is not allowed,
     * since deleteCharAt would get index -1.
     */
    private String buildTitle(Vector name)
    {
        StringBuffer title = new StringBuffer();
        for (int i = 0; i < name.size(); i++)
        {
            title.append(MMIDlet.instance.getDisplayName(name.elementAt(i).
                toString()));
            title.append((char)0xff0c);
        }
        title.deleteCharAt(title.length() - 1);

        //表示这是一个对话。
        title.append(" - 对话");

        return title.toString();
    }

    public final void sendMessage(MessageItem item)
    {
        // Starting from 0, the first send moves state to 1 and later sends are refused until
        // update sets 2 or expire resets it to 0. From 2, each send moves it to 3, 4 and so on.
        if (this.state != 1)
        {
            state++;
            addMessageItem(item); //添加到本地。
            //向好友发送消息。
            ChatProtocol.INSTANCE.sendMessage(item.getText(), this);

            this.addCommand(this.inviteCommand);
            // The shared compose box is cleared only after the message has been handed to
            // ChatProtocol.
            MMIDlet.instance.messageBox.setString("");
        }
        else
        {
            MMIDlet.instance.showErrorForm(
                "当前不能发送消息，请稍候。", null);
        }
    }

    /**
     * After close, form is null, so the session must not be shown, updated or refreshed again.
     */
    public final void close()
    {
        form = null;
        messages = null;
        friends = null;
        ticker = null;
        key = null;
        this.sessionName = null;
        this.totalUnread -= this.unreadCount;
        this.unreadCount = 0;
        this.unreadSessions.removeElement(this);
        this.openCount--;
    }

    public final String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append(" [key=");
        buf.append(key);
        buf.append(",sessionName=");
        buf.append(this.sessionName);
        buf.append("]");

        return buf.toString();
    }

    public final String getSessionName()
    {
        return this.sessionName;
    }

    public final void showError(String message)
    {
        form.insert(0,
            new StringItem(
            "网络错误，以下消息无法发送",
            message));
    }

    /**
     * Multi-party or ended sessions lose their commands and show a notice on top. A one-to-one
     * session instead clears its name and resets state to 0, so the next sendMessage goes through.
     */
    public final void expire()
    {
        if (this.friends == null || this.friends.size() > 1)
        {
            this.removeCommands();

            String text = "该会话已经过期，请" +
                "关闭后重新发起会话！\n";

            form.insert(0, new StringItem("", text));
        }
        else
        {
            this.sessionName = null;
            this.state = 0;
        }
    }

    /**
     * Despite the parameter name, each element must be a UserInfo because of the cast. The loop
     * returns at the first match, and an empty vector gives false.
     */
    public final boolean containsAny(Vector friendsNames)
    {
        for (Enumeration iter = friendsNames.elements();
             iter.hasMoreElements(); )
        {
            UserInfo friend = (UserInfo) iter.nextElement();
            if (this.containsUser(friend))
            {
                return true;
            }
        }

        return false;
    }

    /*********************************************************************
     * @overload CommandListener.commandAction
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        if (command == UiConstants.backCommand)
        {
            MMIDlet.instance.returnToPrevious(displayable);
        }
        else if (command == UiConstants.closeCommand)
        {
            // The session is dismissed through MMIDlet before the display returns to the previous
            // screen.
            MMIDlet.instance.dismissSession(this);
            MMIDlet.instance.returnToPrevious(displayable);
        }
        else if (command == UiConstants.messageCommand)
        {
            MMIDlet.instance.showComposeForm();
        }
        else if (command == this.inviteCommand)
        {
            Vector filtered;
            // Only participants that filterOnlineFriends keeps are offered. When none remain, a
            // notice is placed on top of the conversation instead of opening the multiple-choice
            // list.
            if ((filtered =
                MMIDlet.instance.filterOnlineFriends(this.friends)).isEmpty())
            {
                form.insert(0,
                    new StringItem("提示",
                    "现在无法邀请好友加入这个会话\n",
                    StringItem.PLAIN));
            }
            else
            {
                MMIDlet.instance.showContactList(
                    filtered,
                    "邀请多人",
                    List.MULTIPLE);
            }
        }
    }
}
