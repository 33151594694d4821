import java.util.Calendar;
import java.util.Date;

public class UserProfile
{
    public static int sharedCounter;

    public String displayName = "游客";
    public String account;
    public String email;
    private String gender = "保密";
    public String birthday = "1983-1-1";
    public String hobby;
    public String address;
    public String mobile;
    public String phone;
    public String statusCode; //在线状态。
    public String grade; //用户等级。
    public String remark;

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

    public final boolean isStatusCode300()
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

    public final boolean isStatusCode400()
    {
        if (this.grade != null)
        {
            return this.grade.equals("400");
        }
        else
        {
            return false;
        }
    }

    public final boolean isVipRank()
    {
        if (this.grade != null)
        {
            return this.grade.equals("600") || this.grade.equals("500");
        }
        else
        {
            return false;
        }
    }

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

    public final void setAddress(String text)
    {
        this.address = text;

        int index = text.indexOf('@');
        this.account = text.substring(0, index);
    }
}
