/*
 * Builds the shared options menu for the photos hub (PhotosDisplayActivity) and the older folder
 * and thumbnail screens, and routes menu selections. onCreateOptionsMenu inflates the menu and
 * caches the MenuItem references in fields. The visibility methods then show or hide these for the
 * welcome, device-list, favourites and search-filter states. The current view type (1 albums, 2
 * folders, 3 images) is tracked here. onOptionsItemSelected compares a chosen type with it and
 * calls updateWhenTypeChanged only on a change, which either restarts an older screen or asks the
 * hub to switch. The cast dialog is created once, reused across menu re-creations, and dismissed
 * by close.
 */
package com.prinetor.ui.activity.helper;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.selrovik.common.utils.StateHelper;
import com.selrovik.mobile.common.chromecast.CastDeviceDialog;
import com.prinetor.Preferences;
import com.prinetor.R;
import com.prinetor.WDAnalytics;
import com.prinetor.PrineTorApplication;
import com.prinetor.core.CacheAgentManager;
import com.prinetor.ui.activity.AddDeviceActivity;
import com.prinetor.ui.activity.FolderListActivity;
import com.prinetor.ui.activity.PhotosDisplayActivity;
import com.prinetor.ui.activity.SearchActivity;
import com.prinetor.ui.activity.SettingActivity;
import com.prinetor.ui.activity.ThumbnailsActivity;
import com.prinetor.ui.activity.TipsActivity;
import com.prinetor.ui.adapter.FolderListAdapter;
import com.prinetor.ui.adapter.ThumbnailAdapter;

import java.util.HashMap;
import java.util.Map;

public class AppFolderMenuHelper {

	private static final String tag = "AppFolderMenuHelper";

	private Activity activity;

	/**
	 * Current view type, using the same numbers as setViewTypeSelect and onOptionsItemSelected. It
	 * changes only in updateWhenTypeChanged.
	 */
	private int viewType;

	/**
	 * The older folders and thumbnails screens pass themselves; the items that only the hub serves
	 * (favourites, sort) are hidden on them.
	 */
	public AppFolderMenuHelper(Activity activity, int viewType) {
		this.activity = activity;
		this.viewType = viewType;
	}
	/**
	 * Group item holding the three view choices. When it exists, the visibility methods toggle it
	 * instead of the separate folder, album and image items.
	 */
	private MenuItem mViewTypeGroup;
	/**
	 * Must run before the other methods, because it fills the cached item fields they read.
	 * Returns true so the menu is shown.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		activity.getMenuInflater().inflate(R.menu.app_folder_menu, menu);

		clearItem = menu.findItem(R.id.folder_menu_clear_search);
		mViewTypeGroup = menu.findItem(R.id.menu_view_type_group);
		
		mMenu = menu;

		folderItem = mMenu.findItem(R.id.folder_menu_folder);
		albumItem = mMenu.findItem(R.id.folder_menu_album);
		imageItem = mMenu.findItem(R.id.folder_menu_image);
		favoriteItem = mMenu.findItem(R.id.folder_menu_favorite);
		settingItem = mMenu.findItem(R.id.folder_menu_settings);
		searchItem = mMenu.findItem(R.id.folder_menu_search);
		sortMenu = mMenu.findItem(R.id.menu_sort);
		chromecastItem = mMenu.findItem(R.id.menu_chromecast);
		addDeviceMenu = mMenu.findItem(R.id.simple_menu_add_device);
		tipMenu = mMenu.findItem(R.id.simple_menu_tips);

		// Must follow the lookups above, because setViewTypeSelect needs mMenu and calls
		// setEnabled on favoriteItem, which it does not look up itself.
		setViewTypeSelect(viewType);

		// The dialog survives menu re-creation; later calls only point it at the newly inflated
		// cast item.
		if (PrineTorApplication.getInstance().isChromeCastSupported()) {
			if (mCastDeviceDialog == null) {
				mCastDeviceDialog = new CastDeviceDialog(activity, chromecastItem);
			} else {
				mCastDeviceDialog.setCastMenu(chromecastItem);
			}
		}
		if (addDeviceMenu != null && Preferences.getInstance().isDemoMode()) {
			addDeviceMenu.setVisible(false);
		}
		if (!(activity instanceof PhotosDisplayActivity)) {
			favoriteItem.setVisible(false);
			sortMenu.setVisible(false);
		}

		return true;
	}

	private MenuItem folderItem;
	private MenuItem albumItem;
	private MenuItem imageItem;
	private MenuItem favoriteItem;
	private MenuItem searchItem;
	private MenuItem settingItem;
	private MenuItem addDeviceMenu;
	private MenuItem tipMenu;
	private MenuItem sortMenu;
	private MenuItem chromecastItem;
	private MenuItem clearItem;
	private Menu mMenu;

	/**
	 * Stays null when cast is not supported; onOptionsItemSelected and close check for that.
	 */
	private CastDeviceDialog mCastDeviceDialog;

