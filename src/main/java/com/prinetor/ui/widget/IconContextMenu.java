/*
 * Builds an AlertDialog whose list shows text rows with optional left icons, each row carrying an
 * integer action tag. The owning DevicesFragment supplies resources and its main activity as the
 * context. Callers add items, set an OnIconContextMenuClickListener and then call createMenu. A
 * tapped row's action tag goes to the listener, and cancelling the dialog asks the fragment to
 * dismiss the menu.
 */
package com.prinetor.ui.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prinetor.R;
import com.prinetor.ui.fragment.DevicesFragment;

import java.util.ArrayList;

/**
 * Creates a context menu with a list of icons
 */
@SuppressWarnings("deprecation")
public class IconContextMenu implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
	
	/**
	 * This is an inner class because it reads the outer mResources, which the IconContextMenu
	 * constructor sets before any item can be added.
	 */
	protected class IconContextMenuItem {
		public final CharSequence text;
		public final Drawable icon;
		public final int actionTag;
		
		public IconContextMenuItem(int textResourceId, int imageResourceId, int actionTag) {
			this.text = mResources.getString(textResourceId);
			// An image id of -1 means no icon, and any other value is loaded as a drawable.
			if ( imageResourceId != -1 ){
				this.icon = mResources.getDrawable(imageResourceId);
			}else{
				this.icon = null ; 
			}
			this.actionTag = actionTag;
		}

        public IconContextMenuItem(CharSequence title, int imageResourceId, int actionTag){
            this.text = title;
            if ( imageResourceId != -1 ){
                this.icon = mResources.getDrawable(imageResourceId);
            }else{
                this.icon = null ;
            }
            this.actionTag = actionTag;
        }
	}
	
	protected class IconMenuAdapter extends BaseAdapter {
		private Context context = null;
		private ArrayList<IconContextMenuItem> mItems = new ArrayList<IconContextMenuItem>();
		
		public IconMenuAdapter(Context context) {
		    this.context = context;
		}
		
		public void addItem(IconContextMenuItem menuItem) {
			mItems.add(menuItem);
		}

		public int getCount() {
			return mItems.size();
		}

		public Object getItem(int position) {
			return mItems.get(position);
		}

		/**
		 * The row id is the action tag, not the position.
		 */
		public long getItemId(int position) {
			IconContextMenuItem item = (IconContextMenuItem) getItem(position);
			return item.actionTag;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			IconContextMenuItem item = (IconContextMenuItem) getItem(position);
			
			Resources res = context.getResources();
		    // A row is built only when there is no view to recycle. A recycled row keeps its
		    // styling, and only its tag, text and icon are reset below.
		    if (convertView == null) {		    	
		    	TextView tmpView = new TextView(context);
		    	AbsListView.LayoutParams param = new AbsListView.LayoutParams(
		    			AbsListView.LayoutParams.MATCH_PARENT, 
		    			AbsListView.LayoutParams.WRAP_CONTENT);
		    	tmpView.setLayoutParams(param);		    	 
		    	// Horizontal padding is 15dp converted to pixels, while vertical padding is a raw
		    	// 15 pixels. At density 2.0 that gives 30 px left and right and 15 px top and
		    	// bottom.
		    	tmpView.setPadding(
		    			(int)toPixel(res, 15)	, 
		    			15	, 
		    			(int)toPixel(res, 15)	, 
		    			15);
		    	tmpView.setGravity(Gravity.CENTER_VERTICAL);
		    	Resources.Theme th = context.getTheme();
		    	TypedValue tv = new TypedValue();
		    	// If applying the app's medium style throws, the theme's textAppearanceMedium is
		    	// resolved and used instead. If that attribute does not resolve either, the
		    	// default appearance stays.
		    	try{
		    		tmpView.setTextAppearance(context, R.style.TextAppearance_Medium);
		    	} catch ( Exception e){
			    	if ( th.resolveAttribute(android.R.attr.textAppearanceMedium, tv, true) ){
			    		tmpView.setTextAppearance(context, tv.resourceId);
			    	}		    		
		    	}
		    	// The minimum height is 65 raw pixels and is not scaled by density.
		    	tmpView.setMinHeight(LIST_PREFERED_HEIGHT);
				tmpView.setCompoundDrawablePadding((int)toPixel(res, 14));
				convertView = tmpView ; 
		    }
					 
			TextView textView = (TextView) convertView;
			textView.setTag(item);
			textView.setText(item.text);
			textView.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
			return textView;
		}
		
		/**
		 * Converts dip to pixels using the display density: for example, 14dp at density 1.5 gives
		 * 21.0.
		 */
		private float toPixel(Resources res, int dip){
			float  px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, res.getDisplayMetrics());
			return px ;
		}
	}
	
	/*
	 * Constant values.
	 */
	
	private static final int LIST_PREFERED_HEIGHT = 65 ; 

	
	/*
	 * Those are the reference of the parent objects.
	 */
	private IconMenuAdapter mIconMenuAdapter = null;
	private DevicesFragment mParentFragment = null;		
	private Resources mResources = null;
	private Context   context        = null ; 
	
	/*
	 * Variable(s)
	 */
	private OnIconContextMenuClickListener mOnClickListener = null;
	
	/**
	 * Constructs a new IconContextMenu
	 * 
	 * @param parent
	 *            the parent fragment
	 */
	public IconContextMenu(DevicesFragment parent) {
		mParentFragment = parent;
		mResources = parent.getResources();
		// The main activity provides the context for both the dialog builder and the row views the
		// adapter creates.
		context = parent.getMainActivity() ;
		mIconMenuAdapter = new IconMenuAdapter(context);
		
	}
	
	/**
	 * Adds a menu item to the end of the menu
	 */
	public void addItem(CharSequence title, int imageResourceId, int actionTag) {		
		// addItem does not notify the adapter, so every item should be added before createMenu.
		mIconMenuAdapter.addItem(new IconContextMenuItem(title, imageResourceId, actionTag));
	}	
	
	/**
	 * Adds a menu item to the end of the menu
	 */
	public void addItem(int stringResourceId, int imageResourceId, int actionTag) {		
		mIconMenuAdapter.addItem(new IconContextMenuItem(stringResourceId, imageResourceId, actionTag));
	}	
	
	/**
	 * Set the click listener.
	 */
	public void setOnClickListener(OnIconContextMenuClickListener l) {
		mOnClickListener = l;
	}
	
	/**
	 * Creates the menu
	 */ 
	public Dialog createMenu(String menuTitle) {
		// A null title falls back to the default edit-menu string, which is also what the
		// no-argument overload passes.
		String title = menuTitle == null? mResources.getString(R.string.Orion_device_edit_menu): menuTitle;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);		
		builder.setTitle(title);
		builder.setAdapter(mIconMenuAdapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// The click index is the adapter position, which maps back to the item's action
				// tag. With no listener set, the tap is ignored.
				IconContextMenuItem menuItem = (IconContextMenuItem) mIconMenuAdapter.getItem(item);
				if ( mOnClickListener != null ) {
					mOnClickListener.onClick(menuItem.actionTag);
				}
			}
		});
		builder.setInverseBackgroundForced(true);
		AlertDialog dialog = builder.create();
		// The list view exists only once the dialog is created, so the selector is set after
		// create.
		dialog.getListView().setSelector(R.drawable.selector_listview);
		// Only a cancel, such as the back key or a touch outside the dialog, reaches cleanup. A
		// dismiss after an item click runs the empty onDismiss and does not call the fragment.
		dialog.setOnCancelListener(this);
		dialog.setOnDismissListener(this);		
		return dialog;
	}
	
	public Dialog createMenu() {
		return createMenu(mResources.getString(R.string.Orion_device_edit_menu));
	}

	/** {@inheritDoc} */
	@Override
	public void onCancel(DialogInterface dialog) {
		cleanup();
	}

	/** {@inheritDoc} */
	@Override
	public void onDismiss(DialogInterface dialog) {
	}
	
	////////////////////////////////////////////////////////////////////////////
	// Private methods
	////////////////////////////////////////////////////////////////////////////
	private void cleanup() {
		mParentFragment.dismissIconContextMenu();		
	}

	public interface OnIconContextMenuClickListener {
		void onClick(int actionTag);
	}
}
