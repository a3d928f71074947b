/*
 * Stand-in for the Tencent IM SDK's TIMManager (com.tencent.imsdk), which this build cannot use:
 * the SDK is a client of the vendor's cloud service, which can't be had here. This stand-in keeps
 * that cloud in the process: every identifier's conversations, for the life of the process. A
 * message sent to a peer lands in the peer's conversation with the sender, unread; the peer's
 * message listeners get it at once if the peer is the one logged in, else when the peer next
 * logs in (as the cloud hands over messages that came while offline). Login needs init first
 * and a user sig that the app's server issued for this identifier and app (base64 of a JSON with
 * TLS.identifier, TLS.sdkappid, TLS.time and TLS.expire, the validity in seconds), not yet run out;
 * when it runs out during the login, the user is taken offline and told onUserSigExpired.
 * Callbacks and listeners are called on the main thread.
 */
package com.tencent.imsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class TIMManager {

    private static final int ERR_NOT_INITIALIZED = 6013;
    private static final int ERR_INVALID_PARAMETERS = 6017;
    private static final int ERR_NOT_LOGGED_IN = 6014;
    private static final int ERR_USER_SIG_EXPIRED = 6206;
    private static final int ERR_INVALID_SIG = 70003;
    private static final TIMManager instance = new TIMManager();

    /** The cloud: identifier -> peer -> that identifier's conversation with the peer. */
    private final Map<String, Map<String, TIMConversation>> cloud = new HashMap<>();
    private final List<TIMMessageListener> messageListeners = new CopyOnWriteArrayList<>();
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private TIMSdkConfig sdkConfig;
    private TIMUserConfig userConfig = new TIMUserConfig();
    private String loginUser = "";
    private int session;

    private TIMManager() {
    }

    public static TIMManager getInstance() {
        return instance;
    }

    public synchronized void init(Context context, TIMSdkConfig config) {
        sdkConfig = config;
    }

    public synchronized void setUserConfig(TIMUserConfig config) {
        userConfig = config;
    }

    public void addMessageListener(TIMMessageListener listener) {
        messageListeners.add(listener);
    }

    public void removeMessageListener(TIMMessageListener listener) {
        messageListeners.remove(listener);
    }

    public synchronized String getLoginUser() {
        return loginUser;
    }

    public synchronized void login(String identifier, String userSig, final TIMCallBack callback) {
        if (sdkConfig == null) {
            fail(callback, ERR_NOT_INITIALIZED, "sdk not initialized");
            return;
        }
        if (identifier == null || identifier.isEmpty() || userSig == null || userSig.isEmpty()) {
            fail(callback, ERR_INVALID_PARAMETERS, "identifier or userSig is empty");
            return;
        }
        long end = sigEnd(identifier, userSig), now = System.currentTimeMillis() / 1000;
        if (end < 0) {
            fail(callback, ERR_INVALID_SIG, "userSig is not one for this identifier and app");
            return;
        }
        if (end <= now) {
            fail(callback, ERR_USER_SIG_EXPIRED, "userSig expired");
            return;
        }
        loginUser = identifier;
        final TIMUserConfig config = userConfig;
        final int current = ++session;
        mainThread.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (endSession(current) && config.userStatusListener != null) {
                    config.userStatusListener.onUserSigExpired();
                }
            }
        }, (end - now) * 1000);
        final List<TIMMessage> offline = new ArrayList<>();
        final List<TIMConversation> updated = new ArrayList<>();
        for (TIMConversation conversation : conversationsOf(identifier).values()) {
            for (TIMMessage m : conversation.messages) {
                if (!m.delivered) {
                    m.delivered = true;
                    offline.add(m);
                    if (!updated.contains(conversation)) {
                        updated.add(conversation);
                    }
                }
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (config.connectionListener != null) {
                    config.connectionListener.onConnected();
                }
                callback.onSuccess();
                if (config.refreshListener != null) {
                    config.refreshListener.onRefresh();
                    if (!updated.isEmpty()) {
                        config.refreshListener.onRefreshConversation(updated);
                    }
                }
            }
        });
        deliver(offline);
    }

    public synchronized void logout(final TIMCallBack callback) {
        loginUser = "";
        session++;
        post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        });
    }

    /** The logged-in user's conversation with the peer; null when no one is logged in. */
    public synchronized TIMConversation getConversation(TIMConversationType type, String peer) {
        if (loginUser.isEmpty()) {
            return null;
        }
        return conversation(loginUser, peer);
    }

    synchronized void send(TIMConversation from, final TIMMessage msg, final TIMValueCallBack<TIMMessage> callback) {
        if (!from.owner.equals(loginUser)) {
            msg.status = TIMMessageStatus.SendFail;
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(ERR_NOT_LOGGED_IN, "not logged in");
                }
            });
            return;
        }
        msg.sender = from.owner;
        msg.timestamp = System.currentTimeMillis() / 1000;
        msg.conversation = from;
        msg.status = TIMMessageStatus.SendSucc;
        from.messages.add(msg);

        TIMConversation to = conversation(from.peer, from.owner);
        TIMMessage received = msg.copyTo(to);
        to.messages.add(received);
        if (to.owner.equals(loginUser)) {
            received.delivered = true;
            deliver(Collections.singletonList(received));
        }
        post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(msg);
            }
        });
    }

    private void deliver(final List<TIMMessage> msgs) {
        if (msgs.isEmpty()) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                for (TIMMessageListener listener : messageListeners) {
                    if (listener.onNewMessages(msgs)) {
                        break;
                    }
                }
            }
        });
    }

    private synchronized boolean endSession(int which) {
        if (which != session || loginUser.isEmpty()) {
            return false;
        }
        loginUser = "";
        session++;
        return true;
    }

    /** When the sig runs out (seconds since the epoch); -1 when it is not one for this identifier and app. */
    private long sigEnd(String identifier, String userSig) {
        try {
            JSONObject sig = new JSONObject(new String(Base64.decode(userSig, Base64.DEFAULT), "UTF-8"));
            if (!identifier.equals(sig.getString("TLS.identifier"))
                    || !String.valueOf(sdkConfig.sdkAppId).equals(sig.getString("TLS.sdkappid"))) {
                return -1;
            }
            return sig.getLong("TLS.time") + sig.getLong("TLS.expire");
        } catch (Exception e) {
            return -1;
        }
    }

    private Map<String, TIMConversation> conversationsOf(String identifier) {
        Map<String, TIMConversation> conversations = cloud.get(identifier);
        if (conversations == null) {
            conversations = new HashMap<>();
            cloud.put(identifier, conversations);
        }
        return conversations;
    }

    private TIMConversation conversation(String owner, String peer) {
        Map<String, TIMConversation> conversations = conversationsOf(owner);
        TIMConversation conversation = conversations.get(peer);
        if (conversation == null) {
            conversation = new TIMConversation(owner, peer);
            conversations.put(peer, conversation);
        }
        return conversation;
    }

    private void fail(final TIMCallBack callback, final int code, final String desc) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onError(code, desc);
            }
        });
    }

    void post(Runnable r) {
        mainThread.post(r);
    }
}
