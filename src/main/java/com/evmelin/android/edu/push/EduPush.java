/*
 * Connects the generic push handling in Push to this app's message and group stores, answering the
 * IMessage callbacks. Incoming message data is stored through Message, and the category it returns
 * decides whether the group list is refetched or only refreshed. Checks for duplicate, silent and
 * dummy messages also go through Message and Group, keyed by the current user from Authentication.
 */
package com.evmelin.android.edu.push;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.evmelin.android.edu.Config;
import com.evmelin.android.edu.auth.Authentication;
import com.evmelin.android.edu.data.Group;
import com.evmelin.android.edu.data.Message;

import java.util.HashMap;

import net.fennono.android.utils.MagicContext;
import net.fennono.android.utils.MagicSQLite;

public class EduPush extends Push implements IMessage {
    public static final String APP_LOG_TAG = Config.APP_LOG_TAG;

    private Context context;

    private MagicContext magicContext;

    private MagicSQLite magicSQLite;

    private Authentication auth;

    private Message dataMessager;

    private Group dataGroup;


    /**
     * Authentication, Message and Group come from their getInstance factories rather than being
     * constructed here.
     */
    public EduPush(Context context) {
        super(context);
        this.context = context;
        this.magicContext = new MagicContext(context.getApplicationContext());
        this.magicContext.appStorage("PUSH", Context.MODE_MULTI_PROCESS);
        this.auth = Authentication.getInstance(context);
        this.dataMessager = Message.getInstance(context);
        this.dataGroup = Group.getInstance(context);
    }

    @Override
    public boolean existMessage(String msgid) {
        return this.dataMessager.isExist(msgid);
    }

    @Override
    public void saveMessage(HashMap<String, String> data) {
        // A missing sender becomes an empty string, which is what isMyself then receives.
        // Message.save stores the data and returns its category id.
        String fromUser = data.containsKey("sender") ? data.get("sender") : "";
        String categoryId = this.dataMessager.save(data, this.isMyself(fromUser));

        String myname = this.auth.getName();
        Log.d(EduPush.APP_LOG_TAG, "[EduPush:saveMessage] group is " + categoryId);
        // If the current user has no local group for this categoryId, the whole group list is
        // refreshed. Otherwise only an update notice is emitted.
        if (this.dataGroup.get(myname, categoryId) == null) {
            Log.d(EduPush.APP_LOG_TAG, "[EduPush:saveMessage] to update group");
            this.dataGroup.update(this.auth, this.appConfig);
        } else {
            this.dataGroup.emitUpdateInfo();
        }
    }

    @Override
    public void cleanMessage(String categoryId) {
    }

    @Override
    public boolean isSilentMessage(HashMap<String, String> data) {
        // A missing operation key yields null, which is passed on to isOperationMsg unchanged.
        String operation = data.get("operation");
        return this.dataMessager.isOperationMsg(operation);
    }

    @Override
    public boolean isDummyMessage(String payload) {
        HashMap<String, String> message = this.dataMessager.parse(payload);
        String categoryId = message.get("cateid");
        String groupStatus = this.dataGroup.getStatus(this.auth.getName(), categoryId);
        boolean isDummy = false;
        // An empty or null status means the message is not dummy. Otherwise it is dummy when the
        // status contains Q: for example, AQ becomes |AQ| and matches, while AB does not.
        if (!TextUtils.isEmpty(groupStatus)) {
            groupStatus = "|" + groupStatus + "|";
            isDummy = groupStatus.indexOf("Q") != -1;
        }
        Log.d(EduPush.APP_LOG_TAG, "[EduPush:isDummyMessage]" + categoryId + ", " + groupStatus + ", " + isDummy);
        return isDummy;
    }

    @Override
    public String getUsername() {
        // Username, token and nickname are read from Authentication on each call rather than
        // cached here, so they follow any change there.
        return this.auth.getName();
    }

    @Override
    public String getToken() { return this.auth.getToken(); }

    @Override
    public String getCurrentNickname() {
        return this.auth.getNickname();
    }

}
