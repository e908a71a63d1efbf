/*
 * Shows string group titles, each of which expands into child rows read from a map keyed by that
 * title. Child position 0 of every group is a column-header row, so child counts are one larger
 * than the data list and data positions are shifted down by one. Each child entry is a map whose
 * "UnitNo" and "ProductCode" values fill the row.
 */
package com.daltarex.newspapertracking.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.daltarex.newspapertracking.R;

import java.util.HashMap;
import java.util.List;

public class ExpandableListAdapter extends BaseExpandableListAdapter {
	
	private Context context;
	private List<String> headerDataList; // header titles
	/**
	 * Every title in headerDataList needs a key here, because getChild and getChildrenCount look
	 * it up directly.
	 */
	private HashMap<String, List<HashMap<String, String>>> childDataList;// child data in format of header-key child-key-value pairs
	
	public ExpandableListAdapter(Context context, 
									List<String> headerDataList,
									HashMap<String, List<HashMap<String, String>>> childDataList) {
		this.context = context;
		this.headerDataList = headerDataList;
		this.childDataList = childDataList;
	}

	@Override
	public Object getChild(int groupPosition, int childPosititon) {
		
		// Position 0 is the header row and has no data behind it.
		if (childPosititon == 0) {

			return null;

		} else {

			// With 3 entries, getChildrenCount returns 4, and child position 2 reads list index 1.
			return this.childDataList.get(this.headerDataList.get(groupPosition)).get(childPosititon-1);
		}

	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		
		View childView;
	    LayoutInflater infalInflater = (LayoutInflater) this.context
	                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		
		// A new view is inflated on each call and convertView is ignored, so header and item
		// layouts are never mixed up.
		if (childPosition == 0) {
			
			childView = infalInflater.inflate(R.layout.distribution_child_list_header, null);
			
		} else {
		
		    childView = infalInflater.inflate(R.layout.distribution_child_list_item, null);
		    HashMap<String, String> child = (HashMap<String, String>) getChild(groupPosition, childPosition);
		    
			TextView unitNo = (TextView) childView.findViewById(R.id.unitNo);
	        unitNo.setText(child.get("UnitNo"));
			TextView productCode = (TextView) childView.findViewById(R.id.productCode);
	        productCode.setText(child.get("ProductCode"));
		}
        
        return childView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// The extra one is the header row at position 0.
		return this.childDataList.get(this.headerDataList.get(groupPosition)).size() + 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this.headerDataList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this.headerDataList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		
		String headerTitle = (String) getGroup(groupPosition);
		
	    // Group rows are reused, so the title and background are set again on every bind.
	    if (convertView == null) {
	        LayoutInflater infalInflater = (LayoutInflater) this.context
	                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        convertView = infalInflater.inflate(R.layout.distribution_header_list_item, null);
	    }
	 
	   
	        TextView listHeader = (TextView) convertView.findViewById(R.id.title);
	        // Forces bold text whatever the layout's own typeface is.
	        listHeader.setTypeface(null, Typeface.BOLD);
	        listHeader.setText(headerTitle);
	        
	        if (isExpanded) {
	        	convertView.setBackgroundResource(R.drawable.listview_header_bg_expanded);
	        } else {
	        	convertView.setBackgroundResource(R.drawable.listview_header_bg_normal);
	        }
	        
	    return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are plain positions, so they are not stable.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
