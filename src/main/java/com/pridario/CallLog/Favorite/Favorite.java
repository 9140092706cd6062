/*
 * Lists the device's starred contacts in a grid, read from the Contacts provider, and offers dial,
 * text and unstar actions for each cell through a dialog. onStart and setUserVisibleHint(true)
 * both check READ_CONTACTS on API 23 and above. When it is granted they call getFavoriteContacts,
 * which rebuilds the parallel lists and fills imageUris through getpic, then show the empty-state
 * text instead of the grid when no name was found and bind a new CustomGrid. Unstarring writes to
 * the provider, clears the flag in the stored ContactData JSON and in Contact_Tab.mContactDatas,
 * then reloads through setUserVisibleHint(true). onResume separately shows an interstitial ad at
 * most once per 90-second window, using a stored timestamp.
 */
package com.pridario.CallLog.Favorite;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pridario.CallLog.Contact_Tab;
import com.pridario.CallLog.R;
import com.pridario.CallLog.data.CLM_SharedPreference;
import com.pridario.CallLog.data.ConstantData;
import com.pridario.CallLog.data.ContactData;
import com.pridario.CallLog.data.DrawableManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Shows the starred contacts in a grid. Tapping a cell opens a dialog to dial, text or unstar that
 * contact. names, numbers and imageUris are parallel lists, so index i in each describes
 * grid cell i.
 */
public class Favorite extends Fragment {

	/**
	 * Each reload replaces these lists with new objects instead of clearing them, which is why
	 * every reload also builds a new CustomGrid on the fresh lists.
	 */
	private ArrayList<String> names = new ArrayList<String>();
	private ArrayList<String> imageUris = new ArrayList<String>();
	/**
	 * Holds only the first phone number seen for each display name; the dial and text actions read
	 * it by cell index.
	 */
	private ArrayList<String> numbers = new ArrayList<String>();

	/**
	 * Null until onStart binds the first adapter; setUserVisibleHint reads a non-null value as a
	 * sign that the grid and text views exist.
	 */
	private CustomGrid adapter;
	GridView grid,grid_unfav;

	private TextView txtnofav;

	private SharedPreferences preferences;
	private CLM_SharedPreference clm_sharedPreference;

	private CustomGrid adapter_UnSelected;
	private ArrayList<String> names_UnSelected = new ArrayList<String>();
	private ArrayList<String> imageUris_UnSelected = new ArrayList<String>();


	private Gson gson;
	private ArrayList<ContactData> contactDatas;



	/**
	 * Index of the last tapped cell, kept in a field because permission callbacks get no position
	 * and read the number through it.
	 */
	private int pos;

