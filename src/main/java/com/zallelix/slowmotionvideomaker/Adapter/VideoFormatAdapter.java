package com.zallelix.slowmotionvideomaker.Adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * The speed spinner's adapter: one row for each label, such as "2x".
 */
public class VideoFormatAdapter extends ArrayAdapter<String> {

	public VideoFormatAdapter(Context context, ArrayList<String> items, int selectedItem) {
		super(context, android.R.layout.simple_spinner_item, items);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}
}
