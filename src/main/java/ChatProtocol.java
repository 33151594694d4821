/*
 * Encodes outgoing client requests into length-prefixed packets and decodes server replies,
 * passing each parsed result to MMIDlet.instance. Outgoing methods join fields with control
 * characters, wrap the text with buildPacket and enqueue it on the RequestSender made in the
 * constructor. The sender transmits each packet and feeds every reply packet back into
 * handlePacket, which dispatches on the type byte. The static sessionId is read by
 * createPollPacket, reset to "0" by a full refresh and replaced by roster updates, so later polls
 * carry the latest value.
 */
import java.io.UnsupportedEncodingException;
import java.util.Vector;

// Base client-server message protocol
public final class ChatProtocol {
	/**
	 * Running byte totals; RequestSender adds the request length after each write and the response
	 * length after each successful read.
	 */
	public static int bytesSent = 0;
	public static int bytesReceived = 0;

	// Base client-server message protocol instance
	public static ChatProtocol INSTANCE = new ChatProtocol();

	/**
	 * Built once per instance; the RequestSender constructor starts its worker thread, so creating
	 * the singleton also starts the send loop.
	 */
	public RequestSender sender;

	// Base client-server message protocol constructor
	private ChatProtocol() {
		sender = new RequestSender(this);
	}

	// Server session identifier
	private static String sessionId = "0";
	/**
	 * Counts consecutive loadAccountData failures in handleFullRefresh; a success resets it, and
	 * the sixth failure reports server error "1000" instead of resending.
	 */
	static int failureCount = 0;


	/**
	 * 报告发送失败的包
	 */
	final void reportFailure(Packet p) {
		// Report it to the UserInterface
		MMIDlet.instance.handleSendFailure(p);
	}

	// Incoming message dispatcher
	public final void handlePacket(Packet p) {
		// Dispatches on the fourth header byte; a type with no case here is dropped with no
		// effect.
		switch (p.type) {
		case 2: // 登录回复包
			handleLoginReply(p.getPayload());
			break;

		case 3: // FemooID 分配包
			handleUserId(p.getPayload());
			break;

		case 4:
			MMIDlet.instance.onRegistered();
			break;

		case 5: // 初始化信息包
			// Arms the one-time 3-second delay that the next type-6 packet will receive.
			firstSend = true;
			handleFullRefresh(p.getPayload());
			break;

		case 6: // 重新排队，首次延迟 3 秒
			if (firstSend) {
				p.delay = 3;
				firstSend = false;
			} else {
				p.delay = 0;
			}
			// The received packet itself is re-queued for sending; delay is in seconds, because
			// the sender waits delay * 1000 ms.
			sender.enqueue(p);
			break;

		case 7: // 注销包确认
			MMIDlet.instance.exitApp();
			break;

		case 8: // 会话信息包
		case 10:
			handleSession(p.getPayload());
			break;

		case 9:
			handleSessionBatch(p.getPayload());
			break;

		case 11:
			handleNoop(p.getPayload());
			break;

		case 12:
			handleRosterUpdate(p.getPayload());
			break;

		case 13: // 强制注销包
			MMIDlet.instance.logoutNow();
			break;

		case 14:
			handleStatusReply(p.getPayload());
			break;

		case 15:
			handleProfileReply(p.getPayload());
			break;

		case 16:
			handleRequestId(p.getPayload());
			break;

		case 17:
			handleRequestReply(p.getPayload());
			break;

		case 20: // 验证方式
			handleVerifyMode(p.getPayload());
			break;

		case -2: // 错误指令码
			handleError(p.getPayload());
			break;
		}
	}

	private void handleVerifyMode(byte[] payload) {
		MMIDlet.instance.setVerifyMode(decodeUtf8(payload));
	}
	private void handleRequestReply(byte[] payload) {
		String data = decodeUtf8(payload);
		Vector result = StringSplitter.split(data, FIELD_DELIMITER);
		MMIDlet.instance.handleRequestReply(result);
	}

	private void handleRequestId(byte[] payload) {
		// The payload must be decimal text; otherwise parseInt throws NumberFormatException out of
		// handlePacket to its caller.
		MMIDlet.instance.handleRequestResult(Integer.parseInt(decodeUtf8(payload)));
	}

	private void handleProfileReply(byte[] payload) {
		String data = decodeUtf8(payload);
		Vector result = StringSplitter.split(data, FIELD_DELIMITER);
		MMIDlet.instance.onProfileReply(result);
	}

