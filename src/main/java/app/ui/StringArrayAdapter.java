/*
 * Lists UI modes from two parallel string-array resources: the names are shown in the rows and the
 * values are returned as items. Each row is a TextView whose start drawable has its level set to
 * the row position, so the icon can change with the mode.
 */
package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.daltetro.forumslader.R;

public class StringArrayAdapter extends BaseAdapter {
   private final LayoutInflater inflater;
   private final Resources resources;

   public StringArrayAdapter(Context context) {
      this.inflater = LayoutInflater.from(context);
      this.resources = context.getResources();
   }

   @Override
   public int getCount() {
      // The count comes from the names array, so ui_mode_values must be at least as long or
      // getItem goes out of bounds.
      return this.resources.getStringArray(R.array.ui_mode_names).length;
   }

   @Override
   public Object getItem(int position) {
      return this.resources.getStringArray(R.array.ui_mode_values)[position];
   }

   @Override
   public long getItemId(int position) {
      return (long)position;
   }

   @Override
   public View getView(int position, View view, ViewGroup parent) {
      if(view == null) {
         // A recycled row is reused, and a new one is inflated only when none is passed in.
         view = this.inflater.inflate(R.layout.item_ui_mode, parent, false);
      }

      TextView textView = (TextView)view;
      textView.setText(this.resources.getStringArray(R.array.ui_mode_names)[position]);
      // Index 0 of the relative drawables is the start drawable, so item_ui_mode must define one
      // for setLevel to work.
      Drawable icon = textView.getCompoundDrawablesRelative()[0];
      icon.setLevel(position);
      return view;
   }
}
