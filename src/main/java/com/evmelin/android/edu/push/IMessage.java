/*
 * Declares the callbacks for checking, storing and clearing push messages by id and category.
 */
package com.evmelin.android.edu.push;

import java.util.HashMap;

public interface IMessage {

    public boolean existMessage(String message);

    public void saveMessage(HashMap<String, String> data);

    public void cleanMessage(String categoryId);
}
