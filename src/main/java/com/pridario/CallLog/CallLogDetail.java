/*
 * Shows the call history for one phone number. onCreate reads that number's record from a JSON
 * intent extra and loads the full stored call list from shared preferences. It then sorts the
 * entries that match the number into incoming, outgoing and missed lists, and sums their counts
 * and total duration. A tab host shows a statistics panel built by displayStatistic, and three log
 * tabs share one list view whose adapter reads whichever list the tab listener last put in
 * callLogDatasToShow. An export dialog writes the same matching entries to an Excel or CSV file on
 * external storage and offers the file through a share chooser.
 */
package com.pridario.CallLog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pridario.CallLog.data.CallLogData;
import com.pridario.CallLog.data.ConstantData;
import com.pridario.CallLog.data.DrawableManager;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

/**
 * The activity is also the click listener for the back image, which its own onClick routes to
 * onBackPressed.
 */
public class CallLogDetail extends Activity implements OnClickListener {

	private ConnectivityManager connMgr_bsmain;
	private TabHost tabHost;
	private ImageView img_back_process;
	/**
	 * The pattern puts ", " between date and time; both exports split the formatted text at the
	 * first space, so changing this pattern changes how the Date and Time columns are cut.
	 */
	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy, HH:mm:ss");

	private Gson gson;
	private SharedPreferences preferences;
	/**
	 * callLogDatasToShow is the adapter's data source; a log tab makes it point at one of the
	 * three per-type lists rather than copying it.
	 */
	private ArrayList<CallLogData> incomingCallLogDatas, callLogDatasToShow;
	private ArrayList<CallLogData> outgoingCallLogDatas;
	private ArrayList<CallLogData> missedCallLogDatas;
	private ListView lstCallLog;
	private CallLogDetailAdapter callLogDetailAdapter;

	private DrawableManager drawableManager;
	private LinearLayout linearStatic, linearLogs;
	private TextView txtNoLogs;

	private String APP_LINK;

	/**
	 * Filled once by the counting loop in onCreate; totalCalls is the sum of the three type
	 * counters.
	 */
	private int totalCalls = 0, incoming = 0, outgoing = 0, missed = 0;
	private long totalDuration = 0;

	private CallLogData callLogData;
	/**
	 * Holds every stored entry, not only this number's, so both exports filter it again by number.
	 */
	private ArrayList<CallLogData> callLogDatas = new ArrayList<CallLogData>();

	/**
	 * When false, rows and the statistics panel show the number instead of the contact name, and
	 * no photos are loaded.
	 */
	private boolean showContact = true;

	/**
	 * Scratch values reused by both exports for each row; secondValue first holds the whole
	 * duration and then only the leftover seconds.
	 */
	long secondValue = 0;
	long minuteValue = 0;
	long hourValue = 0;

	private static final String LOG_TAG = "InterstitialSample";
	// The InterstitialAd which is used to load and show interstitial ads.
	private InterstitialAd interstitialAd;

