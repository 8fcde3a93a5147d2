/*
 * Adds nothing to WdCheckBoxPreference and takes the same indent and WVGA flags; only its type
 * differs.
 */
package com.prinetor.ui.widget;

import android.content.Context;

/**
 * A device row under auto upload: checking it goes on to more settings (the share folder to
 * upload to), whose place its summary shows.
 */
public class WdCheckBoxMorePreference extends WdCheckBoxPreference {

    public WdCheckBoxMorePreference(Context context, boolean needIndent, boolean isWvga) {
        super(context, needIndent, isWvga);
    }
}
