/*
 * Holds shared Command objects and layout sizes. The sizes are computed once when the class
 * initializes, from MMIDlet.mainScreen's height, so that screen must exist before the class is
 * first touched. A height of 220 or more selects the large-screen values.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

/*********************************************************************
 * 主要是一些常量，例如一些Item的长度和宽度等。
 */
final class UiConstants
{
    //以下是常用的Command声明：
    //OK表示确认。
    public static final Command okCommand =
        new Command("确定", Command.ITEM, 1);

    //CANCEL表示取消。
    public static final Command cancelCommand =
        new Command("取消", Command.CANCEL, 1);

    //BACK表示返回。
    public static final Command backCommand =
        new Command("返回", Command.CANCEL, 1);

    //EXIT 表示退出。
    public static final Command exitCommand =
        new Command("退出", Command.EXIT, 1);

    //EXIT 表示关闭。
    public static final Command closeCommand =
        new Command("关闭", Command.EXIT, 1);

    //表示一般选择。
    public static final Command selectCommand =
        new Command("选择", Command.ITEM, 1);

    /**
     * Has both a short and a long label. ChatSession matches commands by identity, so each must
     * stay a single shared instance.
     */
    public static final Command messageCommand =
        new Command("消息", "发送消息", Command.ITEM, 1);

    public static final Command confirmCommand =
        new Command("确定", Command.ITEM, 1);

    //为了兼容大屏幕，定义一些常量。
    public static final boolean isLargeScreen =
        MMIDlet.mainScreen.getHeight() >= 220;

    public static final int panelHeight =
        isLargeScreen ?
            220:
            202;

    public static final int fontHeight =
        Font.getDefaultFont().getHeight(); //字体高度。

    //Item之间的间隔。
    public static final int rowHeight =
        isLargeScreen ?
            21:
            21;

    /**
     * rowHeight is 21 in both cases, so this is 23. ItemList spaces rows 22 pixels apart and draws
     * 23-pixel highlight bars.
     */
    public static final int cellHeight =
        (rowHeight + 2);

    //Item的数目。
    public static final int visibleRows =
        isLargeScreen ?
            5:
            4;

    //文字Item的文字前的偏移值。
    public static final int textOffset =
        isLargeScreen ?
            20:
            20;

    //文字列的宽度。
    public static final int columnWidth =
        isLargeScreen ?
            120:
            115;
}
