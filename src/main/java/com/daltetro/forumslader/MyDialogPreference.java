/*
 * A DialogPreference with no added behaviour, built from layout attributes through its
 * constructor.
 */
package com.daltetro.forumslader;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

public class MyDialogPreference extends DialogPreference {
    public MyDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
