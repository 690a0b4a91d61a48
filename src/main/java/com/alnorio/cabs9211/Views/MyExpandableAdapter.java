/*
 * Backs an ExpandableListView with two parallel lists: entry i of parentItems titles group i, and
 * entry i of childItems holds that group's rows, so both lists must have the same length and
 * order. Views come from the inflater given to setInflater, which must be called before the list
 * draws. Group and child ids are plain positions.
 */
package com.alnorio.cabs9211.Views;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * One group per stored trip, titled by its date. Each group's entry in childItems is the
 * ArrayList of strings shown below it, one row each.
 */
public class MyExpandableAdapter extends BaseExpandableListAdapter {

    private ArrayList<String> parentItems;
    /**
     * Held as Object, so children() casts each entry, and one that isn't an ArrayList throws
     * ClassCastException when read.
     */
    private ArrayList<Object> childItems;
    private LayoutInflater inflater;

    public MyExpandableAdapter(ArrayList<String> parentItems, ArrayList<Object> childItems) {
        this.parentItems = parentItems;
        this.childItems = childItems;
    }

    public void setInflater(LayoutInflater inflater, Activity activity) {
        this.inflater = inflater;
    }

    @SuppressWarnings("unchecked")
    private ArrayList<String> children(int groupPosition) {
        return (ArrayList<String>) childItems.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return parentItems.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return children(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return parentItems.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // False because the ids are positions, which shift when the lists change.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Both platform layouts used here have a TextView root, which is why convertView is
            // cast directly; a reused view only gets new text.
            convertView = inflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
        }
        ((TextView) convertView).setText(parentItems.get(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView).setText(children(groupPosition).get(childPosition));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
