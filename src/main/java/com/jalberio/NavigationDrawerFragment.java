/*
 * Shows the shared Menu's entries in an expandable drawer list, with top-level entries as groups
 * and their childs as children, and reports each chosen entry to the host activity. The host must
 * implement NavigationDrawerCallbacks, because onAttach casts it. It must also call setUp once the
 * view exists, since setUp fills the list, installs the adapter and drawer toggle, and selects the
 * first entry at once. A tap on a group that has childs only opens or closes it, and any other tap
 * selects an entry. Every selection closes the drawer before the callback runs.
 */
package com.jalberio;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalberio.guide.R;
import com.jalberio.model.Menu;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 * It lists the entries of the {@link Menu}, children under their parent.
 */
public class NavigationDrawerFragment extends Fragment {

	/**
	 * Callbacks interface that all activities using this fragment must implement.
	 */
	public static interface NavigationDrawerCallbacks {
		/**
		 * Called when an item in the navigation drawer is selected.
		 */
		void onNavigationDrawerItemSelected(Menu.MenuEntry menuEntry);
	}

	/**
	 * The host activity, cast in onAttach. Every selection is reported to it.
	 */
	private NavigationDrawerCallbacks mCallbacks;
	/**
	 * Created in setUp, so home-button handling in onOptionsItemSelected only works after setUp.
	 */
	private ActionBarDrawerToggle mDrawerToggle;
	private DrawerLayout mDrawerLayout;
	/**
	 * The inflated layout root is itself the ExpandableListView and is returned as the fragment's
	 * whole view.
	 */
	private ExpandableListView mDrawerListView;
	/**
	 * The fragment's container inside the DrawerLayout. closeDrawer needs it to know which drawer
	 * to close.
	 */
	private View mFragmentContainerView;
	/**
	 * The same list object the shared Menu holds. Group positions index straight into it.
	 */
	private ArrayList<Menu.MenuEntry> menuList;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException when the activity does not implement
		// NavigationDrawerCallbacks.
		mCallbacks = (NavigationDrawerCallbacks) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the drawer toggle takes the action bar's home button
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with attachToRoot false, because the fragment machinery attaches the returned
		// view. The adapter is set later, in setUp.
		mDrawerListView = (ExpandableListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
		mDrawerListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// An entry with a non-null childs list acts only as a folder, even when that list
				// is empty. Returning false lets ExpandableListView toggle it, and nothing is
				// selected.
				if(menuList.get(groupPosition).getChilds() != null) {
					return false;	// opens or closes the group
				}
				selectItem(menuList.get(groupPosition));
				return true;
			}
		});
		mDrawerListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// Child positions map one to one onto the parent's childs list, the same way the
				// adapter's getChild reads them.
				selectItem(menuList.get(groupPosition).getChilds().get(childPosition));
				return true;
			}
		});
		return mDrawerListView;
	}

	/**
	 * Users of this fragment must call this method to set up the navigation drawer interactions.
	 * It then makes the first selection.
	 *
	 * @param fragmentId   The android:id of this fragment in its activity's layout.
	 * @param drawerLayout The DrawerLayout containing this fragment's UI.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) throws JSONException {
		// Looked up in the activity's layout, so setUp must run after the activity has set its
		// content view.
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;

		if(Menu.getSharedInstance().getMenuList() == null) {
			// the app was restarted on this screen: take the last menu
			Menu.getSharedInstance().populate(null, getActivity());
		}
		// Read only after the possible populate above, so a restarted screen gets the restored
		// list.
		menuList = Menu.getSharedInstance().getMenuList();
		// The adapter reads menuList on every call, so it always reflects the list captured just
		// above.
		mDrawerListView.setAdapter(new MenuAdapter());

		ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout,
				R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		// Runs after setDrawerListener, so the icon starts out matching the drawer's current state
		// and follows later slides.
		mDrawerToggle.syncState();

		// Entry 0 becomes the opening screen, whether or not it has childs. The menu must not be
		// empty, because get(0) throws IndexOutOfBoundsException on an empty list.
		selectItem(menuList.get(0));
	}

	private void selectItem(Menu.MenuEntry menuEntry) {
		// The drawer closes first, so the host reacts while the drawer is already shutting.
		mDrawerLayout.closeDrawer(mFragmentContainerView);
		mCallbacks.onNavigationDrawerItemSelected(menuEntry);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle takes the home-button press to open or close the drawer. Any other item falls
		// through to the default handling.
		return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	private View entryView(Menu.MenuEntry menuEntry, View view, ViewGroup parent) {
		// A recycled row is reused when one is given. Groups and children share one layout, so a
		// row of either kind can be rebound as the other.
		if(view == null) {
			view = LayoutInflater.from(getActivity()).inflate(R.layout.drawer_item, parent, false);
		}
		((TextView) view.findViewById(R.id.name)).setText(menuEntry.getName());
		ImageView icon = (ImageView) view.findViewById(R.id.icon);
		// Visibility is set on every bind, because a recycled row may come from an entry that had
		// an icon.
		icon.setVisibility(menuEntry.getIcon() == null ? View.GONE : View.VISIBLE);
		if(menuEntry.getIcon() != null) {
			Picasso.with(getActivity()).load(menuEntry.getIcon()).into(icon);
		}
		return view;
	}

	private class MenuAdapter extends BaseExpandableListAdapter {
		@Override
		public int getGroupCount() {
			return menuList.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			ArrayList<Menu.MenuEntry> childs = menuList.get(groupPosition).getChilds();
			// A null childs list counts as zero children, so such a group never expands.
			return childs == null ? 0 : childs.size();
		}

		@Override
		public Menu.MenuEntry getGroup(int groupPosition) {
			return menuList.get(groupPosition);
		}

		@Override
		public Menu.MenuEntry getChild(int groupPosition, int childPosition) {
			// Assumes the group has childs. ExpandableListView asks only for positions below
			// getChildrenCount.
			return menuList.get(groupPosition).getChilds().get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Ids are plain positions: a child id repeats across groups, and ids shift whenever
			// the list changes. That is why hasStableIds returns false.
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			return entryView(getGroup(groupPosition), convertView, parent);
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			return entryView(getChild(groupPosition, childPosition), convertView, parent);
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Returning true keeps child rows enabled, so taps on them reach onChildClick.
			return true;
		}
	}
}
