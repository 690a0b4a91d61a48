/*
 * Lists the trips stored in the local database as an expandable list, with one group per trip and
 * that trip's details as its children. onCreate adds the navigation bar and takes a cursor from
 * getAllTrips. setGroupParents then copies every row into two parallel lists: a header string per
 * group and a six-string detail list per trip. The cursor and database are closed once copying
 * ends, so MyExpandableAdapter works only from the copied lists.
 */
package com.alnorio.cabs9211.Views;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;

import com.alnorio.cabs9211.DataBase.Database9211;
import com.alnorio.cabs9211.R;
import com.alnorio.cabs9211.Utils.Constants;
import com.alnorio.cabs9211.Utils.NavigationBar;

import java.util.ArrayList;

public class PreviousTrips extends AppCompatActivity {

    /**
     * Set in onCreate before setGroupParents reads it, and closed right after.
     */
    Cursor cursor = null;
    private ArrayList<String> parentItems = new ArrayList<>();
    /**
     * Each element is an ArrayList<String> for one trip, at the same index as that trip's header
     * in parentItems.
     */
    private ArrayList<Object> childItems = new ArrayList<>();
    Database9211 database9211;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_previous_trip);

        NavigationBar navigationBar = new NavigationBar();
        navigationBar.addNavigationBar(PreviousTrips.this);

        database9211 = new Database9211(PreviousTrips.this);
        cursor = database9211.getAllTrips();

        final ExpandableListView expandableList = (ExpandableListView) findViewById(R.id.explist);
        expandableList.setDividerHeight(2);
        expandableList.setGroupIndicator(null);
        expandableList.setClickable(true);

        setGroupParents();
        // The rows now live in the two lists, so the adapter needs neither the cursor nor the
        // database.
        cursor.close();
        database9211.close();

        MyExpandableAdapter mAdapter = new MyExpandableAdapter(parentItems, childItems);

        // The adapter receives the layout inflater and this activity for building its rows.
        mAdapter.setInflater((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE), this);

        expandableList.setAdapter(mAdapter);

        expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {

                // Returning false leaves the click unhandled, so a child tap gets only the list's
                // default behaviour.
                return false;
            }
        });
    }

    /**
     * Walks the cursor from its first row to its last. Column 14 becomes the group header, column
     * 2 is mapped from a status code to a display message, and columns 3, 7, 10, 5 and 4 follow as
     * raw strings. On an empty cursor the first getString throws, and the catch leaves both lists
     * empty.
     */
    public void setGroupParents() {
        try {
            cursor.moveToFirst();
            if (cursor != null) {
                //Update the parent list
                do {
                    parentItems.add(cursor.getString(14));

                    ArrayList<String> child = new ArrayList<>();

                    String tripStatus = "";

                    // A status matching none of the six codes leaves tripStatus as "", so that
                    // trip's first child line is blank.
                    if(cursor.getString(2).equals(Constants.rideAccept))
                    {
                        tripStatus = Constants.rideAcceptMessage;
                    }else if(cursor.getString(2).equals(Constants.rideStart))
                    {
                        tripStatus = Constants.rideStartMessage;
                    }else if(cursor.getString(2).equals(Constants.rideEnd))
                    {
                        tripStatus = Constants.rideEndMessage;
                    }else if(cursor.getString(2).equals(Constants.rideReject))
                    {
                        tripStatus = Constants.rideRejectMessage;
                    }else if(cursor.getString(2).equals(Constants.rideCancelled))
                    {
                        tripStatus = Constants.rideCancelledMessage;
                    }else if(cursor.getString(2).equals(Constants.rideUnavailable))
                    {
                        tripStatus = Constants.rideUnavailableMessage;
                    }

                    // This order sets the child row order the adapter receives: the status message
                    // first, then the five raw columns.
                    child.add(tripStatus);
                    child.add(cursor.getString(3));
                    child.add(cursor.getString(7));
                    child.add(cursor.getString(10));
                    child.add(cursor.getString(5));
                    child.add(cursor.getString(4));
                    childItems.add(child);

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        }
    }
}