	/**
	 * Menu items may still be null here, so look up the missing ones manually.
	 * @param menu
	 */
	public void checkAndInitMenus(Menu menu) {
		// Fills only fields that are still null. settingItem, clearItem and mViewTypeGroup are not
		// looked up here.
		if (folderItem == null) {
			folderItem = menu.findItem(R.id.folder_menu_folder);
		}
		if (albumItem == null) {
			albumItem = menu.findItem(R.id.folder_menu_album);
		}
		if (imageItem == null) {
			imageItem = menu.findItem(R.id.folder_menu_image);
		}
		if (favoriteItem == null) {
			favoriteItem = menu.findItem(R.id.folder_menu_favorite);
		}
		if (searchItem == null) {
			searchItem = menu.findItem(R.id.folder_menu_search);
		}
		if (sortMenu == null) {
			sortMenu = menu.findItem(R.id.menu_sort);
		}
		if (addDeviceMenu == null) {
			addDeviceMenu = menu.findItem(R.id.simple_menu_add_device);
		}
		if (tipMenu == null) {
			tipMenu = menu.findItem(R.id.simple_menu_tips);
		}
		if (chromecastItem == null) {
			chromecastItem = menu.findItem(R.id.menu_chromecast);
		}
	}

	/**
	 * Every cached item follows visible except settings, which is always hidden in this state.
	 */
	public void setMenuVisibaleWithWelcome(boolean visible) {
		if (mViewTypeGroup != null) {
			mViewTypeGroup.setVisible(visible);
		} else {
			if (folderItem != null) {
				folderItem.setVisible(visible);
			}
			if (albumItem != null) {
				albumItem.setVisible(visible);
			}
			if (imageItem != null) {
				imageItem.setVisible(visible);
			}
		}
		if (favoriteItem != null) {
			favoriteItem.setVisible(visible);
		}
		if (sortMenu != null) {
			sortMenu.setVisible(visible);
		}
		if (searchItem != null) {
			searchItem.setVisible(visible);
		}
		if (addDeviceMenu != null) {
			addDeviceMenu.setVisible(visible);
		}
		if (tipMenu != null) {
			tipMenu.setVisible(visible);
		}
		if (settingItem != null) {
			settingItem.setVisible(false);
		}
		if (chromecastItem != null) {
			chromecastItem.setVisible(visible);
		}
	}

	/**
	 * Content items show only when visible is true and the favourites list is not showing.
	 * Add-device and tips take the opposite of visible, and add-device stays hidden in demo mode.
	 * Settings is always shown. The cast item is only hidden here, never re-shown. For example,
	 * visible=true with favourites showing hides the view, favourite, sort and search items, while
	 * settings stays visible.
	 */
	public void setMenuVisibaleWithDevices(boolean visible) {
		if (mViewTypeGroup != null) {
			mViewTypeGroup.setVisible(visible && !StateHelper.isFavortriteListShown);
		} else {
			if (folderItem != null) {
				folderItem.setVisible(visible && !StateHelper.isFavortriteListShown);
			}
			if (albumItem != null) {
				albumItem.setVisible(visible && !StateHelper.isFavortriteListShown);
			}
			if (imageItem != null) {
				imageItem.setVisible(visible && !StateHelper.isFavortriteListShown);
			}
		}
		if (favoriteItem != null) {
			favoriteItem.setVisible(visible && !StateHelper.isFavortriteListShown);
		}
		if (sortMenu != null) {
			sortMenu.setVisible(visible && !StateHelper.isFavortriteListShown);
		}
		if (searchItem != null) {
			searchItem.setVisible(visible && !StateHelper.isFavortriteListShown);
		}
		if (addDeviceMenu != null) {
			if (Preferences.getInstance().isDemoMode()) {
				addDeviceMenu.setVisible(false);
			} else {
				addDeviceMenu.setVisible(!visible);
			}
		}
		if (tipMenu != null) {
			tipMenu.setVisible(!visible);
		}
		if (settingItem != null) {
			settingItem.setVisible(true);
		}
		if (chromecastItem != null && visible == false) {
			chromecastItem.setVisible(false);
		}
	}

