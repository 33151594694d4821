/*
 * Draws a full-screen contact client and turns key and pointer input into navigation across three
 * tabs. Screen 0 shows friend and stranger group headers that expand into their lists, screen 1
 * shows the session list and screen 2 the blocked list; currentScreen is the list that movement
 * and selection act on. Key events only record the key and request a repaint, and paint runs
 * handleKeyCode before drawing, so the drawn frame reflects the key just handled. A background
 * thread repaints in a loop while stateFlags is nonzero: bit 1 animates the loading screen, and
 * bits 2 and 4 auto-scroll the current list down or up. The packed images are read from one
 * resource when the static selectorImage is still null.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The canvas is its own Runnable for the repaint loop and its own CommandListener for the menu and
 * exit commands added in layoutScreen.
 */
final class GameCanvas
	extends javax.microedition.lcdui.Canvas
	implements Runnable, CommandListener {
	/**
	 * Static images are shared by every instance, so a later canvas reuses them without reading
	 * the resource again.
	 */
	public static Image selectorImage;
	public static Image menuBarImage;
	/**
	 * A horizontal strip of 16x16 icons; drawImagePart picks one icon by its x offset, e.g. srcX
	 * 96 is the seventh icon.
	 */
	public static Image iconSheet;
	public static Image footerImage;
	public static Image backgroundImage;
	public static Image toggleImage;
	/**
	 * An instance field used only on the loading screen; layoutScreen drops it once loading ends.
	 */
	public Image logoImage;
	Sprite mascotSprite;
	/**
	 * Bit 1 drives the loading animation, bit 2 auto-scrolls down and bit 4 auto-scrolls up;
	 * change it only through setFlag and clearFlag so the run loop is woken.
	 */
	public int stateFlags = 0;
	/**
	 * The last pointer position, which drawMenuBar and drawFooter use to outline the touched
	 * hotspot.
	 */
	public int pointerX;
	public int pointerY;
	/**
	 * Set by key events and consumed at the start of paint; pendingKey holds the code to handle.
	 */
	boolean keyPending = false;
	boolean pointerHeld = false;
	private int pendingKey;
	/**
	 * The active tab, kept in the range 0 to 2 by navigateBack and navigateForward.
	 */
	private int screenIndex = 0;
	ItemList currentScreen;
	/**
	 * These objects are reused by every drawHeader call; timeText's capacity of 5 fits a time such
	 * as 23:59.
	 */
	static Calendar clock;
	static Date now;
	static StringBuffer timeText;
	static {
		clock = Calendar.getInstance();
		now = new Date();
		timeText = new StringBuffer(5);
	}
	private MMIDlet midlet;
	private Command menuCommand = new Command("\u4e3b\u83dc\u5355", Command.OK, 0);
	private Command exitCommand = new Command("\u9000\u51fa", Command.EXIT, 0);
	/**
	 * When set, paint draws only an error message, because the images the other drawing code needs
	 * may be null.
	 */
	private boolean imageLoadFailed = false;
	/**
	 * Set at the end of paint, so keyReleased clears keyPending only for a key that paint has
	 * already handled.
	 */
	private boolean keyHandled = false;
	FriendRow friendHeader;
	FriendRow strangerHeader;
	/**
	 * Holds the screen 0 list while another tab is open; paint restores it once on return to
	 * screen 0.
	 */
	ItemList previousScreen;
	/**
	 * True until layoutScreen runs; while set, keys other than the splash key and all pointer
	 * input are ignored.
	 */
	boolean loading = true;
	/**
	 * Milliseconds between repaints of the run loop; updateSelection raises it to 1000 so
	 * auto-scroll moves one row per second.
	 */
	int frameDelay = 100;
	/**
	 * paint records its start and duration here so the run loop can subtract drawing time from
	 * frameDelay.
	 */
	long frameStart = 0L;
	long frameTime = 0L;

	/**
	 * Any exception while loading images is caught and recorded, so construction always finishes
	 * and starts the repaint thread, which then waits until a flag is set.
	 */
	public GameCanvas(MMIDlet midlet) {
		this.midlet = midlet;
		try {
			if (selectorImage == null) {
				loadImages();
			}
		} catch (Exception ex) {
			imageLoadFailed = true;
		}
		setFullScreenMode(true);
		friendHeader = new FriendRow("\u597d\u53cb");
		strangerHeader = new FriendRow("\u964c\u751f\u4eba");
		new Thread(this).start();
	}

	/**
	 * Resets the UI to screen 0 with both groups collapsed and the friend header highlighted, then
	 * ends the loading state; it reads MMIDlet's lists, so they must exist first.
	 */
	public final void layoutScreen() {
		screenIndex = 0;
		currentScreen = MMIDlet.friendList;
		// The list area starts below the header band plus one frame of menuBarImage, which stacks
		// one frame per tab.
		int top = UiConstants.textOffset + menuBarImage.getHeight() / 3;
		// While collapsed, the friend list sits one row below top and the stranger list two rows
		// below, under their headers.
		MMIDlet.friendList.setY(UiConstants.rowHeight + top);
		MMIDlet.strangerList.setY(UiConstants.rowHeight * 2 + top);
		MMIDlet.sessionList.setY(top);
		MMIDlet.blockedList.setY(top);
		MMIDlet.friendList.visible = false;
		MMIDlet.friendList.cursorVisible = false;
		MMIDlet.strangerList.visible = false;
		MMIDlet.strangerList.cursorVisible = false;
		strangerHeader.expanded = false;
		friendHeader.expanded = false;
		this.friendHeader.highlighted = true;
		strangerHeader.highlighted = false;
		this.friendHeader.y = top;
		strangerHeader.y = UiConstants.rowHeight + top;
		// Only when the client version string contains one of these tags does the canvas add the
		// menu and exit commands and listen for them.
		if (-1 != MMIDlet.clientVersion.indexOf("NEC_N850") ||
			-1 != MMIDlet.clientVersion.indexOf("NEC_NQ") ||
			-1 != MMIDlet.clientVersion.indexOf("NEC_AG") ||
			-1 != MMIDlet.clientVersion.indexOf("NEC_NK") ||
			-1 != MMIDlet.clientVersion.indexOf("SAM_I858")) {
			setCommandListener(this);
			addCommand(menuCommand);
			addCommand(exitCommand);
		}
		// The logo is drawn only by drawLoading, so its reference is released once loading ends.
		logoImage = null;
		loading = false;
		keyPending = false;
	}

	// The resource packs several images: a count byte, then for each image a 2-byte length and its data.
	public final void loadImages() throws IOException {
		// The whole resource is read into one array sized by available(), then split by the length
		// prefixes.
		InputStream stream = getClass().getResourceAsStream("i.png");
		Image spriteImage = null;
		byte[] bytes = new byte[stream.available()];
		stream.read(bytes);
		stream.close();
		byte count = bytes[0];
		int index = 0;
		int offset = 1;
		for (int i = 0; i < count; ++i) {
			// Each length is a big-endian 16-bit value, e.g. bytes 0x01 0x2C give 300, so that
			// image fills the next 300 bytes and offset advances past it.
			index = (bytes[offset] & 0xff) << 8 | bytes[offset + 1] & 0xff;
			offset += 2;
			// Images are assigned by their position in the pack; position 4 is the mascot sprite
			// sheet, which is kept only in a local variable.
			if (0 == i) {
				iconSheet = Image.createImage(bytes, offset, index);
			} else if (1 == i) {
				selectorImage = Image.createImage(bytes, offset, index);
			} else if (2 == i) {
				footerImage = Image.createImage(bytes, offset, index);
			} else if (3 == i) {
				menuBarImage = Image.createImage(bytes, offset, index);
			} else if (4 == i) {
				spriteImage = Image.createImage(bytes, offset, index);
			} else if (5 == i) {
				logoImage = Image.createImage(bytes, offset, index);
			} else if (6 == i) {
				backgroundImage = Image.createImage(bytes, offset, index);
			} else if (7 == i) {
				toggleImage = Image.createImage(bytes, offset, index);
			}
			offset += index;
		}
		// The sprite sheet holds two frames side by side, each half its width, and the sequence
		// 0,1 alternates them on each nextFrame.
		mascotSprite = new Sprite(spriteImage, spriteImage.getWidth() / 2, spriteImage.getHeight());
		mascotSprite.setFrameSequence(new int[] { 0, 1 });
		mascotSprite.setPosition(55, 30);
	}

	/**
	 * Called from paint with pendingKey. On the splash screen key 5 starts connect on its own
	 * thread, so paint returns without waiting for it.
	 */
	private void handleKeyCode(int keyCode) {
		if (midlet.atSplash && keyCode == KEY_NUM5) {
			midlet.atSplash = false;
			new Thread() {
				public final void run() {
					midlet.connect();
				}
			}.start();
			return;
		}
		if (loading) {
			return;
		}
		// Raw key codes are checked before game actions: -7 sends the exit command and -6 opens
		// the main menu.
		switch (keyCode) {
			case -7:
				midlet.commandAction(UiConstants.exitCommand, this);
				return;
			case -6:
				// Clients whose version contains this tag get nothing from -6 here; commandAction
				// opens the main menu for them instead.
				if (-1 == MMIDlet.clientVersion.indexOf("SAM_I858")) {
					midlet.showMainMenu();
				}
				return;
			case KEY_POUND:
				// The jump, reset and paging keys act only while a list row, not a group header,
				// has the focus.
				if (currentScreen != null && currentScreen.cursorVisible) {
					currentScreen.selectLast();
				}
				return;
			case KEY_STAR:
				if (currentScreen != null && currentScreen.cursorVisible) {
					currentScreen.reset();
				}
				return;
			case KEY_NUM2:
				if (currentScreen != null && currentScreen.cursorVisible) {
					currentScreen.pageUp();
				}
				return;
			// Key 5 opens the first pending chat session if there is one, on any tab.
			case KEY_NUM5: {
				ChatSession session;
				if ((session = midlet.getFirstPendingSession()) != null) {
					session.show(MMIDlet.display);
				}
			}
			return;
			case KEY_NUM8:
				if (currentScreen != null && currentScreen.cursorVisible) {
					currentScreen.pageDown();
				}
				return;
		}
		// Keys not matched above fall through to their game action; unmapped keys do nothing.
		switch (getGameAction(keyCode)) {
			case UP:
				handleUp();
				return;
			case LEFT:
				navigateBack();
				return;
			case RIGHT:
				navigateForward();
				return;
			case DOWN:
				handleDown();
				return;
			case FIRE:
				handleFire();
				return;
		}
	}

	/**
	 * On screens 1 and 2 this moves one tab left. On screen 0 it collapses the expanded group
	 * whose header is not highlighted, returns the focus to that header, and for the friend group
	 * moves the stranger header and list back up.
	 */
	private void navigateBack() {
		if (screenIndex > 0) {
			--screenIndex;
		} else if (screenIndex == 0) {
			if (strangerHeader.expanded && !friendHeader.highlighted) {
				strangerHeader.expanded = false;
				MMIDlet.strangerList.visible = false;
				currentScreen = MMIDlet.strangerList;
				strangerHeader.highlighted = true;
			} else if (friendHeader.expanded && !strangerHeader.highlighted) {
				friendHeader.expanded = false;
				currentScreen = MMIDlet.friendList;
				MMIDlet.friendList.visible = false;
				// The height an expanded list takes, e.g. 5 visible rows of height 20 give 5 * 21
				// = 105 pixels.
				int delta = UiConstants.visibleRows * (UiConstants.rowHeight + 1);
				strangerHeader.y -= delta;
				MMIDlet.strangerList.setY(MMIDlet.strangerList.getY() - delta);
				friendHeader.highlighted = true;
			}
		}
	}

	/**
	 * Stops at screen 2; leaving screen 0 saves currentScreen so paint can restore it on return.
	 */
	private void navigateForward() {
		if (screenIndex < 2) {
			if (screenIndex == 0) {
				previousScreen = currentScreen;
			}
			++screenIndex;
		}
	}

	/**
	 * On screen 0 the focus walks from the friend header into the friend rows when that group is
	 * expanded and not empty, then to the stranger header and into the stranger rows; the last
	 * friend row hands the focus to the stranger header.
	 */
	private void handleDown() {
		if (screenIndex == 0) {
			if (friendHeader.highlighted) {
				friendHeader.highlighted = false;
				if (friendHeader.expanded) {
					if (MMIDlet.friendList.size() > 0) {
						currentScreen = MMIDlet.friendList;
						MMIDlet.friendList.cursorVisible = true;
					} else {
						strangerHeader.highlighted = true;
					}
				} else {
					strangerHeader.highlighted = true;
				}
			} else if (strangerHeader.highlighted) {
				// A collapsed or empty stranger group keeps the focus on its header, so DOWN does
				// nothing there.
				if (strangerHeader.expanded && MMIDlet.strangerList.size() > 0) {
					strangerHeader.highlighted = false;
					MMIDlet.strangerList.cursorVisible = true;
				}
			} else if (currentScreen == MMIDlet.strangerList) {
				MMIDlet.strangerList.moveDown();
			} else if (currentScreen == MMIDlet.friendList) {
				if (currentScreen.isLastSelected()) {
					strangerHeader.highlighted = true;
					MMIDlet.friendList.cursorVisible = false;
				} else {
					MMIDlet.friendList.moveDown();
				}
			}
		} else if (currentScreen != null) {
			currentScreen.moveDown();
		}
	}

	/**
	 * Mirrors handleDown: the friend header is the top stop, and the first row of either list
	 * hands the focus back to its own header.
	 */
	private void handleUp() {
		if (screenIndex == 0) {
			if (friendHeader.highlighted) {
				return;
			}
			if (strangerHeader.highlighted) {
				strangerHeader.highlighted = false;
				// From the stranger header the focus goes to the friend list's current row when
				// that group is expanded and not empty, otherwise to the friend header.
				if (friendHeader.expanded && MMIDlet.friendList.size() > 0) {
					currentScreen = MMIDlet.friendList;
					MMIDlet.friendList.cursorVisible = true;
				} else {
					friendHeader.highlighted = true;
				}
				return;
			}
			if (currentScreen == MMIDlet.strangerList) {
				if (currentScreen.isFirstSelected()) {
					strangerHeader.highlighted = true;
					MMIDlet.strangerList.cursorVisible = false;
				} else {
					MMIDlet.strangerList.moveUp();
				}
			} else if (currentScreen == MMIDlet.friendList) {
				if (currentScreen.isFirstSelected()) {
					friendHeader.highlighted = true;
					MMIDlet.friendList.cursorVisible = false;
				} else {
					MMIDlet.friendList.moveUp();
				}
			}
		} else if (currentScreen != null) {
			currentScreen.moveUp();
		}
	}

	/**
	 * On screen 0 a highlighted header toggles its group, and only one group stays expanded:
	 * opening one closes the other and moves the stranger header and list by the list height. With
	 * a list row focused, or on screens 1 and 2, it opens the selected item.
	 */
	private void handleFire() {
		if (screenIndex == 0) {
			int delta;
			if (friendHeader.highlighted) {
				friendHeader.expanded = !friendHeader.expanded;
				MMIDlet.friendList.visible = friendHeader.expanded;
				if (friendHeader.expanded) {
					// An empty friend list leaves the focus on the header, with no row cursor
					// shown.
					if (MMIDlet.friendList.size() > 0) {
						friendHeader.highlighted = false;
						MMIDlet.friendList.cursorVisible = true;
					}
					else {
						MMIDlet.friendList.cursorVisible = false;
					}
					currentScreen = MMIDlet.friendList;
					strangerHeader.expanded = false;
					MMIDlet.strangerList.visible = false;
					delta = UiConstants.visibleRows * (UiConstants.rowHeight + 1);
					// Expanding the friend group pushes the stranger header and list down by one
					// list height so they sit below the open friend list.
					strangerHeader.y += delta;
					MMIDlet.strangerList.setY(delta + MMIDlet.strangerList.getY());
				} else {
					delta = UiConstants.visibleRows * (UiConstants.rowHeight + 1);
					strangerHeader.y -= delta;
					MMIDlet.strangerList.setY(MMIDlet.strangerList.getY() - delta);
				}
			} else if (strangerHeader.highlighted) {
				strangerHeader.expanded = !strangerHeader.expanded;
				MMIDlet.strangerList.visible = strangerHeader.expanded;
				if (strangerHeader.expanded) {
					currentScreen = MMIDlet.strangerList;
					// The stranger header stays highlighted after expanding; when the friend group
					// was open it is closed and the stranger items move up into its space.
					if (friendHeader.expanded) {
						friendHeader.expanded = false;
						MMIDlet.friendList.visible = false;
						delta = UiConstants.visibleRows * (UiConstants.rowHeight + 1);
						strangerHeader.y -= delta;
						MMIDlet.strangerList.setY(MMIDlet.strangerList.getY() - delta);
					}
				}
				// Hides the row cursor so the focus stays on the header; DOWN then enters the
				// list.
				currentScreen.cursorVisible = false;
			} else {
				openSelected();
			}
		} else {
			openSelected();
		}
	}

	/**
	 * Stores the selected item in the shared MMIDlet.pendingTarget, then opens the contact menu
	 * for a user item or the session menu for a session item; items of other types open nothing.
	 */
	private void openSelected() {
		if (currentScreen != null) {
			MMIDlet.pendingTarget = currentScreen.getSelected();
			if (MMIDlet.pendingTarget != null) {
				if (MMIDlet.pendingTarget.type == ListItem.TYPE_USER) {
					midlet.showContactMenu(MMIDlet.pendingTarget.user);
				} else if (MMIDlet.pendingTarget.type == ListItem.TYPE_SESSION) {
					midlet.showSessionMenu(MMIDlet.pendingTarget.session);
				}
			}
		}
	}

	/**
	 * Draws the header band of height textOffset with the first icon, the name string and a
	 * 24-hour clock aligned right.
	 */
	private void drawHeader(Graphics graphics) {
		graphics.setColor(4750057);
		graphics.fillRect(0, 0, 176, UiConstants.textOffset);
		drawImagePart(iconSheet, 0, 0, 16, 16, 1, 0, graphics);
		graphics.setColor(16777215);
		graphics.drawString("Femoo", 18, 1, Graphics.LEFT | Graphics.TOP);
		now.setTime(System.currentTimeMillis());
		clock.setTime(now);
		timeText.delete(0, timeText.length());
		timeText.append(clock.get(Calendar.HOUR_OF_DAY)).append(':');
		int minute;
		// Only minutes are zero-padded, e.g. 9:05 becomes "9:", then '0', then "5", giving "9:05".
		if ((minute = clock.get(Calendar.MINUTE)) < 10) {
			timeText.append('0');
		}
		timeText.append(minute);
		// Devices flagged by this MMIDlet check get the clock right edge at x 160 in place of 175.
		if (MMIDlet.isSonyEricssonDevice) {
			graphics.drawString(timeText.toString(), 160, 1, Graphics.RIGHT | Graphics.TOP);
		} else {
			graphics.drawString(timeText.toString(), 175, 1, Graphics.RIGHT | Graphics.TOP);
		}
	}
	/**
	 * Draws part of an image by clipping to the destination rectangle and drawing the whole image
	 * shifted so that (srcX, srcY) lands on (destX, destY). For example srcX 176 drawn at destX 48
	 * places the image at x -128, and the clip shows columns 176 to 191. The clip is reset to the
	 * full panel afterwards.
	 */
	public static final void drawImagePart(Image image, int srcX, int srcY, int width, int height, int destX, int destY, Graphics graphics) {
		graphics.setClip(destX, destY, width, height);
		graphics.drawImage(image, destX - srcX, destY - srcY, Graphics.LEFT | Graphics.TOP);
		graphics.setClip(0, 0, 176, UiConstants.panelHeight);
	}

	/**
	 * Handles the pending key before drawing, then draws the background, the header, the active
	 * tab, the menu bar and the footer in that order; the loading and error screens return early.
	 */
	protected final void paint(Graphics graphics) {
		frameStart = System.currentTimeMillis();
		if (keyPending) {
			handleKeyCode(pendingKey);
		}
		graphics.setColor(15199231);
		graphics.fillRect(0, 0, 176, UiConstants.panelHeight);
		if (imageLoadFailed) {
			drawLoading(graphics);
			return;
		}
		graphics.drawImage(backgroundImage, 0, UiConstants.panelHeight / 2, Graphics.LEFT | Graphics.VCENTER);
		drawHeader(graphics);
		if (loading) {
			drawLoading(graphics);
			return;
		}
		// Screens 1 and 2 reassign currentScreen on every paint, so key handling always acts on
		// the list of the visible tab.
		switch (screenIndex) {
			case 0:
				if (previousScreen != null) {
					currentScreen = previousScreen;
					previousScreen = null;
				}
				drawGroupHeaders(graphics);
				break;
			case 1:
				currentScreen = MMIDlet.sessionList;
				break;
			case 2:
				currentScreen = MMIDlet.blockedList;
				break;
		}
		drawScreenContent(graphics);
		drawMenuBar(graphics);
		drawFooter(graphics);
		// Marking the key handled lets a later keyReleased clear keyPending.
		keyPending = false;
		keyHandled = true;
		frameTime = System.currentTimeMillis() - frameStart;
	}

	private void drawGroupHeaders(Graphics graphics) {
		friendHeader.paint(graphics);
		strangerHeader.paint(graphics);
	}

	/**
	 * Shows progress while flag 1 is set: the bar fill is flowStage * 11 pixels inside a 110-pixel
	 * outline, e.g. flowStage 5 fills 55 pixels and picks message 1. Stages below 4 pick message
	 * 0, 4 to 7 message 1, 8 message 2, and 9 or more message 3. Without flag 1, a fixed prompt
	 * string is drawn in its place.
	 */
	private void drawLoading(Graphics graphics) {
		if (imageLoadFailed) {
			graphics.setColor(16711680);
			graphics.drawString("\u52a0\u8f7d\u56fe\u7247\u5931\u8d25", 1, 1, Graphics.LEFT | Graphics.TOP);
			return;
		}
		// The bar sits below the logo and one line of text, which is drawn just above it.
		int barY = UiConstants.columnWidth + logoImage.getHeight() + UiConstants.fontHeight + 1;
		int barHeight = 10;
		// Screens 128 pixels tall or shorter get a thinner bar.
		if (UiConstants.panelHeight <= 128) {
			barHeight = 6;
		}
		if (hasFlag(1)) {
			mascotSprite.nextFrame();
			graphics.setColor(4750057);
			int frameIndex = 0;
			int stage;
			if (midlet.flowStage < 4) {
				stage = 0;
			} else if (midlet.flowStage < 8) {
				stage = 1;
			} else if (midlet.flowStage < 9) {
				stage = 2;
			} else {
				stage = 3;
			}
			graphics.drawString(Strings.progressMessages[stage], 3, barY - UiConstants.fontHeight - 1, Graphics.LEFT | Graphics.TOP);
			graphics.setColor(4750057);
			graphics.fillRoundRect(10, barY, midlet.flowStage * 11, barHeight, 4, 4);
			graphics.drawRoundRect(10, barY, 100 + 10, barHeight, 4, 4);
			graphics.setColor(5998267);
			graphics.drawRoundRect(11, barY + 1, 100 + 8, barHeight - 2, 3, 3);
		} else {
			graphics.setColor(4750057);
			graphics.drawString("\u6309\u6570\u5b57\u952e5\u7ee7\u7eed", 3, barY - UiConstants.fontHeight - 1, Graphics.LEFT | Graphics.TOP);
		}
		mascotSprite.paint(graphics);
		graphics.drawImage(logoImage, 10, UiConstants.columnWidth, Graphics.LEFT | Graphics.TOP);
		graphics.setColor(4750057);
		graphics.drawString(new StringBuffer().append("\u7248\u672c\u53f7:").append(MMIDlet.appVersion).toString(), 3, UiConstants.textOffset + 2, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Draws the 20-pixel footer: two soft-key labels from toggleImage, the status icon at x 48,
	 * the notification icon at x 65 and the unread count right-aligned at x 128. While the pointer
	 * is held over a hotspot, that hotspot gets a red outline and the method returns.
	 */
	private void drawFooter(Graphics graphics) {
		int footerY = UiConstants.panelHeight - 20;
		drawImagePart(footerImage, 0, 0, 176, footerImage.getHeight(), 0, footerY, graphics);
		// toggleImage stacks three frames of equal height; frames 0 and 1 are the left and right
		// labels, and devices flagged by isMotoDevice get them swapped.
		int toggleHeight = toggleImage.getHeight() / 3;
		if (MMIDlet.isMotoDevice) {
			drawImagePart(toggleImage, 0, toggleHeight, toggleImage.getWidth(), toggleHeight, 5, footerY + (20 - toggleHeight) / 2, graphics);
			drawImagePart(toggleImage, 0, 0, toggleImage.getWidth(), toggleHeight, 176 - (5 + toggleImage.getWidth()), footerY + (20 - toggleHeight) / 2, graphics);
		} else {
			drawImagePart(toggleImage, 0, 0, toggleImage.getWidth(), toggleHeight, 5, footerY + (20 - toggleHeight) / 2, graphics);
			drawImagePart(toggleImage, 0, toggleHeight, toggleImage.getWidth(), toggleHeight, 176 - (5 + toggleImage.getWidth()), footerY + (20 - toggleHeight) / 2, graphics);
		}
		// Signed-in users get the base icon, with the icon at x 176 drawn over it when busy and
		// the one at x 192 for any other unavailable state; signed-out users get the icon at x
		// 160.
		if (MMIDlet.userProfile.isSignedIn()) {
			drawImagePart(iconSheet, 0, 0, 16, 16, 48, footerY, graphics);
			if (!MMIDlet.userProfile.isAvailable()) {
				if (MMIDlet.userProfile.isBusy()) {
					drawImagePart(iconSheet, 176, 0, 16, 16, 48, footerY, graphics);
				} else {
					drawImagePart(iconSheet, 192, 0, 16, 16, 48, footerY, graphics);
				}
			}
		} else {
			drawImagePart(iconSheet, 160, 0, 16, 16, 48, footerY, graphics);
		}
		if (midlet.notifyFlags[0]) {
			drawImagePart(iconSheet, 48, 0, 16, 16, 65, footerY, graphics);
		} else if (midlet.notifyFlags[1]) {
			drawImagePart(iconSheet, 32, 0, 16, 16, 65, footerY, graphics);
		} else {
			drawImagePart(iconSheet, 48, 0, 16, 16, 65, footerY, graphics);
			drawImagePart(iconSheet, 112, 0, 16, 16, 65, footerY, graphics);
		}
		drawImagePart(iconSheet, 96, 0, 16, 16, 95, footerY, graphics);
		graphics.setColor(0);
		graphics.drawString(String.valueOf(ChatSession.totalUnread), 128, footerY, Graphics.RIGHT | Graphics.TOP);
		if (pointerHeld && pointerY < footerY + 16 && pointerY > footerY) {
			if (pointerX < 5 + toggleImage.getWidth() && pointerX > 5) {
				graphics.setColor(255, 0, 0);
				graphics.drawRect(5, footerY, toggleImage.getWidth(), 16);
				return;
			}
			if (pointerX < 176 - 5 && pointerX > 176 - (5 + toggleImage.getWidth())) {
				graphics.setColor(255, 0, 0);
				graphics.drawRect(176 - (5 + toggleImage.getWidth()), footerY, toggleImage.getWidth(), 16);
				return;
			}
			if (pointerX < 64 && pointerX > 48) {
				graphics.setColor(255, 0, 0);
				graphics.drawRect(48, footerY, 16, 16);
				return;
			}
			if (pointerX < 81 && pointerX > 65) {
				graphics.setColor(255, 0, 0);
				graphics.drawRect(65, footerY, 16, 16);
				return;
			}
			if (pointerX < 139 && pointerX > 95) {
				graphics.setColor(255, 0, 0);
				graphics.drawRect(95, footerY, 44, 16);
				return;
			}
		}
	}

	/**
	 * Draws the menuBarImage frame for the current tab, e.g. with a 60-pixel image each frame is
	 * 20 tall and screen 2 starts at srcY 40. The outlined hotspots match the tab taps that
	 * pointerReleased handles.
	 */
	private void drawMenuBar(Graphics graphics) {
		int barTop = UiConstants.textOffset;
		drawImagePart(menuBarImage, 0, menuBarImage.getHeight() / 3 * screenIndex, 176, menuBarImage.getHeight() / 3, 0, barTop, graphics);
		if (pointerHeld) {
			if (screenIndex == 0) {
				if (pointerX < 140 && pointerX > 40 &&
					pointerY < 45 && pointerY > 24) {
						graphics.setColor(255, 0, 0);
						graphics.drawRect(40, 24, 100, 21);
				} else if (pointerX < 202 && pointerX > 180 &&
					pointerY < 45 && pointerY > 24) {
						graphics.setColor(255, 0, 0);
						graphics.drawRect(180, 24, 22, 21);
				} else if (pointerX < 235 && pointerX > 212 &&
					pointerY < 45 && pointerY > 24) {
						graphics.setColor(255, 0, 0);
						graphics.drawRect(212, 24, 23, 21);
				}
			} else if (screenIndex == 1) {
				if (pointerX < 27 && pointerX > 5 &&
					pointerY < 45 && pointerY > 24) {
						graphics.setColor(255, 0, 0);
						graphics.drawRect(5, 24, 22, 21);
				} else if (pointerX < 180 && pointerX > 60 &&
					pointerY < 45 && pointerY > 24) {
						graphics.setColor(255, 0, 0);
						graphics.drawRect(60, 24, 120, 21);
				} else if (pointerX < 235 && pointerX > 212 &&
					pointerY < 45 && pointerY > 24) {
						graphics.setColor(255, 0, 0);
						graphics.drawRect(212, 24, 23, 21);
				}
			} else if (screenIndex == 2) {
				if (pointerX < 27 && pointerX > 5 &&
					pointerY < 45 &&
					pointerY > 24) {
						graphics.setColor(255, 0, 0);
						graphics.drawRect(5, 24, 22, 21);
				} else if (pointerX < 62 && pointerX > 39 &&
					pointerY < 45 &&
					pointerY > 24) {
						graphics.setColor(255, 0, 0);
						graphics.drawRect(39, 24, 23, 21);
				} else if (pointerX < 203 && pointerX > 103 &&
					pointerY < 45 &&
					pointerY > 24) {
						graphics.setColor(255, 0, 0);
						graphics.drawRect(103, 24, 100, 21);
				}
			}
		}
	}
	/**
	 * True only when every bit of flag is set in stateFlags.
	 */
	private boolean hasFlag(int flag) {
		if ((stateFlags & flag) == flag) {
			return true;
		}
		return false;
	}
	/**
	 * While flag 2 or 4 is set, each paint moves the list one row and clears the flag at the list
	 * end, so with frameDelay 1000 the list auto-scrolls one row per second. It then draws the
	 * list and the border lines down to the footer.
	 */
	private void drawScreenContent(Graphics graphics) {
		if (currentScreen != null) {
			if (hasFlag(2)) {
				currentScreen.moveDown();
				if (currentScreen.isLastSelected()) {
					clearFlag(2);
				}
			} else if (hasFlag(4)) {
				currentScreen.moveUp();
				if (currentScreen.isFirstSelected()) {
					clearFlag(4);
				}
			}
			currentScreen.paint(graphics);
		}
		int top = UiConstants.textOffset + menuBarImage.getHeight() / 3;
		graphics.setColor(5998267);
		graphics.drawLine(0, top, 0, UiConstants.panelHeight - 20);
		graphics.drawLine(175, top, 175, UiConstants.panelHeight - 20);
		graphics.drawLine(0, UiConstants.panelHeight - 20 - 1, 175, UiConstants.panelHeight - 20 - 1);
	}

	/**
	 * When the canvas is hidden, pending input is dropped and both auto-scroll bits (6 = 2 | 4)
	 * are cleared, so the run loop goes idle unless flag 1 is set.
	 */
	protected final void hideNotify() {
		keyPending = false;
		pointerHeld = false;
		clearFlag(6);
	}

	/**
	 * Only records the key and requests a repaint; paint does the handling.
	 */
	protected final void keyPressed(int keyCode) {
		keyPending = true;
		pendingKey = keyCode;
		keyHandled = false;
		repaint();
	}

	/**
	 * A release that comes before paint has handled the key leaves keyPending set, so a quick
	 * press and release is not lost.
	 */
	protected final void keyReleased(int keyCode) {
		if (keyHandled) {
			keyPending = false;
		}
	}

	/**
	 * Held keys go through the same path as presses, so each repeat is handled once per paint.
	 */
	protected final void keyRepeated(int keyCode) {
		keyPending = true;
		pendingKey = keyCode;
		keyHandled = false;
		repaint();
	}

	/**
	 * Hit-tests the pointer against headers and rows and moves the highlight or the row selection
	 * to match; pointerPressed uses it too. It reads currentScreen.size(), so currentScreen must
	 * already be set, which layoutScreen does.
	 */
	protected final void pointerDragged(int px, int py) {
		if (loading) {
			return;
		}
		pointerX = px;
		pointerY = py;
		pointerHeld = true;
		boolean handled = false;
		int top = UiConstants.textOffset + menuBarImage.getHeight() / 3;
		// rows is the list size capped at visibleRows, and bottom is the end of the friend header
		// plus those rows.
		int rows;
		if ((rows = currentScreen.size()) > UiConstants.visibleRows) {
			rows = UiConstants.visibleRows;
		}
		int bottom = top + (1 + rows) * (UiConstants.rowHeight + 1);
		if (screenIndex == 0) {
			if (!friendHeader.expanded && !strangerHeader.expanded) {
				if (pointerY > top && pointerY < top + UiConstants.cellHeight) {
					friendHeader.highlighted = true;
					strangerHeader.highlighted = false;
					MMIDlet.friendList.cursorVisible = false;
				} else if (pointerY > top + UiConstants.cellHeight && pointerY < top + UiConstants.cellHeight * 2) {
					friendHeader.highlighted = false;
					strangerHeader.highlighted = true;
					MMIDlet.friendList.cursorVisible = false;
				}
			} else if (friendHeader.expanded && !strangerHeader.expanded) {
				if (pointerY > top && pointerY < top + UiConstants.cellHeight) {
					strangerHeader.highlighted = false;
					friendHeader.highlighted = true;
					MMIDlet.friendList.cursorVisible = false;
				} else if (pointerY > top + UiConstants.cellHeight && pointerY < bottom) {
					if (MMIDlet.friendList.size() > 0) {
						strangerHeader.highlighted = false;
						friendHeader.highlighted = false;
						MMIDlet.friendList.cursorVisible = true;
						currentScreen = MMIDlet.friendList;
						// The row index comes from the offset below the friend header, e.g.
						// cellHeight 20, rowHeight 19 and a pointer 55 pixels below top give (55 -
						// 20) / 20 = 1, the second visible row; selectedIndex then adds topIndex.
						currentScreen.selectedRow = (pointerY - top - UiConstants.cellHeight) / (UiConstants.rowHeight + 1);
						currentScreen.selectedIndex = currentScreen.selectedRow + currentScreen.topIndex;
						handled = updateSelection();
					}
				} else if (pointerY > top + (1 + UiConstants.visibleRows) * (UiConstants.rowHeight + 1) &&
					pointerY < top + (1 + UiConstants.visibleRows) * (UiConstants.rowHeight + 1) + UiConstants.cellHeight) {
						friendHeader.highlighted = false;
						strangerHeader.highlighted = true;
						MMIDlet.friendList.cursorVisible = false;
				}
			} else if (strangerHeader.expanded && !friendHeader.expanded) {
				if (pointerY > top && pointerY < top + UiConstants.cellHeight) {
					strangerHeader.highlighted = false;
					friendHeader.highlighted = true;
					MMIDlet.strangerList.cursorVisible = false;
				} else if (pointerY > top + UiConstants.cellHeight && pointerY < top + UiConstants.cellHeight * 2) {
					strangerHeader.highlighted = true;
					friendHeader.highlighted = false;
					MMIDlet.strangerList.cursorVisible = false;
				} else if (pointerY > top + UiConstants.cellHeight * 2 && pointerY < top + UiConstants.cellHeight * 2 + rows * (UiConstants.rowHeight + 1)) {
					if (MMIDlet.strangerList.size() > 0) {
						strangerHeader.highlighted = false;
						friendHeader.highlighted = false;
						MMIDlet.strangerList.cursorVisible = true;
						currentScreen = MMIDlet.strangerList;
						currentScreen.selectedRow = (pointerY - top - UiConstants.cellHeight * 2) / (UiConstants.rowHeight + 1);
						currentScreen.selectedIndex = currentScreen.selectedRow + currentScreen.topIndex;
						// The stranger branch returns straight after updateSelection, so it
						// neither repaints nor clears auto-scroll here.
						updateSelection();
						return;
					}
				}
			}
		} else if (screenIndex == 1) {
			if (pointerY > top && pointerY < top + rows * (UiConstants.rowHeight + 1)) {
				currentScreen = MMIDlet.sessionList;
				currentScreen.selectedRow = (pointerY - top) / (UiConstants.rowHeight + 1);
				currentScreen.selectedIndex = currentScreen.selectedRow + currentScreen.topIndex;
				handled = updateSelection();
			}
		} else if (screenIndex == 2) {
			if (pointerY > top && pointerY < top + rows * (UiConstants.rowHeight + 1)) {
				currentScreen = MMIDlet.blockedList;
				currentScreen.selectedRow = (pointerY - top) / (UiConstants.rowHeight + 1);
				currentScreen.selectedIndex = currentScreen.selectedRow + currentScreen.topIndex;
				handled = updateSelection();
			}
		}
		// When updateSelection has started auto-scroll, the run loop drives the repaints;
		// otherwise the canvas repaints now and stops any auto-scroll.
		if (!handled) {
			repaint();
			clearFlag(6);
		}
	}

	// Starts auto-scrolling when the selection sits on the first or last visible row.
	private boolean updateSelection() {
		// frameDelay is raised to 1000 before the flag is set, so the first step waits a full
		// second. It returns false for inner rows and when that edge's flag is already set.
		if (currentScreen.selectedRow == 0 && !hasFlag(4)) {
			frameDelay = 1000;
			setFlag(4);
			return true;
		}
		if (currentScreen.selectedRow == UiConstants.visibleRows - 1 && !hasFlag(2)) {
			frameDelay = 1000;
			setFlag(2);
			return true;
		}
		return false;
	}

	protected final void pointerPressed(int px, int py) {
		pointerDragged(px, py);
	}

	/**
	 * While loading, any tap acts as key 5. Otherwise auto-scroll stops and the tap is routed:
	 * footer bands open the main menu, exit, status, settings or the first pending session; the
	 * tab bar area changes tab; list taps call handleFire, which acts on the focus that
	 * pointerPressed just set.
	 */
	protected final void pointerReleased(int px, int py) {
		if (loading) {
			keyPressed(KEY_NUM5);
			return;
		}
		if (hasFlag(2)) {
			clearFlag(2);
		} else if (hasFlag(4)) {
			clearFlag(4);
		}
		pointerX = px;
		pointerY = py;
		pointerHeld = false;
		int top = UiConstants.textOffset + menuBarImage.getHeight() / 3;
		int rows;
		if ((rows = currentScreen.size()) > UiConstants.visibleRows) {
			rows = UiConstants.visibleRows;
		}
		int bottom = top + (1 + rows) * (UiConstants.rowHeight + 1);
		if (pointerY < UiConstants.panelHeight && pointerY > UiConstants.panelHeight - 20) {
			if (pointerX < 0 + 50 && pointerX > 0) {
				midlet.showMainMenu();
			} else if (pointerX < 240 && pointerX > 240 - 50) {
				midlet.commandAction(UiConstants.exitCommand, this);
			} else if (pointerX < 80 + 20 && pointerX > 80) {
				midlet.showMyStatus();
			} else if (pointerX < 100 + 20 && pointerX > 100) {
				midlet.showSettings();
			} else if (pointerX < 145 + 45 && pointerX > 145) {
				ChatSession session;
				if ((session = midlet.getFirstPendingSession()) != null) {
					session.show(MMIDlet.display);
				}
			}
		} else if (screenIndex == 0) {
			if (pointerY > UiConstants.textOffset && pointerY < UiConstants.textOffset + menuBarImage.getHeight() / 3) {
				if (pointerX < 180 + 22 && pointerX > 180) {
					navigateForward();
				} else if (pointerX < 235 && pointerX > 212) {
					// This hotspot on screen 0 jumps two tabs, to screen 2, with two single steps.
					navigateForward();
					navigateForward();
				}
			} else if (!friendHeader.expanded && !strangerHeader.expanded) {
				if (pointerY > top && pointerY < top + UiConstants.cellHeight * 2) {
					handleFire();
				}
			} else if (friendHeader.expanded && !strangerHeader.expanded) {
				if (pointerY > top && pointerY < bottom) {
					handleFire();
				} else if (pointerY > top + (1 + UiConstants.visibleRows) * (UiConstants.rowHeight + 1) &&
					pointerY < top + (1 + UiConstants.visibleRows) * (UiConstants.rowHeight + 1) + UiConstants.cellHeight) {
						handleFire();
				}
			} else if (strangerHeader.expanded && !friendHeader.expanded &&
				pointerY > top && pointerY < top + UiConstants.cellHeight * 2 + rows * (UiConstants.rowHeight + 1)) {
					handleFire();
			}
		} else if (screenIndex == 1) {
			if (pointerY > UiConstants.textOffset && pointerY < UiConstants.textOffset + menuBarImage.getHeight() / 3) {
				if (pointerX < 27 && pointerX > 5) {
					navigateBack();
				} else if (pointerX < 235 && pointerX > 212) {
					navigateForward();
				}
			} else if (pointerY > top && pointerY < top + rows * (UiConstants.rowHeight + 1)) {
				handleFire();
			}
		} else if (screenIndex == 2) {
			if (pointerY > UiConstants.textOffset && pointerY < UiConstants.textOffset + menuBarImage.getHeight() / 3) {
				if (pointerX < 27 && pointerX > 5) {
					// On screen 2 this hotspot returns to screen 0 with two steps back and the
					// other goes back one.
					navigateBack();
					navigateBack();
				} else if (pointerX < 62 && pointerX > 39) {
					navigateBack();
				}
			} else if (pointerY > top && pointerY < top + rows * (UiConstants.rowHeight + 1)) {
				handleFire();
			}
		}
		repaint();
	}

	/**
	 * Waits on the canvas monitor while no flag is set; setFlag and clearFlag notify it. Each pass
	 * repaints, then sleeps frameDelay minus frameTime, e.g. a delay of 100 and a recorded paint
	 * of 30 ms give a 70 ms sleep.
	 */
	public final void run() {
		while (true) {
			synchronized (this) {
				while (stateFlags == 0) {
					try {
						wait();
					} catch (InterruptedException ex) {
					}
				}
			}
			frameTime = 0L;
			repaint();
			if (frameTime < frameDelay) {
				try {
					Thread.sleep(frameDelay - frameTime);
				} catch (Exception ex2) {
				}
			}
		}
	}
	/**
	 * Synchronized so the change and the notify reach the waiting run loop together.
	 */
	public final synchronized void setFlag(int flag) {
		stateFlags |= flag;
		notify();
	}
	/**
	 * Clearing any mask that includes bit 1 also releases mascotSprite. Notifying even when every
	 * bit is cleared is harmless, because run re-checks stateFlags and waits again.
	 */
	public final synchronized void clearFlag(int flag) {
		stateFlags &= ~flag;
		if ((flag & 0x1) == 0x1) {
			mascotSprite = null;
		}
		notify();
	}
	/**
	 * The menu command replays soft key -6 through keyPressed; clients with the SAM tag ignore -6
	 * in handleKeyCode, so their main menu is opened directly here.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (command == menuCommand) {
			keyPressed(-6);
			if (-1 != MMIDlet.clientVersion.indexOf("SAM_I858")) {
				midlet.showMainMenu();
				return;
			}
		} else if (command == exitCommand) {
			midlet.commandAction(UiConstants.exitCommand, this);
		}
	}
	/**
	 * When the stranger group is expanded, the focus returns to its header and the row cursor is
	 * hidden; leaveEmptyFriendList does the same for the friend group.
	 */
	public final void leaveEmptyStrangerList() {
		if (strangerHeader.expanded) {
			strangerHeader.highlighted = true;
			MMIDlet.strangerList.cursorVisible = false;
		}
	}
	public final void leaveEmptyFriendList() {
		if (friendHeader.expanded) {
			friendHeader.highlighted = true;
			MMIDlet.friendList.cursorVisible = false;
		}
	}

}
