/*
 * Feeds a list of Detail items into a ListView, one row per item showing the label and the
 * formatted value followed by its unit. The row background depends on Forumslader.colorScheme, on
 * whether the id is below 100, and on whether Forumslader.tracker is active. These globals are
 * read in getView, so rows pick up a change only when they are redrawn.
 */
package com.daltetro.forumslader;

import app.detail.Detail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class CounterEntryAdapter extends BaseAdapter {
    /**
     * Raw list whose elements must be Detail objects, since getView casts each one.
     */
    private ArrayList items;
    Context context;

    CounterEntryAdapter(ArrayList list, Context context1) {
        items = list;
        context = context1;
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
        // The position serves as the id, so ids shift when the list changes.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A recycled row is reused as it is; both labels and the background are overwritten below,
        // so no old state shows.
        if (view == null) {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.listviewlar2,null);
        }

        TextView t1 = view.findViewById(R.id.lbl1);
        TextView t2 = view.findViewById(R.id.lbl2);

        Detail detail = (Detail)items.get(i);
        t1.setText(detail.getLabel());
        t2.setText(detail.getFormattedValue() + detail.getUnit());
        // Any scheme other than 1 returns at the end of this branch, so the highlight below
        // applies only in scheme 1.
        if(Forumslader.colorScheme!=1) {
            if (detail.getId() < 100) {
                if (Forumslader.tracker.isActive()) {
                    view.setBackgroundColor(view.getResources().getColor(R.color.fl100_100_10)); //Beige
                } else {
                    view.setBackgroundColor(view.getResources().getColor(R.color.fl255_217_115_30)); //Orange
                }
            } else
                view.setBackgroundColor(view.getResources().getColor(R.color.fl100_60_0)); //Brown
            return view;
        } else {
            if (detail.getId() < 100) {
                if (Forumslader.tracker.isActive()) {
                    view.setBackgroundColor(view.getResources().getColor(R.color.fl180_180_180)); //Grey
                } else {
                    view.setBackgroundColor(view.getResources().getColor(R.color.fl255_8_43_116)); //Blue
                }
                } else
                view.setBackgroundColor(view.getResources().getColor(R.color.fl200_200_200)); //Light Grey
        }
        // Highlight entries 613/612 while their values differ from 502/503
        if(Forumslader.tracker.isActive()==true) {
            if(detail.getId()==613 || detail.getId()==612) {
                // Highlights the row when either pair differs: key 502 is compared with 613, and
                // 503 with 612.
                if(Forumslader.values.getLong(502) != Forumslader.values.getLong(613) ||
                        Forumslader.values.getLong(503) != Forumslader.values.getLong(612)) {
                    view.setBackgroundColor(view.getResources().getColor(R.color.fl255_8_43_116)); //Blue
                }
            }
        }
        return view;
    }
}
