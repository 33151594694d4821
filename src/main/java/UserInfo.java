/**
 * 用户信息
 */
public final class UserInfo extends UserProfile {
	public int aliasFlag;
	public int statusBits;
	public String alias;

	public String code;
	public byte online = 1;
	public ListItem listItem;

	/**
	 * 构造器
	 */
	public UserInfo() {
	}

	/**
	 * 构造器，地址
	 */
	public UserInfo(String address) {
		setAddress(address);
	}

	/**
	 * 是否是黑名单
	 */
	public final boolean isBlocked() {
		// Blocked only when code is exactly "BD"; setBlocked writes "BD" or "AA", and a null code
		// counts as not blocked.
		return "BD".equals(code);
	}

	/**
	 * 状态位 0x10 置位时表示离线
	 */
	public final boolean isOffline() {
		// Tests bit 0x10 only; statusBits 0x12 is offline, 0x02 is not.
		if ((statusBits & 16) == 16)
			return true;
		return false;
	}

	/**
	 * 设置黑名单
	 */
	public final void setBlocked(boolean b) {
		if (b) {
			code = "BD";
		} else
			code = "AA";
	}

	public final String toString() {
		return address;
	}

	/**
	 * 获取别名
	 */
	public final String getDisplayName() {
		// An aliasFlag of 1 returns alias even if it is null or empty; otherwise a null or empty
		// display name falls back to account.
		if (aliasFlag == 1)
			return alias;
		return (displayName == null || displayName.length() == 0) ? account : displayName;
	}

	/**
	 * 获取用户全名
	 */
	public final String getFullName() {
		StringBuffer sb = new StringBuffer();

		sb.append(getDisplayName());

		if (mood != null && mood.length() > 0) {
			sb.append('<').append(mood).append('>');
		}

		return sb.toString();
	}

	/**
	 * 获取在线状态
	 */
	public final String getStatusSuffix() {
		StringBuffer sb = new StringBuffer();

		// The offline bit overrides presence; a null label gives an empty string.
		if (isOffline()) {
			sb.append('(').append("离线").append(')');
		} else if (getStatusLabel() != null) {
			sb.append('(').append(getStatusLabel()).append(')');
		}

		return sb.toString();
	}

	public final boolean isOnline() {
		if (online == 1)
			return true;
		return false;
	}

	/**
	 * 获取状态文字
	 */
	public final String getStatusLabel() {
		try {
			// presence must be decimal text; a null or non-numeric value is caught and gives null.
			switch (Integer.parseInt(presence)) {
			case 0:
				// Presence 0 gives the offline label unless online is 1, in which case the break
				// falls through to the SMS-online label below.
				if (isOnline())
					break;
				return "离线";
			case 600:
				return "忙碌";
			case 400:
				return "在线";
			case 500:
				return "接听电话";
			case 100:
				return "离开";
			case 300:
				return "马上回来";
			case 150:
				return "外出就餐";
			default:
				return null;
			}
			return "短信在线";
		} catch (Exception e) {
			return null;
		}
	}
}
