/*
 * Runs the search screen, where the user types a keyword, sees suggestions as they type, and can
 * narrow the search by a date range, a whole month or a whole year before launching it. Typing
 * goes through the text watcher to setRelatedList, which starts one background thread; that thread
 * queries until the input stops changing, then posts the built adapter to the handler, which swaps
 * between the suggestion list and the main form. Date choices flow from the picker spinners into
 * the shared filter object as second values, and the startDate/endDate fields are reloaded from it
 * for display. The atomic flags, the static mode fields and the shared filter object are read and
 * written by the listeners, the handler and the search thread. A search stores the keyword and
 * date filter in the shared object and finishes with result 101; a bad range keeps the screen
 * open.
 */
package com.prinetor.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selrovik.common.core.miocrawlerdb.filesystem.SearchFilterInterface;
import com.selrovik.common.core.widget.DatePickers;
import com.selrovik.common.core.widget.NumberPicker;
import com.selrovik.common.utils.Converter;
import com.selrovik.common.utils.DialogUtils;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.StringUtils;
import com.prinetor.R;
import com.prinetor.WDAnalytics;
import com.prinetor.PrineTorApplication;
import com.prinetor.ui.activity.base.AbstractActivity;
import com.prinetor.ui.activity.helper.MemoryManager;
import com.prinetor.ui.activity.helper.SearchHelper;
import com.prinetor.ui.adapter.QueryFilterListAdapter;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class SearchActivity extends AbstractActivity {

	private final String tag = Log.getTag(SearchActivity.class);
	/**
	 * Application-wide filter state. It outlives this activity: it is read on create and written
	 * when a search is launched, cleared or cancelled.
	 */
	private SearchFilterInterface mDbQueryHelper = PrineTorApplication.searchFilterHelper;
	private static final int HANDLER_SHOW_QURRY_LIST = 1;
	/**
	 * Set while a suggestion tap copies its text into the input, so the text watcher does not
	 * start a new query for that change.
	 */
	private AtomicBoolean isItemClicked = new AtomicBoolean(false);
	/**
	 * True only while onCreate puts the stored keyword into the input, so the watcher skips that
	 * first change.
	 */
	private AtomicBoolean isFisrtTimecoming = new AtomicBoolean(false);
	/**
	 * True from the moment a search thread is started until it has posted its result. It allows
	 * only one search thread at a time, and several handlers ignore input while it is set.
	 */
	private AtomicBoolean isQuerying = new AtomicBoolean(false);
	/**
	 * Lets the back key close the suggestion list first instead of leaving the screen.
	 */
	private AtomicBoolean isMatchListShown = new AtomicBoolean(false);
	/**
	 * Time of the latest query request. The search thread waits until one second has passed since
	 * this value, so each keystroke pushes the query back.
	 */
	private AtomicLong startTime = new AtomicLong();
	/**
	 * Maps 1-based month numbers to short month names; key 1 holds the first entry of Month_ARRAY.
	 */
	private Map<Integer, String> MonthMaps = new HashMap<Integer, String>();
	/**
	 * Which bound the picker edits in range mode: 1 for start, 2 for end. It is static, so it
	 * carries over to later instances of this screen.
	 */
	public static int startORend_selected = 1;
	/**
	 * Date filter mode: 1 is a free range, 2 is one month, 3 is one year. It is static like
	 * startORend_selected.
	 */
	public static int dateFilter_selected = 1;
	private static String[] Month_ARRAY = new String[] {};
	/**
	 * Last trimmed input that was queried. It is written on both the UI thread and the search
	 * thread, hence volatile; the watcher and the thread compare it with the current input to
	 * detect new text.
	 */
	private volatile String word = "";
	/**
	 * Display copies of the filter bounds. They are refreshed from the helper's second values
	 * after each change, so the text shows the stored value.
	 */
	public Date startDate = new Date();
	public Date endDate = new Date();
	public EditText editText;
	private Button mSearchButton;
	private Button mClearButton;
	private Button mRangeButton;
	private Button mMontButton;
	private Button mYearButton;
	private Button mSearchTextClearButton;
	private LinearLayout mRMYSelectPanel;
	private LinearLayout startPanel;
	private LinearLayout endPanel;
	public DatePickers datepicker;
	public CheckBox mDateFilterCheck;
	private TextView startText;
	private TextView startDateText;
	private TextView endText;
	private TextView endDateText;
	private QueryFilterListAdapter queryAdapter;
	private ListView queryFilterListView;
	private FrameLayout mainFrame;
	private LinearLayout frontViews;
	private LinearLayout filterListLayout;
	private SearchHelper searchHelper;
	private DatePickers.OnDateChangedListener mOnDateChangedListener;
	private ImageView searchProgress;

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			initDialogTheme();
			super.onCreate(savedInstanceState);
			setContentView(R.layout.search);
			
			// Bounds must be set before these drawables are passed to setCompoundDrawables, which
			// does not measure them.
			drawableSearchDown = getResources().getDrawable(R.drawable.search_down);
			drawableSearchUp = getResources().getDrawable(R.drawable.search_up);
			
			drawableSearchDown.setBounds(0, 0, drawableSearchDown.getMinimumWidth(),
					drawableSearchDown.getMinimumHeight());
			drawableSearchUp.setBounds(0, 0, drawableSearchUp.getMinimumWidth(),
					drawableSearchUp.getMinimumHeight());
			searchHelper = new SearchHelper(this);

			// Short month names of the default locale, used by initMonthMaps for the date labels.
			DateFormatSymbols dfs = new DateFormatSymbols();
			Month_ARRAY = dfs.getShortMonths();
			
			editText = (EditText) findViewById(R.id.search_key_input);
			editText.addTextChangedListener(watcher);
			editText.clearFocus();
			
			searchProgress = (ImageView) findViewById(R.id.search_progress);
			searchProgress.setVisibility(View.GONE);
			
			mSearchTextClearButton = (Button) findViewById(R.id.btn_search_clear);
			mSearchTextClearButton.setOnClickListener(clearTextClick);
			
			// word is set to the stored keyword before the input is filled, so later text changes
			// are compared against it.
			word = mDbQueryHelper.getSearchQueryFilter();
			// The flag is true only around this setText, so afterTextChanged skips it and no query
			// runs for the restored text.
			if (isFisrtTimecoming.compareAndSet(false, true)) {
				editText.setText(word);
			}
			isFisrtTimecoming.set(false);

			editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
			editText.setOnKeyListener(searchOnKeyListener);
			mainFrame = (FrameLayout) findViewById(R.id.main_frame);
			frontViews = (LinearLayout) findViewById(R.id.main_front_view);
			filterListLayout = (LinearLayout) findViewById(R.id.filter_list);
			mRMYSelectPanel = (LinearLayout) findViewById(R.id.rmy_group);
			startPanel = (LinearLayout) findViewById(R.id.start_text_panel);
			endPanel = (LinearLayout) findViewById(R.id.end_text_panel);
			startPanel.setOnClickListener(startOrEndClicked);
			endPanel.setOnClickListener(startOrEndClicked);
			
			startText = (TextView) findViewById(R.id.TextView01);
			startDateText = (TextView) findViewById(R.id.TextView02);
			endText = (TextView) findViewById(R.id.TextView03);
			endDateText = (TextView) findViewById(R.id.TextView04);
			
			mRangeButton = (Button) findViewById(R.id.btn_range);
			mYearButton = (Button) findViewById(R.id.btn_year);
			mMontButton = (Button) findViewById(R.id.btn_month);
			mSearchButton = (Button) findViewById(R.id.Button07);
			mClearButton = (Button) findViewById(R.id.Button04);
			
			mRangeButton.setOnClickListener(filterViewClick);
			mYearButton.setOnClickListener(filterViewClick);
			mMontButton.setOnClickListener(filterViewClick);
			mSearchButton.setOnClickListener(filterViewClick);
			mClearButton.setOnClickListener(filterViewClick);
			
			datepicker = (DatePickers) findViewById(R.id.date_picker);
			// Keeps the picker's own date listener, because the three spinner listeners below
			// replace the picker's handlers and forward to it themselves.
			mOnDateChangedListener = datepicker.mOnDateChangedListener;
			datepicker.getmDayPicker().setOnChangeListener(dayChangedlistener);
			datepicker.getmMonthPicker().setOnChangeListener(monthChangedlistener);
			datepicker.getmYearPicker().setOnChangeListener(yearChangedlistener);
			
			// Assumes the static mode fields survive from earlier visits. Range mode with the
			// filter on highlights the selected bound; otherwise all labels are white.
			SearchHelper.setDisabledTextViews(datepicker);
			mDateFilterCheck = (CheckBox) findViewById(R.id.box_data_filter);
			mDateFilterCheck.setChecked(mDbQueryHelper.isDateFilterApplied());
			mDateFilterCheck.setOnCheckedChangeListener(checkChangeListener);
			if (mDateFilterCheck.isChecked() && dateFilter_selected == 1) {
				setTextColorStartEnd();
			} else {
				setAllTextWhite();
			}
			setTitle(getTitle());
			queryFilterListView = (ListView) findViewById(R.id.query_filter_list);
			queryFilterListView.setOnItemClickListener(SearchListClicked);
			
			initialization();
		} catch (Exception e) {
			Log.e(tag, "onCreate", e);
			PhotosDisplayActivity.goToPhotosDisplay(SearchActivity.this);
		}
	}

	/**
	 * Order matters: month names must exist before dates are formatted, and initDateFilterValue
	 * fills startDate/endDate before initDateFilterDisplay prints them.
	 */
	private void initialization() {
		showMainSearchScreen();
		initMonthMaps();
		initDateFilterValue();
		initDateFilterDisplay();
		buttonPressed();
	}

	@Override
	protected void onResume() {
		try {
			super.onResume();
			// Raises the database manager's stop flag while this screen is in front; onPause
			// lowers it again. The suggestion query is then re-run for whatever text is in the
			// input.
			PrineTorApplication.miocrawlerDBManager.scheduleUpdateDbStop.set(true);
			setRelatedList();
		} catch (Exception e) {
			Log.e(tag, "onResume", e);
			PhotosDisplayActivity.goToPhotosDisplay(SearchActivity.this);
		}
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	@Override
	public void onBackPressed() {
		try {
			// An open suggestion list is closed first; only a second back press leaves the screen.
			if (isMatchListShown.get()) {
				clearQueryAdapter();
				showMainSearchScreen();
			} else {
				setResult(Activity.RESULT_CANCELED);

				// When no keyword is stored, the whole search condition is cleared on cancel.
				if (StringUtils.isEmpty(mDbQueryHelper.getSearchQueryFilter())) {
					mDbQueryHelper.clearSearchCondtion();
				}
				super.onBackPressed();
			}
		} catch (Exception e) {
			Log.e(tag, "onBackPressed", e);
		}
	}

	@Override
	protected void onPause() {
		try {
			super.onPause();
			clearQueryAdapter();
			PrineTorApplication.miocrawlerDBManager.scheduleUpdateDbStop.set(false);
			showMainSearchScreen();
		} catch (Exception e) {
			Log.e(tag, "onPause", e);
		}
	}

	@Override
	protected void onDestroy() {
		try {
			super.onDestroy();
			clearQueryAdapter();
		} catch (Exception e) {
			Log.e(tag, "onDestroy", e);
		}
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		boolean result = false;
		try {
			// While a query runs, trackball events are consumed so the form cannot be changed.
			if (isQuerying.get()) {
				result = true;
			} else {
				result = super.onTrackballEvent(event);
			}
		} catch (Exception e) {
			Log.e(tag, "onTrackballEvent", e);
		}
		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		try {
			// Key presses that reach the activity are swallowed while a query runs, by returning
			// true without calling super.
			if (isQuerying.get()) {
				result = true;
			} else {
				result = super.onKeyDown(keyCode, event);
			}
		} catch (Exception e) {
			Log.e(tag, "onKeyDown", e);
		}
		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
		    // A touch on the activity outside its views hides the keyboard; the event is always
		    // reported as handled.
		    PrineTorApplication.getInstance().hideSoftInput();
        } catch (Exception e) {
        	Log.e(tag, e.getMessage(), e);
        }
		return true;
	}

	/**
	 * Trimmed input text, or an empty string when the field is not bound yet. The search thread
	 * also calls this method.
	 */
	private String getCurrentInput() {
		String value = "";

		if (editText != null) {
			value = editText.getText().toString().trim();
		}
		return value;
	}

	private void closeSoftInput() {
		
		editText.clearFocus();
		PrineTorApplication.getInstance().hideSoftInput();
	}

	/**
	 * Empty input shows the up icon and returns to the form. Otherwise it shows the down icon,
	 * starts the progress animation, stamps startTime and asks for a background query. If a thread
	 * is already running, no new one starts, but the new stamp still extends that thread's wait.
	 */
	private void setRelatedList() {
		word = editText.getText().toString().trim();
		if (  TextUtils.isEmpty(word)) {
			editText.setCompoundDrawables(drawableSearchUp, null, null, null);
			clearQueryAdapter();
			showMainSearchScreen();
		} else {
			editText.setCompoundDrawables(drawableSearchDown, null, null, null);
			searchProgress.setVisibility(View.VISIBLE);
			// The progress view's background has to be an AnimationDrawable, or this cast throws
			// and the watcher logs it.
			AnimationDrawable frameAnimation = (AnimationDrawable) searchProgress.getBackground();
			frameAnimation.start();
			startTime.set(System.currentTimeMillis());
			getMatchListThreadBackgroud();
		}
	}

	private Drawable drawableSearchDown = null;
	
	private Drawable drawableSearchUp = null;
	
	private View.OnClickListener clearTextClick = new View.OnClickListener() {
		public void onClick(View arg0) {
			try {
				// Ignored while a query runs, so the input cannot change under the search thread.
				if (!isQuerying.get()) {
					editText.setText("");
					clearQueryAdapter();
				}
			} catch (Exception e) {
				Log.e(tag, "btn_ClearSearchText_Clicked", e);
			}
		}
	};

	private TextWatcher watcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
			try {
				// Runs a query only on a real user edit. Nothing happens for a suggestion tap, the
				// initial fill or a running query, or when the trimmed text equals word. Example:
				// with word "cat", typing a trailing space gives trimmed "cat", so no query
				// starts.
				if (!isItemClicked.get() && !isFisrtTimecoming.get()
						&& !isQuerying.get()
						&& !StringUtils.isEquals(word, getCurrentInput())) {
					setRelatedList();
				}
			} catch (Exception e) {
				Log.e(tag, "TextWatcher", e);
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};


	private AdapterView.OnItemClickListener SearchListClicked = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> arg0, View arg1, int index,
				long arg3) {
			try {
				// compareAndSet stops repeat taps. The flag stays set through setText below so the
				// watcher ignores it, and the finally block always clears it.
				if (isItemClicked.compareAndSet(false, true)) {
					int selectedPosition = index;
					String keyword = queryAdapter.getItem(selectedPosition);
					editText.setText(keyword);
					// The chosen suggestion is stored as the search keyword right away, even
					// though the search itself is not launched here.
					mDbQueryHelper.setSearchQueryFilter(keyword);
					clearQueryAdapter();
					showMainSearchScreen();
					closeSoftInput();
				}
			} catch (Exception e) {
				Log.e(tag, "SearchListClicked", e);
			} finally {
				isItemClicked.set(false);
			}
		}
	};

	private View.OnKeyListener searchOnKeyListener = new View.OnKeyListener() {
		public boolean onKey(View view, int keyCode, KeyEvent event) {
			boolean result = false;
			switch (keyCode) {
			case KeyEvent.KEYCODE_SEARCH:
			case KeyEvent.KEYCODE_ENTER:
				try {
					// Acts only on key up, and not while querying. Empty input without a date
					// filter only refocuses the field; anything else launches the search.
					if (!isQuerying.get() && event.getAction() == KeyEvent.ACTION_UP) {
						String keyword = editText.getText().toString().trim();
						if (   TextUtils.isEmpty(keyword)
								&& !mDateFilterCheck.isChecked()) {
							editText.requestFocus();
						} else {
							lunchSearch();
						}
					}
					// Both down and up of Enter/Search are reported as handled, so the field never
					// gets the raw key; other keys return false.
					result = true;
				} catch (Exception e) {
					Log.e(tag, "searchOnKeyListener", e);
				}
			default:
				break;
			}
			return result;
		}
	};

	/**
	 * Starts at most one search thread, guarded by isQuerying. The helper's date-filter flag is
	 * updated from the checkbox before the thread starts.
	 */
	public void getMatchListThreadBackgroud() {
		Runnable search = new Runnable() {
			public void run() {
				QueryFilterListAdapter result = null;
				try {
					// wait until the input has been idle for the time span before querying
					long timeSpan = 1000;
					// Example: a request stamped at 0 ms with another keystroke at 500 ms; after
					// the first 1000 ms sleep the gap is only 500, so the thread sleeps again and
					// queries at about 2000 ms.
					while (System.currentTimeMillis() - startTime.get() < timeSpan) {
						Thread.sleep(timeSpan);
					}
					// Nothing is queried when the current device's database is not valid; the
					// finally block then posts a null result.
					if (PrineTorApplication.miocrawlerDBManager.isValidDatabase(PrineTorApplication.currentDevice)) {
						// Queries again while the input has changed since the query began, so text
						// typed during a slow query is not lost and only the last result is
						// posted.
						do {
							String queried = getCurrentInput();
							word = queried;
							if (!mDateFilterCheck.isChecked()) {
								result = getDynamicMatchItems(queried);
							} else {
								// With the date filter on, the displayed start and end dates are
								// sent as seconds together with the keyword.
								result = getDynamicMatchItems(queried, Converter.converDateToLongSecond(getStartDate(), false),
												 Converter.converDateToLongSecond(getEndDate(), false));
							}
						} while (!StringUtils.isEquals(word, getCurrentInput()));
					}
				} catch (Exception e) {
					Log.e(tag, "getMatchListThreadBackgroud", e);
				} finally {
					// This runs in finally so the progress indicator is always hidden, even after
					// an exception or an invalid database. The message is sent before isQuerying
					// is cleared. No adapter is passed on those paths, so the handler only
					// hides the progress.
					try {
						handler.sendMessage(handler.obtainMessage(HANDLER_SHOW_QURRY_LIST, result));
						isQuerying.set(false);
					} catch (Exception e) {
						Log.e(tag, "send OK message", e);
					}
				}
			}
		};
		// If a thread is already running, this call only refreshes nothing but the caller's
		// startTime stamp; the running thread picks up the new text through its re-query loop.
		if (isQuerying.compareAndSet(false, true)) {
			if (mDateFilterCheck.isChecked()) {
				mDbQueryHelper.setDateFilterApplied(true);
			} else {
				mDbQueryHelper.setDateFilterApplied(false);
			}
			final Thread searchthread = new Thread(search);
			searchthread.setName(tag + "--> search database thread");
			searchthread.start();
		}
	}

	/**
	 * Both layers sit in one FrameLayout. Bringing one to the front and swapping visibility shows
	 * exactly one of them, and isMatchListShown records which.
	 */
	private void showDynamicMatchList() {
		mainFrame.bringChildToFront(filterListLayout);
		frontViews.setVisibility(View.INVISIBLE);
		filterListLayout.setVisibility(View.VISIBLE);
		isMatchListShown.set(true);
	}

	private void showMainSearchScreen() {
		mainFrame.bringChildToFront(frontViews);
		frontViews.setVisibility(View.VISIBLE);
		filterListLayout.setVisibility(View.INVISIBLE);
		isMatchListShown.set(false);
	}

	/**
	 * Releases the adapter's data and drops the reference. Calling it again with no adapter does
	 * nothing.
	 */
	private void clearQueryAdapter() {
		if (queryAdapter != null) {
			queryAdapter.clearData();
			queryAdapter = null;
		}
	}

	/**
	 * Created during activity construction on the UI thread, so messages from the search thread
	 * are handled on that thread, where views may be changed.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case HANDLER_SHOW_QURRY_LIST:
					searchProgress.setVisibility(View.GONE);
					// The old adapter is released before the new one is taken. A null result from
					// a failed or skipped query leaves only the hidden progress.
					clearQueryAdapter();
					queryAdapter = (QueryFilterListAdapter) msg.obj;
					if (queryAdapter != null) {
						queryFilterListView.setAdapter(queryAdapter);
						// An empty result, or input cleared while the query ran, is discarded and
						// the form shown, so a stale list never appears over empty input.
						if (queryAdapter.getCount() == 0
								|| TextUtils.isEmpty(editText.getText().toString().trim())) {
							clearQueryAdapter();
							showMainSearchScreen();
						} else {
							showDynamicMatchList();
						}
					}
					break;
				default:
					searchProgress.setVisibility(View.GONE);
					break;
				}
			} catch (Exception e) {
				Log.e(tag, "handler", e);
			}
		}

	};


	/**
	 * Builds the suggestion adapter for the keyword. Any exception is logged and gives null, which
	 * the handler treats as no result.
	 */
	private QueryFilterListAdapter getDynamicMatchItems(String keyword) {
		try {			
			return new QueryFilterListAdapter(this, keyword);		
		} catch (Exception e) {
			Log.e(tag, "getDynamicMatchItems", e);
			return null;
		}
	}

	/**
	 * Same as the keyword-only form, but passes the date bounds in seconds too.
	 */
	private QueryFilterListAdapter getDynamicMatchItems(String keyword, long startDate,
			long endDate) {
		try {			
			return new QueryFilterListAdapter(this, keyword, startDate, endDate);		
		} catch (Exception e) {
			Log.e(tag, "getDynamicMatchItems", e);
			return null;
		}
	}




	/**
	 * Called after every spinner change. In range mode, the picker date goes into the selected
	 * bound, and the Date field is reloaded from the stored seconds so the label matches what was
	 * saved. Month and year modes recompute both bounds together.
	 */
	private void updateStartAndEndDate() {
		switch (dateFilter_selected) {

		case 1:
			if (startORend_selected == 1) {
				UpdateStartTime();
				setStartDate(Converter.converLongSecondToDate(mDbQueryHelper.getSearchStartDate()));
				updateStartDateText(true, dateFilter_selected);
			} else if (startORend_selected == 2) {
				UpdateEndTime();
				setEndDate(Converter.converLongSecondToDate(mDbQueryHelper.getSearchEndDate()));
				updateStartDateText(false, dateFilter_selected);
			}
			break;
		case 2:
			UpdateBothStarDatetAndEndDate();
			updateStartAndEndTime();
			break;
		case 3:
			UpdateBothStarDatetAndEndDate();
			updateStartAndEndTime();
			break;
		}
	}

	private void updateStartAndEndTime() {
		setStartDate(Converter.converLongSecondToDate(mDbQueryHelper.getSearchStartDate()));
		updateStartDateText(true, dateFilter_selected);
		setEndDate(Converter.converLongSecondToDate(mDbQueryHelper.getSearchEndDate()));
		updateStartDateText(false, dateFilter_selected);
	}

	/**
	 * Picks the label format for the filter type and writes the start or end label. Unknown types
	 * leave the labels unchanged.
	 */
	private void updateStartDateText(boolean isStart, int dateFiltertype) {
		switch (dateFiltertype) {
		case 1:
			if (isStart) {
				startDateText.setText(getDisplayDateStringByFilter(1, 1));
			} else {
				endDateText.setText(getDisplayDateStringByFilter(1, 2));
			}
			break;
		case 2:
			if (isStart) {
				startDateText.setText(getDisplayDateStringByFilter(2, 1));
			} else {
				endDateText.setText(getDisplayDateStringByFilter(2, 2));
			}
			break;
		case 3:
			if (isStart) {
				startDateText.setText(getDisplayDateStringByFilter(3, 1));
			} else {
				endDateText.setText(getDisplayDateStringByFilter(3, 2));
			}
			break;

		default:
			break;
		}

	}

	/**
	 * Month mode spans day 1 to the last day of the picker's month. Year mode spans month index 0
	 * day 1 to month index 11's last day. Both bounds are stored in the helper, and the Date
	 * fields are rebuilt from the same seconds. Other modes change nothing.
	 */
	public void UpdateBothStarDatetAndEndDate() {
		switch (dateFilter_selected) {
		case 2: {
			int startYear = datepicker.getYear();
			int startMonth = datepicker.getMonth();
			int startDates = 1;
			int endDates = SearchHelper.getLastDateByYearAndMonth(startYear, startMonth);
			long startTime = SearchHelper.getTime(startYear, startMonth, startDates, true);
			long endTime = SearchHelper.getTime(startYear, startMonth, endDates, false);
			mDbQueryHelper.setSearchStartDate(startTime);
			mDbQueryHelper.setSearchEndDate(endTime);
			startDate = Converter.converLongSecondToDate(startTime);
			endDate = Converter.converLongSecondToDate(endTime);
			break;
		}
		case 3: {
			int startYear = datepicker.getYear();
			int startMonth = 0;
			int endMonth = 11;
			int startDates = 1;
			int endDates = SearchHelper.getLastDateByYearAndMonth(startYear, endMonth);
			long startTime = SearchHelper.getTime(startYear, startMonth, startDates, true);
			long endTime = SearchHelper.getTime(startYear, endMonth, endDates,false);
			mDbQueryHelper.setSearchStartDate(startTime);
			mDbQueryHelper.setSearchEndDate(endTime);
			startDate = Converter.converLongSecondToDate(startTime);
			endDate = Converter.converLongSecondToDate(endTime);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Calendar.set changes only year, month and day and keeps the current time of day; the true
	 * flag marks this as a start bound, as elsewhere in this class.
	 */
	private void UpdateStartTime() {
		int startYear = datepicker.getYear();
		int startMonth = datepicker.getMonth();
		int startDays = datepicker.getDayOfMonth();
		Calendar c = Calendar.getInstance();
		c.set(startYear, startMonth, startDays);
		long startTime = Converter.converDateToLongSecond(c.getTime(), true);
		mDbQueryHelper.setSearchStartDate(startTime);
	}

	/**
	 * Same as UpdateStartTime but stores the end bound, converted with the false flag used for end
	 * bounds.
	 */
	private void UpdateEndTime() {
		int endYear = datepicker.getYear();
		int endMonth = datepicker.getMonth();
		int endDays = datepicker.getDayOfMonth();
		Calendar c = Calendar.getInstance();
		c.set(endYear, endMonth, endDays);
		long endTime = Converter.converDateToLongSecond(c.getTime(), false);
		mDbQueryHelper.setSearchEndDate(endTime);
	}

	/**
	 * Besides whitening every label, this resets the selected bound to start, so month and year
	 * modes always begin from the start side.
	 */
	private void setAllTextWhite() {
		startText.setTextColor(Color.WHITE);
		startDateText.setTextColor(Color.WHITE);
		endText.setTextColor(Color.WHITE);
		endDateText.setTextColor(Color.WHITE);
		startORend_selected = 1;
	}

	/**
	 * The selected bound's labels stay white and the other side's turn black.
	 */
	private void setTextColorStartEnd() {
		if (startORend_selected == 1) {
			startText.setTextColor(Color.WHITE);
			startDateText.setTextColor(Color.WHITE);
			endText.setTextColor(Color.BLACK);
			endDateText.setTextColor(Color.BLACK);
		} else {
			startText.setTextColor(Color.BLACK);
			startDateText.setTextColor(Color.BLACK);
			endText.setTextColor(Color.WHITE);
			endDateText.setTextColor(Color.WHITE);
		}
	}

	/**
	 * Keys start at 1 because SearchHelper.getMonth values are 1-based here;
	 * updateDisplayDatePicker subtracts one from the same values for the picker.
	 */
	private void initMonthMaps() {
		for (int k = 0; k < Month_ARRAY.length; k++) {
			MonthMaps.put(k + 1, Month_ARRAY[k]);
		}
	}

	private String getMonthText(int month) {
		return MonthMaps.get(month);
	}

	/**
	 * Range mode gives month name, day and year; month mode gives month name and year; year mode
	 * gives the year only; any other type gives an empty string. selectType 1 formats startDate,
	 * any other value formats endDate.
	 */
	private String getDisplayDateStringByFilter(int dateFiltertype,
			int selectType) {
		String displayDateString = "";
		switch (dateFiltertype) {
		case 1:
			if (selectType == 1) {
				displayDateString = getMonthText(SearchHelper.getMonth(startDate))
						+ " "
						+ SearchHelper.getDay(startDate)
						+ ", "
						+ SearchHelper.getYear(startDate);
			} else {
				displayDateString = getMonthText(SearchHelper.getMonth(endDate))
						+ " "
						+ SearchHelper.getDay(endDate)
						+ ", "
						+ SearchHelper.getYear(endDate);
			}
			break;
		case 2:
			if (selectType == 1) {
				displayDateString = getMonthText(SearchHelper.getMonth(startDate))
						+ ", " + SearchHelper.getYear(startDate);
			} else {
				displayDateString = getMonthText(SearchHelper.getMonth(endDate))
						+ ", " + SearchHelper.getYear(endDate);
			}
			break;
		case 3:
			if (selectType == 1) {
				displayDateString = "" + SearchHelper.getYear(startDate);
			} else {
				displayDateString = "" + SearchHelper.getYear(endDate);
			}
			break;

		default:
			break;
		}
		return displayDateString;

	}

	/**
	 * Matches the picker's editable fields and the label formats to the current mode; only range
	 * mode lets the start/end panels be tapped.
	 */
	public void setStatusOfDateFilter() {
		switch (dateFilter_selected) {
		case 1:
			datepicker.setEnabled(true);
			updateStartAndEndBackgroud(true);
			updateStartDateText(true, 1);
			updateStartDateText(false, 1);
			break;
		case 2:
			datepicker.setMonthEnabled();
			updateStartAndEndBackgroud(false);
			updateStartDateText(true, 2);
			updateStartDateText(false, 2);
			break;
		case 3:
			datepicker.setYearEnabled();
			updateStartAndEndBackgroud(false);
			updateStartDateText(true, 3);
			updateStartDateText(false, 3);
			break;
		}
	}

	/**
	 * Shows or hides the date controls from the stored flag. When shown, the range-format labels
	 * are written after the mode status.
	 */
	private void initDateFilterDisplay() {
		if (mDbQueryHelper.isDateFilterApplied()) {
			setAllDateComponentVisible(true);
			updateStartAndEndBackgroud(true);
			setStatusOfDateFilter();
			updateStartDateText(true, 1);
			updateStartDateText(false, 1);
		} else {
			setAllDateComponentVisible(false);
			updateStartAndEndBackgroud(false);
		}
	}

	/**
	 * Saved bounds are restored only when both the search and the date filter are marked applied.
	 * Otherwise both bounds are reset to the current day, the start with the true flag and the end
	 * with false, and the picker moves to the start.
	 */
	private void initDateFilterValue() {
		if (mDbQueryHelper.isSearchFilterApplied() && mDbQueryHelper.isDateFilterApplied()) {
			startDate = Converter.converLongSecondToDate(mDbQueryHelper.getSearchStartDate());
			endDate = Converter.converLongSecondToDate(mDbQueryHelper.getSearchEndDate());
			if (startORend_selected == 1) {
				updateDisplayDatePicker(1);
			} else {
				updateDisplayDatePicker(2);
			}
		} else {
			mDbQueryHelper.setSearchStartDate(Converter.converDateToLongSecond(new Date(), true));
			startDate = Converter.converLongSecondToDate(mDbQueryHelper.getSearchStartDate());
			mDbQueryHelper.setSearchEndDate(Converter.converDateToLongSecond(new Date(), false));
			endDate = Converter.converLongSecondToDate(mDbQueryHelper.getSearchEndDate());
			updateDisplayDatePicker(1);
		}
	}

	/**
	 * The picker takes 0-based months while SearchHelper.getMonth is 1-based here, hence the minus
	 * one. Values other than 1 and 2 leave the picker alone.
	 */
	private void updateDisplayDatePicker(int selectType) {
		if (selectType == 1) {
			datepicker.updateDate(SearchHelper.getYear(startDate),
					SearchHelper.getMonth(startDate) - 1,
					SearchHelper.getDay(startDate));
		} else if (selectType == 2) {
			datepicker.updateDate(SearchHelper.getYear(endDate),
					SearchHelper.getMonth(endDate) - 1,
					SearchHelper.getDay(endDate));
		}
	}

	/**
	 * When hidden, phones collapse the controls (GONE) and other devices keep their space
	 * (INVISIBLE).
	 */
	private void setAllDateComponentVisible(boolean visible) {
		int status;
		if (isPhone()) {
			status = View.GONE;
		} else {
			status = View.INVISIBLE;
		}
		if (visible) {
			status = View.VISIBLE;
		}
		mRMYSelectPanel.setVisibility(status);
		startPanel.setVisibility(status);
		endPanel.setVisibility(status);
		datepicker.setVisibility(status);
	}

	/**
	 * Disabled panels both get the reversed background. When enabled, the selected bound gets the
	 * reversed background and the other the normal one.
	 */
	private void updateStartAndEndBackgroud(boolean enable) {
		startPanel.setEnabled(enable);
		endPanel.setEnabled(enable);
		if (!enable) {
			startPanel.setBackgroundResource(R.drawable.selector_btn_normal_reverse);
			endPanel.setBackgroundResource(R.drawable.selector_btn_normal_reverse);
		} else {
			if (startORend_selected == 1) {
				startPanel.setBackgroundResource(R.drawable.selector_btn_normal_reverse);
				endPanel.setBackgroundResource(R.drawable.selector_btn_normal);
			} else {
				startPanel.setBackgroundResource(R.drawable.selector_btn_normal);
				endPanel.setBackgroundResource(R.drawable.selector_btn_normal_reverse);
			}
		}
	}

	/**
	 * Switching mode first re-runs initDateFilterValue, so bounds go back to the stored ones or to
	 * today before the mode is applied. Month and year modes hide the end panel, since the picker
	 * then defines both bounds at once.
	 */
	private void setRMYButtonsSelect() {
		initDateFilterValue();
		switch (dateFilter_selected) {
		case 1:
			datepicker.setEnabled(true);
			updateStartAndEndBackgroud(true);
			startText.setText(R.string.Start);
			endPanel.setVisibility(View.VISIBLE);
			updateDisplayDatePicker(1);
			updateStartDateText(true, 1);
			updateStartDateText(false, 1);
			setTextColorStartEnd();
			buttonPressed();
			break;
		case 2:
			datepicker.setMonthEnabled();
			updateStartAndEndBackgroud(false);
			// The helper aligns the picker before the month or year bounds are computed from it
			// below.
			searchHelper.convertToSameYearAndMonth();
			UpdateBothStarDatetAndEndDate();
			updateStartDateText(true, 2);
			updateStartDateText(false, 2);
			startText.setText(R.string.Last_Month);
			endPanel.setVisibility(View.GONE);
			setAllTextWhite();
			buttonPressed();
			break;
		case 3:
			datepicker.setYearEnabled();
			updateStartAndEndBackgroud(false);
			searchHelper.convertToSameYearAndMonth();
			UpdateBothStarDatetAndEndDate();
			updateStartDateText(true, 3);
			updateStartDateText(false, 3);
			startText.setText(R.string.Last_Year);
			endPanel.setVisibility(View.GONE);
			setAllTextWhite();
			buttonPressed();
			break;
		}
	}

	/**
	 * With the filter off, all three mode buttons get the normal background and their text colors
	 * are left as they were. With it on, only the active mode's button is reversed and blue.
	 */
	public void buttonPressed() {
		if (!mDateFilterCheck.isChecked()) {
			mRangeButton.setBackgroundResource(R.drawable.selector_btn_normal);
			mMontButton.setBackgroundResource(R.drawable.selector_btn_normal);
			mYearButton.setBackgroundResource(R.drawable.selector_btn_normal);
	    }
		else {
			switch (dateFilter_selected) {
			case 1:
				 mRangeButton.setBackgroundResource(R.drawable.selector_btn_normal_reverse);
				 mMontButton.setBackgroundResource(R.drawable.selector_btn_normal);
				 mYearButton.setBackgroundResource(R.drawable.selector_btn_normal);  			
				 mRangeButton.setTextColor(getResources().getColor(R.color.button_blue_text));
				 mMontButton.setTextColor(getResources().getColor(R.color.title_text_color));
				 mYearButton.setTextColor(getResources().getColor(R.color.title_text_color));
				 break;			
			case 2:
				 mRangeButton.setBackgroundResource(R.drawable.selector_btn_normal);			
				 mMontButton.setBackgroundResource(R.drawable.selector_btn_normal_reverse);
				 mYearButton.setBackgroundResource(R.drawable.selector_btn_normal);
				 mMontButton.setTextColor(getResources().getColor(R.color.button_blue_text));
				 mRangeButton.setTextColor(getResources().getColor(R.color.title_text_color));
				 mYearButton.setTextColor(getResources().getColor(R.color.title_text_color));  		
				 break;   		
			case 3:
				 mRangeButton.setBackgroundResource(R.drawable.selector_btn_normal);
				 mMontButton.setBackgroundResource(R.drawable.selector_btn_normal);			        
				 mYearButton.setBackgroundResource(R.drawable.selector_btn_normal_reverse);
				 mYearButton.setTextColor(getResources().getColor(R.color.button_blue_text));
				 mRangeButton.setTextColor(getResources().getColor(R.color.title_text_color));
				 mMontButton.setTextColor(getResources().getColor(R.color.title_text_color));  			     	    				
				 break;			
		    }
	     }
	}


	/**
	 * Empty input with no date filter clears the keyword and date flag but still finishes with
	 * result 101. A start bound later than the end shows an alert, clears the filters and keeps
	 * the screen open.
	 */
	private void lunchSearch() {
		String editString = getCurrentInput();
		if (mDateFilterCheck.isChecked()) {
			mDbQueryHelper.setDateFilterApplied(true);
		} else {
			mDbQueryHelper.setDateFilterApplied(false);
		}
		if (  TextUtils.isEmpty(editString)
				&& !mDateFilterCheck.isChecked()) {
			clearAllFilters();
		} else {
			mDbQueryHelper.setSearchFilterApplied(true);
			if (!  TextUtils.isEmpty(editString)) {
				mDbQueryHelper.setSearchQueryFilter(editString);
			} else {
				mDbQueryHelper.setSearchQueryFilter("");
			}
			if (mDateFilterCheck.isChecked()) {
				// Compares the stored second values. For example, a start of 200 and an end of 100
				// is rejected.
				if (mDbQueryHelper.getSearchStartDate() > mDbQueryHelper.getSearchEndDate()) {
					AlertDialog alert = (AlertDialog) DialogUtils.makeAlertDialogWithSpecifyTitle(SearchActivity.this,
							getString(R.string.AppName),
							getResources().getString(R.string.Start_Date_should_not_be_greater_than_End_Date), null);
					alert.show();
					clearAllFilters();
					return;
				} else {
					mDbQueryHelper.setDateFilterApplied(true);
				}
			}
		}
		// Cleanup and result come before finish(); finish() only schedules closing, so the
		// analytics call below still runs.
		clearQueryAdapter();
		MemoryManager.getInstance().clear();
		setResult(101);
		finish();
		fireAnalyticMessageSearch(mDateFilterCheck.isChecked(),dateFilter_selected);
	}
	
	/**
	 * Without a date filter a plain Search event is logged. With one, modes 1 to 3 add a Search
	 * parameter naming the mode, and any other mode logs nothing.
	 */
	private void fireAnalyticMessageSearch (boolean dateRange, int type) {
		String dateType = null;
		if (dateRange == false) {
			WDAnalytics.logEvent("Search");
		} else {
			if (type == 1) {
				dateType = "Date-Range";
			} else if (type == 2) {
				dateType = "Date-Month";
			} else if (type == 3) {
				dateType = "Date-Year";
			}
			if (dateType != null) {
				Map<String,String> parameters = new HashMap<String,String>();
				parameters.put("Search", dateType);
				WDAnalytics.logEvent("Search",parameters);
			}	
		}

	}

	/**
	 * Only the keyword and date flag are reset; the search-applied flag is left as it is.
	 */
	private void clearAllFilters() {
		mDbQueryHelper.setSearchQueryFilter("");
		mDbQueryHelper.setDateFilterApplied(false);
	}
	
	/**
	 * Tapping a bound panel makes it the selected side, moves the picker to that side's date and
	 * recolors the panels and labels.
	 */
	private View.OnClickListener startOrEndClicked = new View.OnClickListener() {
		public void onClick(View arg0) {
			try {
				closeSoftInput();
				switch (arg0.getId()) {
				case R.id.start_text_panel:
					startORend_selected = 1;
					break;
				case R.id.end_text_panel:
					startORend_selected = 2;
					break;
				}
				updateStartAndEndBackgroud(true);
				updateDisplayDatePicker(startORend_selected);				
				setTextColorStartEnd();
			} catch (Exception e) {
				Log.e(tag, "btn_startClicked", e);
			}
		}
	};
	
	private View.OnClickListener filterViewClick = new View.OnClickListener() {
		public void onClick(View arg0) {
			try {
				closeSoftInput();
				switch (arg0.getId()) {
				case R.id.btn_range:
					dateFilter_selected = 1;
					setRMYButtonsSelect();
					break;
				case R.id.btn_month:
					dateFilter_selected = 2;
					setRMYButtonsSelect();					
					break;
				case R.id.btn_year:
					dateFilter_selected = 3;
					setRMYButtonsSelect();				
					break;
				// The Clear button resets the date bounds and the helper's filters and drops the
				// list, but not while a query runs.
				case R.id.Button04:
					if (!isQuerying.get()) {
						initDateFilterValue();
						searchHelper.ClearAllFilters();
						clearQueryAdapter();
					}
					break;
				// The Search button follows the same rule as Enter: empty input without a date
				// filter only refocuses the field.
				case R.id.Button07:
					if (!isQuerying.get()) {
						String editString = getCurrentInput();
						if (   TextUtils.isEmpty(editString)
								&& !mDateFilterCheck.isChecked()) {
							editText.requestFocus();
						} else {
							lunchSearch();
						}
					}
					break;
				}
			
			} catch (Exception e) {
			    Log.e(tag, e.getMessage(), e);
			}
		}
	};

	/**
	 * Replaces the picker's day handler: it stores the day, forwards to the picker's own listener
	 * and then writes the new bound to the filter.
	 */
	private NumberPicker.OnChangedListener dayChangedlistener = new NumberPicker.OnChangedListener() {
        @Override
        public void onChanged(NumberPicker picker, int oldVal, int newVal) {
            try {
            closeSoftInput();
            datepicker.setmDay(newVal);
            if (mOnDateChangedListener != null) {
            	mOnDateChangedListener.onDateChanged(datepicker,
            			datepicker.getmYear(), datepicker.getmMonth(),
            			datepicker.getmDay());
            }
            updateStartAndEndDate();
            } catch (Exception e) {
            	Log.e(tag, "dayChangedlistener", e);
            }
        }
    };
    
	/**
	 * The spinner shows months from 1 and the picker stores them from 0, hence newVal - 1. The day
	 * is clamped for the new month before the listener, the day spinner and the filter bounds are
	 * updated.
	 */
	private NumberPicker.OnChangedListener monthChangedlistener = new NumberPicker.OnChangedListener() {
        @Override
        public void onChanged(NumberPicker picker, int oldVal, int newVal) {
            try {
            closeSoftInput();
            datepicker.setmMonth(newVal - 1);
            datepicker.adjustMaxDay();
            if (mOnDateChangedListener != null) {
            	mOnDateChangedListener.onDateChanged(datepicker,
            			datepicker.getmYear(), datepicker.getmMonth(),
            			datepicker.getmDay());
            }
            datepicker.updateDaySpinner();
            updateStartAndEndDate();
            } catch (Exception e) {
            	Log.e(tag, "monthChangedlistener", e);
            }
        }
    };
    
	/**
	 * A year change can change the last day of the month, so the day is clamped and the day
	 * spinner refreshed before the filter bounds are recomputed.
	 */
	private NumberPicker.OnChangedListener yearChangedlistener = new NumberPicker.OnChangedListener() {
        @Override
        public void onChanged(NumberPicker picker, int oldVal, int newVal) {
            try {
            closeSoftInput();
            datepicker.setmYear(newVal);
            datepicker.adjustMaxDay();
            if (mOnDateChangedListener != null) {
            	mOnDateChangedListener.onDateChanged(datepicker,
            			datepicker.getmYear(), datepicker.getmMonth(),
            			datepicker.getmDay());
            }
            datepicker.updateDaySpinner();
            updateStartAndEndDate();
            } catch (Exception e) {
            	Log.e(tag, "yearChangedlistener", e);
            }
        }
    };
    
	private CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			try {
			// Toggling is ignored while a query runs. Turning the filter on always restarts in
			// range mode; turning it off hides the controls and blanks both date labels.
			if (!isQuerying.get()) {
				closeSoftInput();
				if (mDateFilterCheck.isChecked()) {
					setAllDateComponentVisible(true);
					updateStartAndEndBackgroud(true);
					dateFilter_selected = 1;
					setRMYButtonsSelect();
					updateStartDateText(true, 1);
					updateStartDateText(false, 1);
					setTextColorStartEnd();
					datepicker.setEnabled(true);
				} else {
					setAllDateComponentVisible(false);
					updateStartAndEndBackgroud(false);
					startDateText.setText(null);
					endDateText.setText(null);
					setAllTextWhite();
				}
				buttonPressed();
			}
			} catch (Exception e) {
				Log.e(tag, "checkChange", e);
			}
		}
	};
}
