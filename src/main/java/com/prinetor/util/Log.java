/*
 * Adds nothing to the library's Log; static calls made through this name reach the inherited
 * methods.
 */
package com.prinetor.util;

/**
 * The older screens' name for {@link com.selrovik.common.utils.Log}: the same static wrapper over
 * android.util.Log, gated by the same DEBUG switch.
 */
public class Log extends com.selrovik.common.utils.Log {

    private Log() {
    }
}