	/*
	 * ====================================================================================
	 * 
	 * Activity methods (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 * ====================================================================================
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.calllog_detail_tab);

		// Analytics failures are logged and dropped, so the screen still opens without them.
		try {
			ConstantData.initialiseAnalytics(ConstantData.Google_Analytic_ID, this);
			String str_name = this.getClass().getSimpleName();
			Log.e("str_name", "" + str_name);
			ConstantData.AnalyticsView("CallLog Detail");
		} catch (Exception e) {
			Log.e("AnalyticsView", e.toString());
		}

		connMgr_bsmain = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// The network check only logs the detail counter and changes nothing else.
		if (connMgr_bsmain.getActiveNetworkInfo() != null && connMgr_bsmain.getActiveNetworkInfo().isAvailable()
				&& connMgr_bsmain.getActiveNetworkInfo().isConnected()) {

			Log.e("detailcounter", "" + ConstantData.detailcounter);

		}

		ImageView imgExport = (ImageView) findViewById(R.id.imgExport);
		// Each export option cancels the dialog before the file is written.
		imgExport.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog dialog = new Dialog(CallLogDetail.this);
				dialog.setContentView(R.layout.dialog_export);
				TextView txtExportExcel = (TextView) dialog.findViewById(R.id.txtExportExcel);
				TextView txtExportCSV = (TextView) dialog.findViewById(R.id.txtExportCSV);

				txtExportExcel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.cancel();
						exportToExcel(CallLogDetail.this);
					}
				});
				txtExportCSV.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.cancel();
						exportToCSV();
					}
				});
				dialog.setTitle(getString(R.string.export));
				dialog.show();
			}
		});

		// Read from the default preferences under "contactIdentity", true when the key is unset.
		showContact = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("contactIdentity", true);
		drawableManager = new DrawableManager();

		linearStatic = (LinearLayout) findViewById(R.id.linearStatic);
		linearLogs = (LinearLayout) findViewById(R.id.linearLogs);
		lstCallLog = (ListView) findViewById(R.id.lstCallLog);
		txtNoLogs = (TextView) findViewById(R.id.txtNoLogs);

		img_back_process = (ImageView) findViewById(R.id.img_back_process);
		img_back_process.setOnClickListener(this);

		tabHost = (TabHost) findViewById(R.id.tabHost);
		// setup() must run before addTab when the TabHost is looked up by id rather than hosted by
		// a TabActivity.
		tabHost.setup();
		TabSpec spec;
		spec = tabHost.newTabSpec("statistic");
		spec.setContent(R.id.linearStatic);
		spec.setIndicator("", getResources().getDrawable(R.drawable.graph_tab_32));
		tabHost.addTab(spec);

		// All three log tabs use the same linearLogs content; what each one shows depends only on
		// the list the tab listener assigns.
		spec = tabHost.newTabSpec("incoming");
		spec.setContent(R.id.linearLogs);
		spec.setIndicator("", getResources().getDrawable(R.drawable.incoming_tab_32));
		tabHost.addTab(spec);

		spec = tabHost.newTabSpec("outgoing");
		spec.setContent(R.id.linearLogs);
		spec.setIndicator("", getResources().getDrawable(R.drawable.outgoing_tab_32));
		tabHost.addTab(spec);

		spec = tabHost.newTabSpec("missed");
		spec.setContent(R.id.linearLogs);
		spec.setIndicator("", getResources().getDrawable(R.drawable.misscall_tab_32));
		tabHost.addTab(spec);

		// The listener was set after the tabs were added, so nothing fires for the first tab.
		// Choosing the statistic tab leaves callLogDatasToShow unchanged. Each log tab swaps the
		// list reference, asks the adapter to refresh, and shows either the "no logs" text or the
		// list.
		tabHost.setOnTabChangedListener(new OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {

				if (tabId.equals("statistic")) {

				} else if (tabId.equals("incoming")) {
					// The adapter then shares the incomingCallLogDatas object itself, so any later
					// change to that list also appears in the view.
					callLogDatasToShow = new ArrayList<CallLogData>();
					callLogDatasToShow = incomingCallLogDatas;
					callLogDetailAdapter.notifyDataSetChanged();
					if (callLogDatasToShow.size() == 0) {
						txtNoLogs.setVisibility(View.VISIBLE);
						lstCallLog.setVisibility(View.GONE);
					} else {
						txtNoLogs.setVisibility(View.GONE);
						lstCallLog.setVisibility(View.VISIBLE);
					}

				} else if (tabId.equals("outgoing")) {
					callLogDatasToShow = new ArrayList<CallLogData>();
					callLogDatasToShow = outgoingCallLogDatas;
					callLogDetailAdapter.notifyDataSetChanged();
					if (callLogDatasToShow.size() == 0) {
						txtNoLogs.setVisibility(View.VISIBLE);
						lstCallLog.setVisibility(View.GONE);
					} else {
						txtNoLogs.setVisibility(View.GONE);
						lstCallLog.setVisibility(View.VISIBLE);
					}

				} else if (tabId.equals("missed")) {

					callLogDatasToShow = new ArrayList<CallLogData>();
					callLogDatasToShow = missedCallLogDatas;
					callLogDetailAdapter.notifyDataSetChanged();
					if (callLogDatasToShow.size() == 0) {
						txtNoLogs.setVisibility(View.VISIBLE);
						lstCallLog.setVisibility(View.GONE);
					} else {
						txtNoLogs.setVisibility(View.GONE);
						lstCallLog.setVisibility(View.VISIBLE);
					}

				}

			}
		});

		gson = new Gson();

		// The extra "Log Number" carries one CallLogData as JSON; the filter loop below reads its
		// number, so callers must supply this extra.
		String jsonData = getIntent().getStringExtra("Log Number");
		if (jsonData != null && jsonData.length() > 0) {
			callLogData = gson.fromJson(jsonData, CallLogData.class);
		}
		preferences = getSharedPreferences("CallLogPreference", MODE_PRIVATE);
		// A missing or unparsable stored list is ignored here, which leaves callLogDatas empty.
		try {
			// The TypeToken keeps the element type, so Gson builds CallLogData objects instead of
			// generic maps.
			Type type = new TypeToken<ArrayList<CallLogData>>() {
			}.getType();
			jsonData = preferences.getString("logDetailsArray", null);
			if (jsonData != null && jsonData.length() > 0) {
				callLogDatas = gson.fromJson(jsonData, type);
			}
		} catch (Exception e) {
		}

		incomingCallLogDatas = new ArrayList<CallLogData>();
		outgoingCallLogDatas = new ArrayList<CallLogData>();
		missedCallLogDatas = new ArrayList<CallLogData>();
		totalDuration = 0;

		// An entry matches when its number equals the selected one, ignoring case but otherwise
		// exactly. Its duration is added before the type check, so entries of any other type still
		// add to totalDuration but join no list. Durations must be numeric seconds, since
		// parseLong throws otherwise. Example: matching incoming 60, outgoing 125 and missed 0
		// give 1, 1 and 1 call, a total of 3, and a duration of 185, shown as 00:03:05.
		for (int i = 0; i < callLogDatas.size(); i++) {
			if (callLogDatas.get(i).getNumber().equalsIgnoreCase(callLogData.getNumber())) {
				totalDuration += Long.parseLong(callLogDatas.get(i).getDuration());

				if (callLogDatas.get(i).getType() == CallLog.Calls.INCOMING_TYPE) {
					incomingCallLogDatas.add(callLogDatas.get(i));
					incoming++;
				} else if (callLogDatas.get(i).getType() == CallLog.Calls.OUTGOING_TYPE) {
					outgoingCallLogDatas.add(callLogDatas.get(i));
					outgoing++;
				} else if (callLogDatas.get(i).getType() == CallLog.Calls.MISSED_TYPE || callLogDatas.get(i).getType() == CallLog.Calls.REJECTED_TYPE) {
					missedCallLogDatas.add(callLogDatas.get(i));
					missed++;
				}
			}
		}

		totalCalls = incoming + outgoing + missed;
		Log.e("Total Calls", totalCalls + "");
		Log.i("Incoming : ", incoming + "\nOutgoing : " + outgoing + "\nMissed : " + missed);

		// Starts empty, so the list stays blank until a log tab is selected.
		callLogDatasToShow = new ArrayList<CallLogData>();
		callLogDetailAdapter = new CallLogDetailAdapter();
		lstCallLog.setAdapter(callLogDetailAdapter);

		// Runs after the counting loop because the panel reads the counters and totalDuration.
		displayStatistic();

	}

	/**
	 * Inflates the tab indicator layout with the given icon and returns it unattached to any
	 * parent.
	 */
	private View getTabLayout(int iconResId) {

		LayoutInflater inflater = LayoutInflater.from(this);
		View tabLayout = inflater.inflate(R.layout.tabs_layout, null);
		ImageView imgTabicon = (ImageView) tabLayout.findViewById(R.id.imgTab_Icon);
		imgTabicon.setImageResource(iconResId);
		return tabLayout;
	}

