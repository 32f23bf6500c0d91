/*
 * Supplies a ListView with one row view per RowItem, filling the title and desc text views of the
 * list_item layout. Row ids are the row positions.
 */
package com.renratra.ezydemo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/** Shows each RowItem of a screen's list as its title over its description. */
public class Act_GeneralBaseAdapter extends BaseAdapter {
	private final Context context;
	private final List<RowItem> rowItems;

	public Act_GeneralBaseAdapter(Context context, List<RowItem> rowItems) {
		this.context = context;
		this.rowItems = rowItems;
	}

	@Override
	public int getCount() {
		return rowItems.size();
	}

	@Override
	public Object getItem(int position) {
		return rowItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so a click listener's position and id agree.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row already holds both text views, so it is refilled rather than inflated
		// again.
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.list_item, parent, false);
		RowItem item = rowItems.get(position);
		((TextView) convertView.findViewById(R.id.title)).setText(item.getTitle());
		((TextView) convertView.findViewById(R.id.desc)).setText(item.getDesc());
		return convertView;
	}
}
