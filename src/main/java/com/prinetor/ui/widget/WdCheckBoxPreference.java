/*
 * Forces the setting_check_box layout at every layout hook. onBindView then wires the row. The
 * checkbox mirrors the state but takes no input. The row's click listener flips the state and
 * calls the listener stored in mListener. Title and summary get their text and a WVGA-dependent
 * style and padding. Callers learn of clicks only through setOnPreferenceClickListener, which just
 * stores the listener.
 */
package com.prinetor.ui.widget;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.prinetor.R;

/**
 * CheckBoxPreference shown with the shared settings row layout, styled like WdListPreference. A
 * row click toggles the box first and then notifies the listener, which so reads the new state.
 */
public class WdCheckBoxPreference extends CheckBoxPreference {

    /**
     * These three views are looked up again on every bind and stay null until the first bind.
     */
    private TextView title;

    private TextView summary;

    private CheckBox checkboxView;

    /**
     * Stored here instead of in super, so only the row listener calls it.
     */
    private Preference.OnPreferenceClickListener mListener;

    /**
     * Indents the summary as a child item, as in WdTextPreference.
     */
    private boolean needIndent = false;

    private View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // setChecked updates the preference's state and persists it when the preference is
            // persistent.
            setChecked(!isChecked());
            if (checkboxView != null) {
                // The box is updated directly, because the row may not be bound again before it is
                // seen.
                checkboxView.setChecked(isChecked());
            }
            if (mListener != null) {
                mListener.onPreferenceClick(WdCheckBoxPreference.this);
            }
        }
    };

    /**
     * Chooses between the WVGA and the normal styles and paddings in setTextStyle.
     */
    private boolean isWvga;

    public WdCheckBoxPreference(Context context, boolean needIndent, boolean isWvga) {
        super(context);
        this.needIndent = needIndent;
        this.isWvga = isWvga;
    }

    @Override
    public void setLayoutResource(int layoutResId) {
        // Always use the custom settings row layout
        super.setLayoutResource(R.layout.setting_check_box);
    }

    @Override
    public View getView(View convertView, ViewGroup parent) {
        setLayoutResource(R.layout.setting_check_box);
        // The override of setLayoutResource makes this always inflate setting_check_box.
        return super.getView(convertView, parent);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        setLayoutResource(R.layout.setting_check_box);
        return super.onCreateView(parent);
    }

    /**
     * Not passed to super: the row handler set in onBindView is the only caller.
     */
    @Override
    public void setOnPreferenceClickListener(Preference.OnPreferenceClickListener onPreferenceClickListener) {
        mListener = onPreferenceClickListener;
    }

    @Override
    protected void onBindView(View view) {
        // super greys the row out while the preference is disabled.
        super.onBindView(view);
        title = (TextView) view.findViewById(R.id.preference_title);
        summary = (TextView) view.findViewById(R.id.preference_summary);
        checkboxView = (CheckBox) view.findViewById(R.id.preference_checbox);

        // The row takes the clicks, so the box only shows the state.
        checkboxView.setVisibility(View.VISIBLE);
        checkboxView.setClickable(false);
        checkboxView.setFocusable(false);
        // Set on every bind, because a recycled row may carry another preference's state.
        checkboxView.setChecked(isChecked());
        view.setBackgroundResource(R.drawable.selector_listview);
        setTextStyle();
        view.setClickable(true);
        // The row's own listener takes the click, so the list's item click does not reach the
        // preference.
        view.setOnClickListener(listener);

        if (title != null) {
            title.setText(getTitle());
        }

        // Runs after setTextStyle, so this indent replaces the summary padding set there.
        if (needIndent) {
            summary.setPadding(getContext()
                .getResources()
                .getDimensionPixelOffset(R.dimen.preference_child_padding_left), 0, 0, 0);
        }

        // An empty summary is hidden so the row shows only the title.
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
     * Same styling as WdListPreference. setPadding zeroes the layout's top, right and bottom
     * padding.
     */
    private void setTextStyle() {
        // Assumes title and summary were found in onBindView, which calls this only after the
        // lookups.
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
            title.setPadding(context.getResources()
                    .getDimensionPixelOffset(R.dimen.preference_padding_left), 0, 0, 0);
            summary.setPadding(context.getResources()
                    .getDimensionPixelOffset(R.dimen.preference_padding_left), 0, 0, 0);
        }
    }
}
