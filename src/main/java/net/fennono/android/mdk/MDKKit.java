/*
 * Declares one method, getNamespace, through which a kit reports its namespace string.
 */
package net.fennono.android.mdk;

public interface MDKKit {
    String getNamespace();
}
