/*
 * Callback pair for a prompt whose outcome is either an update carrying a package name or a
 * cancellation.
 */
package com.cyvoria.kfc.util;

public interface UpdateClickListener {
    void onUpdate(String packageName);
    void onCancel();
}
