/*
 * Builds and runs the app's side navigation drawer: a six-entry menu list plus a night-mode
 * switch, inside a DrawerLayout owned by the host activity. onAttach requires the activity to
 * implement NavigationDrawerCallbacks. The fragment reports selections, background colour changes
 * and night-mode changes back through that interface. The activity must call setUp after creation
 * to attach the DrawerLayout, hook up the ActionBarDrawerToggle and, on a first launch, open the
 * drawer automatically. Whether the user has opened the drawer before is stored in the default
 * shared preferences, and the selected position survives recreation through the instance-state
 * Bundle. Menu clicks open dialogs or activities, or write to global AppConfig fields.
 */
package sr.daiv.bits.nce.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import sr.daiv.AppConfig;
import sr.daiv.bits.nce.CollectionCenterActivity;
import sr.daiv.bits.nce.PracticeWrongActivity;
import sr.daiv.bits.nce.R;
import sr.daiv.bits.nce.views.AccentSettingDialog;
import sr.daiv.bits.nce.views.VolumeDialog;
import sr.daiv.view.colorpicker.ColorPickerDialog;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment {

	/**
	 * Remember the position of the selected item.
	 */
	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

	/**
	 * The drawer is shown on launch until the user manually expands it.
	 * This shared preference tracks this.
	 */
	private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

	/**
	 * A pointer to the current callbacks instance (the Activity).
	 */
	private NavigationDrawerCallbacks callbacks;

	/**
	 * Helper component that ties the action bar to the navigation drawer.
	 */
	public ActionBarDrawerToggle drawerToggle;

	/**
	 * Both stay null until setUp runs, so methods that may run earlier check for null.
	 */
	private DrawerLayout drawerLayout;
	private ListView drawerListView;
	private View fragmentContainerView;

	/**
	 * The selected list position; restored in onCreate and saved in onSaveInstanceState.
	 */
	private int currentSelectedPosition = 0;
	/**
	 * The row drawn with a black background; -1 means no row is highlighted.
	 */
	private int checkedPosition = -1;

	/**
	 * True when restored from saved state, which stops the drawer from opening automatically.
	 */
	private boolean fromSavedInstanceState;
	private boolean userLearnedDrawer;

	public NavigationDrawerFragment() {

	}

	/**
	 * Called from onCreate before any views or setUp exist, so each step checks for null. The
	 * callback still fires then, because onAttach has already set it.
	 */
	private void selectItem(int position) {

		currentSelectedPosition = position;
		if (drawerListView != null) {
			drawerListView.setItemChecked(position, true);
		}
		if (drawerLayout != null) {
			drawerLayout.closeDrawer(fragmentContainerView);
		}
		if (callbacks != null) {
			callbacks.onNavigationDrawerItemSelected(position);
		}
	}

	/**
	 * Opens the app's store page through a market URI. If nothing can handle it, startActivity
	 * throws and a toast is shown instead.
	 */
	private void shareApp() {

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id="
				+ getActivity().getPackageName()));

		try {
			getActivity().startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(getActivity(), "oops,您的手机上未安装市场.", Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Draws each DrawerItem as an icon and a title, using the layout's row views.
	 */
	public class DrawerMenuAdapter extends ArrayAdapter<DrawerItem> {

		public DrawerMenuAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder holder = null;
			// A new row is inflated only when there is no recycled view; the holder caches the
			// child lookups in the view's tag.
			if (view == null) {
				view = LayoutInflater.from(getContext()).inflate(
						R.layout.fragment_leftmenu_list_item, null);
				holder = new ViewHolder();
				holder.titleView = (TextView) view.findViewById(R.id.row_title);
				holder.iconView = (ImageView) view.findViewById(R.id.row_icon);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			// The background is reset for other rows because a recycled view may still carry the
			// black highlight.
			if (checkedPosition == position) {
				view.setBackgroundResource(R.color.black);
			} else {
				view.setBackgroundDrawable(null);
			}
			holder.iconView.setImageResource(getItem(position).iconRes);
			holder.titleView.setText(getItem(position).title);
			return view;
		}

		class ViewHolder {
			public TextView titleView;
			public ImageView iconView;
		}
	}

	/**
	 * One menu entry; the order in which entries are added sets the position numbers used by the
	 * click switch.
	 */
	private class DrawerItem {

		public String title;
		public int iconRes;

		public DrawerItem(String title, int iconRes) {

			this.title = title;
			this.iconRes = iconRes;
		}
	}

	public void closeDrawer() {

		// Does nothing before setUp or when the drawer is already closed.
		if (isDrawerOpen()) {
			drawerLayout.closeDrawer(fragmentContainerView);
		}
	}

	private ActionBar getActionBar() {

		// Requires the host activity to be an AppCompatActivity.
		return ((AppCompatActivity) getActivity()).getSupportActionBar();
	}

	/**
	 * Users of this fragment must call this method to set up the navigation
	 * drawer interactions.
	 *
	 * @param fragmentId
	 *            The android:id of this fragment in its activity's layout.
	 * @param drawerLayout
	 *            The DrawerLayout containing this fragment's UI.
	 */
	@SuppressWarnings("deprecation")
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {

		// Uses the fragment's own container view as the drawer view for every open, close and
		// isDrawerOpen call.
		fragmentContainerView = getActivity().findViewById(fragmentId);
		this.drawerLayout = drawerLayout;

		// set a custom shadow that overlays the main content when the drawer
		// opens
		this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				Gravity.START);

		ActionBar supportActionBar = getActionBar();
		supportActionBar.setDisplayHomeAsUpEnabled(true);
		supportActionBar.setHomeButtonEnabled(true);

		drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout,
				R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				// The drawer can settle after the fragment is detached, when getActivity would be
				// null.
				if (!isAdded()) {
					return;
				}

				getActivity().supportInvalidateOptionsMenu(); // calls
																// onPrepareOptionsMenu()
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				if (!isAdded()) {
					return;
				}

				// The flag is persisted the first time the drawer opens, so later launches do not
				// open it automatically.
				if (!userLearnedDrawer) {
					// The user manually opened the drawer; store this flag to
					// prevent auto-showing
					// the navigation drawer automatically in the future.
					userLearnedDrawer = true;
					SharedPreferences sp = PreferenceManager
							.getDefaultSharedPreferences(getActivity());
					sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
				}

				getActivity().supportInvalidateOptionsMenu(); // calls
																// onPrepareOptionsMenu()
			}
		};

		// If the user hasn't 'learned' about the drawer, open it to introduce
		// them to the drawer.
		if (!userLearnedDrawer && !fromSavedInstanceState) {
			this.drawerLayout.openDrawer(fragmentContainerView);
		}

		// Defer code dependent on restoration of previous instance state.
		drawerLayout.post(new Runnable() {
			@Override
			public void run() {
				drawerToggle.syncState();
			}
		});

		this.drawerLayout.setDrawerListener(drawerToggle);
	}

	public boolean isDrawerOpen() {

		// Returns false before setUp.
		return drawerLayout != null
				&& drawerLayout.isDrawerOpen(fragmentContainerView);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// Needed for onCreateOptionsMenu and onOptionsItemSelected to be called on this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
		try {
			// Rethrows the cast failure with a message that names the required interface.
			callbacks = (NavigationDrawerCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(
					"Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		// Forward the new configuration the drawer toggle component.
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Read in the flag indicating whether or not the user has demonstrated
		// awareness of the
		// drawer. See PREF_USER_LEARNED_DRAWER for details.

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// Read before setUp runs, because setUp uses the flag to decide whether to open the
		// drawer.
		userLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

		if (savedInstanceState != null) {
			currentSelectedPosition = savedInstanceState
					.getInt(STATE_SELECTED_POSITION);
			fromSavedInstanceState = true;
		}

		// Select either the default item (0) or the last selected item.
		selectItem(currentSelectedPosition);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// While the drawer is open, reset the action bar.
		if (drawerLayout != null && isDrawerOpen()) {
			setupActionBar();
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_navigation_drawer,
				container, false);

		// The switch reflects and writes the global AppConfig.nightMode; the activity is told so
		// that it can restyle.
		Switch nightSwitch = (Switch) view.findViewById(R.id.night_switch);
		nightSwitch.setChecked(AppConfig.nightMode);
		nightSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						AppConfig.nightMode = isChecked;

						if (callbacks != null) {
							callbacks.onNightModeChanged();
						}
					}
				});

		drawerListView = (ListView) view.findViewById(R.id.drawer_list);

		// 侧滑列表中的功能项
		final int[] itemRes = new int[] { R.drawable.fragment_drawer_goscore,
				R.drawable.fragment_drawer_collection_center,
				R.drawable.fragment_drawer_bilingual,
				R.drawable.fragment_drawer_volume,
				R.drawable.fragment_drawer_dict_setting,
				R.drawable.fragment_drawer_color };

		final String[] itemText = new String[] { "点评应用", "课程收藏", "双语设置", "音量设置", "翻译设置", "背景设置" };

		final DrawerMenuAdapter adapter = new DrawerMenuAdapter(getActivity());
		for (int i = 0; i < itemText.length; i++) {

			// An empty title would be skipped, which would shift later positions away from the
			// cases in the click switch below.
			if (!TextUtils.isEmpty(itemText[i])) {

				DrawerItem drawerItem = new DrawerItem(itemText[i],
						itemRes[i]);
				adapter.add(drawerItem);
			}
		}

		drawerListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent,
							View view, int position, long id) {

						selectItem(position);
					}
				});

		drawerListView.setAdapter(adapter);

		// The click handler highlights the tapped row, redraws the list, and then acts on the
		// position.
		drawerListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent,
							View view, int position, long id) {

						// Clicks can arrive after the fragment has been detached.
						if (getActivity() == null) {
							return;
						}

						checkedPosition = position;
						adapter.notifyDataSetChanged();

						switch (position) {
						case 0:
							shareApp();
							return;

						case 1:

							Intent collectionIntent = new Intent(getActivity(),
									CollectionCenterActivity.class);
							startActivity(collectionIntent);
							return;

						case 2:

							new AccentSettingDialog(getActivity()).show();
							return;

						case 3:

							new VolumeDialog(getActivity()).show();
							return;

						case 4:

							// The dialog opens on AppConfig.translatorIndex. A choice is written
							// synchronously under "translatorproducer" and also to AppConfig, so
							// it takes effect at once.
							new AlertDialog.Builder(
									getActivity())
									.setTitle("选择翻译供应商")
									.setIcon(
											R.drawable.fragment_drawer_dict_setting)
									.setSingleChoiceItems(
											new String[] {
													AppConfig.dictKeyFirst,
													AppConfig.dictKeySecond,
													AppConfig.dictKeyThird },
											AppConfig.translatorIndex,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													SharedPreferences.Editor editor = PreferenceManager
															.getDefaultSharedPreferences(
																	getActivity())
															.edit();
													editor.putInt(
															"translatorproducer",
															which);
													editor.commit();
													AppConfig.translatorIndex = which;
												}

											})
									.setPositiveButton("确定", null).show();

							return;

						case 5:
							// Starts the picker on the current colour; a chosen colour goes to
							// AppConfig and is passed to the activity.
							int backgroundColor = AppConfig.backgroundColor;
							ColorPickerDialog colorPicker = new ColorPickerDialog(
									getActivity(), backgroundColor,
									new ColorPickerDialog.OnColorSelectedListener() {

										@Override
										public void onColorSelected(int color) {

											AppConfig.backgroundColor = color;

											if (callbacks != null) {
												callbacks.onBackgroundColorChanged(color);
											}
										}
									});

							colorPicker.show();
							return;
						}
					}
				});

		// Select either the default item (0) or the last selected item.
		drawerListView.setItemChecked(currentSelectedPosition, true);
		return view;
	}

	private void setupActionBar() {

		ActionBar supportActionBar = getActionBar();
		supportActionBar.setDisplayShowTitleEnabled(true);
		supportActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		supportActionBar.setTitle(R.string.app_name);
	}

	@Override
	public void onDetach() {

		super.onDetach();
		// Clearing the callbacks here is why the other call sites check them for null.
		callbacks = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The drawer toggle handles the home button first and consumes that event.
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		if (item.getItemId() == R.id.shareIt) {

			shareApp();

		} else if (item.getItemId() == R.id.collection_practice) {

			Intent practiceIntent = new Intent(getActivity(), PracticeWrongActivity.class);
			startActivity(practiceIntent);
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {

		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		// Saved so that onCreate can restore the position and skip opening the drawer
		// automatically.
		outState.putInt(STATE_SELECTED_POSITION, currentSelectedPosition);
	}

	/**
	 * Callbacks interface that all activities using this fragment must
	 * implement.
	 */
	public static interface NavigationDrawerCallbacks {
		/**
		 * 回调方法
		 * 当用户点击列表中项后所触发的动作
		 */
		void onNavigationDrawerItemSelected(int position);

		/**
		 * Called with the colour picked in the drawer after AppConfig.backgroundColor is updated.
		 */
		void onBackgroundColorChanged(int color);

		/**
		 * Called after the night switch changes AppConfig.nightMode.
		 */
		void onNightModeChanged();
	}
}
