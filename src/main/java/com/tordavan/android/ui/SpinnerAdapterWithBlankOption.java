package com.tordavan.android.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;

/**
 * Puts a blank row in front of a spinner's items, so nothing is chosen until the user picks one.
 * Position 0 is the blank row and position i is the wrapped adapter's item i - 1. With 3 wrapped
 * items, the count is 4 and getItem(0) is null.
 */
public class SpinnerAdapterWithBlankOption extends BaseAdapter {
	/**
	 * Tags the blank rows, so one is never handed to the wrapped adapter to be reused.
	 */
	private static final Object _BLANK_TAG = new Object();

	private SpinnerAdapter _adapter;
	private int _blankLayout;
	private LayoutInflater _inflater;

	public SpinnerAdapterWithBlankOption(SpinnerAdapter adapter, int blankLayout, Context context) {
		_adapter = adapter;
		_blankLayout = blankLayout;
		_inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return _adapter.getCount() + 1;
	}

	@Override
	public Object getItem(int position) {
		return (position == 0) ? null : _adapter.getItem(position - 1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View result;
		if (position == 0) {
			result = getBlankView(parent);
		} else {
			result = _adapter.getView(position - 1, getReusable(convertView), parent);
		}
		return result;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View result;
		if (position == 0) {
			result = getBlankView(parent);
		} else {
			result = _adapter.getDropDownView(position - 1, getReusable(convertView), parent);
		}
		return result;
	}

	private View getBlankView(ViewGroup parent) {
		View result = _inflater.inflate(_blankLayout, parent, false);
		result.setTag(_BLANK_TAG);
		return result;
	}

	private View getReusable(View convertView) {
		return ((convertView != null) && (convertView.getTag() == _BLANK_TAG)) ? null : convertView;
	}
}
