import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class MMIDlet extends MIDlet implements CommandListener,
        ItemStateListener {
    public static String upgradeUrl;
    public static String serverUrl;
    public static String onlineHost;
    public static String clientVersion = "";
    
    static boolean isMotoDevice = false;
    static boolean isSonyEricssonDevice = false;
    
    public static String appVersion;
    public static UserProfile userProfile = new UserProfile();
    public static Hashtable friends = new Hashtable();
    public static Vector pendingFriendRequests;
    public static Vector confirmedRequests;
    public static Hashtable strangers = new Hashtable();
    public static Hashtable blockedContacts = new Hashtable();
    public static String guid;
    public static int friendCount = 0;
    public static Font font = Font.getDefaultFont();
    public static ItemList friendList;
    public static ItemList sessionList;
    public static ItemList blockedList;
    public static ItemList strangerList;
    public static ListItem pendingTarget;
    public static boolean useProxy = false;
    public static GameCanvas mainScreen;
    public static MMIDlet instance;
    public static Display display;
    public Command yesCommand;
    public Command noCommand;
    public Command phraseCommand;
    public Command sendCommand;
    public Command saveCommand;
    public Command skipCommand;
    public Command confirmCommand;
    Form subscribeForm;
    Form serviceIntroForm;
    Form loginPromptForm;
    ChoiceGroup notifyChoice;
    ChoiceGroup verifyChoice;
    TextField nicknameField;
    ChoiceGroup genderChoice;
    DateField birthdayField;
    TextBox messageBox;
    private boolean loggedIn;
    private boolean logoutPending;
    boolean[] notifyFlags;
    private String[] phrases;
    private String[] phrasesBackup;
    private boolean unsubscribing;
    UserInfo selectedContact;
    ChatSession activeSession;
    Hashtable sessions;
    private Stack displayStack;
    private boolean phrasesChanged;
    private int phraseIndex;
    private int statusIndex;
    private Vector pendingRequests;
    private Buddy currentRequest;
    private String pendingViewId;
    private boolean upgradeOptional;
    private Player tonePlayer;
    private boolean exitOnError;
    public static int responseCode = 200;
    private Vector contactListItems;
    int flowStage;
    String promoText;
    byte requestType;
    static boolean networkError = false;
    static boolean httpError = false;
    boolean wapReady;
    boolean registered;
    boolean serviceOpened;
    boolean hasError;
    boolean needsDelay;
    boolean atSplash;
    private boolean cancelling;
    private boolean subscribed;
    String serviceInfo;
    int errorCount;
    ChoiceGroup addChoice;
    ChoiceGroup alsoAddChoice;
    static int retryCount = 3;
    private List mainMenu;
    private List optionsMenu;
    private List contactMenu;
    
    public final void addSession(String name, ChatSession session) {
        if (sessions.size() >= 10) {
            ListItem item = sessionList.removeLast();
            sessions.remove(item.session.key);
            item.session.close();
        }
        sessions.put(name, session);
        sessionList.insertAtTop(new ListItem(session));
    }    

    public final void closeSession(Object key) {
        ChatSession session = (ChatSession)sessions.remove(key);
        if (session == null) {
            return;
        }
        sessionList.remove(session.listItem);
        session.close();
        activeSession = null;
        System.gc();
    }

    public final Vector filterOnlineFriends(Vector exclude) {
        Vector result = new Vector();
        ListItem item;
        UserInfo user;
        int i = 0;
        for (i = 0; i < friendList.size(); i++) {
            item = (ListItem)friendList.items.elementAt(i);
            user = (UserInfo)item.getItem();
            if (!user.isSignedIn()) {
                break;
            }
            if (!exclude.contains(user.address)) {
                result.addElement(user);
            }
        }
        return result;
    }

    public final void showContactList(Vector users, String title, int listType) {
        int size;
        if ((size = users.size()) == 0) {
            return;
        }

        contactListItems = new Vector(size);
        List list = new List(title, listType);

        for (int index = 0; index < size; ++index) {
            UserInfo user = (UserInfo)users.elementAt(index);
            list.append(user.displayName, null);
            contactListItems.addElement(user);
        }

        list.addCommand(UiConstants.backCommand);
        list.addCommand(UiConstants.selectCommand);
        list.setCommandListener(this);
        display.setCurrent(list);
    }
    
    public final boolean isBlocked(String id) {
        return blockedContacts.containsKey(id);
    }    

    public final void pushDisplayable(Displayable displayable) {
        if (displayable == null) {
            return;
        }
        if (displayStack == null) {
            displayStack = new Stack();
        }
        if (displayStack.empty() || !displayable.equals(displayStack.peek())) {
            if (displayable == mainScreen) {
                displayStack.removeAllElements();
            }
            displayStack.push(displayable);
        }
    }

    public MMIDlet() {
        wapReady = false;
        registered = false;
        serviceOpened = false;
        hasError = false;
        needsDelay = false;
        atSplash = true;
        cancelling = false;
        subscribed = false;
        sessions = new Hashtable();
        confirmCommand = new Command("确定", Command.OK, 1);
        loggedIn = false;
        logoutPending = false;
        notifyFlags = new boolean[] {true, true, false};
        phrases = new String[] {
            "你好。","有时间么？可以和你聊聊吗？","你好，很高兴可以和你成为朋友。",
            "你多大了？是男生还是女生？","你是用手机聊吗？","为什么不说话？","你的名字好特别，是什么意思呢？",
            "可以给我你的电话号码吗？","回头再聊，我正开车呢。","这么晚了，还不睡？"
        };
        phrasesBackup = null;
        unsubscribing = false;
        phrasesChanged = false;
        pendingViewId = null;
        upgradeOptional = true;
        exitOnError = false;
        flowStage = 0;
        requestType = 0;
        errorCount = 0;
        addChoice = null;
        alsoAddChoice = null;
        display = Display.getDisplay(this);
        instance = this;
        appVersion = getAppProperty("MIDlet-Version");
        if (appVersion == null) {
            appVersion = "1.0.10";
        }
        if(getAppProperty("clientVersion")== null){
        	clientVersion = "Amigo_J2ME_C11M20_N_7260/" + appVersion;
        }else{
        	clientVersion = getAppProperty("clientVersion") + "/" + appVersion;
        }
        if(-1 != clientVersion.indexOf("MOTO")){
        	isMotoDevice = true;
        }else if(-1 != clientVersion.indexOf("SE")){
        	isSonyEricssonDevice = true;
        }
        mainScreen = new GameCanvas(this);
    }

    public final String getVersionInfo() {
        StringBuffer buffer = new StringBuffer(clientVersion.substring(6));
        buffer.append("/");
        buffer.append(getAppProperty("build"));
        return buffer.toString();
    }

    static final String buildErrorText(String code) {
        StringBuffer buffer = new StringBuffer(6);
        buffer.append("\n错误码：").append(code).append('&');
        if (networkError) {
            buffer.append("000");
        } else if (httpError) {
            buffer.append(responseCode);
        }
        return buffer.toString();
    }

    public final void connect() {
        flowStage = 1;
        mainScreen.setFlag(1);
        if (!fetchAdapterUri()) {
            exitOnError = true;
            showMessage("请确认您开通了gprs，并且在手机上正确设置了上网方式；"
                    + "不同意进行网络连接也是无法使用该程序的；您可以拨打1860寻求帮助。"
                    + buildErrorText("ffff"), null,
                    new Command[] { UiConstants.exitCommand });
            return;
        }
        setServerUrl(useProxy, serverUrl);
        flowStage = 4;
        if (handshake()) {
            if (hasError) {
                exitOnError = true;
                showMessage("发生异常，请重新启动应用程序。" + buildErrorText(Integer.toHexString(1)),
                        null, new Command[] { UiConstants.exitCommand });
            } else {
                if (!wapReady) {
                    exitOnError = true;
                    showMessage("请使用cmwap接入点上网。详细设置方法，请咨询1860。", null,
                            new Command[] { UiConstants.exitCommand });
                    return;
                }
                if (!serviceOpened) {
                    showSubscribeForm();
                    needsDelay = !registered;                    
                } else if (registered) {
                    flowStage = 8;
                    ChatProtocol.INSTANCE.sendLogin();
                } else if (!registered) {
                    showRegistrationForm();
                }
            }
        } else {
            exitOnError = true;
            showMessage("请确认您开通了gprs，并且在手机上正确设置了上网方式；" +
                    "不同意进行网络连接也是无法使用该程序的；您可以拨打1860寻求帮助。" +
                    buildErrorText(Integer.toHexString(1)), null, new Command[] {
                    UiConstants.exitCommand });
        }
    }

    public static final byte[] readBytes(InputStream stream, int length,
            byte mode) throws IOException {
        byte[] data;
        switch (mode) {
            case 0:
                if (length > 0) {
                    data = new byte[length];
                    stream.read(data);
                } else {
                    return null;
                }
                break;
            default:
                byte[] temp = new byte[1024];
                int read = 0;
                int total = 0;
                while ((read = stream.read(temp, total, temp.length - total)) != -1) {
                    total += read;
                    if (total >= temp.length) {
                        byte[] expanded = new byte[temp.length + 1024];
                        System.arraycopy(temp, 0, expanded, 0, temp.length);
                        temp = expanded;
                    }
                }
                data = new byte[total];
                System.arraycopy(temp, 0, data, 0, total);
                break;
            case 1:
                // the first three bytes carry the total packet length
                byte[] header = new byte[3];
                stream.read(header, 0, 3);
                int packetLength = (header[0] & 0xff) << 16
                        | (header[1] & 0xff) << 8 | (header[2] & 0xff);
                data = new byte[packetLength];
                System.arraycopy(header, 0, data, 0, 3);
                stream.read(data, 3, packetLength - 3);
        }
        return data;
    }

    private boolean fetchAdapterUri() {
        HttpConnection connection = null;
        DataInputStream inputStream = null;
        DataOutputStream outputStream = null;
        byte[] dummy = { 0 };
        String defaultUrl;
        if ((defaultUrl = getAppProperty("serverIP")) == null) {
            defaultUrl = "http://gateway.service.example/getadapteruri.aspx";
        }
        serverUrl = defaultUrl;
        if ("1".equals(getAppProperty("is172"))) {
            setServerUrl(true, defaultUrl);
        }

        int retries = 3;
        while (retries > 0) {
            networkError = false;
            httpError = false;
            try {
                connection = (HttpConnection)Connector.open(serverUrl);
                if (useProxy) {
                    connection.setRequestProperty("X-Online-Host", onlineHost);
                }
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Length", "1");
                outputStream = connection.openDataOutputStream();
                outputStream.write(dummy);
                flowStage = 2;
                inputStream = connection.openDataInputStream();

                int responseLength = (int)connection.getLength();
                responseCode = connection.getResponseCode();
                
                if (responseCode >= 200 && responseCode < 300) {
                    parseAdapterUri(readBytes(inputStream, responseLength, (byte)2));
                } else {
                    httpError = true;
                }
            } catch (Exception ex) {
                networkError = true;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException ignored) {
                    }
                }
                if (connection != null) {
                    try {
                        connection.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            // on failure retry with the proxy setting toggled
            if (networkError) {
                setServerUrl(!useProxy, defaultUrl);
            } else if (!httpError) {
                flowStage = 3;
                return true;
            } else {
                setServerUrl(!useProxy, defaultUrl);
            }
            --retries;
        }
        return false;
    }

    private void parseAdapterUri(byte[] data)
            throws UnsupportedEncodingException {
        String content = new String(data, "UTF-8");
        serverUrl = content.substring(content.indexOf("<Uri>") + 5,
                content.indexOf("</Uri>")).trim();
    }

    private void setServerUrl(boolean proxy, String url) {
        useProxy = proxy;
        if (proxy) {
            // route through the WAP gateway and keep the real host for the X-Online-Host header
            int slashIndex;
            if ((slashIndex = url.indexOf('/', 8)) == -1) {
                slashIndex = url.length();
            }
            onlineHost = url.substring("http://".length(), slashIndex);
            String gateway;
            if ((gateway = getAppProperty("proxyIP")) == null) {
                gateway = "10.0.0.172:80";
            }
            serverUrl = new StringBuffer("http://").append(gateway)
                    .append(url.substring(slashIndex)).toString();
        } else {
            serverUrl = url;
        }
    }

    private void showSubscribeForm() {
        if (subscribeForm == null) {
            subscribeForm = new Form("Femoo");
            subscribeForm.append(createInfoItem("", "马上登录"));
            subscribeForm.append(createInfoItem("", "立即加入"));
            subscribeForm.append(createInfoItem("", "我要定购"));
            subscribeForm.append(promoText);
            subscribeForm.addCommand(UiConstants.exitCommand);
            subscribeForm.addCommand(UiConstants.okCommand);
            subscribeForm.setCommandListener(this);
        }
        display.setCurrent(subscribeForm);
    }

    private boolean handshake() {
        requestType = 1;
        int retries = 4;

        while (retries > 0) {
            wapReady = false;
            registered = false;
            serviceOpened = false;
            hasError = false;
            HttpConnection connection = null;
            DataInputStream inputStream = null;
            DataOutputStream outputStream = null;
            networkError = false;
            httpError = false;

            byte[] payload = new byte[] { 0, 0, 4, requestType };
            try {
                connection = (HttpConnection)Connector.open(serverUrl);
                if (useProxy) {
                    connection.setRequestProperty("X-Online-Host", onlineHost);
                }
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Length", "" + payload.length);
                outputStream = connection.openDataOutputStream();
                outputStream.write(payload);
                flowStage = 5;
                ChatProtocol.bytesSent += payload.length;
                inputStream = connection.openDataInputStream();

                int contentLength = (int)connection.getLength();
                responseCode = connection.getResponseCode();
                
                if (responseCode >= 200 && responseCode < 300) {
                    handleHandshakeResponse(inputStream, contentLength);
                } else {
                    httpError = true;
                }
            } catch (Exception ex) {
                System.out.println("Exception:" + ex);
                networkError = true;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException ignored) {
                    }
                }
                if (connection != null) {
                    try {
                        connection.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            if (!networkError && !httpError && requestType == 1) {
                return true;
            }
            --retries;
        }

        return false;
    }

    private void handleHandshakeResponse(InputStream stream, int length) throws IOException {
        byte[] data = readBytes(stream, length, (byte)2);
        int totalLength = (data[0] & 0xff) << 16 | (data[1] & 0xff) << 8 | (data[2] & 0xff);
        byte status = data[3];
        flowStage = 6;
        ChatProtocol.bytesReceived += totalLength;

        if (status != 1) {
            hasError = true;
            return;
        }

        byte flags = data[4];
        flowStage = 7;
        final byte wapBit = (byte)(flags & 0x80);
        if (wapBit != 0) {
            wapReady = true;
            long phoneNumber = (data[5] & 0xffL) << 32 | (data[6] & 0xffL) << 24 |
                           (data[7] & 0xffL) << 16 | (data[8] & 0xffL) << 8 | (data[9] & 0xffL);
            userProfile.phone = String.valueOf(phoneNumber);
            byte[] payload = new byte[totalLength - 4 - 1 - 5];
            System.arraycopy(data, 10, payload, 0, payload.length);
            String content = new String(payload, "UTF-8");
            Vector fields = StringSplitter.split(content, '\u0002');

            if (fields == null) {
                hasError = true;
                return;
            }

            guid = fields.elementAt(0).toString();
            serverUrl = new StringBuffer(serverUrl).append("?guid=").append(guid).toString();
            String serviceContent = fields.elementAt(1).toString();
            promoText = StringSplitter.split(StringSplitter.split(serviceContent, '\u0003').elementAt(1).toString(), '\u0001').firstElement().toString();
            serviceInfo = StringSplitter.split(serviceContent, '\u0003').elementAt(2).toString();

            switch ((byte)(flags & 0x10)) {
                case 0:
                    serviceOpened = false;
                    break;
                case 16:
                    serviceOpened = true;
                    break;
                default:
            }

            if ((flags & 0x20) != 0) {
                registered = true;
                userProfile.displayName = fields.elementAt(2).toString();
                userProfile.setGender(fields.elementAt(3).toString());
                userProfile.birthday = fields.elementAt(4).toString();
                userProfile.account = fields.elementAt(5).toString();
            } else {
                registered = false;
                needsDelay = true;
                if (fields.size() > 2) {
                    userProfile.account = fields.elementAt(5).toString();
                    if (!"0".equals(userProfile.account)) {
                        userProfile.displayName = fields.elementAt(2).toString();
                        userProfile.setGender(fields.elementAt(3).toString());
                        userProfile.birthday = fields.elementAt(4).toString();
                    }
                }
            }
            initCommands();
        } else {
            wapReady = false;
        }
    }
    
    protected final void destroyApp(boolean b) throws MIDletStateChangeException {
        if (loggedIn) {
            logout();
        }
    }

    protected final void pauseApp() {
    }

    protected final void startApp() throws MIDletStateChangeException {
        if (!atSplash) {
            return;
        }
        try {
            tonePlayer = Manager.createPlayer("device://tone");
            tonePlayer.realize();
            tonePlayer.prefetch();
            tonePlayer.close();
            tonePlayer = null;
        } catch (Exception ignored) {
        }
        display.setCurrent(mainScreen);
    }

    public final void showWaitForm(String message, Displayable previous) {
        Form waitForm = new Form("请等待");
        waitForm.setCommandListener(this);
        if (previous != null) {
            waitForm.addCommand(UiConstants.cancelCommand);
        }
        waitForm.append(message);
        waitForm.append(new Gauge("", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
        pushDisplayable(previous);
        display.setCurrent(waitForm);
    }

    public final void showMessage(String message, Displayable parentDisplayable,
            Command[] commands) {
        Form messageForm = new Form("提示");
        messageForm.setCommandListener(this);
        for (int i = 0; i < commands.length; ++i) {
            messageForm.addCommand(commands[i]);
        }
        messageForm.append(new StringItem("", message));
        pushDisplayable(parentDisplayable);
        display.setCurrent(messageForm);
    }

    public final void showErrorForm(String message, Displayable previous) {
        Form errorForm = new Form("");
        errorForm.addCommand(confirmCommand);
        errorForm.setCommandListener(this);
        errorForm.append(message);
        if (previous != null) {
            pushDisplayable(previous);
        } else {
            pushDisplayable(display.getCurrent());
        }
        display.setCurrent(errorForm);
    }

    public final void commandAction(Command command, Displayable displayable) {
        String commandLabel = null;
        List menu = null;
        String selectedItem = "";

        if (command == confirmCommand) {
            returnToPrevious(displayable);
            return;
        }
        if (command == UiConstants.exitCommand) {
            if (exitOnError) {
                notifyDestroyed();
            } else {
                showExitForm(displayable);
            }
            return;
        }

        commandLabel = command.getLabel();
        if (command == List.SELECT_COMMAND
                || ((displayable instanceof List) && (command == UiConstants.selectCommand))) {
            menu = (List)displayable;
            if (menu.getSelectedIndex() != -1) {
                selectedItem = menu.getString(menu.getSelectedIndex());
            }
        }

        String title = displayable.getTitle();

        if ("业务退订".equals(commandLabel) || "业务退订".equals(selectedItem)) {
            showUnsubscribeForm(displayable);
            return;
        }
        if (command == UiConstants.backCommand || command == UiConstants.cancelCommand) {
            if ("确认添加好友".equals(title)) {
                confirmedRequests.addElement(popFriendRequest(displayable));
                return;
            }
            if ("升级程序".equals(title)) {
                if (upgradeOptional) {
                    showLoginPrompt();
                    return;
                }
                notifyDestroyed();
                return;
            }
            if ("编辑常用语".equals(title) && displayable instanceof List) {
                phrases = phrasesBackup;
                phrasesBackup = null;
                returnToPrevious(displayable);
                return;
            }
            returnToPrevious(displayable);
            return;
        }
        if (command == UiConstants.messageCommand) {
            showComposeForm();
            return;
        }
        if (command == sendCommand) {
            sendChatMessage();
            return;
        }
        if (command == phraseCommand) {
            showPhrases();
            return;
        }
        if (command == saveCommand) {
            if ("本人资料".equals(title)) {
                Form profileForm = (Form)displayable;
                String nickname = ((TextField)profileForm.get(0)).getString().trim();
                String mood = ((TextField)profileForm.get(1)).getString();
                if (nickname == null || nickname.length() == 0) {
                    showErrorForm("昵称不能为空。", displayable);
                } else {
                    userProfile.email = ((TextField)profileForm.get(4)).getString();
                    userProfile.setGender(genderChoice.getString(genderChoice.getSelectedIndex()));
                    Date birthdate = birthdayField.getDate();
                    if (birthdate != null) {
                        if (calculateAge(birthdate) >= 99 || calculateAge(birthdate) < 2) {
                            Calendar cal = Calendar.getInstance();
                            String todayStr = new StringBuffer().append("").append(cal.get(Calendar.YEAR)).append('年')
                                    .append(cal.get(Calendar.MONTH) + 1).append('月').append(cal.get(Calendar.DATE)).append('日').toString();
                            cal.setTime(birthdate);
                            String inputStr = new StringBuffer().append("").append(cal.get(Calendar.YEAR)).append('年')
                                    .append(cal.get(Calendar.MONTH) + 1).append('月').append(cal.get(Calendar.DATE)).append('日').toString();
                            showErrorForm(new StringBuffer().append("年龄区间应该在2-99之间。\n今天：")
                                    .append(todayStr).append("，\n").append("您输入：").append(inputStr).append("。").toString(),
                                    null);
                            return;
                        }
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(birthdate);
                        userProfile.birthday = new StringBuffer().append("").append(cal.get(Calendar.YEAR)).append('-')
                                .append(cal.get(Calendar.MONTH) + 1).append('-').append(cal.get(Calendar.DATE)).toString();
                    }
                    userProfile.displayName = nickname;
                    userProfile.mood = mood;
                    sendProfileUpdate(userProfile);
                    returnToPrevious(displayable);
                }
                return;
            }
            if ("查看资料".equals(title)) {
                Form viewForm = (Form)displayable;
                String nickname = ((TextField)viewForm.get(1)).getString().trim();
                if (selectedContact.aliasFlag != 1 || !selectedContact.alias.equals(nickname)) {
                    sendNickname(nickname, selectedContact);
                    selectedContact.alias = nickname;
                    if (nickname == null || nickname.length() == 0) {
                        selectedContact.aliasFlag = 0;
                    } else {
                        selectedContact.aliasFlag = 1;
                    }
                }
                returnToPrevious(displayable);
                return;
            }
        }
        if (displayable == mainMenu) {
            if (selectedItem.equals("注销")) {
                showLogoutForm();
                logoutPending = false;
            } else if (selectedItem.equals("帮助")) {
                showHelpMenu();
            } else if (selectedItem.equals("选项")) {
                showOptionsMenu();
            } else if (selectedItem.equals("我的状态")) {
                showMyStatus();
            } else if (selectedItem.equals("直接添加好友")) {
                showAddFriendForm();
            } else if (selectedItem.equals("本人资料")) {
                showProfile(userProfile, "本人资料");
            } else if (selectedItem.equals("退出")) {
                commandAction(UiConstants.exitCommand, mainMenu);
            }
        } else if (displayable == loginPromptForm) {
            if (command.getCommandType() == Command.OK) {
                userProfile.presence = "400";
                userProfile.statusCode = "300";
                statusIndex = 0;
            } else {
                userProfile.presence = "0";
                userProfile.statusCode = "0";
                statusIndex = 6;
            }

            new Thread() {
                private final MMIDlet midlet = MMIDlet.this;

                public final void run() {
                    midlet.showWaitForm("正在登录，请稍候...", midlet.loginPromptForm);
                    if (guid == null) {
                        serverUrl = serverUrl.substring(0, serverUrl.indexOf("?guid"));
                        if (!midlet.handshake()) {
                            midlet.exitOnError = true;
                            midlet.showMessage("请确认您开通了gprs，并且在手机上正确设置了上网方式；" +
                                    "不同意进行网络连接也是无法使用该程序的；您可以拨打1860寻求帮助。" +
                                    MMIDlet.buildErrorText(Integer.toHexString(1)), null,
                                    new Command[] { UiConstants.exitCommand });
                            return;
                        }
                        if (midlet.hasError) {
                            midlet.exitOnError = true;
                            midlet.showMessage("发生异常，请重新启动应用程序。"
                                    + MMIDlet.buildErrorText(Integer.toHexString(1)),
                                    null, new Command[] { UiConstants.exitCommand });
                            return;
                        }
                    }
                    midlet.clearForms();
                    ChatProtocol.INSTANCE.sendContactUpdate(userProfile);
                }
            }.start();
        } else if (displayable == subscribeForm) {
            if (command == UiConstants.okCommand) {
                serviceIntroForm = new Form("服务介绍");
                serviceIntroForm.append(serviceInfo);
                serviceIntroForm.addCommand(UiConstants.okCommand);
                serviceIntroForm.addCommand(UiConstants.exitCommand);
                serviceIntroForm.setCommandListener(this);
                pushDisplayable(display.getCurrent());
                display.setCurrent(serviceIntroForm);
            }
        } else if (displayable == serviceIntroForm) {
            if (command == UiConstants.okCommand) {
                showWaitForm("正在开通服务...", null);
                ChatProtocol.INSTANCE.sendOrder();
            }
        } else if (displayable == contactMenu) {
            if (selectedItem.equals("查看新消息")) {
                ChatSession session = (ChatSession)sessions.get(selectedContact.address);
                if (session != null) {
                    session.show(display);
                } else {
                    contactMenu.delete(contactMenu.getSelectedIndex());
                }
            } else if (selectedItem.equals("发送消息")) {
                commandAction(UiConstants.messageCommand, displayable);
            } else if (selectedItem.equals("打开")) {
                activeSession.show(display);
            } else if (selectedItem.equals("关闭")) {
                dismissSession(activeSession);
                returnToPrevious(displayable);
            } else if (selectedItem.equals("查看资料")) {
                returnToPrevious(displayable);
                setPendingView(selectedContact.address, true);
            } else if (selectedItem.equals("删除")) {
                if (!isStranger(selectedContact.address)) {
                    showDeleteForm();
                } else {
                    removeStranger(selectedContact);
                    returnToPrevious(displayable);
                    if (strangers.isEmpty()) {
                        return;
                    }
                }
            } else if (selectedItem.equals("加入黑名单")) {
                sendBlock(selectedContact.address, 'U', true);
                returnToPrevious(displayable);
            } else if (selectedItem.equals("解除黑名单")) {
                sendBlock(selectedContact.address, 'U', false);
                returnToPrevious(displayable);
            } else if (selectedItem.equals("手机状态")) {
                queryPhoneStatus(selectedContact.address);
                returnToPrevious(displayable);
            } else if (selectedItem.equals("加为好友")) {
                queueAddRequest(selectedContact.address, 'U', 12);
                returnToPrevious(displayable);
            }
        } else if (command == UiConstants.confirmCommand) {
            exitApp();
        } else if (selectedItem.equals("系统设定")) {
            showSettings();
        } else if ("系统设定".equals(title)) {
            if (command.getCommandType() == Command.OK) {
                notifyChoice.getSelectedFlags(notifyFlags);
                byte[] serialized = serializeFlags(notifyFlags);
                saveRecord(1, serialized);
                int verifyIndex = verifyChoice.getSelectedIndex();
                if (verifyIndex + 1 != UserProfile.verifyMode) {
                    ChatProtocol.INSTANCE.sendVerifyMode(new StringBuffer().append("").append(verifyIndex + 1).toString());
                }
                returnToPrevious(displayable);
            }
        } else if (selectedItem.equals("编辑常用语")) {
            showPhraseList();
            phrasesBackup = new String[phrases.length];
            System.arraycopy(phrases, 0, phrasesBackup, 0, phrases.length);
        } else if ((displayable instanceof List) && "编辑常用语".equals(title)) {
            menu = (List)displayable;
            if (command == saveCommand) {
                if (phrasesChanged) {
                    saveRecord(2, serializePhrases(phrases));
                }
                phrasesBackup = null;
                returnToPrevious(displayable);
            } else if (command == List.SELECT_COMMAND) {
                phraseIndex = menu.getSelectedIndex();
                showPhraseEditor();
            }
        } else if ((displayable instanceof TextBox) && "编辑常用语".equals(title)) {
            TextBox phraseEditor = (TextBox)displayable;
            if (command == UiConstants.okCommand) {
                String content = phraseEditor.getString();
                if (content != null && content.length() != 0) {
                    if (!phraseEditor.getString().equals(phrases[phraseIndex])) {
                        phrases[phraseIndex] = phraseEditor.getString();
                        phrasesChanged = true;
                    }
                    returnToPrevious(displayable);
                    showPhraseList();
                } else {
                    showErrorForm("内容不能为空，请重新输入。", phraseEditor);
                }
            }
        } else if ("邀请多人".equals(title)) {
            menu = (List)displayable;
            boolean[] selections = new boolean[menu.size()];
            int selectedCount = menu.getSelectedFlags(selections);
            if (selectedCount == 0) {
                showErrorForm("至少选择一个好友", null);
                return;
            }
            String[] selectedAddresses = new String[selectedCount];
            int writeIndex = 0;
            for (int i = selections.length - 1; i >= 0; --i) {
                if (selections[i]) {
                    UserInfo user = (UserInfo)contactListItems.elementAt(i);
                    selectedAddresses[writeIndex++] = user.address;
                }
            }
            ChatProtocol.INSTANCE.sendGroupMessage(activeSession, selectedAddresses);
        } else if ("我的状态".equals(title)) {
            if ((menu = (List)displayable).getSelectedIndex() != statusIndex) {
                statusIndex = menu.getSelectedIndex();
                String presenceValue = null;
                String statusValue = null;
                switch (statusIndex) {
                    case 0:
                        presenceValue = "400";
                        statusValue = "300";
                        break;
                    case 1:
                        presenceValue = "600";
                        statusValue = "300";
                        break;
                    case 2:
                        presenceValue = "0";
                        statusValue = "0";
                        break;
                }
                ChatProtocol.INSTANCE.sendStatus(statusValue, presenceValue);
            }
            returnToPrevious(displayable);
        } else if ("删除".equals(title)) {
            Form deleteForm = (Form)displayable;
            if (command == yesCommand) {
                if (removeFriend(selectedContact)) {
                    ChoiceGroup blockOption = (ChoiceGroup)deleteForm.get(deleteForm.size() - 1);
                    if (blockOption.isSelected(0)) {
                        sendBlock(selectedContact.address, 'U', true);
                    } else {
                        sendBlock(selectedContact.address, 'U', false);
                    }
                    display.setCurrent(mainScreen);
                } else {
                    showErrorForm("该好友已经删除了!", mainScreen);
                }
            } else if (command == noCommand) {
                display.setCurrent(mainScreen);
            }
        } else if ("直接添加好友".equals(title)) {
            if (command == UiConstants.okCommand) {
                Form addFriendForm = (Form)displayable;
                String mobile = ((TextField)addFriendForm.get(0)).getString();
                String account = ((TextField)addFriendForm.get(1)).getString();
                if (mobile == null || mobile.length() == 0) {
                    if (account == null || account.length() == 0) {
                        showErrorForm("该必须输入其中一项！", displayable);
                    } else {
                        if (account.equals(userProfile.account)) {
                            showErrorForm("不允许添加自己为好友", null);
                            return;
                        }
                        if (queueAddRequest(account, 'S', 12)) {
                            returnToPrevious(displayable);
                        } else {
                            showErrorForm(new StringBuffer().append("您已经添加了FemooID为")
                                    .append(account).append("的好友!").toString(),
                                    displayable);
                        }
                    }
                } else {
                    if (mobile.equals(userProfile.phone)) {
                        showErrorForm("不允许添加自己为好友", null);
                        return;
                    }
                    if (queueAddRequest(mobile, 'M', 12)) {
                        returnToPrevious(displayable);
                    }
                }
            }
        } else if ("常用短语".equals(title)) {
            menu = (List)displayable;
            if (command == List.SELECT_COMMAND || command == UiConstants.selectCommand) {
                String phrase = menu.getString(menu.getSelectedIndex());
                int position = messageBox.getCaretPosition();
                messageBox.insert(phrase, position);
                returnToPrevious(displayable);
            }
        } else if ("确认添加好友".equals(title)) {
            Pair request = popFriendRequest(displayable);
            confirmedRequests.addElement(request);
            String address = request.key;
            if (alsoAddChoice.size() == 1 && alsoAddChoice.isSelected(0)) {
                if (addChoice.getSelectedIndex() == 1) {
                    if (!queueAddRequest(address, 'U', 20)) {
                        sendBlock(address, 'U', false);
                    }
                } else if (addChoice.getSelectedIndex() == 2 && !queueAddRequest(address, 'U', 21)) {
                    sendBlock(address, 'U', true);
                }
            } else if (addChoice.getSelectedIndex() == 1) {
                sendBlock(address, 'U', false);
            } else if (addChoice.getSelectedIndex() == 2) {
                sendBlock(address, 'U', true);
            }
        } else if ("注册资料".equals(title)) {
            if (command == saveCommand) {
                String displayName = nicknameField.getString().trim();
                if (displayName == null || displayName.length() == 0) {
                    showErrorForm("昵称不能为空。", displayable);
                    return;
                }
                if (displayName.length() > 15) {
                    showErrorForm("您的昵称超长。", displayable);
                    return;
                }
                userProfile.displayName = displayName;
                userProfile.setGender(genderChoice.getString(genderChoice.getSelectedIndex()));
                Date birthdate = birthdayField.getDate();
                if (birthdate != null) {
                    if (calculateAge(birthdate) >= 99 || calculateAge(birthdate) < 2) {
                        Calendar cal = Calendar.getInstance();
                        String todayStr = new StringBuffer().append("").append(cal.get(Calendar.YEAR)).append('年')
                                .append(cal.get(Calendar.MONTH) + 1).append('月').append(cal.get(Calendar.DATE)).append('日').toString();
                        cal.setTime(birthdate);
                        String inputStr = new StringBuffer().append("").append(cal.get(Calendar.YEAR)).append('年')
                                .append(cal.get(Calendar.MONTH) + 1).append('月').append(cal.get(Calendar.DATE)).append('日').toString();
                        showErrorForm(new StringBuffer().append("年龄区间应该在2-99之间。\n今天：")
                                .append(todayStr).append("，\n").append("您输入：").append(inputStr).append("。").toString(),
                                null);
                        return;
                    }
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(birthdate);
                    userProfile.birthday = new StringBuffer().append("").append(cal.get(Calendar.YEAR)).append('-')
                            .append(cal.get(Calendar.MONTH) + 1).append('-').append(cal.get(Calendar.DATE)).toString();
                }
                ChatProtocol.INSTANCE.sendProfile(userProfile);
                showWaitForm("正在注册个人资料...", null);
            } else if (command == skipCommand) {
                registered = true;
                showWaitForm(Strings.progressMessages[2], null);
                ChatProtocol.INSTANCE.sendLogin();
            }
        } else if ("升级程序".equals(title)) {
            showMessage("即将关闭程序，进行程序更新...", null,
                    new Command[] { UiConstants.okCommand });
            new Thread() {
                private final MMIDlet midlet = MMIDlet.this;

                public final void run() {
                    try {
                        Thread.sleep(1888L);
                        midlet.platformRequest(upgradeUrl);
                        midlet.notifyDestroyed();
                    } catch (Exception ex) {
                        midlet.showErrorForm("无法更新程序，请访问中国移动Femoo网站，下载升级最新版本。", null);
                    }
                }
            }.start();
        } else if ("帮助".equals(title)) {
            if (selectedItem.equals("操作技巧")) {
                showTipsForm();
            } else if (selectedItem.equals("资费说明")) {
                showFeeInfo();
            } else if (selectedItem.equals("关于")) {
                showAbout();
            }
        } else if (command == UiConstants.okCommand && "业务退订".equals(title)) {
            loggedIn = false;
            unsubscribing = true;
            subscribed = false;
            showWaitForm("正在退订...", null);
            ChatProtocol.INSTANCE.sendUnsubscribe();
        } else if (command == UiConstants.okCommand && "关闭程序".equals(title)) {
            if (loggedIn) {
                logoutPending = true;
                showLogoutForm();
            } else {
                notifyDestroyed();
            }
        }
    }

    private void removeStranger(UserInfo user) {
        strangerList.remove(user.listItem);
        strangers.remove(user.address);
        if (strangerList.size() == 0) {
            mainScreen.leaveEmptyStrangerList();
        }
    }

    private void setPendingView(String viewId, boolean keep) {
        ChatProtocol.INSTANCE.sendProfileQuery(viewId);
        if (keep) {
            pendingViewId = viewId;
        } else {
            pendingViewId = null;
        }
    }

    private Pair popFriendRequest(Displayable displayable) {
        Pair pair = (Pair)pendingFriendRequests.firstElement();
        pendingFriendRequests.removeElementAt(0);
        if (!pendingFriendRequests.isEmpty()) {
            showAddFriendConfirm((Pair)pendingFriendRequests.firstElement(), null);
        } else {
            returnToPrevious(displayable);
        }
        return pair;
    }

    private void showPhrases() {
        List phraseList = new List("常用短语", List.IMPLICIT, phrases, null);
        phraseList.setCommandListener(this);
        phraseList.addCommand(UiConstants.backCommand);
        phraseList.addCommand(UiConstants.selectCommand);
        pushDisplayable(display.getCurrent());
        display.setCurrent(phraseList);
    }

    private boolean queueAddRequest(String address, char type, int followUp) {
        if (type == 'U' && friends.containsKey(address)) {
            return false;
        }
        String request = new StringBuffer("AC").append('\u0002').append(type)
                .append('\u0002').append(address).toString();
        queueRequest(request, (byte)followUp);
        return true;
    }

    private synchronized void queueRequest(String request, byte followUp) {
        Buddy buddy = new Buddy(request);
        buddy.followUp = followUp;

        if (pendingRequests == null) {
            pendingRequests = new Vector(2);
        }

        if (!pendingRequests.contains(buddy)) {
            pendingRequests.addElement(buddy);
        }

        if (currentRequest == null) {
            currentRequest = (Buddy)pendingRequests.firstElement();
            ChatProtocol.INSTANCE.sendRequest(currentRequest.request);
        }
    }

    private void showAddFriendForm() {
        Form addFriendForm = new Form("直接添加好友");
        if(isMotoDevice){
        	addFriendForm.append(new TextField("手机号码", "", 11, TextField.NUMERIC));
        }else{
        	addFriendForm.append(new TextField("手机号码", "", 11, TextField.PHONENUMBER));
        }
        addFriendForm.append(new TextField("FemooID", "", 9, TextField.NUMERIC));
        addFriendForm.append("\n只需并且只能输入一项。\n");
        addFriendForm.setCommandListener(this);
        addFriendForm.setItemStateListener(this);
        addFriendForm.addCommand(UiConstants.okCommand);
        addFriendForm.addCommand(UiConstants.backCommand);
        pushDisplayable(display.getCurrent());
        display.setCurrent(addFriendForm);
    }

    private void sendProfileUpdate(UserProfile profile) {
        String request = new StringBuffer("UUP").append('\u0002')
                .append(profile.displayName).append('\u0002')
                .append(profile.mood).append('\u0002')
                .append(profile.birthday).append('\u0002')
                .append(profile.getGender(true)).append('\u0002')
                .append(profile.email).toString();
        queueRequest(request, (byte)-1);
    }

    private void sendNickname(String nickname, UserInfo contact) {
        String request = new StringBuffer("CUBG").append('\u0002')
                .append(contact.address).append('\u0002').append(nickname).toString();
        queueRequest(request, (byte)-1);
    }

    private void sendBlock(String address, char type, boolean block) {
        String request = new StringBuffer("BC").append('\u0002').append(type)
                .append('\u0002').append(address).append('\u0002')
                .append(block ? '1' : '0').toString();
        queueRequest(request, (byte)-1);
    }

    private void queryPhoneStatus(String address) {
        String request = new StringBuffer("GMI").append('\u0002')
                .append(address).toString();
        queueRequest(request, (byte)-1);
    }

    private boolean removeFriend(UserInfo contact) {
        if (friends.containsKey(contact.address)) {
            String request = new StringBuffer("DC").append('\u0002')
                    .append(contact.address).toString();
            queueRequest(request, (byte)-1);
            return true;
        }
        return false;
    }

    private void showDeleteForm() {
        Form deleteForm = new Form("删除");
        deleteForm.setCommandListener(this);
        deleteForm.addCommand(yesCommand);
        deleteForm.addCommand(noCommand);
        deleteForm.append("删除此人将会将其从您的联系人名单中移除。但并不能阻止他/她可以看到您的联机状态或向您发送消息。");
        deleteForm.append(new StringItem("昵称", selectedContact.displayName));
        deleteForm.append(new StringItem("FemooID", selectedContact.account));
        ChoiceGroup blockOption = new ChoiceGroup("", Choice.MULTIPLE, new String[] { "同时加入黑名单" }, null);
        blockOption.setSelectedIndex(0, isBlocked(selectedContact.address));
        deleteForm.append(blockOption);
        display.setCurrent(deleteForm);
    }

    public final void showPhoneStatus(String address, String code) {
        String status;
        if (code.equals("01")) {
            status = "开机";
        } else if (code.equals("02")) {
            status = "通话中";
        } else if (code.equals("08")) {
            status = "不在服务区";
        } else if (code.equals("09")) {
            status = "关机";
        } else if (code.equals("10")) {
            status = "查不到";
        } else {
            status = "未知";
        }
        Form statusForm = new Form("手机状态");
        statusForm.setCommandListener(this);
        statusForm.addCommand(UiConstants.backCommand);
        StringBuffer buffer = new StringBuffer(50);
        buffer.append("昵称").append('：').append(getDisplayName(address))
                .append('\n');
        buffer.append("手机状态").append('：').append(status);
        statusForm.append(buffer.toString());
        pushDisplayable(display.getCurrent());
        display.setCurrent(statusForm);
    }

    public final void showMyStatus() {
        List statusList = new List("我的状态", List.IMPLICIT, Strings.presenceLabels, null);
        statusList.setCommandListener(this);
        statusList.addCommand(UiConstants.backCommand);
        statusList.addCommand(UiConstants.selectCommand);
        statusList.setSelectedIndex(statusIndex, true);
        pushDisplayable(display.getCurrent());
        display.setCurrent(statusList);
    }

    private void showPhraseEditor() {
        TextBox phraseEditor = new TextBox("编辑常用语", phrases[phraseIndex], 400, TextField.ANY);
        phraseEditor.setCommandListener(this);
        phraseEditor.addCommand(UiConstants.backCommand);
        phraseEditor.addCommand(UiConstants.okCommand);
        pushDisplayable(display.getCurrent());
        display.setCurrent(phraseEditor);
    }

    private void showPhraseList() {
        List phraseList = new List("编辑常用语", List.IMPLICIT, phrases, null);
        phraseList.setCommandListener(this);
        phraseList.addCommand(saveCommand);
        phraseList.addCommand(UiConstants.backCommand);
        phraseList.setSelectedIndex(phraseIndex, true);
        pushDisplayable(optionsMenu);
        display.setCurrent(phraseList);
    }

    public final Displayable returnToPrevious(Displayable currentDisplayable) {
        if (displayStack == null || displayStack.empty()) {
            return null;
        }
        Displayable previous = (Displayable)displayStack.pop();
        display.setCurrent(previous);
        if (previous != mainScreen && "请等待".equals(currentDisplayable.getTitle())) {
            cancelPending(previous);
        }
        return previous;
    }

    public final void showSettings() {
        notifyChoice = new ChoiceGroup("新消息提示方式", Choice.MULTIPLE, new String[] { "响铃", "震动" }, null);
        verifyChoice = new ChoiceGroup("是否允许别人加我为好友", Choice.EXCLUSIVE, new String[] { "无需认证",
                "需要验证", "全部拒绝" }, null);
        verifyChoice.setSelectedIndex(UserProfile.verifyMode - 1, true);
        notifyChoice.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        verifyChoice.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        notifyChoice.setSelectedFlags(notifyFlags);
        Form settingsForm = new Form("系统设定");
        settingsForm.append(notifyChoice);
        settingsForm.append(verifyChoice);
        settingsForm.setCommandListener(this);
        settingsForm.addCommand(saveCommand);
        settingsForm.addCommand(UiConstants.backCommand);
        pushDisplayable(display.getCurrent());
        display.setCurrent(settingsForm);
    }

    private void showOptionsMenu() {
        if (optionsMenu == null) {
            String[] items = new String[] { "系统设定", "编辑常用语" };
            optionsMenu = new List("选项", List.IMPLICIT, items, null);
            optionsMenu.addCommand(UiConstants.backCommand);
            optionsMenu.addCommand(UiConstants.selectCommand);
            optionsMenu.setCommandListener(this);
        }
        pushDisplayable(mainMenu);
        display.setCurrent(optionsMenu);
    }

    private void logout() {
        loggedIn = false;
        sendOpenSessions();
        ChatProtocol.INSTANCE.sendLogout();
    }

    private void sendOpenSessions() {
        Enumeration sessionElements = sessions.elements();
        Vector sessionNames = new Vector(3);
        while (sessionElements.hasMoreElements()) {
            ChatSession session = (ChatSession)sessionElements.nextElement();
            if (session.getSessionName() != null) {
                sessionNames.addElement(session.getSessionName());
            }
        }
        if (sessionNames.size() > 0) {
            String[] sessionArray = new String[sessionNames.size()];
            sessionNames.copyInto(sessionArray);
            ChatProtocol.INSTANCE.sendCloseSessions(sessionArray);
        }
    }

    private void showUnsubscribeForm(Displayable parentDisplayable) {
        Form unsubscribeForm = new Form("业务退订");
        unsubscribeForm.setCommandListener(this);
        unsubscribeForm.addCommand(UiConstants.backCommand);
        unsubscribeForm.addCommand(UiConstants.okCommand);
        unsubscribeForm.append("您是否确信停止“Femoo”服务，如果停止了该服务，您将不能再使用“Femoo”服务的所有功能。");
        pushDisplayable(parentDisplayable);
        display.setCurrent(unsubscribeForm);
    }

    private void cancelPending(Displayable displayable) {
        if (displayable == serviceIntroForm) {
            subscribed = true;
        } else if (displayable == loginPromptForm) {
            cancelling = true;
            showWaitForm("正在取消...", null);
        }
    }

    private void showLogoutForm() {
        Form logoutForm = new Form("注销");
        if (logoutPending) {
            logoutForm.setTitle("退出");
            logoutForm.append("正在退出，请稍候...");
        } else {
            logoutForm.append("正在注销，请稍候...");
        }
        logoutForm.append(new Gauge("", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
        display.setCurrent(logoutForm);
        logout();
    }

    private void showHelpMenu() {
        List helpMenu = new List("帮助", List.IMPLICIT);
        helpMenu.append("资费说明", null);
        helpMenu.append("操作技巧", null);
        helpMenu.append("关于", null);
        helpMenu.setCommandListener(this);
        helpMenu.addCommand(UiConstants.backCommand);
        helpMenu.addCommand(UiConstants.selectCommand);
        pushDisplayable(display.getCurrent());
        display.setCurrent(helpMenu);
    }

    private void showTipsForm() {
        Form tipsForm = new Form("操作技巧");
        tipsForm.append("联系人列表操作技巧：数字键5，呼出未查看的新消息；数字键2，向上翻页；数字键8，向下翻页；数字键*，找到第一位排在最顶部的好友；数字键#，找到最后一位好友。");
        tipsForm.setCommandListener(this);
        tipsForm.addCommand(UiConstants.backCommand);
        pushDisplayable(display.getCurrent());
        display.setCurrent(tipsForm);
    }

    private void showFeeInfo() {
        Form feeForm = new Form("资费说明");
        feeForm.append(serviceInfo);
        feeForm.setCommandListener(this);
        feeForm.addCommand(UiConstants.backCommand);
        pushDisplayable(display.getCurrent());
        display.setCurrent(feeForm);
    }

    private void showAbout() {
        Form aboutForm = new Form("关于");
        String template = "程序名称：Femoo\n提供商：\n客服电话：1860\n版本：";
        int phoneIndex = template.indexOf("客服电话");
        StringBuffer buffer = new StringBuffer(template);
        buffer.insert(phoneIndex - 1, getAppProperty("MIDlet-Vendor"));
        aboutForm.append(new StringBuffer().append(buffer.toString()).append(getVersionInfo()).toString());
        aboutForm.setCommandListener(this);
        aboutForm.addCommand(UiConstants.backCommand);
        pushDisplayable(display.getCurrent());
        display.setCurrent(aboutForm);
    }

    private void showExitForm(Displayable parentDisplayable) {
        Form exitForm = new Form("关闭程序");
        exitForm.setCommandListener(this);
        exitForm.addCommand(UiConstants.backCommand);
        exitForm.addCommand(UiConstants.okCommand);
        exitForm.append("您真的要退出程序吗？");
        pushDisplayable(parentDisplayable);
        display.setCurrent(exitForm);
    }
    
    public final void dismissSession(ChatSession session) {
        if (session.getSessionName() == null) {
            closeSession(session.key);
        } else {
            ChatProtocol.INSTANCE.sendCloseSessions(
                new String[] { session.getSessionName() });
            closeSession(session.key);
        }
    }

    private void sendChatMessage() {
        String message;
        if ((message = messageBox.getString()) == null || message.length() == 0) {
            showErrorForm("发送内容不能为空，请重新输入。", messageBox);
        } else {
            ChatSession targetSession = null;
            if (pendingTarget == null) {
                return;
            }
            if (pendingTarget.type == ListItem.TYPE_USER) {
                String userAddress = selectedContact.address;
                if ((targetSession = (ChatSession)sessions.get(userAddress)) == null) {
                    Vector participants = new Vector();
                    participants.addElement(userAddress);
                    targetSession = new ChatSession(null, participants);
                    addSession(userAddress, targetSession);
                }
            } else {
                targetSession = activeSession;
            }
            targetSession.sendMessage(new MessageItem(
                userProfile.address, message, (byte)1, new Date(), 0));
        }
    }

    public final void showComposeForm() {
        if (messageBox == null) {
            messageBox = new TextBox("写消息", "", 400, TextField.ANY);
            messageBox.setCommandListener(this);
            messageBox.addCommand(UiConstants.backCommand);
            messageBox.addCommand(sendCommand);
            messageBox.addCommand(phraseCommand);
        } else {
            messageBox.setString("");
        }
        pushDisplayable(display.getCurrent());
        display.setCurrent(messageBox);
    }

    private void clearForms() {
        subscribeForm = null;
        serviceIntroForm = null;
        nicknameField = null;
    }

    private void initCommands() {
        if (phraseCommand == null) {
            phraseCommand = new Command("常用短语", Command.OK, 1);
            sendCommand = new Command("发送", Command.OK, 1);
            saveCommand = new Command("保存", Command.OK, 1);
            skipCommand = new Command("跳过", Command.OK, 1);
            yesCommand = new Command("是", Command.OK, 1);
            noCommand = new Command("否", Command.BACK, 1);
            loadSettings();
        }
    }

    private StringItem createInfoItem(String label, String value) {
        return new StringItem(label, value);
    }

    public final void onUserIdAssigned(String serialId) {
        if (needsDelay) {
            try {
                Thread.sleep(30000L);
            } catch (InterruptedException ex) {
            }
        }
        serviceOpened = true;
        userProfile.account = serialId;
        showRegistrationForm();
    }

    public final void onRegistered() {
        if (needsDelay) {
            try {
                Thread.sleep(30000L);
            } catch (InterruptedException ex) {
            }
        }
        registered = true;
        ChatProtocol.INSTANCE.sendLogin();
    }

    public final void handleServerError(String errorCode) {
        if (!loggedIn) {
            exitOnError = true;
            showMessage("发生异常，请重新启动应用程序。"
                    + buildErrorText(errorCode), null, new Command[] { UiConstants.exitCommand });
            return;
        }

        int separatorIndex = errorCode.indexOf('\u0002');
        String code = errorCode;
        if (separatorIndex != -1) {
            code = errorCode.substring(0, separatorIndex);
        }

        switch (Integer.parseInt(code)) {
            case 900:
                loggedIn = false;
                ChatProtocol.INSTANCE.setPolling(false);
                showMessage("会话过期，请重新登录。", null,
                        new Command[] { UiConstants.confirmCommand });
                break;
            case 901:
                ChatProtocol.INSTANCE.setPolling(false);
                showMessage("此帐户已在其他客户端登录！", null,
                        new Command[] { UiConstants.confirmCommand });
                break;
            case 902: {
                ChatSession session = findSessionByName(errorCode.substring(separatorIndex + 1));
                if (session != null) {
                    session.expire();
                }
                break;
            }
            case 903:
                showErrorForm("该用户尚未开通Femoo", null);
                break;
            case 904:
                showErrorForm(errorCode.substring(separatorIndex + 1), null);
                removeCurrentRequest();
                break;
            default:
                if (++errorCount == 6) {
                    ChatProtocol.INSTANCE.setPolling(false);
                    exitOnError = true;
                    showMessage("发生异常，请重新启动应用程序。"
                            + buildErrorText(errorCode), null,
                            new Command[] { UiConstants.exitCommand });
                }
        }
    }
    
    public final void setStatus(String statusCode, String presence) {
        userProfile.statusCode = statusCode;
        userProfile.presence = presence;
        mainScreen.repaint();
    }

    public final void showLoginPrompt() {
        if (loginPromptForm == null) {
            Command continueCommand = new Command("登录", Command.OK, 1);
            loginPromptForm = new Form("提示");
            loginPromptForm.addCommand(continueCommand);
            loginPromptForm.setCommandListener(this);
            loginPromptForm.append("联系人列表操作技巧：数字键5，呼出未查看的新消息；数字键2，向上翻页；数字键8，向下翻页；数字键*，找到第一位排在最顶部的好友；数字键#，找到最后一位好友。");
        }
        if (displayStack != null) {
            displayStack.removeAllElements();
        }
        display.setCurrent(loginPromptForm);
    }

    private void showRegistrationForm() {
        Form registrationForm = new Form("注册资料");
        nicknameField = new TextField("昵称", userProfile.displayName, 15, TextField.ANY);
        genderChoice = new ChoiceGroup("性别", Choice.POPUP, new String[] { "保密", "女", "男" }, null);
        if (userProfile.getGender(false).equals("保密")) {
            genderChoice.setSelectedIndex(0, true);
        } else if (userProfile.getGender(false).equals("女")) {
            genderChoice.setSelectedIndex(1, true);
        } else if (userProfile.getGender(false).equals("男")) {
            genderChoice.setSelectedIndex(2, true);
        }
        birthdayField = new DateField("生日", DateField.DATE);
        birthdayField.setDate(userProfile.getBirthdate());
        registrationForm.append("您尚未登记您的个人资料，登记个人资料有助于您发展好友。\n");
        registrationForm.append("您的详细资料：\n");
        registrationForm.append(new StringItem("FemooID", userProfile.account));
        registrationForm.append(nicknameField);
        registrationForm.append(genderChoice);
        registrationForm.append(birthdayField);
        registrationForm.addCommand(saveCommand);
        registrationForm.addCommand(skipCommand);
        registrationForm.addCommand(UiConstants.exitCommand);
        registrationForm.setCommandListener(this);
        if (subscribed) {
            registrationForm.append("\n");
            registrationForm.append("您的服务已经开通了，如果需要退订该业务，请选择业务退订。");
            registrationForm.addCommand(new Command("业务退订", Command.OK, 1));
        }
        display.setCurrent(registrationForm);
    }

    public final void handleLoginResult(Vector loginInfo) {
        userProfile.setAddress(loginInfo.firstElement().toString());
        String.valueOf(loginInfo.elementAt(1));
        String.valueOf(loginInfo.elementAt(2));
        String.valueOf(loginInfo.elementAt(3));
        String.valueOf(loginInfo.elementAt(4));
        if (String.valueOf(loginInfo.elementAt(5)).equals("1")) {
            upgradeUrl = String.valueOf(loginInfo.elementAt(6));
            showUpgradePrompt();
        } else if (String.valueOf(loginInfo.elementAt(5)).equals("2")) {
            upgradeUrl = String.valueOf(loginInfo.elementAt(6));
            upgradeOptional = false;
            showUpgradePrompt();
        } else {
            Displayable currentDisplayable = display.getCurrent();
            if (currentDisplayable instanceof Form) {
                Form form = (Form)currentDisplayable;
                StringItem loginItem = (StringItem)form.get(0);
                loginItem.setText(Strings.progressMessages[3]);
            }
            flowStage = 9;
            userProfile.presence = "400";
            userProfile.statusCode = "300";
            statusIndex = 0;
            clearForms();
            ChatProtocol.INSTANCE.sendContactUpdate(userProfile);
        }
    }

    private void showUpgradePrompt() {
        Form upgradeForm = new Form("升级程序");
        upgradeForm.setCommandListener(this);
        upgradeForm.addCommand(UiConstants.okCommand);
        upgradeForm.addCommand(UiConstants.cancelCommand);
        if (upgradeOptional) {
            upgradeForm.append("Femoo有新版本了，要更新程序，请按“确定”；\n不更新也可以使用，请按“取消”，继续使用老版本。");
        } else {
            upgradeForm.append("Femoo推出新版本了，您必须更新程序，否则无法继续使用。");
        }
        display.setCurrent(upgradeForm);
    }

    public final void loadAccountData(Vector data) throws Exception {
        int friendIndex = 0;

        if (cancelling) {
            logout();
            cancelling = false;
            return;
        }

        Vector fields = StringSplitter.split(data.elementAt(0).toString(), '\u0002');
        parseProfile(fields);
        
        friendCount = Integer.parseInt(data.elementAt(1).toString().trim());
        friendList = new ItemList();
        blockedList = new ItemList();

        if (friendCount != 0) {
            Vector onlineItems = new Vector(10, 10);
            Vector offlineItems = new Vector(20, 20);

            for (friendIndex = 0; friendIndex < friendCount; ++friendIndex) {
                String friendData = data.elementAt(friendIndex + 2).toString();
                Vector friendFields = StringSplitter.split(friendData, '\u0002');
                UserInfo friend = parseContact(friendFields);

                if ((friend.statusBits & 2) == 2) {
                    continue;
                }

                friends.put(friend.address, friend);
                ListItem item = new ListItem(friend);

                if (friend.isSignedIn()) {
                    if (friend.isBlocked()) {
                        blockedList.insertAtTop(item);
                        blockedContacts.put(friend.address, friend);
                    }
                    onlineItems.addElement(item);
                } else {
                    if (friend.isBlocked()) {
                        blockedList.add(item);
                        blockedContacts.put(friend.address, friend);
                    }
                    offlineItems.addElement(item);
                }
            }

            friendList.addAll(onlineItems);
            friendList.addAll(offlineItems);
        }

        String blockedData = data.elementAt(friendCount + 2).toString();
        Vector blockedIds = StringSplitter.split(blockedData, '\u0002');
        if (blockedIds != null) {
            Enumeration blockedEnum = blockedIds.elements();
            while (blockedEnum.hasMoreElements()) {
                String blockedId = blockedEnum.nextElement().toString();
                if (!friends.containsKey(blockedId)) {
                    UserInfo stranger = new UserInfo(blockedId);
                    stranger.setBlocked(true);
                    blockedContacts.put(stranger.address, stranger);
                } else {
                    UserInfo existing = (UserInfo)friends.get(blockedId);
                    existing.setBlocked(true);
                    blockedContacts.put(blockedId, existing);
                }
            }
        }

        String pendingCountStr = data.elementAt(friendCount + 3).toString();
        int pendingCount = Integer.parseInt(pendingCountStr.trim());
        pendingFriendRequests = new Vector();
        confirmedRequests = new Vector();

        if (pendingCount != 0) {
            for (int i = 0; i < pendingCount; ++i) {
                Object requestData = data.elementAt(friendCount + 4 + i);
                handleFriendRequest(requestData);
            }
        }

        ensureStrangerList();
        if (displayStack != null) {
            displayStack.removeAllElements();
        }

        sessionList = new ItemList();
        loggedIn = true;
        ChatProtocol.INSTANCE.setPolling(true);

        if (mainMenu != null) {
            mainMenu.setSelectedIndex(0, true);
        }

        mainScreen.layoutScreen();

        if (pendingFriendRequests != null && pendingFriendRequests.size() > 0) {
            showAddFriendConfirm((Pair)pendingFriendRequests.firstElement(), mainScreen);
        } else {
            display.setCurrent(mainScreen);
        }

        needsDelay = false;
        loginPromptForm = null;
        System.gc();
        mainScreen.clearFlag(1);
        mainScreen.repaint();
    }

    private Displayable showAddFriendConfirm(Pair request, Displayable previous) {
        Form addConfirmForm = new Form("确认添加好友");
        addConfirmForm.setCommandListener(this);
        addConfirmForm.addCommand(UiConstants.cancelCommand);
        addConfirmForm.addCommand(UiConstants.okCommand);
        addConfirmForm.setItemStateListener(this);
        addConfirmForm.append(new StringBuffer().append(request.value).append("添加您为其好友").toString());
        addChoice = new ChoiceGroup("请选择", Choice.EXCLUSIVE, new String[] { "下次再说", "同意", "拒绝" }, null);
        addConfirmForm.append(addChoice);
        alsoAddChoice = new ChoiceGroup("", Choice.MULTIPLE, new String[] { "同时添加对方为好友" }, null);
        addConfirmForm.append(alsoAddChoice);
        alsoAddChoice.setSelectedIndex(0, true);
        addChoice.setSelectedIndex(1, true);
        pushDisplayable(previous);
        display.setCurrent(addConfirmForm);
        return addConfirmForm;
    }

    private void handleFriendRequest(Object requestData) {
        Pair request = new Pair(requestData.toString());
        if (confirmedRequests != null && confirmedRequests.contains(request)) {
            return;
        }
        if (friends.containsKey(request.key) || isBlocked(request.key)) {
            return;
        }
        // verify mode 1 accepts everyone, 3 rejects everyone, otherwise ask the user
        if (UserProfile.verifyMode == 1) {
            sendBlock(request.key, 'U', false);
        } else if (UserProfile.verifyMode == 3) {
            sendBlock(request.key, 'U', true);
        } else {
            if (!pendingFriendRequests.contains(request)) {
                pendingFriendRequests.addElement(request);
            }
        }
    }

    private void ensureStrangerList() {
        if (strangerList == null) {
            strangerList = new ItemList();
        }
    }

    private UserInfo parseContact(Vector data) {
        UserInfo contact = new UserInfo();
        try {
            contact.statusBits = Integer.parseInt(data.elementAt(17).toString().trim());
            if ((contact.statusBits & 256) == 256) {
                contact.aliasFlag = 1;
            }
            contact.setAddress(data.elementAt(0).toString());
            contact.displayName = data.elementAt(1).toString();
            if (contact.aliasFlag == 1) {
                contact.alias = contact.displayName;
            } else {
                contact.alias = "";
            }
            contact.mood = data.elementAt(2).toString();
            data.elementAt(3).toString();
            data.elementAt(4).toString();
            data.elementAt(5).toString();
            data.elementAt(6).toString();
            contact.setGender(data.elementAt(7).toString());
            contact.phone = String.valueOf(data.elementAt(8));
            contact.email = data.elementAt(9).toString();
            contact.province = data.elementAt(10).toString();
            contact.city = data.elementAt(11).toString();
            data.elementAt(12).toString();
            data.elementAt(13).toString();
            Integer.parseInt(data.elementAt(14).toString().trim());
            data.elementAt(15).toString();
            contact.birthday = data.elementAt(16).toString();
            data.elementAt(18).toString().equals("1");
            data.elementAt(19).toString();
            contact.code = data.elementAt(20).toString();
            data.elementAt(21).toString();
            Integer.parseInt(data.elementAt(22).toString().trim());
            contact.aliasFlag = Integer.parseInt(data.elementAt(23).toString().trim());
            contact.statusCode = data.elementAt(24).toString();
            contact.presence = data.elementAt(25).toString();
            contact.online = Byte.parseByte(data.elementAt(26).toString());
        } catch (Exception ignored) {
        }
        return contact;
    }

    private void parseProfile(Vector data) {
        try {
            userProfile.displayName = data.elementAt(0).toString();
            userProfile.mood = data.elementAt(1).toString();
            data.elementAt(2).toString();
            data.elementAt(3).toString();
            data.elementAt(4).toString();
            data.elementAt(5).toString();
            userProfile.setGender(data.elementAt(6).toString());
            userProfile.email = data.elementAt(8).toString();
            userProfile.province = data.elementAt(9).toString();
            userProfile.city = data.elementAt(10).toString();
            data.elementAt(11).toString();
            data.elementAt(12).toString();
            data.elementAt(13).toString();
            Integer.parseInt(data.elementAt(15).toString().trim());
            data.elementAt(16).toString().equals("1");
            UserProfile.verifyMode = Integer.parseInt(data.elementAt(19).toString());
        } catch (Exception ignored) {
        }
    }

    public final ChatSession getFirstPendingSession() {
        if (ChatSession.unreadSessions.isEmpty()) {
            return null;
        }
        return (ChatSession)ChatSession.unreadSessions.elementAt(0);
    }

    public final void showSessionMenu(ChatSession session) {
        activeSession = session;
        if (contactMenu == null) {
            String[] menuItems = new String[] { "打开", "关闭" };
            contactMenu = new List(session.getTitle(), 3, menuItems, null);
            contactMenu.addCommand(UiConstants.backCommand);
            contactMenu.addCommand(UiConstants.selectCommand);
            contactMenu.setCommandListener(this);
        } else {
            contactMenu.deleteAll();
            contactMenu.append("打开", null);
            contactMenu.append("关闭", null);
            contactMenu.setTitle(session.getTitle());
            contactMenu.setSelectedIndex(0, true);
        }
        pushDisplayable(mainScreen);
        display.setCurrent(contactMenu);
    }

    public final void showMainMenu() {
        if (mainMenu == null) {
            String[] menuItems = new String[] { "直接添加好友", "本人资料", "我的状态",
                    "选项", "业务退订", "帮助", "注销", "退出" };
            mainMenu = new List("主菜单", List.IMPLICIT, menuItems, null);
            mainMenu.setCommandListener(this);
            mainMenu.addCommand(UiConstants.backCommand);
            mainMenu.addCommand(UiConstants.selectCommand);
        }
        mainMenu.setSelectedIndex(0, true);
        pushDisplayable(mainScreen);
        display.setCurrent(mainMenu);
    }

    public final void showContactMenu(UserInfo contact) {
        selectedContact = contact;
        Vector menuItems = new Vector(5);

        if (contact.isOffline()) {
            menuItems.addElement("删除");
        } else {
            if (selectedContact.isBlocked()) {
                menuItems.addElement("解除黑名单");
                menuItems.addElement("查看资料");
                menuItems.addElement("手机状态");
            } else if (isStranger(contact.address)) {
                menuItems.addElement("加为好友");
                menuItems.addElement("查看资料");
                menuItems.addElement("手机状态");
            } else {
                menuItems.addElement("发送消息");
                menuItems.addElement("加入黑名单");
                menuItems.addElement("查看资料");
                menuItems.addElement("手机状态");
            }
            menuItems.addElement("删除");
        }

        String[] menuArray = new String[menuItems.size()];
        menuItems.copyInto(menuArray);
        pushDisplayable(mainScreen);

        if (contactMenu == null) {
            contactMenu = new List(contact.getDisplayName(), 3, menuArray, null);
            contactMenu.addCommand(UiConstants.backCommand);
            contactMenu.addCommand(UiConstants.selectCommand);
            contactMenu.setCommandListener(this);
        } else {
            contactMenu.deleteAll();
            for (int i = 0; i < menuArray.length; ++i) {
                contactMenu.append(menuArray[i], null);
            }
            contactMenu.setTitle(contact.getDisplayName());
            contactMenu.setSelectedIndex(0, true);
        }
        display.setCurrent(contactMenu);
    }

    public final void onMessages(String sender, Vector messages, Vector status) {
        if (messages.size() == 0) {
            return;
        }
        if (sender != null) {
            routeSessionMessages(sender, messages, status);
        } else {
            routeMessages(messages, status);
        }
        mainScreen.repaint();
    }

    private void routeMessages(Vector messages, Vector status) {
        String sender = messages.elementAt(0).toString();
        ChatSession session = (ChatSession)sessions.get(sender);
        if (session == null) {
            if (status == null || status.size() == 0) {
                return;
            }
            session = new ChatSession(null, messages);
            if (messages.size() == 1) {
                addSession(sender, session);
            }
            session.update(null, messages, status);
        } else {
            session.update(null, messages, status);
        }
    }

    private void routeSessionMessages(String sessionKey, Vector messages, Vector status) {
        ChatSession session = null;
        String sender = null;

        if (messages.size() == 1) {
            sender = messages.elementAt(0).toString();
            session = (ChatSession)sessions.get(sender);
        }
        if (session == null) {
            session = findSessionByName(sessionKey);
        }

        if (session == null) {
            if (status != null && status.size() != 0) {
                session = new ChatSession(sessionKey, messages);
                if (messages.size() == 1) {
                    addSession(sender, session);
                } else if (messages.size() > 1) {
                    addSession(sessionKey, session);
                }
                session.update(sessionKey, messages, status);
            }
        } else {
            session.update(sessionKey, messages, status);
        }
    }

    private ChatSession findSessionByName(String sessionName) {
        ChatSession session;
        if ((session = (ChatSession)sessions.get(sessionName)) == null) {
            Enumeration sessionElements = sessions.elements();
            while (sessionElements.hasMoreElements()) {
                session = (ChatSession)sessionElements.nextElement();
                if (sessionName.equals(session.getSessionName())) {
                    return session;
                }
            }
            return null;
        }
        return session;
    }

    public final void notifySession(ChatSession session) {
        if (notifyFlags[0]) {
            playTone(Strings.messageTone);
        }
        if (notifyFlags[1]) {
            display.vibrate(3000);
        }
        if (notifyFlags[2]) {
            display.flashBacklight(3000);
        }
        sessionList.moveItem(session.listItem, 0);
    }

    private void playTone(byte[] tone) {
        try {
            if (tonePlayer != null) {
                tonePlayer.close();
            }
            tonePlayer = Manager.createPlayer("device://tone");
            tonePlayer.realize();
            ToneControl control = (ToneControl)tonePlayer.getControl("ToneControl");
            VolumeControl volumeControl = (VolumeControl)tonePlayer.getControl("VolumeControl");
            volumeControl.setLevel(100);
            control.setSequence(tone);
            tonePlayer.start();
        } catch (Exception ignored) {
        }
    }

    public final String getDisplayName(String address) {
        UserInfo contact;
        if ((contact = (UserInfo)friends.get(address)) == null
                && (contact = (UserInfo)blockedContacts.get(address)) == null
                && (contact = (UserInfo)strangers.get(address)) == null) {
            if (address.equals(userProfile.address)) {
                return userProfile.displayName;
            }
            UserInfo stranger = new UserInfo(address);
            setPendingView(address, false);
            strangers.put(address, stranger);
            strangerList.insertAtTop(new ListItem(stranger));
            return address.substring(0, address.indexOf('@'));
        }
        return contact.getDisplayName();
    }

    public final void exitApp() {
        guid = null;
        ChatProtocol.INSTANCE.setPolling(false);
        resetState();
        loggedIn = false;
        if (!unsubscribing) {
            if (logoutPending) {
                notifyDestroyed();
            } else {
                showLoginPrompt();
            }
        } else {
            unsubscribing = false;
            if (display.getCurrent() instanceof Form) {
                Form form = (Form)display.getCurrent();
                form.deleteAll();
                form.setTitle("提示");
                form.append("退订成功。\n正在关闭程序...");
            }
            try {
                Thread.sleep(3366L);
            } catch (InterruptedException ex) {
            }
            notifyDestroyed();
        }
    }

    private void resetState() {
        sessionList = null;
        friendList = null;
        blockedList = null;
        selectedContact = null;
        activeSession = null;
        pendingTarget = null;
        displayStack = null;
        contactMenu = null;
        sessions.clear();
        friends.clear();
        blockedContacts.clear();
        strangers.clear();
        strangerList = null;
        pendingFriendRequests = null;
        pendingRequests = null;
        currentRequest = null;
        confirmedRequests = null;
        System.gc();
    }

    public final void renameSession(Object oldKey, Object newKey) {
        Object session = sessions.get(oldKey);
        sessions.put(newKey, session);
        sessions.remove(oldKey);
    }

    public final void logoutNow() {
        logout();
    }

    public final void updateFriends(Vector friendUpdates, Vector requestUpdates) {
        Object requestObj = null;
        String roster = null;

        if (friendUpdates != null) {
            Enumeration updateEnum = friendUpdates.elements();
            Vector updates = new Vector(friendUpdates.size());

            while (updateEnum.hasMoreElements()) {
                roster = updateEnum.nextElement().toString();
                Vector rosterFields = StringSplitter.split(roster, '\u0003');
                updates.addElement(parseFriendRecord(rosterFields));
            }

            refreshSessions(updates);
        }

        if (requestUpdates != null) {
            Enumeration reqEnum = requestUpdates.elements();
            while (reqEnum.hasMoreElements()) {
                requestObj = reqEnum.nextElement();
                handleFriendRequest(requestObj);
            }

            if (pendingFriendRequests.size() > 0 &&
                    !"确认添加好友".equals(display.getCurrent().getTitle())) {
                Pair request = (Pair)pendingFriendRequests.firstElement();
                showAddFriendConfirm(request, display.getCurrent());
            }
        }
    }

    private void refreshSessions(Vector updates) {
        Enumeration sessionEnum = sessions.elements();

        while (sessionEnum.hasMoreElements()) {
            ChatSession session = (ChatSession)sessionEnum.nextElement();
            if (session.containsAny(updates)) {
                session.refresh();
            }
        }
        mainScreen.repaint();
    }

    private void refreshSessionsFor(UserInfo user) {
        Enumeration sessionEnum = sessions.elements();

        while (sessionEnum.hasMoreElements()) {
            ChatSession session = (ChatSession)sessionEnum.nextElement();
            if (session.containsUser(user)) {
                session.refresh();
            }
        }
        mainScreen.repaint();
    }

    private UserInfo parseFriendRecord(Vector fields) {
        UserInfo user = (UserInfo)friends.get(fields.firstElement());
        boolean isNew = false;

        if (user == null) {
            isNew = true;
            user = (UserInfo)strangers.get(fields.firstElement());
            if (user == null) {
                user = new UserInfo(fields.firstElement().toString());
            }
        }

        boolean wasOnline = user.isSignedIn();
        user.displayName = String.valueOf(fields.elementAt(1));
        user.mood = String.valueOf(fields.elementAt(2));
        String email = String.valueOf(fields.elementAt(3));
        String gender = String.valueOf(fields.elementAt(4));
        String birthday = String.valueOf(fields.elementAt(5));
        user.statusBits = Integer.parseInt(String.valueOf(fields.elementAt(6)));
        user.statusCode = String.valueOf(fields.elementAt(7));
        user.presence = String.valueOf(fields.elementAt(8));
        user.code = isBlocked(user.address) ? "BD" : "AA";
        user.online = Byte.parseByte(fields.elementAt(10).toString());

        if (isNew) {
            user.alias = "";
            if (strangers.containsKey(user.address)) {
                removeStranger(user);
                if (user.listItem != null) {
                    friendList.insertAtTop(user.listItem);
                } else {
                    friendList.insertAtTop(new ListItem(user));
                }
            } else {
                friendList.insertAtTop(new ListItem(user));
            }
            friends.put(user.address, user);
            showErrorForm("成功添加好友：" + user.displayName, null);
            if (!hasPendingBlock(user.address)) {
                sendBlock(user.address, 'U', isBlocked(user.address));
            }
        }

        // move the entry to the top or bottom when the online state changed
        if (wasOnline != user.isSignedIn()) {
            if (wasOnline) {
                friendList.moveItem(user.listItem, friendList.size() - 1);
            } else {
                friendList.moveItem(user.listItem, 0);
            }
        }
        return user;
    }

    private boolean hasPendingBlock(String address) {
        Enumeration pendingEnum = pendingRequests.elements();

        while (pendingEnum.hasMoreElements()) {
            Buddy buddy = (Buddy)pendingEnum.nextElement();
            String name = buddy.request;
            if (name.startsWith("BC") && name.endsWith(new StringBuffer(address)
                    .append('\u0002').append("1").toString())) {
                return true;
            }
        }
        return false;
    }

    public final void handleSendFailure(Packet packet) {
        int cmd = packet.type;
        switch (cmd) {
            default:
                break;
            case 8:
                String address;
                ChatSession session;
                try {
                    address = null;
                    session = null;
                    byte[] payload = packet.getPayload();
                    String content = new String(payload, "UTF-8");
                    int firstSep = content.indexOf('\u0002');
                    int lastSep = content.lastIndexOf('\u0002');
                    String source = "";

                    if (lastSep - firstSep == 1) {
                        source = content.substring(lastSep + 1);
                    } else {
                        address = content.substring(firstSep + 1, lastSep);
                        if (lastSep != content.length() - 1) {
                            source = content.substring(lastSep + 1);
                        }
                    }

                    session = (ChatSession)sessions.get(source);
                    if (session == null) {
                        session = (ChatSession)sessions.get(address);
                    }
                    session.showError(content.substring(0, firstSep));
                } catch (Exception ignored) {
                }
        }

        if (loggedIn) {
            showErrorForm("发生异常，请稍候片刻再使用该程序。"
                    + buildErrorText(Integer.toHexString(cmd)), null);
        } else {
            exitOnError = true;
            showMessage("发生异常，请重新启动应用程序。"
                    + buildErrorText(Integer.toHexString(cmd)), null,
                    new Command[] { UiConstants.exitCommand });
        }
    }

    private void loadSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore(
                userProfile.phone, true);

            if (store.getNumRecords() == 0) {
                byte[] flags = serializeFlags(notifyFlags);
                store.addRecord(flags, 0, flags.length);

                byte[] phraseData = serializePhrases(phrases);
                store.addRecord(phraseData, 0, phraseData.length);
            } else {
                byte[] flagData = store.getRecord(1);
                parseNotifyFlags(flagData);

                byte[] phraseData = store.getRecord(2);
                parsePhrases(phraseData);
            }

            store.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    private void saveRecord(int recordId, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(
                userProfile.phone, false);

            if (store.getNumRecords() != 0) {
                store.setRecord(recordId, data, 0, data.length);
            }

            store.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    private void parseNotifyFlags(byte[] data) {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream dataStream = new DataInputStream(byteStream);

        try {
            for (int i = 0; i < notifyFlags.length; ++i) {
                notifyFlags[i] = dataStream.readBoolean();
            }
        } catch (IOException ignored) {
        }
    }

    private void parsePhrases(byte[] data) throws IOException {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream dataStream = new DataInputStream(byteStream);
        String phrasesStr = dataStream.readUTF();
        Vector phrasesVec = StringSplitter.split(phrasesStr, '\u0000');

        phrases = new String[phrasesVec.size()];
        phrasesVec.copyInto(phrases);
    }

    private byte[] serializePhrases(String[] data) {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < data.length; ++i) {
            buffer.append(data[i]).append('\u0000');
        }

        buffer.deleteCharAt(buffer.length() - 1);
        try {
            dataStream.writeUTF(buffer.toString());
        } catch (IOException ignored) {
        }
        return byteStream.toByteArray();
    }

    private byte[] serializeFlags(boolean[] flags) {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);

        for (int i = 0; i < flags.length; ++i) {
            try {
                dataStream.writeBoolean(flags[i]);
            } catch (IOException ignored) {
            }
        }
        return byteStream.toByteArray();
    }

    public final void onProfileReply(Vector updates) {
        UserInfo user = null;

        try {
            user = (UserInfo)friends.get(updates.firstElement());
            if (user == null) {
                user = (UserInfo)blockedContacts.get(updates.firstElement());
            }
            if (user == null) {
                user = (UserInfo)strangers.get(updates.firstElement());
                if (user == null) {
                    user = new UserInfo(updates.firstElement().toString());
                    strangers.put(user.address, user);
                    strangerList.insertAtTop(new ListItem(user));
                }
            }

            user.setGender(updates.elementAt(1).toString());
            user.birthday = updates.elementAt(2).toString();
            user.province = updates.elementAt(3).toString();
            user.city = updates.elementAt(4).toString();
            user.email = updates.elementAt(5).toString();
            user.phone = updates.elementAt(6).toString();
            user.displayName = updates.elementAt(7).toString();
            user.mood = updates.elementAt(8).toString();
            user.online = Byte.parseByte(updates.elementAt(9).toString());

            refreshSessionsFor(user);
            mainScreen.repaint();

            if (updates.firstElement().equals(pendingViewId)) {
                pendingViewId = null;
                showProfile(user, "查看资料");
            }
        } catch (Exception ex) {
            showErrorForm("查询好友资料失败。", null);
        }
    }

    private void showProfile(UserProfile profile, String title) {
        String location = null;

        if (!profile.province.equals("保密") && !profile.city.equals("保密")) {
            if (profile.province.endsWith("市")) {
                location = profile.province;
            } else {
                location = new StringBuffer().append(profile.province)
                              .append(profile.city).toString();
            }
        } else {
            location = "保密";
        }

        Form profileForm = new Form(title);
        profileForm.setCommandListener(this);
        profileForm.addCommand(UiConstants.backCommand);
        profileForm.addCommand(saveCommand);

        if (profile instanceof UserInfo) {
            UserInfo userInfo = (UserInfo)profile;
            profileForm.append(createFormItem("昵称：", profile.displayName, true, 0, 0));
            profileForm.append(createFormItem("屏显名称：", truncate(userInfo.alias, 15), false, 15, TextField.ANY));
            profileForm.append(createFormItem("心情短语：", profile.mood, true, 0, 0));
            profileForm.append(createFormItem("所在省市：", location, true, 0, 0));
            profileForm.append(createFormItem("生日：", profile.birthday.startsWith("000") ? "保密" : profile.birthday, true, 0, 0));
            profileForm.append(createFormItem("FemooID：", profile.address.substring(0, profile.address.indexOf('@')), true, 0, 0));
            profileForm.append(createFormItem("性别：", profile.getGender(true).equals("U") ? "保密" : (profile.getGender(true).equals("M") ? "男" : "女"), true, 0, 0));
            profileForm.append(createFormItem("手机号码：", profile.phone.trim().equals("") ? "保密" : profile.phone, true, 0, 0));
            profileForm.append(createFormItem("电子邮件：", profile.email, true, 0, 0));
        } else {
            profileForm.append(createFormItem("昵称：", truncate(profile.displayName, 50), false, 50, TextField.ANY));
            profileForm.append(createFormItem("心情短语：", truncate(profile.mood, 100), false, 100, TextField.ANY));

            genderChoice = new ChoiceGroup("性别", Choice.POPUP, new String[] { "保密", "女", "男" }, null);
            if (userProfile.getGender(false).equals("保密")) {
                genderChoice.setSelectedIndex(0, true);
            } else if (userProfile.getGender(false).equals("女")) {
                genderChoice.setSelectedIndex(1, true);
            } else if (userProfile.getGender(false).equals("男")) {
                genderChoice.setSelectedIndex(2, true);
            }
            birthdayField = new DateField("生日", DateField.DATE);
            birthdayField.setDate(userProfile.getBirthdate());
            profileForm.append(birthdayField);
            profileForm.append(genderChoice);
            profileForm.append(createFormItem("电子邮件：", truncate(profile.email, 50), false, 50, TextField.EMAILADDR));
            profileForm.append(createFormItem("手机号码：", profile.phone.trim().equals("") ? "保密" : profile.phone, true, 0, 0));
            profileForm.append(createFormItem("FemooID：", profile.address.substring(0, profile.address.indexOf('@')), true, 0, 0));
            profileForm.append(createFormItem("所在省市：", location, true, 0, 0));
        }

        pushDisplayable(display.getCurrent());
        display.setCurrent(profileForm);
    }

    private String truncate(String str, int maxLength) {
        if (str == null || str.trim().length() == 0) {
            return "";
        }
        int length = str.length();
        return str.substring(0, length > maxLength ? maxLength : length);
    }

    private Item createFormItem(String label, String value, boolean readOnly, 
                               int maxLength, int constraint) {
        Item item = null;
        if (readOnly) {
            item = new StringItem(label, value);
        } else {
            item = new TextField(label, value, maxLength, constraint);
        }
        item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        return item;
    }

    public final String pollRequestStatus() {
        if (currentRequest == null || currentRequest.requestId == 0) {
            return "";
        }
        // give up on the current request after three polls
        if (--retryCount < 0) {
            String requestName = currentRequest.request;
            if (requestName.startsWith("GMI")) {
                int colonIndex = requestName.indexOf('\u0002');
                showPhoneStatus(requestName.substring(colonIndex + 1), "10");
            }
            removeCurrentRequest();
            retryCount = 3;
            return "";
        }
        int pollIndex = currentRequest.requestId;
        return new StringBuffer().append('\u0002').append(String.valueOf(pollIndex)).toString();
    }

    public final synchronized void handleRequestResult(int requestId) {
        Vector requestParts = null;

        String requestPrefix = currentRequest.request;
        requestParts = StringSplitter.split(requestPrefix, '\u0002');
        retryCount = 3;

        switch (requestId) {
        case -2:
            if (requestPrefix.startsWith("AC")) {
                if (-1 == requestPrefix.indexOf('M')) {
                    String femooResult = new StringBuffer().append("您已经添加了FemooID为")
                            .append(requestParts.lastElement()).append("的好友").toString();
                    showErrorForm(femooResult, null);
                } else {
                    String phoneResult = new StringBuffer().append("您已经添加了手机号为")
                            .append(requestParts.lastElement()).append("的好友").toString();
                    showErrorForm(phoneResult, null);
                }
            }
            removeCurrentRequest();
            break;
        case -1:
            removeCurrentRequest();
            break;
        default:
            currentRequest.requestId = requestId;
            break;
        }
    }

    private void removeCurrentRequest() {
        currentRequest = null;
        pendingRequests.removeElementAt(0);

        if (!pendingRequests.isEmpty()) {
            currentRequest = (Buddy)pendingRequests.firstElement();
            ChatProtocol.INSTANCE.sendRequest(currentRequest.request);
        }
    }

    public final synchronized void handleRequestReply(Vector responseData) {
        int requestId = Integer.parseInt(String.valueOf(responseData.firstElement()));
        if (requestId == currentRequest.requestId) {
            try {
                currentRequest.resultCode = Integer.parseInt(String.valueOf(responseData.elementAt(1)));
                Vector detailFields = StringSplitter.split(responseData.elementAt(3).toString(), '\u0003');
                currentRequest.details = new String[detailFields.size()];

                for (int i = detailFields.size() - 1; i >= 0; --i) {
                    currentRequest.details[i] = detailFields.elementAt(i).toString();
                }
            } catch (Exception ignored) {
            }

            handleQueuedRequest(currentRequest);
            removeCurrentRequest();
        }
    }

    private void handleQueuedRequest(Buddy request) {
        String name = request.request;

        if (name.startsWith("AC")) {
            if (413 == request.resultCode) {
                showErrorForm("您的好友数目已经达到最大值，不能再添加了。", null);
                if (request.followUp / 10 == 1) {
                    return;
                }
            } else {
                ++friendCount;
            }

            Vector parts = StringSplitter.split(name, '\u0002');
            String address = parts.lastElement().toString();
            char type = parts.elementAt(1).toString().charAt(0);

            switch (request.followUp % 10) {
                case 0:
                    sendBlock(address, type, false);
                    break;
                case 1:
                    sendBlock(address, type, true);
            }
        } else if (name.startsWith("DC")) {
            --friendCount;
            UserInfo contact = (UserInfo)friends.remove(name.substring(name.indexOf('\u0002') + 1));
            if (contact != null) {
                friendList.remove(contact.listItem);
                if (isBlocked(contact.address)) {
                    blockedList.remove(contact.listItem);
                }
                if (friendList.size() == 0) {
                    mainScreen.leaveEmptyFriendList();
                }
            }
        } else if (name.startsWith("BC")) {
            Vector bcParts = StringSplitter.split(name, '\u0002');
            String address = bcParts.elementAt(2).toString();
            UserInfo contact = (UserInfo)friends.get(address);
            if (contact == null) {
                contact = (UserInfo)blockedContacts.get(address);
            }
            if (contact == null) {
                contact = new UserInfo(address);
            }

            if ("1".equals(bcParts.lastElement())) {
                contact.setBlocked(true);
                blockedContacts.put(contact.address, contact);
                if (contact.listItem != null) {
                    blockedList.insertAtTop(contact.listItem);
                }
            } else {
                contact.setBlocked(false);
                blockedContacts.remove(contact.address);
                if (contact.listItem != null) {
                    blockedList.remove(contact.listItem);
                }
            }
            refreshSessionsFor(contact);
        } else if (name.startsWith("GMI")) {
            Vector gmiParts = StringSplitter.split(name, '\u0002');
            showPhoneStatus(gmiParts.elementAt(1).toString(), request.details[0].toString());
        }
        mainScreen.repaint();
    }

    public final void itemStateChanged(Item item) {
        if (item == addChoice) {
            if (addChoice.isSelected(0)) {
                if (alsoAddChoice.size() != 0) {
                    alsoAddChoice.delete(0);
                }
            } else if (alsoAddChoice.size() == 0) {
                alsoAddChoice.append("同时添加对方为好友", null);
                alsoAddChoice.setSelectedIndex(0, true);
            }
        }
    }

    final Date makeDate(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DATE, day);
        return cal.getTime();
    }

    public final int calculateAge(Date birthDate) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(birthDate);
        int birthYear = cal.get(Calendar.YEAR);

        // Motorola date fields may report the birth year one century too late
        if (isMotoDevice && birthYear > 2005 && birthYear < 2098) {
            birthYear -= 100;
            birthDate.setTime(makeDate(birthYear, cal.get(Calendar.MONTH), cal.get(Calendar.DATE)).getTime());
        }

        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - birthYear;

        if (age < 2 || age > 99) {
            return age;
        }

        int monthDiff = today.get(Calendar.MONTH) - cal.get(Calendar.MONTH);
        int daysDiff = today.get(Calendar.DATE) - cal.get(Calendar.DATE);

        if (monthDiff < 0) {
            --age;
        } else if (monthDiff == 0) {
            if (daysDiff < 0) {
                --age;
            } else if (daysDiff == 0) {
                return age;
            }
        }
        return age;
    }

    final boolean isStranger(String address) {
        return strangers.containsKey(address);
    }

    public final void setVerifyMode(String mode) {
        UserProfile.verifyMode = Integer.parseInt(mode);
    }
}
