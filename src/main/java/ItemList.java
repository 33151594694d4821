/*
 * Keeps ListItem rows and shows a window of at most UiConstants.visibleRows of them, using three
 * indices: selectedIndex into items, selectedRow within the window, and topIndex for the window's
 * first item. Navigation methods adjust the indices, and paint brings topIndex back into range
 * before drawing. Methods that restructure the vector reset all three to zero. The selected flag
 * on a ListItem is set only for the length of one paint call.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 绘制不超过visibleRows数目的Item，如何选择最上面的Item，
 * 选择下一个选择项，以及如何删除和增加Item，这都是该类要做的事情。
 */
    final class ItemList
{
    int selectedIndex = 0; //当前被选中项的索引，该索引是指items数组的索引。
    int selectedRow = 0;   //表示当前选中的行，该行是显示在屏幕一区域内的一行。
    int topIndex = 0;      //表示最上面一行指向的items数组的索引。
    Vector items = new Vector(1, 1);
    private int y;

    boolean visible = true;

    boolean cursorVisible = true;

    public final int getY()
    {
        return y;
    }

    public final void setY(int y)
    {
        this.y = y;
    }

    public final void paint(Graphics g)
    {
        if (!visible)
        {
            return;
        }

        // An empty list draws nothing and resets the indices.
        if (items.size() == 0)
        {
            selectedIndex = selectedRow = topIndex = 0;
            return;
        }

        if (topIndex < 0)
        {
            topIndex = 0;
        }

        // Keeps the window full at the end of the list. With 4 visible rows, 6 items and topIndex
        // 4, bottomIndex 7 becomes 5 and topIndex becomes 2.
        int bottomIndex = topIndex + UiConstants.visibleRows - 1;
        if (bottomIndex > items.size() - 1)
        {
            bottomIndex = items.size() - 1;
            topIndex = bottomIndex - (UiConstants.visibleRows - 1);
            if (topIndex < 0)
            {
                topIndex = 0;
            }
        }

        //先绘制选中行的背景，然后再绘制各个item。
        int bottomY = y + 1 + selectedRow * (UiConstants.rowHeight + 1);

        // The highlight bar is drawn before the rows so row text appears on top of it.
        if (cursorVisible)
        {
            g.setColor(0x899BFF);
            g.fillRect(1, bottomY, 174, UiConstants.cellHeight);
        }

        //y1指向了最上面一行的最上边界。
        int y1 = (this.y + 1) + 1;

        // selected makes ListItem draw white text; it is cleared after the loop so no other paint
        // sees it.
        ListItem selectedItem = this.getSelected();

        if (cursorVisible)
        {
            selectedItem.selected = true;
        }

        // Each row sits rowHeight plus 1 pixels below the previous one.
        for (int i = this.topIndex; i <= bottomIndex; i++)
        {
            ListItem li = (ListItem) items.elementAt(i);
            li.paint(1, y1, g);
            y1 = y1 + UiConstants.rowHeight + 1;
        }

        selectedItem.selected = false;
    }

    /**
     * Appends in order without moving the selection.
     */
    public final void addAll(Vector items)
    {
        this.items.ensureCapacity(this.items.size() + items.size());
        for (int i = 0; i < items.size(); i++)
        {
            this.items.addElement(items.elementAt(i));
        }
    }

    //将新进的item插入列表首部，并将焦点复位。
    public final void insertAtTop(ListItem item)
    {
        items.insertElementAt(item, 0);
        selectedIndex = 0;
        selectedRow = 0;
        topIndex = 0;
    }

    //将新进的item加入列表尾部。
    public final void add(ListItem item)
    {
        items.addElement(item);
    }

    //当前被选中的行上移一行,如果选中的是第一个，向上滚动一行。
    public final void moveUp()
    {
        // When the top row is selected, topIndex is decremented even at index 0, and paint then
        // sets it back to 0.
        if (selectedIndex > 0)
        {
            selectedIndex--;
        }

        //如果不是第一个行，将选中的行上移即可。
        if (selectedRow > 0)
        {
            selectedRow--;
        }
    //选中的是最上一行，向上滚动一行。
        else if (selectedRow == 0)
        {
            topIndex--;
        }
    }