	/**
	 * Inflates a fresh statistics view and appends it to linearStatic, so every call adds another
	 * panel.
	 */
	private void displayStatistic() {

		final View mainView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.calllog_detail_spec, null);

		ImageView img_photo = (ImageView) mainView.findViewById(R.id.img_photo);
		// With no stored photo the layout's default image stays in place.
		if (showContact) {
			byte[] photo = ConstantData.getContactPhotoFromNumber(this, callLogData.getNumber());
			if (photo != null) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);
				img_photo.setImageBitmap(bitmap);
			}
		}
		TextView txtName = (TextView) mainView.findViewById(R.id.txtName);
		// The name falls back to the number when contacts are hidden or the name is null or empty.
		if (showContact && callLogData.getName() != null && callLogData.getName().length() > 0) {
			txtName.setText(callLogData.getName());
		} else {
			txtName.setText(callLogData.getNumber());
		}
		((TextView) mainView.findViewById(R.id.txtNumber)).setText(callLogData.getNumber());
		((TextView) mainView.findViewById(R.id.txtIncomingValue)).setText(incoming + "");
		((TextView) mainView.findViewById(R.id.txtOutgoingValue)).setText(outgoing + "");
		((TextView) mainView.findViewById(R.id.txtMissedValue)).setText(missed + "");
		((TextView) mainView.findViewById(R.id.txtTotalCallsValue)).setText(totalCalls + "");
		((TextView) mainView.findViewById(R.id.txtDurationValue)).setText(getDurationString(totalDuration));

		((ImageView) mainView.findViewById(R.id.imgCall)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_DIAL only opens the dialer with the number filled in and does not place
				// the call.
				Intent callIntent = new Intent(Intent.ACTION_DIAL);
				callIntent.setData(Uri.parse("tel:" + callLogData.getNumber()));
				startActivity(callIntent);
			}
		});

		((ImageView) mainView.findViewById(R.id.imgMessage)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The smsto: URI addresses the message to the number, and the body starts empty.
				Uri zmsUri = Uri.parse("smsto:" + callLogData.getNumber());
				Intent sendIntent = new Intent(Intent.ACTION_SENDTO, zmsUri);
				sendIntent.putExtra("sms_body", "");
				startActivity(sendIntent);
			}
		});

		linearStatic.addView(mainView);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}

	@Override
	public void onClick(View view) {

		// Only the back image is handled; other view ids fall through with no action.
		switch (view.getId()) {

		case R.id.img_back_process:
			onBackPressed();

			break;

		default:
			break;

		}
	}

	// Formats a duration given in seconds as HH:mm:ss.
	private String getDurationString(long duration) {

		// Example: 3725 seconds gives hour 1, minute (3725 % 3600) / 60 = 2 and second 5, so
		// "01:02:05". Hours are not capped, so 360000 seconds gives "100:00:00".
		long hour = duration / 3600;
		long minute = (duration % 3600) / 60;
		long second = duration % 60;

		String strHour = (hour < 10) ? "0" + hour : "" + hour;
		String strMin = (minute < 10) ? "0" + minute : "" + minute;
		String strSec = (second < 10) ? "0" + second : "" + second;

		return strHour + ":" + strMin + ":" + strSec;
	}

	/*
	 * ====================================================================================
	 * 
	 * Export Data to EXcel
	 * ====================================================================================
	 */
	private void exportToExcel(Context mContext) {
		try {

			File filePath = File.createTempFile("callLog_Excel_", ".xls", getCacheDir());
			Log.e("XLS Path:", filePath.getAbsolutePath());

			// The folder callLog under external storage is created when it is absent.
			File sdcard = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/callLog");
			if (!sdcard.exists()) {
				sdcard.mkdirs();
			}

			// The file name is fixed, so each Excel export overwrites the previous one.
			String exportPath = sdcard.getAbsolutePath() + "/callLog_Excel_.xls";
			Log.e("XLS File Path 2:", exportPath);
			File file = new File(exportPath);
			WritableWorkbook workbook;
			workbook = Workbook.createWorkbook(file);
			WritableSheet sheet1 = workbook.createSheet("First Sheet", 0);
			Label label = null;
			// The header sits in row 0, columns 0 to 5; the data loop below must write its columns
			// in this same order.
			for (int i = 0; i <= 5; i++) {

				if (i == 0) {
					label = new Label(i, 0, "Name");
				} else if (i == 1) {
					label = new Label(i, 0, "Number");
				} else if (i == 2) {
					label = new Label(i, 0, "Date");
				} else if (i == 3) {
					label = new Label(i, 0, "Time");
				} else if (i == 4) {
					label = new Label(i, 0, "Call Duration");
				} else if (i == 5) {
					label = new Label(i, 0, "type");
				}

				sheet1.addCell(label);

			}
			String timeValue = "";
			String dateValue = "";
			String callType = "";
			String time = "";
			int count = 0;
			// count is incremented before use, so the first matching entry lands in row 1 under
			// the header.
			for (int i = 0; i < callLogDatas.size(); i++) {
				if (callLogDatas.get(i).getNumber().equalsIgnoreCase(callLogData.getNumber())) {

					count++;
					time = simpleDateFormat.format(callLogDatas.get(i).getDate()).toString();
					// Example: "05-03-2021, 14:07:09" has its first space at index 11, so
					// timeValue is "14:07:09" and substring(0, 10) gives dateValue "05-03-2021";
					// the -1 drops the comma.
					timeValue = time.substring(time.indexOf(" ") + 1);
					dateValue = time.substring(0, time.indexOf(" ") - 1);

					// Same type mapping as the counting loop in onCreate; any other type gets an
					// empty label.
					if (callLogDatas.get(i).getType() == CallLog.Calls.INCOMING_TYPE) {
						callType = "Incoming";
					} else if (callLogDatas.get(i).getType() == CallLog.Calls.OUTGOING_TYPE) {
						callType = "Outgoing";
					} else if (callLogDatas.get(i).getType() == CallLog.Calls.MISSED_TYPE || callLogDatas.get(i).getType() == CallLog.Calls.REJECTED_TYPE) {
						callType = "Miss call";
					} else {
						callType = "";
					}
					// Same split and zero padding as getDurationString, done with the scratch
					// fields.
					secondValue = Long.parseLong(callLogDatas.get(i).getDuration());
					hourValue = secondValue / 3600;
					minuteValue = (secondValue % 3600) / 60;
					secondValue = (secondValue % 60);

					String strHour = (hourValue < 10) ? "0" + hourValue : "" + hourValue;
					String strMin = (minuteValue < 10) ? "0" + minuteValue : "" + minuteValue;
					String strSec = (secondValue < 10) ? "0" + secondValue : "" + secondValue;
					String duration = strHour + ":" + strMin + ":" + strSec;

					for (int column = 0; column <= 5; column++) {

						if (column == 0) {
							label = new Label(column, count, callLogDatas.get(i).getName());
						} else if (column == 1) {
							label = new Label(column, count, callLogDatas.get(i).getNumber());
						} else if (column == 2) {
							label = new Label(column, count, dateValue);
						} else if (column == 3) {
							label = new Label(column, count, timeValue);
						} else if (column == 4) {
							label = new Label(column, count, duration);
						} else if (column == 5) {
							label = new Label(column, count, callType);
						}

						sheet1.addCell(label);

					}

				}

			}

			// The workbook must be written and closed before the media scan and the share, so the
			// file is complete when they read it.
			workbook.write();
			workbook.close();

			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + exportPath)));

			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("application/vnd.ms-excel");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + exportPath));
			startActivity(Intent.createChooser(intent, "Send email..."));

		} catch (RowsExceededException e) {
			e.printStackTrace();
		} catch (WriteException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * ====================================================================================
	 * 
	 * Export Data to CSV
	 * ====================================================================================
	 */
	private void exportToCSV() {
		// Uses the same filter, date split, type labels and duration format as the Excel export,
		// but gathers the rows in a list and writes them after the header. Only IOException is
		// caught here, so a NumberFormatException from a bad duration leaves the method.
		try {

			File sdcard = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/callLog");
			if (!sdcard.exists()) {
				sdcard.mkdirs();
			}

			// The file name is fixed, so each CSV export overwrites the previous one.
			String exportPath = sdcard.getAbsolutePath() + "/callLog_csv_.csv";
			CSVWriter writer = new CSVWriter(new FileWriter(exportPath));
			String heading[] = { "Name", "Number", "Date", "Time", "Call Duration", "type" };
			writer.writeNext(heading);
			List<String[]> csvData = new ArrayList<String[]>();
			String timeValue = "";
			String dateValue = "";
			String callType = "";
			String time = "";
			for (int i = 0; i < callLogDatas.size(); i++) {
				if (callLogDatas.get(i).getNumber().equalsIgnoreCase(callLogData.getNumber())) {
					time = simpleDateFormat.format(callLogDatas.get(i).getDate()).toString();
					timeValue = time.substring(time.indexOf(" ") + 1);
					dateValue = time.substring(0, time.indexOf(" ") - 1);
					if (callLogDatas.get(i).getType() == CallLog.Calls.INCOMING_TYPE) {
						callType = "Incoming";
					} else if (callLogDatas.get(i).getType() == CallLog.Calls.OUTGOING_TYPE) {
						callType = "Outgoing";
					} else if (callLogDatas.get(i).getType() == CallLog.Calls.MISSED_TYPE || callLogDatas.get(i).getType() == CallLog.Calls.REJECTED_TYPE) {
						callType = "Miss call";
					} else {
						callType = "";
					}

					secondValue = Long.parseLong(callLogDatas.get(i).getDuration());
					hourValue = secondValue / 3600;
					minuteValue = (secondValue % 3600) / 60;
					secondValue = (secondValue % 60);

					String strHour = (hourValue < 10) ? "0" + hourValue : "" + hourValue;
					String strMin = (minuteValue < 10) ? "0" + minuteValue : "" + minuteValue;
					String strSec = (secondValue < 10) ? "0" + secondValue : "" + secondValue;
					String duration = strHour + ":" + strMin + ":" + strSec;

					csvData.add(new String[] { callLogDatas.get(i).getName(), callLogDatas.get(i).getNumber(), dateValue, timeValue, duration, callType });
				}
			}
			// close() also flushes the underlying FileWriter; the file must be complete before the
			// scan and the share below.
			writer.writeAll(csvData);
			writer.close();
			this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + exportPath)));

			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/csv");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + exportPath));
			startActivity(Intent.createChooser(intent, "Send email..."));

		} catch (IOException e) {
			Log.e("Exception Exporting CSV file.", e.toString());
			e.printStackTrace();
		}
	}

	/*
	 * ====================================================================================
	 * 
	 * Admob POP UP add
	 * ====================================================================================
	 */

	public void loadInterstitial(View view) {
		// Create an ad request. Check logcat output for the hashed device ID to
		// get test ads on a physical device.
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice("YOUR_TEST_DEVICE_ID").addTestDevice("INSERT_YOUR_HASHED_DEVICE_ID_HERE").build();

		// Begin loading your interstitial

		interstitialAd.loadAd(adRequest);
	}

	/**
	 * When the ad has not finished loading, this only logs and returns.
	 */
	public void showInterstitial(View view) {
		// Show the ad if it's ready.
		if (interstitialAd.isLoaded()) {
			interstitialAd.show();
		} else {
			Log.d(LOG_TAG, "Interstitial ad was not ready to be shown.");
		}
	}

	/**
	 * Maps the four AdRequest error codes to short labels; any other code gives an empty string.
	 */
	private String getErrorReason(int errorCode) {
		String errorReason = "";
		switch (errorCode) {
		case AdRequest.ERROR_CODE_INTERNAL_ERROR:
			errorReason = "Internal error";
			break;
		case AdRequest.ERROR_CODE_INVALID_REQUEST:
			errorReason = "Invalid request";
			break;
		case AdRequest.ERROR_CODE_NETWORK_ERROR:
			errorReason = "Network Error";
			break;
		case AdRequest.ERROR_CODE_NO_FILL:
			errorReason = "No fill";
			break;
		}
		return errorReason;
	}

	/*
	 * ====================================================================================
	 * 
	 * Call Detail Adapter Class
	 * ====================================================================================
	 */
	private class CallLogDetailAdapter extends BaseAdapter {

		private LayoutInflater layoutInflater;

		public CallLogDetailAdapter() {
			// The inflater comes from the enclosing activity, so the adapter must be built after
			// onCreate has started.
			layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// The count follows whatever list callLogDatasToShow points to now; after a tab swaps
			// the reference, notifyDataSetChanged makes the list read it again.
			return callLogDatasToShow.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Every call inflates a new row and fills the holder's views directly.
			ViewHolder holder = new ViewHolder();
			View v = layoutInflater.inflate(R.layout.row_calllog, null);
			holder.txtTitle = (TextView) v.findViewById(R.id.txtTitle);
			holder.txtNumber = (TextView) v.findViewById(R.id.txtNumber);
			holder.txtDateTime = (TextView) v.findViewById(R.id.txtDateTime);
			holder.txtDuration = (TextView) v.findViewById(R.id.txtDuration);

			v.setTag(holder);

			holder.imgUser = (ImageView) v.findViewById(R.id.imgUser);
			try {

				// Photos load only when contacts are shown and the entry has a URI. If
				// DrawableManager throws, the row falls back to the app icon; with no URI the
				// layout's default image stays.
				if (showContact && callLogDatasToShow.get(position).getUri() != null) {
					drawableManager.fetchDrawablefromURI(CallLogDetail.this, callLogDatasToShow.get(position).getUri(), holder.imgUser, true);
				}

			} catch (Exception e) {
				holder.imgUser.setImageResource(R.drawable.icon);
			}

			holder.imgIsIncoming = (ImageView) v.findViewById(R.id.imgIsIncoming);
			// Types outside the three call kinds leave the layout's default indicator image.
			final int type = callLogDatasToShow.get(position).getType();
			if (type == CallLog.Calls.INCOMING_TYPE) {
				holder.imgIsIncoming.setImageResource(R.drawable.incoming_48x48);
			} else if (type == CallLog.Calls.OUTGOING_TYPE) {
				holder.imgIsIncoming.setImageResource(R.drawable.outgoing_48x48);
			} else if (type == CallLog.Calls.MISSED_TYPE || type == CallLog.Calls.REJECTED_TYPE) {
				holder.imgIsIncoming.setImageResource(R.drawable.misscall_48x48);
			}

			if (showContact && callLogDatasToShow.get(position).getName() != null && callLogDatasToShow.get(position).getName().length() > 0) {
				holder.txtTitle.setText(callLogDatasToShow.get(position).getName());
			} else {
				holder.txtTitle.setText(callLogDatasToShow.get(position).getNumber());
			}

			holder.txtDateTime.setText(simpleDateFormat.format(callLogDatasToShow.get(position).getDate()).toString());
			holder.txtNumber.setText(callLogDatasToShow.get(position).getNumber());
			// The duration string must be numeric seconds; getDurationString turns it into
			// HH:mm:ss.
			holder.txtDuration.setText(getDurationString(Long.parseLong(callLogDatasToShow.get(position).getDuration())));

			return v;
		}

		/**
		 * Groups one row's views; it is stored as the row's tag.
		 */
		public class ViewHolder {

			TextView txtTitle;
			ImageView imgUser;
			TextView txtNumber;
			TextView txtDateTime;
			TextView txtDuration;
			ImageView imgIsIncoming;
		}
	}

}
