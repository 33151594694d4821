import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class RequestSender implements Runnable {
	// Sending queue
	private Vector queue;
	private boolean autoPoll = false;

	/**
	 * Overwritten by the constructor argument, because INSTANCE may still be null when this
	 * initializer runs.
	 */
	private ChatProtocol owner = ChatProtocol.INSTANCE;
	private volatile boolean stopped = false;

	// Sending thread
	RequestSender(ChatProtocol owner) {
		// initialize the queue with a very small capacity
		queue = new Vector(2);
		this.owner = owner;

		// start the worker thread
		new Thread(this).start();
	}

	/**
	 * Queues up a packet
	 *
	 * @param p -
	 *          the packet to queue
	 */
	public final void enqueue(Packet p) {
		// 队列中添加一个
		queue.addElement(p);

		// notify must hold this monitor. It wakes the worker from either the empty-queue wait or a
		// packet's delay wait, cutting the delay short.
		synchronized (this) {
			// wake up the worker thread
			notify();
		}
	}

	// Count of consecutive failed sends
	int retryCount = 0;

	/**
	 * 设置队列为空时是否自动轮询
	 *
	 * @param autoPoll the auto poll flag
	 */
	final void setAutoPoll(boolean autoPoll) {
		// 设置标识
		this.autoPoll = autoPoll;

		// 队列为空时立即发出一个请求包
		if (this.autoPoll && isQueueEmpty()) {
			// Starts polling at once when nothing is waiting; otherwise the poll follows the next
			// successful send that empties the queue.
			enqueue(owner.createPollPacket());
		}
	}

	private Packet lastPacket = null;

	/**
	 * Sender loop
	 */
	public final void run() {
		Packet p = null; // the packet to send out

		while (!stopped) {
			try {
				synchronized (this) {
					// Loops because wait can return with the queue still empty; stopped is checked
					// after each wake.
					while (isQueueEmpty()) {
						try {
							wait();
						} catch (InterruptedException e) {
							// do nothing
						}

						// 如果 stopped 的布尔值为 真，就停止运行线程程序
						if (stopped) {
							return;
						}
					}
				}

				// 取队首的包
				p = (Packet) queue.elementAt(0);

				// 包需要延迟发送时先等待
				if (p.delay > 0) {
					synchronized (this) {
						try {
							// The delay is in seconds; an enqueue during the wait ends it early.
							wait(p.delay * 1000);
						} catch (Exception e) {
							// do nothing
						}
					}
				}

				// 类型 0 的包若不在队尾，则丢弃它改发下一个
				if (p.type == 0x0 && !queue.lastElement().equals(p)) {
					// 获取并发送下一个包
					queue.removeElementAt(0);
					// Packet does not override equals, so this compares identity. A poll that is
					// not the last packet is dropped and the next one is sent.
					p = (Packet) queue.elementAt(0);
				}

				// 发送包并检查其进度
				if (transmit(p)) {
					// Remove the message if it was successfully transmitted
					// then reset the counter to 0
					retryCount = 0;
					// Only a successful send removes the head; a failed packet stays first and is
					// retried.
					queue.removeElementAt(0);

					// 队列为空且允许自动请求时，再发出一个请求包
					if (isQueueEmpty() && autoPoll) {
						enqueue(owner.createPollPacket());
					}
				} else {

					// 处理注销包的特殊情况
					if (0x7 == p.type) {
						// A failed logout ends the app rather than retrying.
						MMIDlet.instance.notifyDestroyed();
						return ;
					}
					// Increment our count of failed sends...
					retryCount++;

					// report to the UI when we're this many unsuccessful packets
					if (retryCount >= 4) {
						// alert the UI to our connection problem
						if (retryCount == 4) {
							// Reported once, at the fourth consecutive failure. From then on, each
							// retry waits 5 seconds.
							owner.reportFailure(p);
						}

						try {
							// sleep for 5 seconds, because something's wrong...
							Thread.sleep(5 * 1000L);
						} catch (Exception e) {
						}
					}

					// 每失败六次提示用户一次
					if (retryCount % 6 == 0) {
						// Shown at failures 6, 12, 18 and so on; only a success resets the count.
						String error = "发生异常，请稍候片刻再使用该程序。";
						error += MMIDlet.buildErrorText(Integer.toHexString(p.type));

						MMIDlet.instance.showErrorForm(error, null);
					}
				}
			} catch (Exception e) {
				// 出错时清空队列
				queue.removeAllElements();

				// Any exception in the loop drops every queued packet.
				String error = "发生异常，请重新启动应用程序。";
				error += MMIDlet.buildErrorText(Integer.toHexString(p.type)) + 'S';

				MMIDlet.instance.showErrorForm(error, null);
			}
		}
	}

	/**
	 * Sends a sender-queue packet and returns whether it was successful
	 *
	 * @param p -
	 *          the packet to send
	 * @return whether the packet was successfully sent
	 */
	private boolean transmit(Packet p) {
		// Kept so resend() can queue this packet again.
		lastPacket = p;
		// Get and manage the I/O resources
		HttpConnection conn = null;

		DataInputStream inputStream = null;
		DataOutputStream outputStream = null;

		// Reset for each attempt; the checks after finally read them.
		MMIDlet.networkError = false;
		MMIDlet.httpError = false;

		byte[] response = null; // the response data
		int length = 0; // the length of the response

		try {
			// send a request to the URI
			conn = (HttpConnection) Connector.open(MMIDlet.serverUrl);

			if(MMIDlet.useProxy){
				// Proxy mode names the real host in X-Online-Host.
				conn.setRequestProperty("X-Online-Host", MMIDlet.onlineHost);
			}
			// set it to POST so we can send raw data
			conn.setRequestMethod("POST");

			// 声明请求体长度
			conn.setRequestProperty("Content-Length", String.valueOf(p.data.length));

			outputStream = conn.openDataOutputStream();

			// write the request body
			outputStream.write(p.data);

			// 统计发送字节数
			ChatProtocol.bytesSent += p.data.length;

			// 发出请求并取得输入流
			inputStream = conn.openDataInputStream();

			// getLength gives -1 when the server sends no length, and that value reaches readBytes
			// unchanged.
			length = (int) conn.getLength();

			// 检查 HTTP 错误
			MMIDlet.responseCode = conn.getResponseCode();

			// 仅 2xx 视为成功
			if (MMIDlet.responseCode >= 200 && MMIDlet.responseCode < 300) {
				response = MMIDlet.readBytes(inputStream, length, (byte) 2);
			}
			// HTTP error
			else {
				MMIDlet.httpError = true;
			}
		}

		catch (IOException e) {
			// 网络错误
			MMIDlet.networkError = true;
		}

		catch (SecurityException e) {
			MMIDlet.instance.showErrorForm("不同意进行连接是无法继续运行程序的，请下次选择“同意”。",
				MMIDlet.display.getCurrent());
			// Counts as a failed send, so the retry and alert handling applies.
			return false;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}

			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
				}
			}

			if (conn != null) {
				try {
					conn.close();
				} catch (IOException e) {
				}
			}
		}

		// check for network and http errors
		if (MMIDlet.networkError) {
			return false;
		}

		if (MMIDlet.httpError) {
			return false;
		}

		// 统计接收字节数
		ChatProtocol.bytesReceived += response.length;

		// 分析响应
		if (response[3] != -1) {
			// Do the default thing if there's only one packet
			owner.handlePacket(new Packet(response));
		} else {
			// Envelope layout: byte 3 is -1, byte 4 the count, then packets that each carry their
			// own 3-byte length including the header. With sizes 6 and 10, they start at offsets 5
			// and 11.
			int size; // the size of this packet
			byte[] resp; // the data for this packet

			// 类型为 -1 时是多包信封，第五个字节为包数
			byte numPackets = response[4];
			int off = 5; // the byte offset in the enclosing envelope
			for (int i = 0; i < numPackets; i++) {
				// read the size and read resp.
				size = ((response[off] & 0xFF) << 16) | ((response[off + 1] & 0xFF) << 8)
					| (response[off + 2] & 0xFF);
				// size includes the header, so resp holds a whole packet.
				resp = new byte[size];

				// 复制该包（含包头）
				System.arraycopy(response, off, resp, 0, resp.length);

				// get the message
				owner.handlePacket(new Packet(resp));

				// move to the next message
				off += size;
			}
		}

		// 返回该包成功了
		return true;
	}

	/**
	 * Returns whether the send queue is empty
	 *
	 * @return <tt>true</tt> if the queue is empty, <tt>false</tt> if not
	 */
	public final boolean isQueueEmpty() {
		return queue.size() == 0;
	}

	public final void resend() {
		// Appends the last transmitted packet at the tail, behind anything already queued.
		enqueue(lastPacket);
	}
}