	private void handleStatusReply(byte[] payload) {
		String data = decodeUtf8(payload);
		int index = data.indexOf(FIELD_DELIMITER);
		MMIDlet.instance.setStatus(
			data.substring(0, index),
			data.substring(index + 1));
	}

	/**
	 * 构建并返回一个轮询包
	 */
	public final Packet createPollPacket() {
		StringBuffer sb = new StringBuffer();
		// sessionId and the request status are concatenated with no separator, e.g. "0" and "xy"
		// give "0xy".
		sb.append(sessionId);
		sb.append(MMIDlet.instance.pollRequestStatus());

		Packet p = buildPacket((byte) 0x0, sb.toString());
		// Poll packets carry defaultDelay seconds, which spaces automatic polls; the sender also
		// drops a type-0 packet that is not last in the queue.
		p.delay = defaultDelay;
		return p;
	}

	/**
	 * Roster update handler
	 */
	private void handleRosterUpdate(byte[] payload) {
		Vector data;
		Vector records;
		Vector requests;

		// 解析数据对
		data = StringSplitter.split(decodeUtf8(payload), PAIR_DELIMITER);
		// Section 0 holds friend records, section 1 pending requests, and the last section the new
		// session id; with exactly two sections the requests section also becomes the session id.
		records = StringSplitter.split(String.valueOf(data.elementAt(0)), FIELD_DELIMITER);
		requests = StringSplitter.split(String.valueOf(data.elementAt(1)), FIELD_DELIMITER);

		// 最后一段为会话标识
		sessionId = data.lastElement().toString();
		MMIDlet.instance.updateFriends(records, requests);
	}

	/**
	 * Do-nothing handler
	 */
	private void handleNoop(byte[] payload) {
		String data = decodeUtf8(payload);
		StringSplitter.split(data, FIELD_DELIMITER);
	}

	/**
	 * Session batch handler
	 */
	private void handleSessionBatch(byte[] payload) {
		// Each PACKET_DELIMITER-separated entry has the same layout as a type 8 or 10 payload and
		// goes through handleSessionEntry.
		Vector entries = StringSplitter.split(decodeUtf8(payload), PACKET_DELIMITER);

		// Iterate over the entries from last to first
		for (int i = entries.size() - 1; i >= 0; i--) {
			// Fetch and parse this message
			handleSessionEntry(entries.elementAt(i).toString());
		}
	}

	/**
	 * 解析一条会话记录及其消息
	 */
	private void handleSessionEntry(String raw) {
		// 拆分字段
		Vector fields = StringSplitter.split(raw, FIELD_DELIMITER);
		// Fields are the target, the participant list, then one field per message, so 5 fields
		// give 3 messages.
		int msgCount = fields.size() - 2;

		String target = String.valueOf(fields.elementAt(0));
		Vector targets = StringSplitter.split(fields.elementAt(1).toString(), LIST_DELIMITER);

		Vector messages = new Vector(msgCount);
		MessageItem item;
		if (msgCount == 1) {
			Vector msgFields = StringSplitter.split(fields.elementAt(2).toString(), LIST_DELIMITER);
			if (msgFields != null) {
				item = parseMessage(msgFields);
				if (item != null)
					messages.addElement(item);
			}
		} else {
			for (int i = 0; i < msgCount; i++) {
				item = parseMessage(
					StringSplitter.split(fields.elementAt(2 + i).toString(), LIST_DELIMITER));
				if (item != null)
					messages.addElement(item);
			}
		}

		// A blank or whitespace-only target is passed on as null.
		if (target == null || target.trim().length() == 0) {
			target = null;
		}

		// With no participant list, the first kept message's sender is used, or the list stays
		// empty if every message was filtered out.
		if (targets == null) {
			targets = new Vector(1);
			if (messages.size() != 0)
				targets.addElement(((MessageItem) messages.elementAt(0)).sender);
		}

		// An empty message list is passed as null.
		MMIDlet.instance.onMessages(target, targets, messages.size() != 0 ? messages : null);
	}

	/**
	 * Session message handler
	 */
	private void handleSession(byte[] payload) {
		handleSessionEntry(decodeUtf8(payload));
	}

	/**
	 * 构建并返回一条消息
	 */
	final MessageItem parseMessage(Vector fields) {
		// 获取消息类型
		byte c = Byte.parseByte(fields.elementAt(3).toString().trim());

		// Message types 1, 7, 9 and 10 yield null, and callers skip them; every other type builds
		// an item from fields 0, 2 and 4 plus the type.
		switch (c) {
		case 1:
		case 7:
		case 9:
		case 10:
			return null;

		default:
			return new MessageItem(
				fields.elementAt(0).toString(),
				fields.elementAt(2).toString(),
				c,
				fields.elementAt(4).toString());
		}
	}

