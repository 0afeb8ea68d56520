/*
 * Push message sink that links incoming push data to the app's message store, group records and
 * signed-in account, giving the push base the checks it uses through IMessage. Incoming messages
 * are tested for duplicates by id, saved with a flag telling whether the current user sent them,
 * and may be treated as dummy when their group's status for the current user holds a "Q". Account
 * name, token and nickname are read straight from the authentication singleton.
 */
package com.evmelin.android.edu.tjnkyy.push;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.evmelin.android.edu.tjnkyy.Config;
import com.evmelin.android.edu.tjnkyy.auth.Authentication;
import com.evmelin.android.edu.tjnkyy.data.Group;
import com.evmelin.android.edu.tjnkyy.data.Message;

import java.util.HashMap;

import net.fennono.android.utils.MagicContext;
import net.fennono.android.utils.MagicSQLite;

public class EduPush extends Push implements IMessage {

    public static final String APP_LOG_TAG = Config.APP_LOG_TAG;

    private MagicContext magicContext;
    private MagicSQLite magicSQLite;

    private Context context;
    private Authentication auth;
    private Message dataMessager;
    private Group dataGroup;

    /**
     * Message, Group and Authentication are shared singletons, so this object reads the same
     * stores as the rest of the app.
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

    public boolean existMessage(String id) {
        return this.dataMessager.isExist(id);
    }

    /**
     * A message with no "sender" key is checked as the empty sender, so isMyself decides the
     * own-message flag for it.
     */
    public void saveMessage(HashMap<String, String>message) {
        String sender = "";
        if(message.containsKey("sender")) {
            sender = message.get("sender");
        }
        this.dataMessager.save(message, this.isMyself(sender));
    }

    public void cleanMessage(String sender) {
    }

    /**
     * The group comes from the parsed "cateid" field and its status is looked up for the signed-in
     * name; e.g. status "Q" becomes "|Q|" and gives true, while an empty status gives false.
     */
    public boolean isDummyMessage(String message) {
        boolean isDummy = false;

        HashMap<String, String>content = dataMessager.parse(message);
        String groupId = content.get("cateid");
        String groupStatus = dataGroup.getStatus(auth.getName(), groupId);
        if (!TextUtils.isEmpty(groupStatus)) {
            groupStatus = "|" + groupStatus + "|";
            if (groupStatus.indexOf("Q") != -1) {
                isDummy = true;
            }
        }

        Log.d(APP_LOG_TAG, "[EduPush:isDummyMessage]" + groupId + ", " + groupStatus + ", " + isDummy);

        return isDummy;
    }

    public String getUsername() {
        return this.auth.getName();
    }

    public String getToken() {
        return this.auth.getToken();
    }

    public String getCurrentNickname() {
        return this.auth.getNickname();
    }


}
