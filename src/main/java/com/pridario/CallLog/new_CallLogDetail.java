/*
 * Shows the call history and statistics for one phone number, and lets the user export that
 * number's calls to an Excel or CSV file and share it. onCreate reads the chosen entry as JSON
 * from the launching intent and loads the full saved call list from the "CallLogPreference"
 * preferences. It then filters that list by number into incoming, outgoing and missed lists, with
 * counts and a summed duration. The toolbar export icon and the options menu open the same dialog,
 * which either exports at once or first asks for storage permission and resumes in
 * onRequestPermissionsResult through the request code. Each export sets
 * ConstantData.send_mail_Flag, which onResume later reads to decide whether to show an
 * interstitial ad.
 */
package com.pridario.CallLog;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pridario.CallLog.data.CLM_SharedPreference;
import com.pridario.CallLog.data.CallLogData;
import com.pridario.CallLog.data.ConstantData;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

/**
 * Acts as its own click listener only for the back image; every other listener in the activity is
 * an anonymous class.
 */
public class new_CallLogDetail extends AppCompatActivity implements View.OnClickListener {

	private InterstitialAd interstitialAd;
	private static final String LOG_TAG = "InterstitialSample";
	private ConnectivityManager connMgr_bsmain;
	public SharedPreferences preferences_;
	private SharedPreferences.Editor editor;
	private CLM_SharedPreference clm_sharedPreference;

	private Toolbar toolbar;
	private ActionBar actionBar;
	private ImageView img_back_process;

	private ViewPager viewPager;
	private TabLayout tabLayout;

	/**
	 * Starts as an empty list, so the filtering loop and both exports see zero entries when no
	 * saved list exists or the saved JSON fails to parse.
	 */
	private ArrayList<CallLogData> callLogDatas = new ArrayList<CallLogData>();
	private ArrayList<CallLogData> callLogDatasToShow;

	/**
	 * Filled in onCreate from callLogDatas with the entries for the selected number only; the
	 * missed list also holds rejected calls.
	 */
	private ArrayList<CallLogData> incomingCallLogDatas;
	private ArrayList<CallLogData> outgoingCallLogDatas;
	private ArrayList<CallLogData> missedCallLogDatas;

	/**
	 * The entry this screen is about; only its number is read, and rows are matched against it
	 * ignoring case.
	 */
	private CallLogData callLogData;
	private Gson gson;
	private SharedPreferences preferences;

	private ImageView imgExport;

	/**
	 * The order must match the order of the pages added in setupViewPager, because setupTabIcons
	 * assigns these icons by tab index.
	 */
	private int[] tabIcons = {
			R.drawable.graph,
			R.drawable.incoming,
			R.drawable.outgoing,
			R.drawable.missed
	};
	/**
	 * The ", " between date and time is what both exports split on: the space sits at index 11, so
	 * the date is characters 0 to 9 with the comma dropped, and the time starts at index 12.
	 */
	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy, HH:mm:ss");

	/**
	 * Scratch values shared by both export methods while turning a duration in seconds into
	 * hh:mm:ss; after an export they hold the last exported row's values.
	 */
	long secondValue = 0;
	long minuteValue = 0;
	long hourValue = 0;

	/**
	 * Counts for the selected number, set once in onCreate; totalCalls is the sum of the other
	 * three.
	 */
	private int totalCalls = 0;
	private int incoming = 0;
	private int outgoing = 0;
	private int missed = 0;

	private long totalDuration = 0;

