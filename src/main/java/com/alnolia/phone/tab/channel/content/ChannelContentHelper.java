/*
 * Builds a page's channel pop-up once. An ArrayAdapter holds one ChannelItem per ChannelType.TYPES
 * entry plus a trailing ranking entry, and is shown as a grid inside a focusable PopupWindow.
 * Making the page's channel_content_entry view visible and clickable is what opens the pop-up. The
 * owner supplies the item-click handling and calls dismiss after a choice.
 */
package com.alnolia.phone.tab.channel.content;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alnolia.phone.data.ChannelType;
import com.alnolia.phone.tab.channel.ChannelItem;
import com.xiangchao.kankan.R;

/**
 * The channel pop-up of a page: its channel_content_entry view opens a grid of the channels and
 * the ranking, in which the page's own entry stands out.
 */
public class ChannelContentHelper {

    private final PopupWindow popup;
    private final GridView grid;

    public ChannelContentHelper(Activity activity, View root, final String title) {
        ArrayAdapter<ChannelItem> adapter = new ArrayAdapter<ChannelItem>(activity, R.layout.channel_content_item) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                // Matching is by title, so the page must pass the same display name that
                // ChannelType.getName gives; selection is set on recycled views too, clearing
                // stale highlights.
                view.setSelected(getItem(position).title.equals(title));
                return view;
            }
        };
        for (String type : ChannelType.TYPES) {
            adapter.add(new ChannelItem(ChannelItem.TYPE_CHANNEL, type, ChannelType.getName(type)));
        }
        adapter.add(new ChannelItem(ChannelItem.TYPE_RANKING, null, "排行榜"));
        grid = (GridView) View.inflate(activity, R.layout.channel_content_popup, null);
        grid.setAdapter(adapter);
        popup = new PopupWindow(grid, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // root must hold a channel_content_entry view, or findViewById returns null and the next
        // line throws.
        final View entry = root.findViewById(R.id.channel_content_entry);
        entry.setVisibility(View.VISIBLE);
        entry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.showAsDropDown(entry);
            }
        });
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        grid.setOnItemClickListener(listener);
    }

    public void dismiss() {
        popup.dismiss();
    }
}