	/**
	 * Top level full refresh handler
	 */
	private void handleFullRefresh(byte[] payload) {
		Vector fields = StringSplitter.split(decodeUtf8(payload), PACKET_DELIMITER);

		// Polls after a full refresh carry "0" until a roster update supplies a new session id.
		sessionId = "0";
		try {
			MMIDlet.instance.loadAccountData(fields);
			failureCount = 0;
		} catch (Exception e) {
			// Failures one through five re-enqueue the last transmitted packet through
			// sender.resend; the sixth reports the error and stops resending.
			failureCount++;
			if (failureCount == 6) {
				MMIDlet.instance.handleServerError("1000");
				return;
			}
			sender.resend();
		}
	}

	/**
	 * 登录回复处理器
	 */
	private void handleLoginReply(byte[] payload) {
		Vector fields = StringSplitter.split(decodeUtf8(payload), PACKET_DELIMITER);
		MMIDlet.instance.handleLoginResult(fields);
	}

	/**
	 * 解码UTF-8 字节数组
	 */
	final String decodeUtf8(byte[] raw) {
		try {
			return new String(raw, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		// When UTF-8 is unsupported, an empty string is returned instead of an exception.
		return "";
	}

	/**
	 * 构建一个数据包：前三个字节为包总长度（含包头），第四个字节为类型
	 */
	public final Packet buildPacket(byte type, String payload) {
		try {
			byte[] raw;
			int size;
			byte[] encoded;

			// 包体
			raw = payload.getBytes("UTF-8");
			// The size counts the 4 header bytes plus the UTF-8 body bytes, not characters; a
			// 10-byte body gives 14, stored big-endian as 0x00 0x00 0x0E.
			size = raw.length + 4;

			encoded = new byte[size];
			// Only the low 24 bits of size are written, so a packet must stay under 0x1000000
			// bytes.
			encoded[0] = (byte) (size >> 16);
			encoded[1] = (byte) (size >> 8);
			encoded[2] = (byte) size;
			encoded[3] = type;

			System.arraycopy(raw, 0, encoded, 4, raw.length);

			return new Packet(encoded);
		} catch (UnsupportedEncodingException e) {
		}
		return null;
	}

	/**
	 * 错误消息处理器
	 */
	private void handleError(byte[] payload) {
		MMIDlet.instance.handleServerError(decodeUtf8(payload));
	}

	/**
	 * FemooID 分配处理器
	 */
	private void handleUserId(byte[] payload) {
		MMIDlet.instance.onUserIdAssigned(decodeUtf8(payload));
	}

	/**
	 * 订购服务
	 */
	public final void sendOrder() {
		// 发送订购请求
		sender.enqueue(new Packet(new byte[] { 0x00, 0x00, 0x04, 0x03 }));
	}

	/**
	 * 提交注册资料
	 */
	public final void sendProfile(UserProfile profile) {
		StringBuffer sb = new StringBuffer(20);

		// Display name, gender text from getGender(true) and birthday, joined by FIELD_DELIMITER.
		sb.append(profile.displayName).append(FIELD_DELIMITER).append(
			profile.getGender(true)).append(FIELD_DELIMITER).
			append(profile.birthday);

		sender.enqueue(buildPacket((byte) 0x4, sb.toString()));
	}

	/**
	 * 登录服务器
	 */
	public final void sendLogin() {
		// Client version and account joined by FIELD_DELIMITER; the capacity is only an initial
		// size hint.
		StringBuffer sb = new StringBuffer(10 + MMIDlet.clientVersion.length());
		sb.append(MMIDlet.clientVersion);
		sb.append(FIELD_DELIMITER);
		sb.append(MMIDlet.userProfile.account);
		sender.enqueue(buildPacket((byte) 0x2, sb.toString()));
	}

	/**
	 * 提交状态信息到服务器
	 */
	public final void sendContactUpdate(UserProfile profile) {
		StringBuffer sb = new StringBuffer(20);
		// These fields use MINI_DELIMITER (0x3), not FIELD_DELIMITER.
		sb.append(profile.statusCode).append(MINI_DELIMITER).append(profile.presence).append(
			MINI_DELIMITER).append(profile.address);
		sender.enqueue(buildPacket((byte) 0x5, sb.toString()));
	}

	/**
	 * 发消息到服务器
	 */
	public final void sendMessage(String msg, ChatSession session) {
		if (session == null)
			return;

		String to = session.getSessionName();
		// friends must hold at least one element, because element 0 is read even when it is not
		// sent.
		String name = session.friends.elementAt(0).toString();

		StringBuffer sb = new StringBuffer(30);
		// With no session name the middle field is empty and the friend goes last; with a name and
		// one friend both are sent; with several friends the name is followed by a trailing
		// delimiter and no friend.
		if (to == null || to.length() == 0)
			sb.append(msg).append(FIELD_DELIMITER).append(FIELD_DELIMITER).append(name);
		else if (session.friends.size() == 1)
			sb.append(msg).append(FIELD_DELIMITER).append(to).append(FIELD_DELIMITER).append(name);
		else
			sb.append(msg).append(FIELD_DELIMITER).append(to).append(FIELD_DELIMITER);
		sender.enqueue(buildPacket((byte) 0x8, sb.toString()));
	}

	/**
	 * 关闭会话
	 */
	public final void sendCloseSessions(String[] list) {
		StringBuffer buf = new StringBuffer();

		// Iterate backward over the list
		for (int i = list.length - 1; i >= 0; i--) {
			buf.append(list[i]);
			buf.append(FIELD_DELIMITER);
		}

		// Removes the delimiter after the last entry; list must have at least one element so that
		// there is a character to delete.
		buf.deleteCharAt(buf.length() - 1);

		sender.enqueue(buildPacket((byte) 0xB, buf.toString()));
	}

	/**
	 * 注销
	 */
	public final void sendLogout() {
		// Header-only packet of size 4 and type 7; if sending it fails, the sender ends the
		// application.
		sender.enqueue(new Packet(new byte[] { 0x00, 0x00, 0x04, 0x07 }));
	}

	/**
	 * Sets the state of whether we should auto-request when the sender's queue
	 * is empty
	 */
	public final void setPolling(boolean polling) {
		// Update the state in the RequestSender
		sender.setAutoPoll(polling);
	}

	/**
	 * 退订业务
	 */
	public final void sendUnsubscribe() {
		// Header-only packet of type 0x0D with no body.
		sender.enqueue(new Packet(new byte[] { 0x00, 0x00, 0x04, 0x0D }));
	}

	/**
	 * 发送组发消到服务器
	 */
	public final void sendGroupMessage(ChatSession session, String[] users) {
		// Session name first, then users in reverse array order; with no users, deleteCharAt
		// removes the separator after the name, leaving just the name.
		StringBuffer sb = new StringBuffer(session.getSessionName());
		sb.append(FIELD_DELIMITER);
		for (int i = users.length - 1; i >= 0; i--) {
			sb.append(users[i]);
			sb.append(FIELD_DELIMITER);
		}
		sb.deleteCharAt(sb.length() - 1);
		sender.enqueue(buildPacket((byte) 0xA, sb.toString()));
	}

	public final void sendStatus(String statusCode, String presence) {
		// Sent as type 14, the same number whose replies handleStatusReply splits back into two
		// strings.
		sender.enqueue(buildPacket((byte) 14,
			new StringBuffer()
			.append(statusCode)
			.append(ChatProtocol.FIELD_DELIMITER)
			.append(presence)
			.toString()));
	}

	public final void sendProfileQuery(String address) {
		sender.enqueue(buildPacket((byte) 15, new StringBuffer().append("U").append(FIELD_DELIMITER).append(address).toString()));
	}

	/**
	 * 发送排队的请求
	 */
	public final void sendRequest(String text) {
		// The body is the given text unchanged, with no delimiters added.
		sender.enqueue(buildPacket((byte) 16, text));
	}

	/**
	 * 设置验证方式
	 */
	public final void sendVerifyMode(String mode) {
		sender.enqueue(buildPacket((byte) 20, mode));
	}
	/**
	 * Cleared by the type-6 handler after one use, and set again by each type-5 full refresh.
	 */
	private boolean firstSend = true;
	/**
	 * Delay in seconds for every poll packet.
	 */
	private byte defaultDelay = 5;

	// Shared delimiter characters
	private static final char MINI_DELIMITER = 0x3;
	/**
	 * MINI and LIST share 0x3, and PAIR and PACKET share 0x1, so the names mark a role, not a
	 * distinct value.
	 */
	private static final char FIELD_DELIMITER = 0x2;
	private static final char PAIR_DELIMITER = 0x1;
	private static final char LIST_DELIMITER = 0x3;
	private static final char PACKET_DELIMITER = 0x1;
}