	/**
	 * Uppercase MD5 of ANDROID_ID, or empty when the id is null or hashing throws.
	 */
	private String str_deviceId_md5 = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.new_activity_main);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		actionBar = getSupportActionBar();
		actionBar.setDefaultDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getString(R.string.app_name));

		connMgr_bsmain = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		clm_sharedPreference = CLM_SharedPreference.getInstance(this);

		// An analytics failure is only logged, so it never stops the screen from opening.
		try {
			ConstantData.initialiseAnalytics(ConstantData.Google_Analytic_ID, new_CallLogDetail.this);
			Log.e("str_name", this.getClass().getSimpleName());
			ConstantData.AnalyticsView("CallLog Detail");
		} catch (Exception ex) {
			Log.e("AnalyticsView", ex.toString());
		}

		try {
			String str_deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			if (str_deviceId != null) {
				str_deviceId_md5 = ConstantData.md5(str_deviceId).toUpperCase();
			}
		} catch (Exception ex) {
			Log.e("ANDROID_ID", ex.toString());
		}

		preferences_ = PreferenceManager.getDefaultSharedPreferences(this);
		editor = preferences_.edit();
		connMgr_bsmain = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network check only gates a log line here; no request is made.
		if (connMgr_bsmain.getActiveNetworkInfo() != null && connMgr_bsmain.getActiveNetworkInfo().isAvailable() && connMgr_bsmain.getActiveNetworkInfo().isConnected()) {
			Log.e("detailcounter", "" + ConstantData.detailcounter);
		}

		img_back_process = (ImageView) findViewById(R.id.img_back_process);
		img_back_process.setOnClickListener(this);

		viewPager = (ViewPager) findViewById(R.id.viewpager);
		// With four pages, a limit of 4 keeps every fragment alive while swiping, rather than
		// destroying and recreating the far ones.
		viewPager.setOffscreenPageLimit(4);
		setupViewPager(viewPager);

		tabLayout = (TabLayout) findViewById(R.id.tabs);
		tabLayout.setupWithViewPager(viewPager);

		// Must run after setupWithViewPager, because that call creates the tabs from the adapter's
		// pages; before it, getTabAt would return null.
		setupTabIcons();

		imgExport = (ImageView) findViewById(R.id.imgExport);

		gson = new Gson();
		// One CallLogData serialized as JSON under the key "Log Number"; when the extra is missing
		// or empty, callLogData stays null.
		String json = getIntent().getStringExtra("Log Number");
		if (json != null && json.length() > 0) {
			callLogData = gson.fromJson(json, CallLogData.class);
		}

		preferences = getSharedPreferences("CallLogPreference", MODE_PRIVATE);

		try {
			// The anonymous TypeToken subclass keeps the generic element type, so Gson builds
			// CallLogData objects rather than maps.
			Type type = new TypeToken<ArrayList<CallLogData>>() {
			}.getType();
			// Any parse failure is swallowed by the empty catch, leaving callLogDatas as the empty
			// list.
			String arrayListInString = preferences.getString("logDetailsArray", null);
			if (arrayListInString != null && arrayListInString.length() > 0) {
				callLogDatas = gson.fromJson(arrayListInString, type);
			}
		} catch (Exception ex) {
		}

		incomingCallLogDatas = new ArrayList<>();
		outgoingCallLogDatas = new ArrayList<>();
		missedCallLogDatas = new ArrayList<>();

		// The total adds the duration of every matching entry whatever its type, so an entry that
		// falls in none of the three branches still adds to it. A duration that is not a whole
		// number makes Long.parseLong throw NumberFormatException, which is not caught here.
		totalDuration = 0;
		for (int i = 0; i < callLogDatas.size(); i++) {
			if (callLogDatas.get(i).getNumber().equalsIgnoreCase(callLogData.getNumber())) {
				totalDuration = totalDuration + Long.parseLong(callLogDatas.get(i).getDuration());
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

		// Example: 3 incoming, 2 outgoing and 1 missed give 6; entries of any other type are in
		// none of the counts.
		totalCalls = incoming + outgoing + missed;
		Log.e("Total Calls", "" + totalCalls);

		Log.i("Incoming : ", incoming + "\nOutgoing : " + outgoing + "\nMissed : " + missed);

		// This dialog is built the same way in onOptionsItemSelected, so a change to one should be
		// made in both.
		imgExport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final Dialog dialog = new Dialog(new_CallLogDetail.this);
				dialog.setContentView(R.layout.dialog_export);
				TextView txtExcel = (TextView) dialog.findViewById(R.id.txtExportExcel);
				TextView txtCSV = (TextView) dialog.findViewById(R.id.txtExportCSV);

				txtExcel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The dialog is dismissed first, so it is gone before the permission
						// prompt or the share chooser appears.
						dialog.cancel();
						// From Android 6.0 the storage write needs a runtime grant; request code
						// 3234 lets onRequestPermissionsResult call exportToExcel once it is
						// granted. On older versions the permission is granted at install, so the
						// export runs directly.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
								requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_ASK_PERMISSIONS_WRITE_EXTERNAL_STORAGE_EXCEL);
							} else {
								exportToExcel(new_CallLogDetail.this);
							}
						} else {
							exportToExcel(new_CallLogDetail.this);
						}
					}
				});

				txtCSV.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.cancel();
						// Same flow as the Excel option, using request code 3235 so that a grant
						// leads to exportToCSV.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
								requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_ASK_PERMISSIONS_WRITE_EXTERNAL_STORAGE_CSV);
							} else {
								exportToCSV();
							}
						} else {
							exportToCSV();
						}
					}
				});

				dialog.setTitle(getString(R.string.export));
				dialog.show();
			}
		});

	}


	@Override
	protected void onResume() {
		super.onResume();
		// An ad is considered only after an export has set this flag, the device is connected, and
		// no ad was shown in the last 90 seconds.
		if (ConstantData.send_mail_Flag) {
			connMgr_bsmain = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connMgr_bsmain.getActiveNetworkInfo() != null && connMgr_bsmain.getActiveNetworkInfo().isAvailable() && connMgr_bsmain.getActiveNetworkInfo().isConnected()) {

				try {
					ConstantData.ad_show_flag = false;
					long curr_timestamp = Calendar.getInstance().getTimeInMillis();
					long old_timestamp = clm_sharedPreference.getLong("Curr_Timestamp");
					long diffInSec;
					// A stored value of 0 is treated as "no ad shown yet", so the ad is shown at
					// once.
					if (old_timestamp == 0) {
						ConstantData.ad_show_flag = true;
					} else {
						// Example: stored 100000 ms and now 190000 ms gives 90 seconds, which
						// meets the limit; 189999 ms gives 89 and no ad.
						diffInSec = (TimeUnit.MILLISECONDS.toSeconds(curr_timestamp - old_timestamp));
						Log.e("curr_timestamp", " :: " + curr_timestamp);
						Log.e("old_timestamp", " :: " + old_timestamp);
						Log.e("diffInSec", " :: " + diffInSec);
						if (diffInSec >= 90) {
							ConstantData.ad_show_flag = true;
						}
					}
					Log.e("ConstantData.ad_show_flag", " :: " + ConstantData.ad_show_flag);
					if (ConstantData.ad_show_flag) {
						// The timestamp is saved only when an ad is shown, so the 90-second window
						// counts from the last ad shown, not from the last check.
						clm_sharedPreference.putLong("Curr_Timestamp", curr_timestamp);
						ConstantData.interstitialAd_show();
					}
				} catch (Exception ex) {
					Log.e("facebook_ad_Show ", " :: " + ex.toString());
				}
			}
			// Cleared even when offline, so each export leads to at most one ad check.
			ConstantData.send_mail_Flag = false;
		}
	}

	/**
	 * Assumes exactly four tabs exist; fewer would make getTabAt return null here.
	 */
	private void setupTabIcons() {
		tabLayout.getTabAt(0).setIcon(tabIcons[0]);
		tabLayout.getTabAt(1).setIcon(tabIcons[1]);
		tabLayout.getTabAt(2).setIcon(tabIcons[2]);
		tabLayout.getTabAt(3).setIcon(tabIcons[3]);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_menu, menu);
		return true;
	}

	/**
	 * Adds four pages in the order used by tabIcons; the titles become the tab labels through
	 * getPageTitle.
	 */
	private void setupViewPager(ViewPager viewPager) {
		ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
		adapter.addFragment(new Fragment_All_Calls(), getResources().getString(R.string.Statistics));
		adapter.addFragment(new Fragment_Incoming(), getResources().getString(R.string.call_incoming));
		adapter.addFragment(new Fragment_Outgoing(), getResources().getString(R.string.call_outgoing));
		adapter.addFragment(new Fragment_Missed_Calls(), getResources().getString(R.string.call_missed));
		viewPager.setAdapter(adapter);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// Only the back image is registered with this listener, so any other id is ignored.
		if (v.getId() == R.id.img_back_process) {
			onBackPressed();
		}
	}

	/**
	 * Distinct codes let onRequestPermissionsResult tell which export to run once storage access
	 * is granted.
	 */
	private final int REQUEST_CODE_ASK_PERMISSIONS_WRITE_EXTERNAL_STORAGE_EXCEL = 3234;
	private final int REQUEST_CODE_ASK_PERMISSIONS_WRITE_EXTERNAL_STORAGE_CSV = 3235;

	/**
	 * Writes the selected number's calls as one sheet to callLog/CallLogMonitor.xls under external
	 * storage, then asks the media scanner to index it and offers it through a share chooser.
	 */
	private void exportToExcel(Context context) {
		ConstantData.send_mail_Flag = true;
		try {
			File outputFile = File.createTempFile("CallLogMonitor", ".xls", getCacheDir());

			Log.e("XLS Path:", outputFile.getAbsolutePath());
			File cDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/callLog");
			if (!cDir.exists()) {
				cDir.mkdirs();
			}
			// A fixed file name, so each export overwrites the previous one.
			File file = new File(cDir.getAbsolutePath() + "/CallLogMonitor.xls");

			String excelPath = file.getAbsolutePath();
			Log.e("XLS File Path 2:", excelPath);

			WritableWorkbook workbook = Workbook.createWorkbook(new File(excelPath));
			WritableSheet sheet = workbook.createSheet("First Sheet", 0);
			Label label = null;
			// Row 0 is the header; its six columns follow the same order as the data cells written
			// below.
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
				sheet.addCell(label);
			}
			String dateInString = "";
			String timeInString = "";
			String call_type = "";
			String call_duration = "";
			int row = 0;
			for (int i = 0; i < callLogDatas.size(); i++) {
				if (callLogDatas.get(i).getNumber().equalsIgnoreCase(callLogData.getNumber())) {
					// Incremented before writing, so the first matching call lands in row 1, under
					// the header, and non-matching entries leave no gaps.
					row++;
					dateInString = simpleDateFormat.format(callLogDatas.get(i).getDate()).toString();
					timeInString = dateInString.substring(dateInString.indexOf(" ") + 1);
					dateInString = dateInString.substring(0, dateInString.indexOf(" ") - 1);
					if (callLogDatas.get(i).getType() == CallLog.Calls.INCOMING_TYPE) {
						call_type = "Incoming";
					} else if (callLogDatas.get(i).getType() == CallLog.Calls.OUTGOING_TYPE) {
						call_type = "Outgoing";
					} else if (callLogDatas.get(i).getType() == CallLog.Calls.MISSED_TYPE || callLogDatas.get(i).getType() == CallLog.Calls.REJECTED_TYPE) {
						call_type = "Miss call";
					} else {
						call_type = "";
					}

					// Example: 3725 seconds gives 1 hour, (3725 % 3600) / 60 = 2 minutes and 3725
					// % 60 = 5 seconds, written as "01:02:05".
					secondValue = Long.parseLong(callLogDatas.get(i).getDuration());
					hourValue = secondValue / 3600;
					minuteValue = (secondValue % 3600) / 60;
					secondValue = secondValue % 60;

					String hour = "";
					// Pads only values below 10, so a duration of 100 hours or more prints three
					// hour digits.
					if (hourValue < 10) {
						hour = "0" + hourValue;
					} else {
						hour = "" + hourValue;
					}
					String minute = "";
					if (minuteValue < 10) {
						minute = "0" + minuteValue;
					} else {
						minute = "" + minuteValue;
					}
					String second = "";
					if (secondValue < 10) {
						second = "0" + secondValue;
					} else {
						second = "" + secondValue;
					}

					call_duration = hour + ":" + minute + ":" + second;

					// Label takes column, row and text; j walks the six header columns in order.
					for (int j = 0; j <= 5; j++) {
						if (j == 0) {
							label = new Label(j, row, callLogDatas.get(i).getName());
						} else if (j == 1) {
							label = new Label(j, row, callLogDatas.get(i).getNumber());
						} else if (j == 2) {
							label = new Label(j, row, dateInString);
						} else if (j == 3) {
							label = new Label(j, row, timeInString);
						} else if (j == 4) {
							label = new Label(j, row, call_duration);
						} else if (j == 5) {
							label = new Label(j, row, call_type);
						}
						sheet.addCell(label);
					}
				}
			}

			// Nothing reaches the file until write; close then releases the file.
			workbook.write();
			workbook.close();

			// From KitKat a single-file scan request is used; older versions are sent a
			// media-mounted broadcast for the path.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				File f = new File(excelPath);
				Uri contentUri = Uri.fromFile(f);
				mediaScanIntent.setData(contentUri);
				sendBroadcast(mediaScanIntent);
			} else {
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + excelPath)));
			}

			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("application/vnd.ms-excel");
			sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + excelPath));
			startActivity(Intent.createChooser(sharingIntent, "Send email..."));

			connMgr_bsmain = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			Log.e("infocounter", "" + ConstantData.infocounter);

		} catch (RowsExceededException e) {
			e.printStackTrace();
		} catch (WriteException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			// Every failure, including ones from the row loop, ends here and is only printed; the
			// user sees no message and nothing is shared.
			e.printStackTrace();
		}
	}

	/**
	 * Same filtering and formatting as exportToExcel, but written as CSV to
	 * callLog/CallLogMonitor.csv, which each export overwrites.
	 */
	private void exportToCSV() {
		ConstantData.send_mail_Flag = true;
		try {
			File cDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/callLog");
			if (!cDir.exists()) {
				cDir.mkdirs();
			}
			File file = new File(cDir.getAbsolutePath() + "/CallLogMonitor.csv");
			String csvFile = file.getAbsolutePath();

			CSVWriter writer = null;
			FileWriter mFileWriter = new FileWriter(csvFile);
			// The header row is made by splitting "Name#Number#Date#Time#Call Duration#type" on
			// '#' into the same six columns each data row uses.
			writer = new CSVWriter(mFileWriter);
			/**
			 * Adding title in 1st row
			 */
			writer.writeNext("Name#Number#Date#Time#Call Duration#type".split("#"));
			/**
			 * Adding data from 2nd row
			 */
			List<String[]> data = new ArrayList<String[]>();
			String dateInString = "";
			String timeInString = "";
			String call_type = "";
			String call_duration = "";
			// Rows are collected in memory and written in one writeAll call after the loop.
			for (int i = 0; i < callLogDatas.size(); i++) {
				if (callLogDatas.get(i).getNumber().equalsIgnoreCase(callLogData.getNumber())) {
					dateInString = simpleDateFormat.format(callLogDatas.get(i).getDate()).toString();
					timeInString = dateInString.substring(dateInString.indexOf(" ") + 1);
					dateInString = dateInString.substring(0, dateInString.indexOf(" ") - 1);

					if (callLogDatas.get(i).getType() == CallLog.Calls.INCOMING_TYPE) {
						call_type = "Incoming";
					} else if (callLogDatas.get(i).getType() == CallLog.Calls.OUTGOING_TYPE) {
						call_type = "Outgoing";
					} else if (callLogDatas.get(i).getType() == CallLog.Calls.MISSED_TYPE || callLogDatas.get(i).getType() == CallLog.Calls.REJECTED_TYPE) {
						call_type = "Miss call";
					} else {
						call_type = "";
					}

					secondValue = Long.parseLong(callLogDatas.get(i).getDuration());
					hourValue = secondValue / 3600;
					minuteValue = (secondValue % 3600) / 60;
					secondValue = secondValue % 60;

					String hour = "";
					if (hourValue < 10) {
						hour = "0" + hourValue;
					} else {
						hour = "" + hourValue;
					}
					String minute = "";
					if (minuteValue < 10) {
						minute = "0" + minuteValue;
					} else {
						minute = "" + minuteValue;
					}
					String second = "";
					if (secondValue < 10) {
						second = "0" + secondValue;
					} else {
						second = "" + secondValue;
					}

					call_duration = hour + ":" + minute + ":" + second;

					// Column order must match the header: name, number, date, time, duration,
					// type.
					String[] rowData = {callLogDatas.get(i).getName(), callLogDatas.get(i).getNumber(), dateInString, timeInString, call_duration, call_type};
					data.add(rowData);
				}
			}
			writer.writeAll(data);

			// Closing flushes the buffered rows to the file; the share below relies on the file
			// being complete.
			writer.close();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				File f = new File(csvFile);
				Uri contentUri = Uri.fromFile(f);
				mediaScanIntent.setData(contentUri);
				sendBroadcast(mediaScanIntent);
			} else {
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + csvFile)));
			}

			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/csv");
			sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + csvFile));
			startActivity(Intent.createChooser(sharingIntent, "Send email..."));

			connMgr_bsmain = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			Log.e("infocounter", "" + ConstantData.infocounter);

		} catch (IOException e) {
			// Only IOException is caught here; other exceptions, such as a bad duration string,
			// pass up to the click handler that called this.
			Log.e("Exception Exporting CSV file.", e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The toolbar's up arrow does the same as the back button.
			case android.R.id.home:
				onBackPressed();
				return true;
			// Opens the same export dialog as the toolbar export icon.
			case R.id.action_export:
				final Dialog dialog = new Dialog(this);
				dialog.setContentView(R.layout.dialog_export);
				TextView txtExcel = (TextView) dialog.findViewById(R.id.txtExportExcel);
				TextView txtCSV = (TextView) dialog.findViewById(R.id.txtExportCSV);

				txtExcel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.cancel();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
								requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_ASK_PERMISSIONS_WRITE_EXTERNAL_STORAGE_EXCEL);
							} else {
								exportToExcel(new_CallLogDetail.this);
							}
						} else {
							exportToExcel(new_CallLogDetail.this);
						}
					}
				});

				txtCSV.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.cancel();

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
								requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_ASK_PERMISSIONS_WRITE_EXTERNAL_STORAGE_CSV);
							} else {
								exportToCSV();
							}
						} else {
							exportToCSV();
						}
					}
				});

				dialog.setTitle(getString(R.string.export));
				dialog.show();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_ASK_PERMISSIONS_WRITE_EXTERNAL_STORAGE_EXCEL:
				// grantResults can be empty when the request is cancelled; on denial or cancel
				// nothing is exported and no message is shown.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					exportToExcel(new_CallLogDetail.this);
				}
				break;
			case REQUEST_CODE_ASK_PERMISSIONS_WRITE_EXTERNAL_STORAGE_CSV:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					exportToCSV();
				}
				break;
			default:
				// Codes not issued by this activity go to the default handling.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Keeps pages and titles in two parallel lists; addFragment appends to both, so one index
	 * gives a page and its title.
	 */
	class ViewPagerAdapter extends FragmentPagerAdapter {
		private final List<Fragment> mFragmentList = new ArrayList<>();
		private final List<String> mFragmentTitleList = new ArrayList<>();

		public ViewPagerAdapter(FragmentManager manager) {
			super(manager);
		}

		@Override
		public Fragment getItem(int position) {
			return mFragmentList.get(position);
		}

		@Override
		public int getCount() {
			return mFragmentList.size();
		}

		public void addFragment(Fragment fragment, String title) {
			mFragmentList.add(fragment);
			mFragmentTitleList.add(title);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mFragmentTitleList.get(position);
		}
	}


	/**
	 * Maps the four AdRequest error codes to readable text; any other code gives an empty string.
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

}
