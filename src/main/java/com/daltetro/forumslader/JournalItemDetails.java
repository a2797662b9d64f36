/*
 * Displays the details of one journal entry on a gray theme: dark when Forumslader.themeMode is 1,
 * light otherwise. Each of the sixteen text views is filled from the intent string extra whose key
 * matches its view id: textEvent, text00, text01a, text01b, then text02 to text13.
 */
package com.daltetro.forumslader;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class JournalItemDetails extends AppCompatActivity {
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Forumslader.themeMode != 1) {
            setTheme(R.style.Theme_Lightgray);
        } else {
            setTheme(R.style.Theme_Darkgray);
        }
        setContentView(R.layout.journal_item_details);
        // A missing extra gives null, which TextView shows as empty text, so absent fields appear
        // blank instead of failing.
        Intent intent = getIntent();
        ((TextView) findViewById(R.id.textEvent)).setText(intent.getStringExtra("textEvent"));
        ((TextView) findViewById(R.id.text00)).setText(intent.getStringExtra("text00"));
        ((TextView) findViewById(R.id.text01a)).setText(intent.getStringExtra("text01a"));
        ((TextView) findViewById(R.id.text01b)).setText(intent.getStringExtra("text01b"));
        ((TextView) findViewById(R.id.text02)).setText(intent.getStringExtra("text02"));
        ((TextView) findViewById(R.id.text03)).setText(intent.getStringExtra("text03"));
        ((TextView) findViewById(R.id.text04)).setText(intent.getStringExtra("text04"));
        ((TextView) findViewById(R.id.text05)).setText(intent.getStringExtra("text05"));
        ((TextView) findViewById(R.id.text06)).setText(intent.getStringExtra("text06"));
        ((TextView) findViewById(R.id.text07)).setText(intent.getStringExtra("text07"));
        ((TextView) findViewById(R.id.text08)).setText(intent.getStringExtra("text08"));
        ((TextView) findViewById(R.id.text09)).setText(intent.getStringExtra("text09"));
        ((TextView) findViewById(R.id.text10)).setText(intent.getStringExtra("text10"));
        ((TextView) findViewById(R.id.text11)).setText(intent.getStringExtra("text11"));
        ((TextView) findViewById(R.id.text12)).setText(intent.getStringExtra("text12"));
        ((TextView) findViewById(R.id.text13)).setText(intent.getStringExtra("text13"));
    }
}
