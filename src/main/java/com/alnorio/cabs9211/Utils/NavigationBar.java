/*
 * Builds and controls a MaterialDrawer side menu for an Activity. The header shows a greeting with
 * the user name read from the "Preferences" SharedPreferences file. Clicking an item starts the
 * matching Activity, and Logout marks the user as logged out and returns to LoginActivity.
 * addNavigationBar must run first, because it is the only place that assigns the drawer used by
 * removeNavigationBar and openNavigationBar; calling either before it throws NullPointerException.
 */
package com.alnorio.cabs9211.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.alnorio.cabs9211.R;
import com.alnorio.cabs9211.Views.BookingActivity;
import com.alnorio.cabs9211.Views.LoginActivity;
import com.alnorio.cabs9211.Views.PreviousTrips;
import com.alnorio.cabs9211.Views.ProfileActivity;
import com.alnorio.cabs9211.Views.SosActivity;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.MiniDrawer;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;

public class NavigationBar {

    /**
     * The built drawer; null until addNavigationBar runs, and also used by the click listener to
     * close itself.
     */
    Drawer result;
    MiniDrawer miniResult = null;

    /**
     * context is cast to Activity for both builders and for finish(), so passing a non-Activity
     * Context throws ClassCastException.
     */
    public void addNavigationBar(final Context context){


        final SharedPreferences sharedPref = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPref.edit();

        // The name is first name plus a space plus last name; an empty last name leaves a trailing
        // space, and an empty first name falls back to the email, which may also be "".
        String userName = sharedPref.getString("firstNameStr", "");

        if (userName.equals("")) {
            userName = sharedPref.getString("emailIdStr", "");
        } else {

            userName = userName + " " + sharedPref.getString("lastNameStr", "");
        }

        // The greeting goes in the profile's name slot and the user name in its email slot, so the
        // header shows the user name on the line below the greeting.
        IProfile profile = new ProfileDrawerItem().withName("Welcome :").withEmail(userName);
        profile.withIcon(R.drawable.logo9211);

        // Create the AccountHeader
        AccountHeader headerResult = new AccountHeaderBuilder()
                .withActivity((Activity) context)
                .withHeaderBackground(R.color.colorPrimary)
                .addProfiles(
                        profile
                )
                .withAlternativeProfileHeaderSwitching(false)
                .withOnlyMainProfileImageVisible(true)
                .withCloseDrawerOnProfileListClick(true)
                .withTranslucentStatusBar(false)
                .withSelectionListEnabledForSingleProfile(false)
                .build();

        // Create the drawer
        PrimaryDrawerItem item1 = new PrimaryDrawerItem().withName("Home");
        SecondaryDrawerItem item2 = new SecondaryDrawerItem().withName("Previous Trips");
        SecondaryDrawerItem item3 = new SecondaryDrawerItem().withName("SOS");

        SecondaryDrawerItem item4 = new SecondaryDrawerItem().withName("Profile");
        SecondaryDrawerItem item7 = new SecondaryDrawerItem().withName("Logout");

        result = new DrawerBuilder()
                .withActivity((Activity) context)
                .withAccountHeader(headerResult)
                .withTranslucentStatusBar(false)
                .withActionBarDrawerToggle(false)
                .addDrawerItems(
                        item1,
                        new DividerDrawerItem(),
                        item2,
                        item3,
                        item4,
                        item7
                )
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {

                        Intent intent;

                        // Case numbers follow the addDrawerItems order starting at 1, so the
                        // divider is position 2 and falls to default, while Previous Trips, SOS,
                        // Profile and Logout are 3 to 6. Inserting or reordering items shifts
                        // these numbers.
                        switch (position) {

                            // Opens a new BookingActivity instance with no flags, stacked on the
                            // current screen.
                            case 1:
                                // Home
                                intent = new Intent(context, BookingActivity.class);
                                context.startActivity(intent);
                                result.closeDrawer();
                                break;

                            case 3:
                                intent = new Intent(context, PreviousTrips.class);
                                context.startActivity(intent);
                                result.closeDrawer();
                                break;

                            case 4:
                                intent = new Intent(context, SosActivity.class);
                                context.startActivity(intent);
                                result.closeDrawer();
                                break;

                            case 5:
                                intent = new Intent(context, ProfileActivity.class);
                                context.startActivity(intent);

                                result.closeDrawer();
                                break;

                            // Logout writes userStatus "false" through the editor created when the
                            // drawer was built; apply() saves asynchronously.
                            case 6:
                                editor.putString("userStatus", "false");
                                editor.apply();

                                intent = new Intent(context, LoginActivity.class);
                                // CLEAR_TOP removes activities above an existing LoginActivity in
                                // the task, and the "logout" extra tells it why it was opened.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("logout","true");
                                context.startActivity(intent);
                                ((Activity)context).finish();
                                // This branch does not close the drawer, because the current
                                // Activity is finished.
                                break;

                            default: break;

                        }
                        // Returning true tells MaterialDrawer the click was handled, so it does
                        // not close the drawer itself; that is why each branch calls closeDrawer.
                        return true;
                    }
                })
                .build();
    }

    public void removeNavigationBar(){
        // Clears the menu items only; the drawer and its header stay.
        result.removeAllItems();
    }

    public void openNavigationBar(){
        result.openDrawer();
    }
}
