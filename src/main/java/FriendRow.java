/*
 * Draws one group header row whose top is y: a highlight bar when highlighted, one of two 16x16
 * icon-sheet cells chosen by expanded, and the name in white on the highlight or black otherwise.
 */
import javax.microedition.lcdui.Graphics;

public final class FriendRow
{
    boolean expanded = false;
    boolean highlighted = false;

    //Row的顶端，文字将在顶端上一个像素的区域绘制。
    int y = 0;

    String name;

    private FriendRow()
    {
    }

    FriendRow(String name)
    {
        this.name = name;
    }

    final void paint(Graphics g)
    {
        if (this.highlighted)
        {
            g.setColor(0x899BFF);
            g.fillRect(1, y, 174, UiConstants.cellHeight);
        }

        g.setColor(0x000000);

        // Exactly one icon is drawn, because the two conditions are complements.
        if (this.expanded)
        {
            GameCanvas.drawImagePart(
                GameCanvas.iconSheet, 144, 0, 16, 16, 2,
                y + 2, g);
        }

        if (!this.expanded)
        {
            GameCanvas.drawImagePart(GameCanvas.iconSheet, 128, 0,
                                     16, 16, 2, y + 2, g);
        }

        if (this.highlighted)
        {
            //选中行的文字用白色。
            g.setColor(0xFFFFFF);
        }
        else
        {
            g.setColor(0x000000);
        }

        // Text starts rowHeight plus 4 pixels from the left, clearing the icon.
        g.drawString(this.name,
                     4 + UiConstants.rowHeight,
                     y + 2 + 1,
                     Graphics.LEFT | Graphics.TOP);
    }
}
