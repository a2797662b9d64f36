/*
 * Abstract AppCompatActivity subclass that declares no members of its own.
 */
package app.dialog;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {
}
