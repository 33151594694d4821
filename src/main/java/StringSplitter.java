/*
 * Splits a string at each occurrence of one separator character into a Vector of substrings,
 * keeping empty pieces, and returns null for null or blank input.
 */
import java.util.Vector;

public final class StringSplitter
{
    public static final Vector split(String string, char seperator)
    {
        if (string == null || string.trim().length() == 0)
        {
            return null;
        }

        Vector vec = new Vector(5);
        int offset = 0;
        int colonIndex = 0; //分隔符索引。

        // "a::b" split on ':' gives "a", "", "b". A trailing separator adds a final empty piece.
        for (;;)
        {
            colonIndex = string.indexOf(seperator, offset);
            if (colonIndex == -1)
            {
                vec.addElement(string.substring(offset, string.length()));
                break;
            }

            vec.addElement(string.substring(offset, colonIndex));
            offset = colonIndex + 1;
        }

        if (vec.size() == 1 && vec.elementAt(0).toString().length() == 0)
        {
            return null;
        }
        else
        {
            return vec;
        }
    }
}
