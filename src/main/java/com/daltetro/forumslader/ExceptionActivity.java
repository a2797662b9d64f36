/*
 * Shows the error text passed in the intent's error extra on an error-themed screen, after
 * installing a CrashHandler bound to this activity as the default handler for uncaught exceptions.
 */
package com.daltetro.forumslader;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import app.detail.CrashHandler;

public class ExceptionActivity extends Activity {
    TextView errorView;

    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_Error);
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        setContentView(R.layout.report_error);
        errorView = findViewById(R.id.errorView);
        errorView.setText(getIntent().getStringExtra("error"));
    }
}
