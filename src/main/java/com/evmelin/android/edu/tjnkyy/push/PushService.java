/*
 * Runs a sticky background service that turns push broadcasts into account binding, registration,
 * foreground-notification and message-delivery work. onCreate builds the EduPush, MagicContext and
 * Notifier. onStartCommand then registers PushReceiver once and loads the engines once.
 * PushReceiver acts on the first matching bundle key and moves slow calls onto new threads. For a
 * message, it parses an "id:app" string, reads or fetches a JSON payload, and checks the id
 * against an in-memory table and the database under one lock. It then saves the message and either
 * broadcasts it to a target package or posts a notification.
 */
package com.evmelin.android.edu.tjnkyy.push;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.evmelin.android.edu.tjnkyy.Config;
import com.evmelin.android.edu.tjnkyy.Notifier;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import net.fennono.android.utils.MagicContext;

import org.json.JSONException;
import org.json.JSONObject;

public class PushService extends Service {

  /**
   * Caps the in-memory id table. Once it holds 256 ids it is emptied, so older duplicates are then
   * caught only by the database check.
   */
  private static final int RULE_MAX_TABLE_SIZE = 256;
  /**
   * Static, so every instance of the service serialises its duplicate checks and table inserts on
   * the same lock.
   */
  private static final Object saveMsgLock = new Object();
  private boolean isEngineLoaded = false;

  private PushReceiver pushReceiver = null;
  /**
   * Only the keys matter; each value is an empty string. Reads and writes go through saveMsgLock.
   */
  private Hashtable<String, String> pushUIDTable = new Hashtable<String, String>();
  private Notifier notifier = null;
  private MagicContext magicContext;
  private EduPush push;
  private final String LOG_TAG = Config.APP_LOG_TAG;


  /**
   * Returns true when the id is in the memory table or already stored according to
   * push.existMessage. With put set and a new id, it records the id inside the lock, so the check
   * and insert are atomic and only one of two threads with the same id gets false. With put false
   * it only checks.
   */
  private boolean isDuplicatedMessage(String id, boolean put) {
    boolean dup = false;
    synchronized (saveMsgLock) {
      if (pushUIDTable.containsKey(id)) {
        Log.v(LOG_TAG, "Duplicated message id in mem!");
        dup = true;
      } else if (push.existMessage(id)) {
        Log.v(LOG_TAG, "Duplicated message id in db!");
        dup = true;
      } else if (put) {
        Log.v(LOG_TAG, "Unique message id:" + id);
        if (pushUIDTable.size() >= RULE_MAX_TABLE_SIZE)
          pushUIDTable.clear();
        pushUIDTable.put(id, "");
      }
    }
    return dup;
  }

  private void broadcast(String receiver, int index, String mid, String msg, String target,
          String entry) {

    // A null receiver means posting a local notification instead of sending an intent.
    if (receiver == null) {
      // The flag ends up true only when both the service and this message are reported as not
      // dummy. It is passed for two of the notifier's arguments.
      boolean isDummy = !push.isDummyService();
      if (isDummy) {
        isDummy = !push.isDummyMessage(msg);
      }
      notifier.notifyMessage(index, mid, msg, target, entry, isDummy, isDummy, true);

    } else {
      // The receiver string becomes the intent action, and setPackage limits delivery to the
      // target package. The bundle carries the body, target package, launcher entry and message
      // id.
      Intent i = new Intent(receiver);
      Bundle b = new Bundle();
      b.putString("STRING_MSG", msg);
      b.putString("STRING_PKG", target);
      b.putString("STRING_ENT", entry);
      b.putString("STRING_MID", mid);
      i.putExtras(b);
      i.setPackage(target);
      Log.d(LOG_TAG, "To broadcast " + receiver);
      this.getApplicationContext().sendBroadcast(i);

    }
  }

  /**
   * Handles each broadcast on the registered action. In foreground-service mode it first refreshes
   * the foreground notification with the nickname, the login name, or an empty string. It then
   * acts on only the first key found in the order UID, CHECK, REG, DEL, FORE, CLEAN, MAKEUP, MSG.
   * A broadcast without extras stops after the refresh.
   */
  public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String currentName = push.getCurrentUser();
      Log.d(LOG_TAG, "current name:" + currentName + ", fore=" + push.isForeService());

      if (push.isForeService()) {
        if (TextUtils.isEmpty(currentName)) {
          notifier.notifyFore("");
        } else {
          String name = push.getCurrentNickname();
          notifier.notifyFore(TextUtils.isEmpty(name) ? currentName : name);
        }
      }

