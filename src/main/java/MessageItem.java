/*
 * A chat line shown as a StringItem inside a session form, keeping its sender and text. The label
 * is set from kind: kinds 0, 1, 2, 7 and 8 show the sender's display name followed by "说:". Kinds
 * 3 and 4 show fixed failure or timeout headers, and 5 and 6 show join and leave notices. Any
 * other kind keeps the sender passed to StringItem as its label.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public final class MessageItem
    extends StringItem
{
    private byte kind = 0;
    public String sender;
    private String text;

    public MessageItem(String sender, String text, byte kind, Date time,
                       int appearance)
    {
        super(sender, text, appearance);

        Calendar c = Calendar.getInstance();
        c.setTime(time);

        StringBuffer buf = new StringBuffer();
        buf.append(c.get(Calendar.MONTH));
        buf.append('-');
        buf.append(c.get(Calendar.DATE));
        buf.append(' ');
        //以12小时计时。
        buf.append(c.get(Calendar.HOUR));
        buf.append(':');
        buf.append(c.get(Calendar.MINUTE));
        buf.append(':');
        buf.append(c.get(Calendar.SECOND));
        buf.toString();
        this.sender = sender;
        this.text = text;
        this.kind = kind;

        this.updateLabel();
    }

    /**
     * Uses PLAIN appearance through the private constructor.
     */
    public MessageItem(String sender, String text, byte kind, String time)
    {
        this(sender, text, kind, time,
             StringItem.PLAIN);
    }

    private MessageItem(String sender, String text, byte kind, String time,
                        int appearance)
    {
        super(sender, text, appearance);
        this.sender = sender;
        this.text = text;
        this.kind = kind;
        this.updateLabel();
    }

    /**
     * Every item also gets left alignment with a line break after it, so each message takes its
     * own line in the form.
     */
    private void updateLabel()
    {
        switch (kind)
        {
            case 0:
            case 2:
            case 8:
                setLabel(MMIDlet.instance.getDisplayName(sender) + "说:");
                break;

            case 1:
            case 7:
                setLabel(MMIDlet.instance.getDisplayName(sender) + "说:");
                break;

            case 3:
                setLabel("以下消息发送失败:");
                break;

            case 4:
                setLabel("消息发送超时，以下消息可能未抵达好友:");
                break;

            case 5:
                setLabel(MMIDlet.instance.getDisplayName(sender) + "加入此对话。\n");
                break;

            case 6:
                setLabel(MMIDlet.instance.getDisplayName(sender) + "退出了此对话。\n");
                break;

            default:
                break;
        }

        //左对齐，之后换行。
        setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
    }

    /**
     * Uses the raw sender, not the display name.
     */
    public final String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append('[');
        buffer.append(sender);
        buffer.append(']');
        buffer.append("说:");
        buffer.append(this.text);
        return buffer.toString();
    }

    /**
     * The unlabeled text; ChatSession.sendMessage passes it to ChatProtocol.
     */
    public final String getText()
    {
        return this.text;
    }
}
