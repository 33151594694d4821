/*
 * Holds one user's profile fields and converts between protocol codes and the text shown to users.
 * It maps gender letters to Chinese words and back, turns status and presence codes into booleans,
 * parses a year-month-day birthday string into a Date, and takes the account from an address.
 */
import java.util.Calendar;
import java.util.Date;

public class UserProfile
{
    public static int verifyMode;

    public String displayName = "游客";
    public String account;
    public String email;
    private String gender = "保密";
    public String birthday = "1983-1-1";
    public String province;
    public String address;
    public String mood;
    public String phone;
    public String statusCode; //登录状态：300 已登录。
    public String presence; //在线状态：400 在线，600 忙碌，0 隐身。
    public String city;

    /**
     * null and "U" both map to 保密, and unrecognised values are stored as given.
     */
    public final void setGender(String gender)
    {
        if (gender == null)
        {
            this.gender = "保密";
        }
        else if (gender.equals("U"))
        {
            this.gender = "保密";
        }
        else if (gender.equals("M"))
        {
            this.gender = "男";
        }
        else if (gender.equals("F"))
        {
            this.gender = "女";
        }
        else
        {
            this.gender = gender;
        }
    }

    /**
     * For the protocol, any stored value other than the three known words is sent as "U".
     */
    public final String getGender(boolean isForProtocol)
    {
        if (isForProtocol)
        {
            if (this.gender.equals("保密"))
            {
                return "U";
            }
            else if (this.gender.equals("男"))
            {
                return "M";
            }
            else if (this.gender.equals("女"))
            {
                return "F";
            }
            else
            {
                return "U";
            }
        }
        else
        {
            return gender;
        }
    }

    public final boolean isSignedIn()
    {
        if (this.statusCode != null)
        {
            return this.statusCode.equals("300");
        }
        else
        {
            return false;
        }
    }

    public final boolean isAvailable()
    {
        if (this.presence != null)
        {
            return this.presence.equals("400");
        }
        else
        {
            return false;
        }
    }

    public final boolean isBusy()
    {
        if (this.presence != null)
        {
            // Both "600" and "500" count as busy.
            return this.presence.equals("600") || this.presence.equals("500");
        }
        else
        {
            return false;
        }
    }

    /**
     * birthday must hold two '-' with numeric parts, or substring or parseInt throws. "1983-1-1"
     * gives year 1983, month index 0 and day 1. The time of day is left at that of the current
     * instant.
     */
    public final Date getBirthdate()
    {
        int firstIndex = birthday.indexOf('-');
        int secondIndex = birthday.indexOf('-', firstIndex + 1);
        int year = Integer.parseInt(birthday.substring(0, firstIndex).trim());
        int month = Integer.parseInt(birthday.substring(firstIndex + 1, secondIndex).trim());
        int date = Integer.parseInt(
            birthday.substring(secondIndex + 1, birthday.length()).trim());

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        //Calendar的月份从0计数。
        cal.set(Calendar.MONTH, month - 1);
        cal.set(Calendar.DATE, date);

        return cal.getTime();
    }

    /**
     * text must contain '@', otherwise substring(0, -1) throws. "name@host" sets account to
     * "name".
     */
    public final void setAddress(String text)
    {
        this.address = text;

        int index = text.indexOf('@');
        this.account = text.substring(0, index);
    }
}