      final Bundle b = intent.getExtras();
      if (b == null)
        return;
      final String engine = b.getString("STRING_ENGINE");
      if (b.containsKey("STRING_UID")) {

        Log.d(LOG_TAG, "[PushReceiver:UID]Bind response receiver");
        // Prefixes the engine tag, so engine "XG" with token "abc" gives the uid "XGabc". Binding
        // must precede registration, so both run in order on one thread off the main thread.
        final String uid = engine + b.getString("STRING_UID");
        new Thread() {
          @Override
          public void run() {
            push.bindEngine(engine, uid);
            push.registerPush(engine, uid);
          }
        }.start();

      } else if (b.containsKey("STRING_CHECK")) {
        Log.d(LOG_TAG, "[PushReceiver:CHECK]Check engines receiver");
        push.registerEngine(getApplicationContext());

      } else if (b.containsKey("STRING_REG")) {
        // A missing or empty name skips re-registration. Otherwise every engine in the map
        // re-registers its stored uid on its own thread.
        final String name = b.getString("STRING_REG", "");
        Log.d(LOG_TAG, "[PushReceiver:REG]Re-register receiver for " + name);
        if (!TextUtils.isEmpty(name)) {
          HashMap<String, String> map = push.getEngineMap();
          Iterator<String> iter = map.keySet().iterator();
          while (iter.hasNext()) {
            final String eng = iter.next();
            final String uid = map.get(eng);
            new Thread() {
              @Override
              public void run() {
                push.registerPush(eng, uid);
              }
            }.start();
          }
        }

      } else if (b.containsKey("STRING_DEL")) {
        String name = b.getString("STRING_DEL");
        if (name != null) {
          Log.d(LOG_TAG, "[PushReceiver:DEL]Remove account receiver");
          push.unregisterPush(name);
          if (push.isForeService())
            notifier.notifyFore(null);
        }

      } else if (b.containsKey("STRING_FORE")) {
        // Defaults to "ON" when the value is null; any other string switches foreground mode off.
        String fore = b.getString("STRING_FORE", "ON");
        notifier.enfore(fore.equals("ON"));
        Log.d(LOG_TAG, "[PushReceiver:FORE]change fore status : " + fore);

      } else if (b.containsKey("STRING_CLEAN")) {
        new Thread() {
          @Override
          public void run() {
            notifier.clear();
          }
        }.start();

      } else if (b.containsKey("STRING_MAKEUP")) {
        // Makeup runs only while a user is logged in.
        if (!TextUtils.isEmpty(currentName)) {
          new Thread() {
            @Override
            public void run() {
              push.makeup();
            }
          }.start();
        }

      } else if (b.containsKey("STRING_MSG")) {

        Log.d(LOG_TAG, "[PushReceiver:MSG]Message receiver");
        String msgid = b.getString("STRING_MSG");
        int index = 0;

        // Messages are dropped while no user is logged in.
        if (TextUtils.isEmpty(currentName)) {
          Log.d(LOG_TAG, "[PushReceiver:MSG]Current user not logged in, IGNORE!");
        } else {
          // The id must be "msgid:app". Splitting with limit -1 keeps an empty trailing part, so
          // "X:" still yields parts[1] as "".
          if (msgid.indexOf(":") != -1) {
            String toApp = "";
            String[] parts = msgid.split(":", -1);
            msgid = parts[0];
            try {
              // Parses at most the last eight characters, never starting before index 4. For
              // example, "ABCD12345678" gives 12345678, and "MSG000123" gives 123 from "00123".
              // Ids of four characters or fewer, or with non-digits there, throw, and index stays
              // 0.
              index = Integer.parseInt(msgid.substring(Math.max(4, msgid.length() - 8)), 10);
            } catch (Exception e) {
            }

            toApp = parts[1];
            boolean notify = false;
            // "*" accepts any app; otherwise the named package must be installed.
            if (toApp.equals("*")) {
              notify = true;
            } else {
              if (magicContext.isAppInstalled(toApp)) {
                notify = true;
              } else
                Log.d(LOG_TAG, "[PushReceiver:MSG]Not found toApp");
            }
            // Checks without recording, so a known id skips the thread and the payload fetch. The
            // id is recorded only later, once the content proves valid.
            if (isDuplicatedMessage(msgid, false))
              notify = false;
            if (notify) {
              final String messageId = msgid;
              final int messageIndex = index;
              new Thread() {
                @Override
                public void run() {

                  // An inline payload is preferred. An absent or empty one is fetched from the
                  // engine by message id.
                  String content =
                          b.containsKey("STRING_PAYLOAD") ? b
                                  .getString("STRING_PAYLOAD") : null;

                  if (TextUtils.isEmpty(content)) {
                    content = push.retrievePush(engine, messageId);
                  }
                  if (TextUtils.isEmpty(content)) {
                    Log.d(LOG_TAG, "[PushReceiver:MSG]content is empty");
                  } else {
                    try {
                      JSONObject js = new JSONObject(content);
                      // Every field starts as an empty string except owner and msgid, so the later
                      // equals calls on target, receiver and launcher never see null.
                      HashMap<String, String> message = new HashMap<String, String>();
                      message.put("owner", currentName);
                      message.put("msgid", messageId);
                      message.put("target", "");
                      message.put("title", "");
                      message.put("body", "");
                      message.put("receiver", "");
                      message.put("launcher", "");
                      message.put("sender", "");

                      // Only keys already in the map are overwritten, which is not a structural
                      // change, so putting while iterating is allowed. Non-null JSON values
                      // replace the defaults, including owner and msgid.
                      Iterator<String> keys = message.keySet().iterator();
                      while (keys.hasNext()) {
                        String key = keys.next();
                        if (!js.isNull(key)) {
                          message.put(key, js.getString(key));
                        }
                      }
                      // Both keys must exist in the JSON, even with null values. Otherwise the
                      // message is dropped without its id being recorded.
                      if (js.has("body")
                              && js.has("title")) {
                        // This second check records the id under the lock, so concurrent threads
                        // carrying the same id save and deliver it once.
                        if (!isDuplicatedMessage(messageId, true)) {
                          push.saveMessage(message);
                          /* detect msg from myself */
                          String sender =
                                  message.get("sender") == null ? "" : message
                                          .get("sender");
                          if (!TextUtils.isEmpty(sender) && push.isMyself(sender)) {
                            Log.d(LOG_TAG, "sender is myself");
                            // Clearing target sends a self-sent message into the dummy branch, so
                            // it is saved but not delivered.
                            message.put("target", "");
                          }
                          /* should broadcast msg to the target pkgName app */
                          if (!message.get("target").equals("")) {
                            if (!message.get("receiver").equals("")) {
                              broadcast(message.get("receiver"), messageIndex, messageId,
                                      message.get("body"),
                                      message.get("target"),
                                      message.get("launcher"));
                            }
                            if (!message.get("launcher").equals("")) {
                              // The launcher must be exactly "package:entry", such as
                              // "com.example.app:Main", to post a notification for that package
                              // and entry. Other shapes are skipped.
                              String[] entryinfo = message.get("launcher").split(":");
                              if (entryinfo.length == 2) {
                                broadcast(null, messageIndex, messageId,
                                        message.get("body"), entryinfo[0],
                                        entryinfo[1]);
                              }
                            }
                          } else {
                            Log.d(LOG_TAG, "[PushReceiver:MSG]not found target, dummy message");
                          }
                        }
                      }

                    } catch (JSONException e) {
                      Log.d(LOG_TAG, "[PushReceiver:MSG]parse message to json failed");
                      e.printStackTrace();
                    }
                  }
                }
              }.start();

            } else {
              Log.d(LOG_TAG, "[PushReceiver:MSG]the message is passed by");
            }
          } else {
            Log.d(LOG_TAG, "[PushReceiver:MSG]Illegal message format! " + msgid);
          }
        }
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    // onStartCommand runs on every start request, so the null check keeps the receiver registered
    // only once.
    if (pushReceiver == null) {
      pushReceiver = new PushReceiver();
      IntentFilter filter = new IntentFilter();
      filter.addAction("COM.EVMELIN.ANDROID.EDU.PUSHRECEIVER.TJNKYY");
      filter.setPriority(1000);
      Log.d(LOG_TAG, "Push Receiver is registered");
      // From API 33 the receiver is not exported. Earlier versions instead require senders to hold
      // the app's own ".permission.RECEIVER" permission.
      if (Build.VERSION.SDK_INT >= 33) {
        registerReceiver(pushReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
      } else {
        registerReceiver(pushReceiver, filter, getPackageName() + ".permission.RECEIVER", null);
      }
    }

    // Need to start notification manager and engine
    if (push.isForeService()) {
      notifier.notifyFore("");
    }
    // Engines are registered once per service instance; later starts skip this.
    if (!isEngineLoaded) {
      push.registerEngine(this.getApplicationContext());
      isEngineLoaded = true;
    }

    super.onStartCommand(intent, flags, startId);
    // Asks the system to recreate the service after it is killed.
    return START_STICKY;
  }

  @Override
  public void onCreate() {
    // Runs before onStartCommand, so push, magicContext and notifier exist before the receiver or
    // engine code uses them.
    Context context = this.getApplicationContext();
    push = new EduPush(context);
    magicContext = new MagicContext(context);
    magicContext.appStorage("PUSH",Context.MODE_PRIVATE|Context.MODE_MULTI_PROCESS);
    notifier = new Notifier(context,this);
    super.onCreate();
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Binding is refused; the service is only started.
    return null;
  }

  @Override
  public void onDestroy() {
    // Clears notifier state, then removes the receiver registered in onStartCommand.
    notifier.clearUp();
    unregisterReceiver(pushReceiver);
    super.onDestroy();
  }

}