	/**
	 * Request codes let onRequestPermissionsResult tell which pending action a permission result
	 * belongs to.
	 */
	private final int REQUEST_CODE_ASK_PERMISSIONS_SMS = 2101;
	private final int REQUEST_CODE_ASK_PERMISSIONS_Call = 2102;
	private final int REQUEST_CODE_ASK_PERMISSIONS_CONTACT = 2103;
	private AdView adView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_favorite, container,
				false);
		grid = (GridView) view.findViewById(R.id.grid);

		txtnofav = (TextView) view.findViewById(R.id.txtnofav);
		// Each tap builds a new dialog, and its listeners capture this tap's position, so they act
		// on the tapped cell even if pos changes later.
		grid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				pos = position;

				final Dialog dialog = new Dialog(getActivity());
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.fav_dialoge);
				// Screen metrics give the display width, so the dialog spans the full screen width
				// while its height wraps its content.
				DisplayMetrics displaymetrics = new DisplayMetrics();
				getActivity().getWindowManager().getDefaultDisplay()
						.getMetrics(displaymetrics);
				int height = displaymetrics.heightPixels;
				int width = displaymetrics.widthPixels;

				dialog.getWindow().setLayout(width, LayoutParams.WRAP_CONTENT);

				TextView txt_name = (TextView) dialog
						.findViewById(R.id.fav_txtname_dialog);
				final TextView txt_number = (TextView) dialog
						.findViewById(R.id.fav_txtnumber_dialog);
				TextView txt_call_fav = (TextView) dialog
						.findViewById(R.id.txt_call_fav);
				TextView txt_sms_fav = (TextView) dialog
						.findViewById(R.id.txt_sms_fav);
				TextView txt_remove_fav = (TextView) dialog
						.findViewById(R.id.txt_remove_fav);
				TextView txt_cancel_fav = (TextView) dialog
						.findViewById(R.id.txt_cancel_fav);

				RoundedImageView fav_contact = (RoundedImageView) dialog
						.findViewById(R.id.fav_contact);

				txt_name.setText("" + names.get(position));

				// A null or empty path falls back to the default person icon; any other path is
				// loaded from its URI into the rounded view by DrawableManager.
				if (imageUris.size() > 0) {
					String path = imageUris.get(position);

					DrawableManager drawableManager = new DrawableManager();
					if (path != null) {
						if (path.equalsIgnoreCase("")) {
							fav_contact.setImageResource(R.drawable.icon_radar_person);
						} else {

							drawableManager.fetchDrawablefromURI(getActivity(),
									path, fav_contact, true);

						}
					} else {
						fav_contact.setImageResource(R.drawable.icon_radar_person);
					}
				}

				// ACTION_DIAL only opens the dialer with the number filled in and places no call,
				// so no call permission is needed. The dialog is dismissed first so it is not left
				// open behind the dialer.
				txt_call_fav.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();

						Intent intent = new Intent(Intent.ACTION_DIAL);
						intent.setData(Uri.parse("tel:" + numbers.get(position)));
						getActivity().startActivity(intent);

					}
				});
				txt_cancel_fav.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				// ACTION_SENDTO with an smsto: URI opens a messaging app addressed to this number,
				// and the sms_body extra presets an empty message.
				txt_sms_fav.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.cancel();

						String smsNumber = numbers.get(position);
						String uriString = "smsto:" + smsNumber;
						Uri smsUri = Uri.parse(uriString);
						Intent smsIntent = new Intent(android.content.Intent.ACTION_SENDTO, smsUri);

						smsIntent.putExtra("sms_body", "");

						startActivity(smsIntent);

					}
				});
				// unselectFav reloads the lists and rebinds the grid, so the dialog is dismissed
				// only after the grid already shows the change.
				txt_remove_fav.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						unselectFav(position);
						dialog.dismiss();

					}
				});

				txt_number.setText("" + numbers.get(position));
				dialog.show();

			}
		});
		adView = (AdView) view.findViewById(R.id.adView);
		// addTestDevice marks the listed devices to receive test ads. Any exception while building
		// or loading the request is only printed, so the fragment view is still returned.
		try {
			AdRequest adRequest = new AdRequest.Builder()
					.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
					.addTestDevice("8B48B7E56B6FD1450975305AAA3EE48F")
					.addTestDevice("DF4D5B2B284D7F9C580BF54784AC94F4")
					.addTestDevice("5400D5A7A1BD9285B900FE2A6D1883CC")
					.addTestDevice("053DC1474C047D701BA097A3DE1C4E2B")
					.addTestDevice("0C13158AB7E6BE4C34971D04C3D5269C")
					.addTestDevice("1B145163BA2CB1B9E3D2510974266301")
					.build();
			adView.loadAd(adRequest);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// The banner becomes visible once an ad loads and is set to GONE on failure, so it takes
		// no layout space.
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				adView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				adView.setVisibility(View.GONE);
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// The preference helper is fetched lazily here because onResume is its first use in
			// this class.
			if (clm_sharedPreference == null)
			{
				clm_sharedPreference = CLM_SharedPreference
						.getInstance(getActivity());
			}

			// The flag is reset and then set when no timestamp was ever stored (0) or at least 90
			// seconds have passed. For example, old 1,000,000 ms and current 1,095,000 ms give 95
			// s, so the ad shows; current 1,060,000 ms gives 60 s, so it does not.
			ConstantData.ad_show_flag = false;
			long old_timestamp = clm_sharedPreference.getLong("Curr_Timestamp");
			long curr_timestamp = Calendar.getInstance().getTimeInMillis();

			if (old_timestamp == 0) {
				ConstantData.ad_show_flag = true;
			} else {
				long diffInSec = TimeUnit.MILLISECONDS.toSeconds(curr_timestamp
						- old_timestamp);

				Log.e("curr_timestamp", " :: " + curr_timestamp);
				Log.e("old_timestamp", " :: " + old_timestamp);
				Log.e("diffInSec", " :: " + diffInSec);

				if (diffInSec >= 90) { //Please wait 1 minutes 30 sec "90"

					ConstantData.ad_show_flag = true;
				}
			}
			Log.e("ConstantData.ad_show_flag", " :: " + ConstantData.ad_show_flag);
			// Storing the current time only when the ad is shown starts the next 90-second window
			// from this showing and not from the last resume.
			if (ConstantData.ad_show_flag) {

				ConstantData.ad_show_flag_OnNackPressd = false;
				clm_sharedPreference
						.putLong("Curr_Timestamp", curr_timestamp);

				ConstantData.interstitialAd_show();
			}

		} catch (Exception e) {
			// Any exception, such as a missing preference helper, is logged and the ad is skipped.
			// The fragment keeps working.
			Log.e("facebook_ad_Show ", " :: " + e.toString());
		}
	}
	@Override
	public void onStart() {
		// Below API 23, permissions are granted at install, so contacts are read directly. When
		// the permission is missing, the lists keep their old contents (empty on first start)
		// until onRequestPermissionsResult reloads them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (getActivity().checkSelfPermission(
					Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(
						new String[] { Manifest.permission.READ_CONTACTS },
						REQUEST_CODE_ASK_PERMISSIONS_CONTACT);
			} else {
				getFavoriteContacts();
			}
		}else
		{
			getFavoriteContacts();
		}
		if (names.size() == 0) {
			grid.setVisibility(View.GONE);
			txtnofav.setVisibility(View.VISIBLE);
		} else {
			grid.setVisibility(View.VISIBLE);
			txtnofav.setVisibility(View.GONE);

		}
		// The adapter is created after the reload because getFavoriteContacts replaces the list
		// objects.
		adapter = new CustomGrid(getActivity(), names, imageUris);
		grid.setAdapter(adapter);

		super.onStart();
	}



	/**
	 * Clears the star by display name, so every contact with that exact name is unstarred. It also
	 * marks the matching stored ContactData as not favourite, saves the list as JSON and reloads
	 * the grid. It reads preferences and contactDatas itself, as setUserVisibleHint(true) assigns
	 * them only once an adapter exists.
	 */
	public void unselectFav(int position) {

			// The update matches on DISPLAY_NAME in the Contacts table and sets starred to 0 for
			// each matching row.
			ContentValues contentValues = new ContentValues();
			String selection = ContactsContract.Contacts.DISPLAY_NAME + "= ?";
			String[] selectionArgs = { names.get(position) };
			contentValues.put("starred", 0);
			getActivity().getContentResolver().update(
			ContactsContract.Contacts.CONTENT_URI, contentValues, selection,
			selectionArgs);

			// Spaces and hyphens are stripped from both sides before comparing, so "555 01-00" in
			// the grid matches a stored "5550100".
			String removedNumber = numbers.get(position);
			removedNumber=removedNumber.replaceAll(" ", "");
			if (removedNumber.contains("-")) {
				removedNumber=removedNumber.replaceAll("-", "");
			}

			preferences = getActivity().getSharedPreferences("CallReminder_SharedPreference", Context.MODE_PRIVATE);
			// The "[]" default turns a missing key into an empty list, so the loop is skipped and
			// an empty array is written back.
			contactDatas = new Gson().fromJson(preferences.getString("ContactArray", "[]"),
					new TypeToken<ArrayList<ContactData>>() {}.getType());
			// The break clears the flag only on the first stored entry whose normalised number
			// matches, compared case-insensitively.
			for (int i = 0; i < contactDatas.size(); i++) {
				String num_from_contact_data = contactDatas.get(i).getNumber();

				num_from_contact_data=num_from_contact_data.replaceAll(" ", "");
				if (num_from_contact_data.contains("-")) {
					num_from_contact_data=num_from_contact_data.replaceAll("-", "");

				}
				if (num_from_contact_data.equalsIgnoreCase(removedNumber)) {
					contactDatas.get(i).setFav(false);
					break;
				}
			}
			// Contact_Tab.mContactDatas may be filtered by a search, so its entry is found by name.
			for (ContactData contact : Contact_Tab.mContactDatas) {
				if (contact.getName().equals(names.get(position))) contact.setFav(false);
			}

			// commit writes synchronously, so the JSON is saved before the reload below reads
			// preferences again.
			SharedPreferences.Editor edit = preferences.edit();
			Gson gson = new Gson();
			String json = gson.toJson(contactDatas);
			edit.putString("ContactArray", json);
			edit.commit();

			// This reuses the normal reload path. It only reloads once onStart has set an adapter.
			setUserVisibleHint(true);

	}



	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
										   int[] grantResults)
	{

		switch (requestCode) {
			case REQUEST_CODE_ASK_PERMISSIONS_SMS:
				// An empty grantResults, as Android delivers for an interrupted request, is
				// treated as a denial and does nothing.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Intent smsIntent = new Intent(Intent.ACTION_VIEW);
					smsIntent.setType("vnd.android-dir/mms-sms");
					// pos supplies the tapped cell's number, since the callback carries no
					// position.
					smsIntent.putExtra("address", numbers.get(pos)); // receiver number
					smsIntent.putExtra("sms_body", ""); // message text
					startActivity(smsIntent);
					break;
				}
				break;
			case REQUEST_CODE_ASK_PERMISSIONS_Call:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Intent callIntent = new Intent(Intent.ACTION_DIAL);
					callIntent.setData(Uri.parse("tel:" + numbers.get(pos)));
					startActivity(callIntent);
					break;
				}
				break;
			case REQUEST_CODE_ASK_PERMISSIONS_CONTACT:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// This repeats onStart's reload once contact access is granted. On denial, the
					// grid keeps its empty state.
					getFavoriteContacts();
					grid.setVisibility(names.size() == 0 ? View.GONE : View.VISIBLE);
					txtnofav.setVisibility(names.size() == 0 ? View.VISIBLE : View.GONE);
					adapter = new CustomGrid(getActivity(), names, imageUris);
					grid.setAdapter(adapter);
				}
                  break;

			default:
				break;
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// A pager can call this before the view exists; the adapter check means grid and txtnofav
		// have already been found.
		if (isVisibleToUser) {
			if (adapter != null) {

				// Resetting these first means that, when the permission is missing, the grid falls
				// back to the empty-state text.
				names = new ArrayList<String>();
				imageUris = new ArrayList<String>();

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (getActivity().checkSelfPermission(
							Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
						requestPermissions(
								new String[] { Manifest.permission.READ_CONTACTS },
								REQUEST_CODE_ASK_PERMISSIONS_CONTACT);
					} else {
						getFavoriteContacts();
					}
				}else
				{
					getFavoriteContacts();
				}

				if (names.size() == 0) {
					grid.setVisibility(View.GONE);
					txtnofav.setVisibility(View.VISIBLE);
				} else {
					grid.setVisibility(View.VISIBLE);
					txtnofav.setVisibility(View.GONE);
				}
				adapter = new CustomGrid(getActivity(), names, imageUris);
				grid.setAdapter(adapter);
				// The preference cache below is read after every visible reload. A missing or
				// empty JSON value leaves contactDatas as it was, and a parse error is only
				// logged.
				adapter.notifyDataSetChanged();

				try {
					gson = new Gson();
					preferences = getActivity().getSharedPreferences(
							"CallReminder_SharedPreference", Context.MODE_PRIVATE);
					Type listType = new TypeToken<ArrayList<ContactData>>() {
					}.getType();
					String json = preferences.getString("ContactArray", null);
					if (json != null && json.length() > 0) {
						contactDatas = gson.fromJson(json, listType);
					}
				}  catch (Exception e) {
					Log.e("AnalyticsView", e.toString());
				}
			}
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onDetach() {
		super.onDetach();

	}


	/**
	 * Reads every phone row whose contact is starred and rebuilds names, numbers and imageUris from
	 * scratch. A contact with several numbers yields several rows, and only the first row per
	 * display name reaches the lists. The returned map holds name to view-intent URI, and later
	 * rows with the same name overwrite earlier ones.
	 */
	Map getFavoriteContacts() {
		names = new ArrayList<String>();
		numbers = new ArrayList<String>();
		imageUris = new ArrayList<String>();
		Map uriByName = new HashMap();

		// The selection is a literal clause with no arguments and filters phone data rows by the
		// STARRED column of their contact.
		String favorite = "(" + ContactsContract.CommonDataKinds.Phone.STARRED
				+ "=" + "'1'" + ")";
		Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		String[] projection = new String[] {
				ContactsContract.CommonDataKinds.Phone._ID,
				ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone.STARRED };
		Cursor cursor = getActivity().getContentResolver().query(uri,
				projection, favorite, null, null);
		while (cursor.moveToNext()) {
			String phoneID = cursor.getString(cursor
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
			// Each row's URI is Phone.CONTENT_URI plus the row _ID, and toUri(0) encodes the view
			// intent as a string for the map.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri phoneUri = Uri.withAppendedPath(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					String.valueOf(phoneID));
			intent.setData(phoneUri);
			String uriString = intent.toUri(0);
			String name = cursor
					.getString(cursor
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

			String contactName = name.replaceAll("'", "'");

			String number = cursor
					.getString(cursor
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			// getpic appends to imageUris only for names added here, which keeps imageUris in step
			// with names and numbers.
			if (!names.contains(contactName)) {
				names.add(contactName);
				numbers.add(number);

				// for add favorite images
				getpic(number);
			}
			// The put runs for every row, so a duplicate name replaces the earlier row's URI.
			uriByName.put(contactName, uriString);
		}

		cursor.close();

		return uriByName;
	}

	/**
	 * Looks up the first phone row with exactly this number and appends its photo URI to imageUris.
	 * It appends an empty entry when the row has no photo or when that photo is already used by an
	 * earlier favourite. Returns the raw PHOTO_URI, or "" when no row matched.
	 */
	public String getpic(String phoneno) {

		String image_uri = "";
		try {
			// A null projection returns all columns, so PHOTO_URI can be read. The selection needs
			// an exact NUMBER match, so a number stored with different formatting finds no row.
			Cursor pCur = getActivity()
					.getContentResolver()
					.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							null,
							ContactsContract.CommonDataKinds.Phone.NUMBER
									+ " = ?", new String[] { phoneno }, null);

			// Only the first matching row is used. When no row matches, imageUris gets nothing.
			if (pCur.moveToFirst()) {

				try {
					image_uri = pCur.getString(pCur
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
					if (image_uri == null) {

						imageUris.add(Uri.parse("").toString());

					} else {
						Log.e("image_uri", "" + image_uri);

						// If two favourites share a photo, only the first shows it. For example, a
						// second contact with the same PHOTO_URI gets an empty entry and the
						// default icon in the dialog.
						if (!imageUris.contains(Uri.parse(image_uri).toString())) {
							imageUris.add(Uri.parse(image_uri).toString());
						} else {
							imageUris.add(Uri.parse("").toString());
						}

					}

				} catch (Exception ex) {

					// A failure while reading the photo column is logged, and nothing is appended
					// for this number.
					Log.e("image_uri exception", "" + ex.toString());

				}

			}

			pCur.close();
		} catch (Exception e) {
			Log.e("exception", "" + e.toString());
		}

		return image_uri;
	}

}
