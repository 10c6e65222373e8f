/*
 * Binds a list of string maps, one per offender, to the sightings row layout: four text fields and
 * a thumbnail per row. Each row view is also tagged with a record of twelve fields joined by
 * semicolons, which the item click handlers pass on as the rap sheet's predId. A key missing from
 * the map appears as the text "null" in that record, since string concatenation turns a null into
 * "null".
 */
package com.raltavia.predatorfree;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;

import java.util.ArrayList;
import java.util.HashMap;

public class LazyAdapterSightings extends BaseAdapter {
	private Activity activity;
	private ArrayList<HashMap<String, String>> data;
	private AQuery aq;

	public LazyAdapterSightings(Activity a, ArrayList<HashMap<String, String>> d) {
		activity = a;
		data = d;
		aq = new AQuery(a);
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		// A recycled row is reused and a new one is inflated only when none is offered. Every
		// field is set again below, so text left from a recycled row never shows.
		if (vi == null)
			vi = LayoutInflater.from(activity).inflate(R.layout.sightings_list_row, parent, false);
		HashMap<String, String> row = data.get(position);
		((TextView) vi.findViewById(R.id.title)).setText(row.get(SightingsActivity.KEY_TITLE));
		((TextView) vi.findViewById(R.id.artist)).setText(row.get(SightingsActivity.KEY_ARTIST));
		((TextView) vi.findViewById(R.id.duration)).setText(row.get(SightingsActivity.KEY_TURN));
		((TextView) vi.findViewById(R.id.otherInfo)).setText(row.get(SightingsActivity.KEY_OTHER_INFO));
		// AQuery loads the thumbnail in the background, keeping it in both its memory cache and
		// its file cache.
		aq.id(vi.findViewById(R.id.list_image)).image(row.get(SightingsActivity.KEY_THUMB_URL), true, true);
		// the record that the screens split on ";"
		vi.setTag(row.get(SightingsActivity.KEY_ID) + ";" + row.get(SightingsActivity.KEY_MYLAT) + ";"
				+ row.get(SightingsActivity.KEY_MYLON) + ";" + row.get(SightingsActivity.KEY_DISTANCE) + ";"
				+ row.get(SightingsActivity.KEY_NAME_SEARCHED) + ";" + row.get(SightingsActivity.KEY_ADDR_SEARCHED) + ";"
				+ row.get(SightingsActivity.KEY_ADDR_LAT) + ";" + row.get(SightingsActivity.KEY_ADDR_LON) + ";"
				+ row.get(SightingsActivity.KEY_THUMB_URL) + ";" + row.get(SightingsActivity.KEY_OTHER_INFO_FULL) + ";"
				+ row.get(SightingsActivity.KEY_DATE_REPORTED) + ";" + row.get(SightingsActivity.KEY_EMPTY_CHECK));
		return vi;
	}
}
