/*
 * Declares string constants naming custom permissions in a nested permission class, so that code
 * can refer to each name through a field instead of repeating the literal.
 */
package com.evmelin.android.edu;

public final class Manifest {
  public static final class permission {
    public static final String RECEIVER = "com.evmelin.android.edu.tjnkyy.permission.RECEIVER";
    public static final String MIPUSH_RECEIVE = "com.evmelin.android.edu.tjnkyy.permission.MIPUSH_RECEIVE";
    public static final String tjnkyy = "baidu.push.permission.WRITE_PUSHINFOPROVIDER.com.evmelin.android.edu.tjnkyy";
  }
}
