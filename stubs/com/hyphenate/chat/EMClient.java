// Replacement for the chat SDK's EMClient: the chat client of this process (one logged-in user at a time) over EMServer.
// Callbacks and listeners run on the main thread.
package com.hyphenate.chat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.exceptions.HyphenateException;
import com.hyphenate.util.EMLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMClient {
    private static final EMClient instance = new EMClient();
    private volatile String user;
    private Context app;
    private EMOptions options = new EMOptions();
    private EMChatManager chat = new EMChatManager();
    private EMGroupManager groups = new EMGroupManager();
    private EMContactManager contacts = new EMContactManager();
    private EMCallManager calls = new EMCallManager();
    private final List<EMConnectionListener> connectionListeners = new CopyOnWriteArrayList<EMConnectionListener>();

    public static EMClient getInstance() {
        return instance;
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** a new Application (a new start of the app) starts with fresh chat data */
    public synchronized void init(Context context, EMOptions options) {
        Context a = context.getApplicationContext() == null ? context : context.getApplicationContext();
        if (app != null && app != a) {
            EMServer.reset();
            user = null;
            chat = new EMChatManager();
            groups = new EMGroupManager();
            contacts = new EMContactManager();
            calls = new EMCallManager();
            connectionListeners.clear();
        }
        app = a;
        this.options = options == null ? new EMOptions() : options;
    }

    public void login(String username, String password, final EMCallBack callback) {
        final List<EMMessage> kept;
        try {
            if (user != null) throw new HyphenateException(EMError.USER_ALREADY_LOGIN, "already logged in as " + user);
            kept = EMServer.login(username, password);
        } catch (final HyphenateException e) {
            post(new Runnable() {
                public void run() {
                    callback.onError(e.getErrorCode(), e.getMessage());
                }
            });
            return;
        }
        post(new Runnable() {
            public void run() {
                callback.onSuccess();
                for (EMConnectionListener l : connectionListeners) l.onConnected();
            }
        });
        chat.receive(kept);
    }

    void online(String username) {
        user = username;
    }

    void disconnected(String username, final int error) {
        if (!username.equals(user)) return;
        user = null;
        post(new Runnable() {
            public void run() {
                for (EMConnectionListener l : connectionListeners) l.onDisconnected(error);
            }
        });
    }

    /**
     * unbindToken is ignored here; the SDK uses it to unbind the device's push token on logout.
     */
    public void logout(boolean unbindToken, final EMCallBack callback) {
        user = null;
        groups.clear();
        post(new Runnable() {
            public void run() {
                if (callback != null) callback.onSuccess();
            }
        });
    }

    public boolean isLoggedInBefore() {
        return user != null;
    }

    public String getCurrentUser() {
        return user;
    }

    String requireUser() throws HyphenateException {
        String u = user;
        if (u == null) throw new HyphenateException(EMError.USER_NOT_LOGIN, "not logged in");
        return u;
    }

    public EMGroupManager groupManager() {
        return groups;
    }

    public EMChatManager chatManager() {
        return chat;
    }

    public EMContactManager contactManager() {
        return contacts;
    }

    public EMCallManager callManager() {
        return calls;
    }

    public EMOptions getOptions() {
        return options;
    }

    public void setDebugMode(boolean debugMode) {
        EMLog.debugMode = debugMode;
    }

    public void addConnectionListener(EMConnectionListener listener) {
        if (!connectionListeners.contains(listener)) connectionListeners.add(listener);
    }

    public boolean updateCurrentUserNick(String nickname) {
        String u = user;
        return u != null && EMServer.setNick(u, nickname);
    }
}
