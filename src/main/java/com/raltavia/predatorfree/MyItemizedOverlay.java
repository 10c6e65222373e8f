/*
 * Map marker layer that keeps its items in a list and serves them to the ItemizedOverlay base
 * through createItem and size. A tap on an item that has a title opens the rap sheet, passing that
 * title as the predId.
 */
package com.raltavia.predatorfree;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public class MyItemizedOverlay extends ItemizedOverlay<OverlayItem> {
	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	private Context mContext;

	public MyItemizedOverlay(Drawable defaultMarker, Context context) {
		super(boundCenterBottom(defaultMarker));
		mContext = context;
	}

	public void addOverlay(OverlayItem overlay) {
		mOverlays.add(overlay);
		// populate() makes the base read size() and createItem() again; without it, an added item
		// is never drawn or tapped.
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	// my own position has no title and opens nothing
	@Override
	protected boolean onTap(int index) {
		String predId = mOverlays.get(index).getTitle();
		if (predId == null)
			return false;
		Intent i = new Intent(mContext, RapSheetActivity.class);
		// Starting an activity from a Context that is not an Activity needs this flag.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("fromMainScreen", "y");
		i.putExtra("predId", predId);
		mContext.startActivity(i);
		return true;
	}
}