	/**
	 * Hides the content items while favourites are shown. Add-device, tips, settings and cast are
	 * left as they are.
	 */
	public void setMenuVisibaleWithFavorite(boolean isFavoriteShown) {
		if (mViewTypeGroup != null) {
			mViewTypeGroup.setVisible(!isFavoriteShown);
		} else {
			if (folderItem != null) {
				folderItem.setVisible(!isFavoriteShown);
			}
			if (albumItem != null) {
				albumItem.setVisible(!isFavoriteShown);
			}
			if (imageItem != null) {
				imageItem.setVisible(!isFavoriteShown);
			}
		}
		if (favoriteItem != null) {
			favoriteItem.setVisible(!isFavoriteShown);
		}
		if (sortMenu != null) {
			sortMenu.setVisible(!isFavoriteShown);
		}
		if (searchItem != null) {
			searchItem.setVisible(!isFavoriteShown);
		}
	}

	/**
	 * Checks the item matching the stored sort mode. 1 is name descending, 2 is date, 3 is date
	 * descending, and 0 or any other value stays on name. These are the numbers
	 * onOptionsItemSelected passes to sort(). Always returns true.
	 */
	public boolean setSortMenuSelect(Menu mSortMenu) {
		if (mSortMenu != null) {
			MenuItem item = mSortMenu.findItem(R.id.sort_name);
			int sortMode = Preferences.getInstance().getSortMode();
			switch (sortMode) {
			case 2:
				item = mSortMenu.findItem(R.id.sort_date);
				break;
			case 3:
				item = mSortMenu.findItem(R.id.sort_date_desc);
				break;
			case 1:
				item = mSortMenu.findItem(R.id.sort_name_desc);
				break;
			}
			if (item != null) {
				item.setChecked(true);
			}
		}
		return true;
	}

	/**
	 * While a search filter is applied, the clear-search item shows and the view, favourite,
	 * settings, search and sort items hide. The reverse holds once the filter is cleared.
	 * Add-device, tips and cast are not touched.
	 */
	public void updateSearchMenu() {
		boolean isSearchFilter = PrineTorApplication.searchFilterHelper.isSearchFilterApplied();
		if (clearItem != null) {
			clearItem.setVisible(isSearchFilter);
		}

		if (mViewTypeGroup != null) {
			mViewTypeGroup.setVisible(!isSearchFilter);
		} else {
			if (folderItem != null) {
				folderItem.setVisible(!isSearchFilter);
			}
			if (albumItem != null) {
				albumItem.setVisible(!isSearchFilter);
			}
			if (imageItem != null) {
				imageItem.setVisible(!isSearchFilter);
			}
		}
		if (favoriteItem != null) {
			favoriteItem.setVisible(!isSearchFilter);
		}
		if (settingItem != null) {
			settingItem.setVisible(!isSearchFilter);
		}
		if (searchItem != null) {
			searchItem.setVisible(!isSearchFilter);
		}
		if (sortMenu != null) {
			sortMenu.setVisible(!isSearchFilter);
		}
	}

	/**
	 * Only types 1 to 3 log an event; any other value logs nothing.
	 */
	private void fireAnalyticMessageView(int type) {
		String viewType = null;
		if (type == 1) {
			viewType = "Album View";
		} else if (type == 2) {
			viewType = "Folder View";
		} else if (type == 3) {
			viewType = "Image View";
		}
		if (viewType != null) {
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("Photos View", viewType);
			WDAnalytics.logEvent("Photos View", parameters);
		}
	}

	/**
	 * Does nothing until onCreateOptionsMenu has stored mMenu. The group's icon and title show the
	 * chosen type, that type's own item is disabled so it cannot be reselected, and the other two
	 * are enabled. A type outside 1 to 3 changes nothing.
	 */
	private void setViewTypeSelect(int type) {
		if (mMenu != null) {
			if (mViewTypeGroup == null) {
				mViewTypeGroup = mMenu.findItem(R.id.menu_view_type_group);
			}
			if (folderItem == null) {
				folderItem = mMenu.findItem(R.id.folder_menu_folder);
			}
			if (albumItem == null) {
				albumItem = mMenu.findItem(R.id.folder_menu_album);
			}
			if (imageItem == null) {
				imageItem = mMenu.findItem(R.id.folder_menu_image);
			}
			switch (type) {
			case 1:
				mViewTypeGroup.setIcon(R.drawable.selector_nav_album);
				mViewTypeGroup.setTitle(R.string.Showing_Albums);


				albumItem.setEnabled(false);

				folderItem.setEnabled(true);
				imageItem.setEnabled(true);
				
				favoriteItem.setEnabled(true);
				break;
			case 2:
				mViewTypeGroup.setIcon(R.drawable.selector_nav_folder);
				mViewTypeGroup.setTitle(R.string.Showing_Folders);
				
				folderItem.setEnabled(false);
				
				albumItem.setEnabled(true);
				imageItem.setEnabled(true);
				
				favoriteItem.setEnabled(true);
				break;
			case 3:
				mViewTypeGroup.setIcon(R.drawable.selector_nav_thumbs);
				mViewTypeGroup.setTitle(R.string.Showing_Images);
				imageItem.setEnabled(false);
				
				folderItem.setEnabled(true);
				albumItem.setEnabled(true);
				
				favoriteItem.setEnabled(true);
				break;
			}
		}
	}

