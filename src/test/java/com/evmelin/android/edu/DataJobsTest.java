package com.evmelin.android.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import com.evmelin.android.edu.data.Contact;
import com.evmelin.android.edu.data.Group;
import com.evmelin.android.edu.push.EduPush;
import java.util.HashMap;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Contacts, groups and local messages through the page bridge (ESMS3Edu), for a user typed in lower case. */
public class DataJobsTest extends AppTest {
    /**
     * The bridge of the main screen built in logon, shared by every call in a test.
     */
    private Education edu;

    @Before
    public void logon() throws Exception {
        // Built with the extra the splash passes, since logon needs the screen's bridge and not
        // the splash itself.
        edu = edu(Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("AUTH_STATUS_KEY", 11)).setup().get());
        // The reply's data object goes in as a JSON string, the form a page hands to the callback.
        edu.call("logoncallback", "ann", portalLogin("ann", "ann1").toString());
        // logoncallback refreshes contacts and groups from the portal on threads of their own
        assertTrue(waitFor(() -> edu.call("getcontacts").contains("TOM") && edu.call("getgroups").contains("g1")));
    }

    @Test
    public void contactsAndGroups() throws Exception {
        // The portal's stored contacts come back as a JSON array; the first one's mobile field is
        // checked.
        assertEquals("10001", new JSONArray(edu.call("getcontacts")).getJSONObject(0).getString("mobile"));
        assertEquals("Class 3A", new JSONObject(edu.call("getgroup", "g1")).getString("name"));

        // The group config is stored and returned exactly as given.
        edu.call("setgroupconfig", "g1", "Q|UP");
        assertEquals("Q|UP", edu.call("getgroupconfig", "g1"));

        // A created group is added to the list already held, making two.
        edu.call("creategroupcallback", "{\"_id\":\"g2\",\"groupname\":\"Chess\",\"creator\":\"ann\"}");
        assertEquals(2, new JSONArray(edu.call("getgroups")).length());
        // After the upgrade callback, the group it sent heads the list.
        edu.call("upgradegroupcallback", "[{\"_id\":\"g3\",\"groupname\":\"Art\"}]");
        assertEquals("Art", new JSONArray(edu.call("getgroups")).getJSONObject(0).getString("name"));
        // An empty update list leaves the user with no groups.
        edu.call("updategroupcallback", "[]");
        assertEquals("[]", edu.call("getgroups"));
        // The refresh runs off the calling thread, so the portal's g1 is only waited for.
        edu.call("updategroup");
        assertTrue(waitFor(() -> edu.call("getgroups").contains("g1")));
    }

    @Test
    public void groupRefreshKeepsOtherUsersGroupsAndContactsAreStored() throws Exception {
        Group groups = Group.getInstance(app);
        // Groups of another user, saved directly, are used to check that ann's refresh leaves them
        // in place.
        groups.save("tom", new JSONArray("[{\"_id\":\"g9\",\"groupname\":\"Chess\"}]"));
        edu.call("updategroupcallback", "[{\"_id\":\"g1\",\"groupname\":\"Class 3A\"}]");
        assertEquals(1, groups.get("tom").size());

        // Contacts are kept per owner; the one saved for ann is read back.
        Contact contacts = new Contact(app);
        contacts.save("ann", new JSONArray("[{\"id\":\"TOM\",\"name\":\"Tom\"}]"));
        assertEquals(1, contacts.queryAll("ann").size());
    }

    /**
     * Builds a push item for ann from TOM. The body's ctd sets the message's time and its content
     * repeats the msgid, so the asserts can tell the messages apart.
     */
    private void push(String mid, String type, String id, long ctd) {
        HashMap<String, String> item = new HashMap<>();
        item.put("owner", "ann");
        item.put("msgid", mid);
        item.put("sender", "TOM");
        item.put("operation", "");
        item.put("body", "{\"type\":\"" + type + "\",\"name\":\"n\",\"id\":\"" + id + "\",\"sender\":\"TOM\",\"ctd\":" + ctd + ",\"content\":\"" + mid + "\"}");
        new EduPush(app).saveMessage(item);
    }

    @Test
    public void localMessages() throws Exception {
        push("m1", "group", "g1", 1000);
        push("m2", "group", "g1", 2000);
        push("m3", "user", "TOM", 3000);

        // One entry per conversation (group g1 and user TOM), newest first, so m3 at ctd 3000
        // leads.
        JSONArray last = new JSONArray(edu.call("getlastmessages"));
        assertEquals(2, last.length());
        assertEquals("m3", new JSONObject(last.getString(0)).getString("content"));
        // Two conversations hold unread messages.
        JSONArray counts = new JSONArray(edu.call("getunreadmessagecount"));
        assertEquals(2, counts.length());
        assertEquals(2, new JSONArray(edu.call("getunreadmessages", "group", "g1")).length());
        // getmessages takes an offset and a count and lists newest first: offset 0 gives m2 (ctd
        // 2000), offset 1 gives m1.
        assertTrue(new JSONArray(edu.call("getmessages", "group", "g1", "0", "1")).getString(0).startsWith("m2|"));
        assertTrue(new JSONArray(edu.call("getmessages", "group", "g1", "1", "1")).getString(0).startsWith("m1|"));

        // With a conversation and a msgid, only that one message is marked read.
        edu.call("readmessage", "group", "g1", "m2");
        assertEquals(1, new JSONArray(edu.call("getunreadmessages", "group", "g1")).length());
        edu.call("readmessages", "group", "g1");
        // With just a msgid, the user message m3 is marked read; the counts then list no
        // conversation.
        edu.call("readmessage", "m3");
        assertEquals("[]", edu.call("getunreadmessagecount"));

        // The user's own sent message is added to the g1 conversation, making three.
        edu.call("sendmessagecallback", "m4", "g1", "{\"type\":\"group\",\"id\":\"g1\",\"ctd\":4000,\"content\":\"mine\"}");
        assertEquals(3, new JSONArray(edu.call("getmessages", "group", "g1", "0", "9")).length());
        // The same msgid with a leading tilde takes that message out again.
        edu.call("sendmessagecallback", "~m4", "g1", "");
        assertEquals(2, new JSONArray(edu.call("getmessages", "group", "g1", "0", "9")).length());
        edu.call("cleanmessages", "g1");
        assertEquals("[]", edu.call("getmessages", "group", "g1", "0", "9"));
    }
}