    //当前被选中的行下移一行，如果选中的是最底行，向下滚动一行。
    public final void moveDown()
    {
        // At the last visible row the window scrolls instead of the cursor moving.
        if (selectedIndex < items.size() - 1)
        {
            selectedIndex++;
        }

        if (selectedRow < UiConstants.visibleRows - 1)
        {
            selectedRow++; //没有到达界面的最底边界，可以下移一行。
        }
        else if (selectedRow == UiConstants.visibleRows - 1)
        {
            topIndex++;
        }

        // In a list shorter than a page the row follows the index. With 3 items and 4 rows,
        // reaching index 2 sets selectedRow to 2.
        if (items.size() < UiConstants.visibleRows && selectedIndex == items.size() - 1)
        {
            selectedRow = selectedIndex;
        }
    }

    public final void pageDown()
    {
        // Lists shorter than one page do not page.
        if (items.size() < UiConstants.visibleRows)
        {
            return;
        }

        selectedIndex += UiConstants.visibleRows;
        topIndex += UiConstants.visibleRows;
        // Clamps at the end by selecting the last item. With 10 items and 4 rows, topIndex 8 is
        // cut to 6, selectedIndex becomes 9 and selectedRow becomes 3.
        if (topIndex > items.size() - UiConstants.visibleRows)
        {
            topIndex = items.size() - UiConstants.visibleRows;
            selectedIndex = items.size() - 1;
            selectedRow = UiConstants.visibleRows - 1;
        }
    }

    public final void pageUp()
    {
        if (items.size() < UiConstants.visibleRows)
        {
            return;
        }

        selectedIndex -= UiConstants.visibleRows;
        topIndex -= UiConstants.visibleRows;
        // Paging past the top goes back to the first item.
        if (topIndex < 0)
        {
            reset();
        }
    }

    public final void reset()
    {
        selectedIndex = selectedRow = topIndex = 0;
    }

    public final void selectLast()
    {
        // With 7 items and 4 rows, selectedIndex becomes 6, selectedRow 3 and topIndex 3.
        selectedIndex = items.size() - 1;
        if (items.size() < UiConstants.visibleRows)
        {
            selectedRow = selectedIndex;
            topIndex = 0;
        }
        else
        {
            selectedRow = UiConstants.visibleRows - 1;
            topIndex = items.size() - UiConstants.visibleRows;
        }
    }

    public final ListItem getSelected()
    {
        // Returns null for an empty list; otherwise the item at selectedIndex.
        if (items.size() == 0)
            return null;
        return (ListItem) items.elementAt(selectedIndex);
    }

    /**
     * 删除最后一个item。
     */
    public final ListItem removeLast()
    {
        // The list must not be empty, since lastElement throws NoSuchElementException.
        Object obj = items.lastElement();
        items.removeElementAt(items.size() - 1);
        selectedIndex = selectedRow = topIndex = 0;
        return (ListItem) obj;
    }

    /**
     * 删除指定对象。
     */
    public final boolean remove(ListItem li)
    {
        selectedIndex = selectedRow = topIndex = 0;
        return items.removeElement(li);
    }

    public final void moveItem(ListItem item, int destIndex)
    {
        int index;
        Object obj;
        // An unknown item or one already at destIndex leaves everything unchanged. destIndex is a
        // position counted after the item has been removed.
        if ((index = items.indexOf(item)) == -1 ||
            index == destIndex)
        {
            return;
        }

        obj = items.elementAt(index);
        items.removeElementAt(index);
        items.insertElementAt(obj, destIndex);

        selectedIndex = selectedRow = topIndex = 0;
    }

    public final int size()
    {
        return items.size();
    }

    public final boolean isLastSelected()
    {
        // An empty list counts as having both its first and its last item selected.
        if (selectedIndex == this.size() - 1 ||
            this.size() == 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * 判断当前选中的是否第一个。（选中既是获取焦点的行。）
     */
    public final boolean isFirstSelected()
    {
        if (selectedIndex == 0 || this.size() == 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
}