	/**
	 * Only the three view items reach the view-type comparison below. Every other handled item
	 * returns directly or starts settings, and unknown ids return false so the caller can handle
	 * them.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		int newViewType = 3;
		Intent jumpIntent = null;
		switch (item.getItemId()) {
		case R.id.folder_menu_folder:
			newViewType = 2;
			fireAnalyticMessageView(2);
			break;
		case R.id.folder_menu_album:
			newViewType = 1;
			fireAnalyticMessageView(1);
			break;
		case R.id.folder_menu_image:
			newViewType = 3;
			fireAnalyticMessageView(3);
			break;
		// The favourite and sort cases cast to PhotosDisplayActivity; onCreateOptionsMenu hides
		// both items on every other screen.
		case R.id.folder_menu_favorite:
			((PhotosDisplayActivity) activity).turnToFavorite();
			return true;
		case R.id.sort_name:
			return ((PhotosDisplayActivity) activity).sort(0);
		case R.id.sort_name_desc:
			return ((PhotosDisplayActivity) activity).sort(1);
		case R.id.sort_date:
			return ((PhotosDisplayActivity) activity).sort(2);
		case R.id.sort_date_desc:
			return ((PhotosDisplayActivity) activity).sort(3);
		case R.id.folder_menu_settings:
			jumpIntent = new Intent(activity, SettingActivity.class);
			break;
		case R.id.folder_menu_search:
			Intent filterIntent = new Intent(activity.getApplicationContext(), SearchActivity.class);
			// The result comes back to the activity's onActivityResult with request code 100.
			activity.startActivityForResult(filterIntent, 100);
			return true;
		case R.id.simple_menu_add_device:
			// Opens AddDeviceActivity, clearing the activities above it, and finishes this screen.
			// On the hub, resetCurrentPhotoWhenBack is called on its fragment manager first.
			activity.startActivity(new Intent(activity, AddDeviceActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			if (activity instanceof PhotosDisplayActivity)
				((PhotosDisplayActivity) activity).getWdFragmentManager().resetCurrentPhotoWhenBack();
			activity.finish();
			return true;
		case R.id.simple_menu_tips:
			// Older screens and phones open TipsActivity; otherwise the hub shows the tip through
			// its fragment manager.
			if (!(activity instanceof PhotosDisplayActivity) || ((PhotosDisplayActivity) activity).isPhone()) {
				activity.startActivity(new Intent(activity, TipsActivity.class));
			} else {
				((PhotosDisplayActivity) activity).getWdFragmentManager().showTip((PhotosDisplayActivity) activity);
			}
			WDAnalytics.logEvent("Tips");
			return true;
		case R.id.menu_chromecast:
			if (mCastDeviceDialog != null)
				mCastDeviceDialog.show();
			return true;
		default:
			return false;

		}

		if (jumpIntent != null) {
			activity.startActivity(jumpIntent);
			return true;
		}

		// Picking the type already shown returns false without clearing memory or reloading.
		if (newViewType == viewType) {
			return false;
		} else {
			MemoryManager.getInstance().clear();
			updateWhenTypeChanged(newViewType);
			return true;
		}
	}
	
	/**
	 * On older screens, the new type is stored in CacheAgentManager and the root folder is
	 * preloaded, with ThumbnailAdapter for images and FolderListAdapter for albums or folders. The
	 * matching activity is then started with CLEAR_TOP. On the hub, the root-folder flag is reset
	 * before changeViewType. Both paths record the new type, so selecting it again is ignored.
	 */
	public void updateWhenTypeChanged(int newViewType){
		setViewTypeSelect(newViewType);
		if (!(activity instanceof PhotosDisplayActivity)) {
			// the older screens reopen the device's root in the new view type
			CacheAgentManager.getInstance().setViewType(newViewType);
			if (newViewType == 3) {
				ThumbnailAdapter.preloadData(CacheAgentManager.getInstance().getCurrentRootFolder(), newViewType);
			} else {
				FolderListAdapter.preloadData(CacheAgentManager.getInstance().getCurrentRootFolder(), newViewType);
			}
			activity.startActivity(new Intent(activity, newViewType == 3 ? ThumbnailsActivity.class : FolderListActivity.class)
					.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			viewType = newViewType;
			return;
		}
		((PhotosDisplayActivity) activity).setRootFolder(false);
		((PhotosDisplayActivity) activity).changeViewType(newViewType);
		viewType = newViewType;
	}

	/**
	 * hide the cast dialog window
	 */
	public void close() {
		if (mCastDeviceDialog != null) {
			mCastDeviceDialog.dismiss();
		}
	}
}
