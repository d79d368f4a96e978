package com.cytazo.filmquiz;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * A list made of sections: each shows one header row (layout list_header), then its adapter's
 * rows. Header rows are not clickable. With sections of 2 and 3 rows, positions 0 and 3 are
 * headers, 1-2 the first section's rows and 4-6 the second's.
 */
public class SeparatedListAdapter extends BaseAdapter {

	private final ArrayAdapter<String> headers;
	private final ArrayList<Adapter> sections = new ArrayList<Adapter>();

	public SeparatedListAdapter(Context context) {
		headers = new ArrayAdapter<String>(context, R.layout.list_header);
	}

	public void addSection(String header, Adapter adapter) {
		headers.add(header);
		sections.add(adapter);
	}

	/**
	 * Returns {section, row}, where row -1 is the section's header.
	 */
	private int[] trova(int position) {
		for (int s = 0; s < sections.size(); s++) {
			int righe = sections.get(s).getCount();
			if (position <= righe) {
				return new int[] {s, position - 1};
			}
			position -= righe + 1;
		}
		return null;
	}

	@Override
	public int getCount() {
		int totale = 0;
		for (Adapter adapter : sections) {
			totale += adapter.getCount() + 1;
		}
		return totale;
	}

	@Override
	public Object getItem(int position) {
		int[] t = trova(position);
		return t[1] == -1 ? headers.getItem(t[0]) : sections.get(t[0]).getItem(t[1]);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Type 0 is the header; each section's own types follow, so rows of two sections never
	 * recycle each other's views.
	 */
	@Override
	public int getViewTypeCount() {
		int tipi = 1;
		for (Adapter adapter : sections) {
			tipi += adapter.getViewTypeCount();
		}
		return tipi;
	}

	@Override
	public int getItemViewType(int position) {
		int[] t = trova(position);
		if (t[1] == -1) {
			return 0;
		}
		int tipo = 1;
		for (int s = 0; s < t[0]; s++) {
			tipo += sections.get(s).getViewTypeCount();
		}
		return tipo + sections.get(t[0]).getItemViewType(t[1]);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return trova(position)[1] != -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int[] t = trova(position);
		if (t[1] == -1) {
			return headers.getView(t[0], convertView, parent);
		}
		return sections.get(t[0]).getView(t[1], convertView, parent);
	}
}
