/*
 * Presents a list-choice setting in the shared settings row layout, with the checkbox hidden and
 * the title and summary styled for a normal or WVGA screen. Every layout entry point forces that
 * layout. onBindView binds the row by hand and wires a click handler that notifies the stored
 * listener, then opens the choice dialog, whose list gets the row selector.
 */
package com.prinetor.ui.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.prinetor.R;

public class WdListPreference extends ListPreference {

    private TextView title;

    private TextView summary;

    private CheckBox checkboxView;

    /**
     * Kept here as well as in super so that the row's own click handler can invoke it.
     */
    private Preference.OnPreferenceClickListener mListener;

    /**
     * Handles taps on the bound row. The listener's return value is ignored, so the dialog opens
     * whether or not the listener reports the click as handled.
     */
    private View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onPreferenceClick(WdListPreference.this);
            }
            showDialog(null);
        }
    };

    /**
     * Chooses the WVGA text styles and padding in setTextStyle.
     */
    private boolean isWvga;

    public WdListPreference(Context context, boolean isWvga) {
        super(context);
        this.isWvga = isWvga;

    }

    /**
     * The argument is ignored, so no caller can swap out the row layout.
     */
    @Override
    public void setLayoutResource(int layoutResId) {
        // Always use the custom settings row layout
        super.setLayoutResource(R.layout.setting_check_box);
    }

    @Override
    public View getView(View convertView, ViewGroup parent) {
        // Reasserted before each view request so the row is always built from setting_check_box.
        setLayoutResource(R.layout.setting_check_box);
        return super.getView(convertView, parent);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        setLayoutResource(R.layout.setting_check_box);
        return super.onCreateView(parent);
    }
    
    @Override
    public void setOnPreferenceClickListener(Preference.OnPreferenceClickListener onPreferenceClickListener) {        
        mListener = onPreferenceClickListener;
        super.setOnPreferenceClickListener(onPreferenceClickListener);
    }
    
    @Override
    protected void onClick() {        
        showDialog(null);
    }

    @Override
    protected void onBindView(View view) {
        // Binds without super.onBindView, so the title and summary are set here from getTitle and
        // getSummary. The shared layout's checkbox is hidden because a list choice has none.
        title = (TextView) view.findViewById(R.id.preference_title);
        summary = (TextView) view.findViewById(R.id.preference_summary);
        checkboxView = (CheckBox) view.findViewById(R.id.preference_checbox);

        checkboxView.setVisibility(View.GONE);
        view.setBackgroundResource(R.drawable.selector_listview);
        setTextStyle();
        view.setClickable(true);
        view.setOnClickListener(listener);

        if (title != null) {
            title.setText(getTitle());
        }

        // A non-empty summary is shown. An empty or null one is hidden with GONE so the row takes
        // no space for it.
        if (summary != null) {
            CharSequence summaryText = getSummary();
            if (!TextUtils.isEmpty(summaryText)) {
                if (summary.getVisibility() != View.VISIBLE) {
                    summary.setVisibility(View.VISIBLE);
                }
                summary.setText(getSummary());
            } else {
                if (summary.getVisibility() != View.GONE) {
                    summary.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Applies the WVGA or regular text appearances and sets only a left padding from the matching
     * dimension, zeroing the other three sides. It expects title and summary to be bound already.
     */
    private void setTextStyle() {
        Context context = getContext();

        if (isWvga) {
            title.setTextAppearance(context, R.style.PreferenceTitleWvga);
            summary.setTextAppearance(context, R.style.PreferenceSummaryWvga);
            title.setPadding(context.getResources()
                    .getDimensionPixelOffset(R.dimen.preference_padding_left_wvga), 0, 0, 0);
            summary.setPadding(context.getResources()
                    .getDimensionPixelOffset(R.dimen.preference_padding_left_wvga), 0, 0, 0);
        } else {
            title.setTextAppearance(context, R.style.PreferenceTitle);
            summary.setTextAppearance(context, R.style.PreferenceSummary);
            title.setPadding(
                    context.getResources().getDimensionPixelOffset(R.dimen.preference_padding_left),
                    0, 0, 0);
            summary.setPadding(
                    context.getResources().getDimensionPixelOffset(R.dimen.preference_padding_left),
                    0, 0, 0);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
    }
    
    /**
     * The dialog exists only after super shows it, so the list selector is replaced afterwards,
     * and only for AlertDialog instances.
     */
    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);
        
        Dialog dialog = getDialog();
        if(dialog instanceof AlertDialog){
            AlertDialog aDialog = (AlertDialog)dialog;
            aDialog.getListView().setSelector(R.drawable.selector_listview);
        }
    }
}
