package app.dialog;

import androidx.appcompat.app.c_2;

/**
 * Declares no members. All behaviour comes from its superclass.
 */
public abstract class BaseActivity extends c_2 {
}
