/*
 * Contract a push handler supplies for duplicate checks, saving and per-sender cleanup.
 */
package com.evmelin.android.edu.tjnkyy.push;

import java.util.HashMap;

public interface IMessage {
    boolean existMessage(final String id);
    void saveMessage(HashMap<String, String>message);
    void cleanMessage(final String sender);
}
