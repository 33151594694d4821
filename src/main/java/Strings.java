/*
 * Holds fixed UI text tables (presence and progress labels, refresh-interval descriptions, canned
 * replies) and a tone sequence, all as static arrays.
 */
import javax.microedition.media.control.ToneControl;

final class Strings {
	public static final String[] presenceLabels = new String[] {
		"在线",
		"忙碌",
		"隐身"};

	public static final String[] progressMessages = new String[] {
		"登录导航服务器...",
		"初始化...",
		"检查版本...",
		"登录..."};

	/**
	 * 刷新间隔选项说明
	 */
	private static final String[] intervals = new String[] {
		"值越大，请求的时间间隔越长，默认值为5秒。",
		"不要自动刷新，手动按数字0键刷新",
		"5秒刷新一次",
		"15秒刷新一次",
		"30秒刷新一次",
		"50秒刷新一次",
		"100秒刷新一次",
	};

	/**
	 * A byte sequence in ToneControl format that opens with the VERSION and TEMPO tags, so it can
	 * be handed to a ToneControl as a tone sequence.
	 */
	public static final byte[] messageTone = new byte[] { ToneControl.VERSION,
		(byte) 1,
		ToneControl.TEMPO,
		(byte) 30,
		(byte) 60,
		(byte) 8,
		(byte) 63, (byte) 8, (byte) 66, (byte) 8,
		(byte) 69, (byte) 8,
		(byte) 72, (byte) 8, (byte) 75, (byte) 8,
	};

	private static final String[] replies = new String[] {
		"你好。",
		"有时间么？可以和你聊聊吗？",
		"你好，很高兴可以和你成为朋友。",
		"你多大了？是男生还是女生？",
		"你是用手机聊吗？",
		"为什么不说话？",
		"你的名字好特别，是什么意思呢？",
		"可以给我你的电话号码吗？",
		"回头再聊，我正开车呢。",
		"这么晚了，还不睡？"};
}
