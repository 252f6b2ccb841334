/*
 * Adapts a list of JSON objects to a list view. setRows replaces the objects, getView inflates the
 * given layout or reuses a recycled view, and the subclass's bind fills it in.
 */
package com.privano.gxy.task;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a list reply, each shown in one layout; bind fills a row's views.
 */
public abstract class JsonListAdapter extends BaseAdapter {
	/**
	 * Public so callers can read rows directly by adapter index, as a list with no header does.
	 */
	public final List<JSONObject> list = new ArrayList<JSONObject>();
	private final LayoutInflater inflater;
	private final int layout;

	public JsonListAdapter(Context context, int layout) {
		inflater = LayoutInflater.from(context);
		this.layout = layout;
	}

	/** Shows these rows in place of the old ones. */
	public void setRows(JSONArray rows) throws JSONException {
		// The old rows are dropped first. If an entry is not an object, the exception leaves only
		// the rows read before it, and no change is announced.
		list.clear();
		for (int i = 0; i < rows.length(); i++) {
			list.add(rows.getJSONObject(i));
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public JSONObject getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so an id does not stay with its row when the rows change.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view keeps its previous row's values, so bind must set every view it relies
		// on.
		View view = convertView != null ? convertView : inflater.inflate(layout, parent, false);
		bind(view, position, list.get(position));
		return view;
	}

	protected abstract void bind(View view, int position, JSONObject obj);
}
