package com.tordavan.android.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Flattens sections into one list: each section takes its item count plus one position, header
 * first. With sections of 2 and 3 items, the count is 7 and position 3 is section 1's header.
 */
public abstract class SectionedListAdapter<T> extends BaseAdapter {
	private final static int _TYPE_SECTION_HEADER = 0;

	/**
	 * LinkedHashMap keeps sections in insertion order, keyed 0, 1, 2 and so on.
	 */
	private Map<Integer, ArrayAdapter<T>> _sections = new LinkedHashMap<Integer, ArrayAdapter<T>>();
	private ArrayAdapter<Integer> _headers;
	private Context _context;
	private int _headerResource;

	public SectionedListAdapter(Context context, int headerResource) {
		_headers = new ArrayAdapter<Integer>(context, headerResource);
		_context = context;
		_headerResource = headerResource;
	}

	public void addSection(ArrayAdapter<T> adapter) {
		Integer section_num = _sections.size();
		_headers.add(section_num);
		_sections.put(section_num, adapter);
	}

	public Context getContext() {
		return _context;
	}

	public int getHeaderResource() {
		return _headerResource;
	}

	@Override
	public Object getItem(int position) {
		Object result = null;
		for (Integer section_num : _sections.keySet()) {
			Adapter adapter = _sections.get(section_num);
			int size = adapter.getCount() + 1;
			if (position == 0) {
				// A header position yields its section number as an Integer, not an item.
				result = section_num;
				break;
			} else if (position < size) {
				result = adapter.getItem(position - 1);
				break;
			}
			position -= size;
		}
		return result;
	}

	@Override
	public int getCount() {
		int result = 0;
		for (Adapter adapter : _sections.values()) {
			result += adapter.getCount() + 1;
		}

		return result;
	}

	@Override
	public int getViewTypeCount() {
		int result = 1; // There is always at least one view type--section headers
		for (Adapter adapter : _sections.values()) {
			result += adapter.getViewTypeCount();
		}
		return result;
	}

	@Override
	public int getItemViewType(int position) {
		// Stays -1 for a position past the end; getItem and getView return null there.
		int result = -1;
		int type = 1;
		for (Integer section_num : _sections.keySet()) {
			Adapter adapter = _sections.get(section_num);
			int size = adapter.getCount() + 1;
			if (position == 0) {
				result = _TYPE_SECTION_HEADER;
				break;
			} else if (position < size) {
				// Item types are offset past the header type and all earlier sections' types. With
				// sections of 1 and 2 types, headers are 0, section 0 is 1, and section 1 is 2 or
				// 3.
				result = type + adapter.getItemViewType(position - 1);
				break;
			}
			position -= size;
			type += adapter.getViewTypeCount();
		}

		return result;
	}

	/**
	 * By default, section headers are disabled and list items enabled.
	 */
	@Override
	public boolean isEnabled(int position) {
		return (getItemViewType(position) != _TYPE_SECTION_HEADER);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View result = null;
		int sectionNumber = 0;
		for (Integer section : _sections.keySet()) {
			Adapter adapter = _sections.get(section);
			int size = adapter.getCount() + 1;
			if (position == 0) {
				result = getSectionHeaderView(sectionNumber, convertView, parent);
				break;
			} else if (position < size) {
				result = adapter.getView(position - 1, convertView, parent);
				break;
			}
			position -= size;
			sectionNumber++;
		}

		return result;
	}

	@Override
	public long getItemId(int position) {
		// Ids are flat positions, so they shift whenever an earlier section changes size.
		return position;
	}

	/**
	 * Must be implemented to return a section header view that can be overridden with custom appearance
	 * for the specific section header item. Returned views are given type {@link #_TYPE_SECTION_HEADER}.
	 * 
	 * @param convertView      View that was previously constructed at this position, to be reused
	 * @param parent           Parent of the section header view
	 * @param sectionNumber    Number identifying the section we are constructing the header view for
	 * @return                 Section header at the specified section and position 
	 */
	protected abstract View getSectionHeaderView(int sectionNumber, View convertView, ViewGroup parent);
}
