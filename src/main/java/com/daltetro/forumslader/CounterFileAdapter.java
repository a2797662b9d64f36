/*
 * Feeds CounterFile entries, such as those BackupFileList builds, into a ListView with one title
 * per row. The row at Forumslader.selectedIndex gets a highlight colour. Other rows are coloured
 * by file type and by Forumslader.colorScheme.
 */
package com.daltetro.forumslader;

import app.detail.CounterFile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class CounterFileAdapter extends BaseAdapter {
    private ArrayList items;
    Context context;

    CounterFileAdapter(ArrayList list, Context context) {
        items = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id, matching selectedIndex, which is also a position.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.listviewlar,null);
        }

        TextView t1 = view.findViewById(R.id.lbl1);

        CounterFile cf = (CounterFile)items.get(i);
        t1.setText(cf.getTitle());
        // The selection check runs first and returns, so a selected row keeps its highlight
        // whatever its type.
        if(i==Forumslader.selectedIndex) {
            if(Forumslader.colorScheme!=1)
                view.setBackgroundColor(view.getResources().getColor(R.color.fl255_217_115_30)); //Orange
            else
                view.setBackgroundColor(view.getResources().getColor(R.color.fl255_8_43_116)); //dark blue
            return view;
        }

        if(Forumslader.colorScheme!=1) {
            // Type 2 gets one colour, and every other type shares the second colour.
            if (cf.getType() == 2)
                view.setBackgroundColor(view.getResources().getColor(R.color.fl100_100_10)); //Beige
            else
                view.setBackgroundColor(view.getResources().getColor(R.color.fl100_60_0)); //Brown
        } else {
            if (cf.getType() == 2)
                view.setBackgroundColor(view.getResources().getColor(R.color.fl180_180_180)); //grey
            else
                view.setBackgroundColor(view.getResources().getColor(R.color.fl200_200_200)); //light grey
        }

        return view;
    }
}
