package app.detail;

import com.daltetro.forumslader.R;

/**
 * Attribute arrays that custom views read with obtainStyledAttributes.
 */
public class StyleableIds {
    // text, textColor and textSize, in that order
    public static final int[] myProgressBarAttrs = R.styleable.MyProgressBar;
}
