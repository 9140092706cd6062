/*
 * Shows how many contacts the device holds, exports all of them into one vCard file on external
 * storage, and offers to mail a copy. On creation it starts ContactService, which reports back
 * through onContactFatch, while the shown count is read from a Gson list stored under
 * "ContactArray" in CLM_SharedPreference. Tapping Backup names a file after the current time,
 * checks the storage permission and runs getVcardString on a worker thread; that thread appends
 * each contact's vCard through appendVcard, writes the file and hands it to upload_file on the UI
 * thread, which switches the screen to Send. Send copies the file under a fixed title name, picks
 * an account name shaped like an email address and opens a mail chooser with that copy attached.
 * The fields vfile, str_Contact, vCard, cursor and progressIndex are shared by the click handler,
 * the worker thread and the runnables it posts.
 */
package com.pridario.CallLog;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pridario.CallLog.data.CLM_SharedPreference;
import com.pridario.CallLog.data.ConstantData;
import com.pridario.CallLog.data.ContactData;
import com.pridario.CallLog.data.ContactService;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves as the click listener for its four views and as the ContactService listener that receives
 * the fetched contact count.
 */
public class Contacts_Backup_Fragment extends Fragment implements View.OnClickListener, ContactService.MyListener {

	private TextView txt_TotalContact;
	private ImageView img_contact;
	private LinearLayout ll_Backup, ll_Send, ll_progress;
	/**
	 * Holds the joined vCard text of the current export. Both "" and " " count as empty, so the
	 * first card is stored without a leading newline.
	 */
	private String str_Contact = "";
	/**
	 * Holds each contact's card as read, before any photo is removed. It is recreated at the start
	 * of every export.
	 */
	private ArrayList<String> vCard;
	private CLM_SharedPreference clm_sharedPreference;
	private ArrayList<ContactData> contactDatas;
	private SmoothProgressBar mProgressBar;
	private AdView adView;

	/**
	 * Only the storage and contacts codes have a branch in onRequestPermissionsResult. A
	 * GET_ACCOUNTS result under code 2 reaches the default branch, so nothing runs until Send is
	 * tapped again.
	 */
	private final int REQUEST_CODE_ASK_PERMISSIONS_Storage = 153;
	private final int REQUEST_CODE_ASK_PERMISSIONS_Account = 2;
	private final int REQUEST_CODE_ASK_PERMISSIONS_CONTACt = 893;
	private final int REQUEST_CODE_ASK_PERMISSIONS_CONTACt_dev_permission = 894;

	/**
	 * Static, so it keeps its value across instances of this fragment. A Send without the accounts
	 * permission reuses whatever an earlier Send found.
	 */
	public static String possibleEmail;

	private Cursor cursor;
	/**
	 * Written by the export thread and read later by the runnables it posts to the UI thread.
	 */
	private int progressIndex;
	/**
	 * Set on each Backup tap to "SCBackup_<millis>.vcf". Send and the posted upload_file call
	 * build their paths from it.
	 */
	private String vfile;
	private int total = 0;
	private String TAG = "Contacts_Backup_Fragment";
	private Backup backup = new Backup();
	/**
	 * Set once a mail chooser has been started, so that the next onResume hides the soft keyboard
	 * a single time.
	 */
	private boolean isEmailFlag = false;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here because onCreateView and onResume both read from it, and both run after
		// onCreate.
		clm_sharedPreference = new CLM_SharedPreference(getActivity());

		setHasOptionsMenu(true);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_home, container, false);

		txt_TotalContact = (TextView) view.findViewById(R.id.txt_totalContacts);
		ll_Backup = (LinearLayout) view.findViewById(R.id.ll_backup);
		ll_Send = (LinearLayout) view.findViewById(R.id.ll_Send);
		ll_progress = (LinearLayout) view.findViewById(R.id.ll_progress);
		img_contact = (ImageView) view.findViewById(R.id.img_contact);
		mProgressBar = (SmoothProgressBar) view.findViewById(R.id.progressbar);

		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// On M and above only READ_CONTACTS is checked, but all four permissions are
				// requested under the contacts code. The result is handled by that case, which
				// looks only at grantResults[0], so READ_CONTACTS decides whether the contact
				// fetch starts.
				int hasReadContactsPermission = getActivity().checkSelfPermission(Manifest.permission.READ_CONTACTS);
				if (hasReadContactsPermission != PackageManager.PERMISSION_GRANTED) {
					ll_progress.setVisibility(View.INVISIBLE);
					requestPermissions(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE_ASK_PERMISSIONS_CONTACt);

				} else {
					ContactService.setContactFatch(this);
					getActivity().startService(new Intent(getActivity(), ContactService.class));
					display_progess();
				}
			} else {
				// Below M, permissions are granted at install, so the folder is prepared and the
				// fetch starts without a request.
				ConstantData.direct_sd = ConstantData.direct_sd_create_folder(getActivity());
				ContactService.setContactFatch(this);
				getActivity().startService(new Intent(getActivity(), ContactService.class));
				display_progess();
			}
		} catch (Exception e) {
			Log.e("startCalldorado", e.toString());
		}

		ll_Backup.setOnClickListener(this);
		ll_Send.setOnClickListener(this);
		txt_TotalContact.setOnClickListener(this);
		img_contact.setOnClickListener(this);

		Gson gson = new Gson();
		Type listType = new TypeToken<ArrayList<ContactData>>() {
		}.getType();
		// Restores the count cached by an earlier fetch, so the number appears before the service
		// reports.
		String json = clm_sharedPreference.getString("ContactArray", null);
		if (json != null && json.length() > 0) {
			contactDatas = gson.fromJson(json, listType);
			txt_TotalContact.setText(getResources().getString(R.string.str_total) + " : " + contactDatas.size() + " " + getResources().getString(R.string.str_Contacts));
		}

		// Both actions start hidden. display_Contacts, called from onResume, shows Backup again
		// once a cached list exists.
		ll_Send.setVisibility(View.GONE);
		ll_Backup.setVisibility(View.GONE);

		adView = (AdView) view.findViewById(R.id.adView);
		try {
			AdRequest adRequest = new AdRequest.Builder().
					addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").
					addTestDevice("8B48B7E56B6FD1450975305AAA3EE48F").
					addTestDevice("DF4D5B2B284D7F9C580BF54784AC94F4").
					addTestDevice("5400D5A7A1BD9285B900FE2A6D1883CC").
					addTestDevice("053DC1474C047D701BA097A3DE1C4E2B").
					addTestDevice("0C13158AB7E6BE4C34971D04C3D5269C").
					addTestDevice("1B145163BA2CB1B9E3D2510974266301").
					build();

			adView.loadAd(adRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Keeps the banner visible only while an ad is loaded and hides it after a failed load.
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				adView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAdFailedToLoad(int i) {
				super.onAdFailedToLoad(i);
				adView.setVisibility(View.GONE);
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		if (isEmailFlag) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

			isEmailFlag = false;
		}

		display_Contacts();

		try {
			ConstantData.ad_show_flag = false;
			// Throttles the interstitial ad. A stored 0 counts as never shown. Example: last shown
			// at 10:00:00 and resumed at 10:01:40 gives 100 s, which is at least 90, so the ad is
			// shown and the timestamp reset. Resumed at 10:01:00 gives 60 s, so nothing is shown.
			// The timestamp changes only when an ad is shown.
			long old_timestamp = clm_sharedPreference.getLong("Curr_Timestamp");
			long curr_timestamp = Calendar.getInstance().getTimeInMillis();
			if (old_timestamp == 0) {
				ConstantData.ad_show_flag = true;
			} else {
				final long diffInSec = TimeUnit.MILLISECONDS.toSeconds(curr_timestamp - old_timestamp);
				Log.e("curr_timestamp", " :: " + curr_timestamp);
				Log.e("old_timestamp", " :: " + old_timestamp);
				Log.e("diffInSec", " :: " + diffInSec);
				if (diffInSec >= 1 * 90) {
					ConstantData.ad_show_flag = true;
				}
			}

			Log.e("ConstantData.ad_show_flag", " :: " + ConstantData.ad_show_flag);
			if (ConstantData.ad_show_flag) {
				clm_sharedPreference.putLong("Curr_Timestamp", curr_timestamp);
				ConstantData.interstitialAd_show();
			}
		} catch (Exception e) {
			Log.e("facebook_ad_Show ", " :: " + e.toString());
		}

		super.onResume();
	}

	/**
	 * Confirms a finished export. The OK button only dismisses the dialog.
	 */
	protected void openDialog_for_contacts_backup_successfully() {

		try {
			// setup the alert builder
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getActivity().getString(R.string.icon_name));
			builder.setMessage(getActivity().getString(R.string.contacts_backup_successfully));

			// add the buttons
			builder.setPositiveButton(getResources().getString(R.string.activity_dialog_accept), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// user clicked Ok

				}
			});

			// create and show the alert dialog
			AlertDialog dialog = builder.create();
			dialog.show();

		} catch (Exception ex) {
			Log.e("Error playing file:- ", "" + ex.toString());
		}
	}

	/**
	 * Parses the cached list again and sets total to its size, overwriting any count the service
	 * reported. Any parse or view error is swallowed and leaves the screen as it was.
	 */
	public void display_Contacts() {

		try {
			Gson gson1 = new Gson();
			Type listType1 = new TypeToken<ArrayList<ContactData>>() {
			}.getType();

			String json = clm_sharedPreference.getString("ContactArray", null);

			if (json != null && json.length() > 0) {
				contactDatas = gson1.fromJson(json, listType1);
				total = contactDatas.size();
				txt_TotalContact.setText(getResources().getString(R.string.str_total) + " : " + contactDatas.size() + " " + getResources().getString(R.string.str_Contacts));
				ll_Backup.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {

		}
	}

	@Override
	public void onClick(View view) {

		// Opens the system contacts list. The count text and the contact image share this intent.
		Intent int_view = new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI);

		switch (view.getId()) {

			case R.id.ll_backup:

				try {

					// Disabled so a second tap cannot start another export while one runs. It is
					// re-enabled by Send, by a denied storage permission or when the export ends
					// without a file.
					ll_Backup.setEnabled(false);
					ll_progress.setVisibility(View.VISIBLE);
					mProgressBar.progressiveStart();
					mProgressBar.setSmoothProgressDrawableSpeed(3.0f);
					mProgressBar.setSmoothProgressDrawableProgressiveStartSpeed(3.0f);
					mProgressBar.setSmoothProgressDrawableProgressiveStopSpeed(3.0f);
					mProgressBar.setSmoothProgressDrawableSectionsCount(2);
					mProgressBar.setSmoothProgressDrawableSeparatorLength(dpToPx(4));
					mProgressBar.setSmoothProgressDrawableUseGradients(true);
					mProgressBar.setSmoothProgressDrawableColors(getResources().getIntArray(R.array.gplus_colors));

					// The same millis value is stored as the last backup time and put in the file
					// name. Example: 1500000000000 gives SCBackup_1500000000000.vcf, which
					// upload_file later parses back into a timestamp.
					long timeInMillis = Calendar.getInstance().getTimeInMillis();
					clm_sharedPreference.putLong("lastbackuptime", timeInMillis);

					vfile = "SCBackup_" + timeInMillis + ".vcf";
					try {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							int hasWriteExternalStoragePermission = getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
							if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
								// The progress bar keeps running while the request is open. The
								// storage branch of onRequestPermissionsResult then either starts
								// the export or stops the bar.
								requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_ASK_PERMISSIONS_Storage);
							} else {
								ConstantData.direct_sd = ConstantData.direct_sd_create_folder(getActivity());
								getVcardString();
							}
						} else {
							ConstantData.direct_sd = ConstantData.direct_sd_create_folder(getActivity());
							getVcardString();
						}
					} catch (Exception e) {
						Log.e("ll_backup getVcardString", e.toString());
					}
				} catch (Exception e) {
					Log.e("ll_backup getVcardString", e.toString());
				}
				break;

			case R.id.txt_totalContacts:
				try {
					startActivity(int_view);
				} catch (Exception e) {
				}
				break;

			case R.id.img_contact:
				try {
					startActivity(int_view);
				} catch (Exception e) {
				}
				break;

			case R.id.ll_Send:

				try {

					File f = new File(Environment.getExternalStorageDirectory().toString() + "/" + getActivity().getString(R.string.app_name_folder) + "/" + vfile);

					// The attachment always has the same name, so each Send overwrites the
					// previous copy.
					File sendfile = new File(Environment.getExternalStorageDirectory().toString() + "/" + getActivity().getString(R.string.app_name_folder) + "/" + getActivity().getString(R.string.str_BackupTitle));

					try {
						if (f.exists()) {
							Log.e("f.list", "" + f.list());
							if (f.length() > 0) {
								// The file is copied only when it is non-empty. Otherwise any copy
								// left by an earlier Send is attached unchanged.
								ConstantData.copy(f, sendfile);
							} else {
								Log.e(TAG + " File f", "is empty.");
							}
						} else Log.e(TAG + " File f", "is not exists.");

					} catch (Exception e) {
						Log.e(TAG + " copy(f,sendfile)", "errors.");
					}

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						int hasAccountsPermission = getActivity().checkSelfPermission(Manifest.permission.GET_ACCOUNTS);
						if (hasAccountsPermission != PackageManager.PERMISSION_GRANTED) {
							requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, REQUEST_CODE_ASK_PERMISSIONS_Account);
						} else {

							Pattern emailPattern = Patterns.EMAIL_ADDRESS;
							AccountManager accountManager = AccountManager.get(getActivity());
							Account[] accounts = accountManager.getAccounts();
							// Every account is checked, so the last name that matches the email
							// pattern wins. With three accounts where the second and third match,
							// the third is used.
							for (Account account : accounts) {
								if (emailPattern.matcher(account.name).matches()) {
									possibleEmail = account.name;
								}
							}
						}
					} else {

						Pattern emailPattern = Patterns.EMAIL_ADDRESS;
						AccountManager accountManager = AccountManager.get(getActivity());
						Account[] accounts = accountManager.getAccounts();
						for (Account account : accounts) {
							if (emailPattern.matcher(account.name).matches()) {
								possibleEmail = account.name;
							}
						}
					}

					try {
						// With a known address, the mail is pre-addressed through a mailto: URI.
						// Otherwise the same content goes with an empty mailto: URI.
						if (possibleEmail != null && !possibleEmail.equalsIgnoreCase("")) {
							Intent i = new Intent(Intent.ACTION_SENDTO);
							i.setType("text/x-vcard");
							i.setData(Uri.parse("mailto:" + possibleEmail));
							i.putExtra(Intent.EXTRA_TEXT, getString(R.string.sendMail_body) + " " + Html.fromHtml(getString(R.string.str_body2)));
							i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.str_Contacts_Backup));
							i.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + sendfile.getAbsolutePath()));
							startActivity(Intent.createChooser(i, "Send email..."));

						} else {
							Intent i = new Intent(Intent.ACTION_SENDTO);
							i.setType("text/x-vcard");
							i.setData(Uri.parse("mailto:"));
							i.putExtra(Intent.EXTRA_TEXT, getString(R.string.sendMail_body) + Html.fromHtml(getString(R.string.str_body2)));
							i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.str_Contacts_Backup));
							i.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + sendfile.getAbsolutePath()));
							startActivity(Intent.createChooser(i, "Send email..."));

						}
						isEmailFlag = true;

					} catch (Exception e) {
						Log.e("Exception", "" + e.toString());
					}
					// Once the chooser has been started or has failed, the screen returns to an
					// enabled Backup button.
					ll_Send.setVisibility(View.GONE);
					ll_Backup.setVisibility(View.VISIBLE);
					ll_Backup.setEnabled(true);
				} catch (Exception e) {
					Log.e("Exception", "" + e.toString());
				}
				break;
		}
	}

	/**
	 * Rebuilds backup metadata from the file name, then shows Send and the success dialog.
	 * Example: for "SCBackup_1500000000000.vcf", indexOf("_") + 1 is 9 and the substring ends at
	 * the last ".", giving 1500000000000. An empty file still switches the screen to Send but
	 * shows no dialog. A name that does not parse is logged and returns early.
	 */
	public void upload_file(File f) {
		try {
			if (f.length() > 0) {

				String str_file_path = f.getAbsolutePath();
				String str_file_name = str_file_path.substring(str_file_path.lastIndexOf("/") + 1, str_file_path.length());

				Log.e(TAG + " str_file_path", "" + str_file_path);
				Log.e(TAG + " str_file_name", "" + str_file_name);

				// file name is "SCBackup_<timestamp>.vcf"
				String str_time_stamp = str_file_name.substring(str_file_name.indexOf("_") + 1, str_file_name.lastIndexOf("."));
				Log.e(TAG + " str_time_stamp", "" + str_time_stamp);

				long time = Long.parseLong(str_time_stamp);

				backup = new Backup();
				backup.setStr_File_Name(str_file_name);
				backup.setStr_Name(getString(R.string.str_BackupTitle));
				backup.setTime_stamp(time);
				backup.setSync_Id("0");
				backup.setIsDeleted(0);
			} else {
				display_total_contatcs();
				Log.e(TAG + " File f", "is empty.");
				return;
			}
		} catch (Exception e) {
			Log.e(TAG + " upload_file", e.toString());
			return;
		}

		try {
			display_total_contatcs();
			openDialog_for_contacts_backup_successfully();
		} catch (Exception e) {

		}
	}

	@Override
	public void onContactFatch(int total) {

		this.total = total;
		txt_TotalContact.setText(getResources().getString(R.string.str_total) + " : " + total + " " + getResources().getString(R.string.str_Contacts));

		display_Contacts();

		hide_progress();
	}

	/**
	 * Reads in 1024-byte chunks until read returns -1 and collects every chunk. The stream is left
	 * open for the caller to close.
	 */
	public byte[] readBytes(InputStream inputStream) throws IOException {
		// this dynamically extends to take the bytes you read
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

		// this is storage overwritten on each iteration with bytes
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];

		// we need to know how may bytes were read to write them to the byteBuffer
		int len = 0;
		while ((len = inputStream.read(buffer)) != -1) {
			byteBuffer.write(buffer, 0, len);
		}

		// and then we can return your byte array.
		return byteBuffer.toByteArray();
	}

	public void appendVcard(Cursor cursor) {

		// The contact's lookup key, appended to CONTENT_VCARD_URI, addresses that one contact's
		// vCard.
		String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
		Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
		Log.e("uri", "" + uri.toString());

		try {
			AssetFileDescriptor fd = getActivity().getContentResolver().openAssetFileDescriptor(uri, "r");
			FileInputStream fis = fd.createInputStream();
			byte[] buf = readBytes(fis);
			// readBytes has already reached the end of the stream, so this read returns -1 and
			// leaves buf unchanged.
			fis.read(buf);
			// Closing the stream also closes the descriptor it was opened from.
			fis.close();
			// Decodes with the platform default charset.
			String vcardstring = new String(buf);

			Log.e(TAG + " vcardstring", "" + vcardstring);
			vCard.add(vcardstring);

			// When "photoenable" is false, the photo property is cut: its line, the folded lines
			// that start with a space and the blank line that ends it. Later properties stay.
			if (!clm_sharedPreference.getBoolean("photoenable")) {
				if (vcardstring.contains("PHOTO;ENCODING=BASE64;JPEG") || vcardstring.contains("PHOTO;ENCODING=BASE64;TYPE=JPEG")) {
					int start;
					// When both photo forms occur, the start of the form without TYPE= is used.
					int i = vcardstring.indexOf("PHOTO;ENCODING=BASE64;JPEG");
					if (i == -1) {
						start = vcardstring.indexOf("PHOTO;ENCODING=BASE64;TYPE=JPEG");
					} else {
						start = i;
					}

					String stringToReplace = null;

					// Matches a newline followed by a character that is not whitespace, which is
					// the first line of the next property. Example: in "PHOTO;…:AA\n
					// BB\n\nTEL:1\n" the match skips "\n " and "\n\n" and ends after the newline
					// before TEL, so TEL:1 stays. When no later property follows, end() throws,
					// the outer catch skips this card, and the card remains only in vCard.
					Matcher nextProperty = Pattern.compile("\n(?=[^ \t\r\n])").matcher(vcardstring);
					nextProperty.find(start);
					stringToReplace = vcardstring.substring(start, nextProperty.end());
					Log.e(TAG + " stringToReplace ", "" + stringToReplace);

					// replace removes every identical occurrence of the cut text, not only the
					// first.
					vcardstring = vcardstring.replace(stringToReplace, "");

					Log.e(TAG + " vcardstring", "" + vcardstring);
				}
			}

			// Cards are joined with a single "\n".
			if (str_Contact.equalsIgnoreCase("") || str_Contact.equalsIgnoreCase(" ")) {
				str_Contact = vcardstring;
			} else {
				str_Contact = str_Contact + "\n" + vcardstring;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Converts dp using the display density and truncates. Example: 4 dp at density 2.625 is 10.5
	 * px, returned as 10.
	 */
	public int dpToPx(int dp) {
		Resources r = getResources();
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
		return (int) px;
	}

	/**
	 * Runs the export on a background thread. Every view change is posted to the UI thread.
	 */
	private void getVcardString() {

		new Thread() {

			public void run() {

				// Reset on each run so that cards from an earlier export are not written again.
				vCard = new ArrayList<String>();
				str_Contact = "";

				try {

					getActivity().getContentResolver();
					// Queries all contacts with every column. The cursor is kept in a field so the
					// posted progress runnables can read its count.
					cursor = getActivity().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
					if (cursor != null && cursor.getCount() > 0) {

						cursor.moveToFirst();
						for (int i = 0; i < cursor.getCount(); i++) {
							// The posted progress text reads progressIndex and cursor when it runs,
							// not when it is posted, so it can show a later index. The index is
							// zero-based: "0/250" after the first contact.
							progressIndex = i;
							appendVcard(cursor);
							cursor.moveToNext();
							// Posts one update per contact. All posts are queued to the UI thread
							// while the loop continues.
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									try {
										txt_TotalContact.setText("" + progressIndex + "/" + cursor.getCount());
									} catch (Exception e) {
									}
								}
							});
						}
						if (str_Contact != null && (!str_Contact.equalsIgnoreCase("") && !str_Contact.equalsIgnoreCase(" "))) {

							File backupFolder = new File(Environment.getExternalStorageDirectory() + File.separator + getString(R.string.app_name_folder));
							if (!backupFolder.exists()) {
								backupFolder.mkdirs();
							}

							String pathtofile = backupFolder.getAbsolutePath() + File.separator + vfile;
							// Opened with append false, so a file with the same name is
							// overwritten. The text is written with the default charset.
							FileOutputStream fos = new FileOutputStream(pathtofile, false);
							fos.write(str_Contact.getBytes());
							fos.close();

							// upload_file touches views, so it runs on the UI thread after the
							// file has been closed.
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									try {
										File f = new File(Environment.getExternalStorageDirectory().toString() + "/" + getActivity().getString(R.string.app_name_folder) + "/" + vfile);
										upload_file(f);
									} catch (Exception e) {
									}
								}
							});


						} else {
							// No contact could be read: reported as a failed backup below.
							throw new IOException("No vCard read");
						}
					} else {
						// With no contacts, both actions are hidden and only a toast is shown.
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								try {
									ll_Backup.setEnabled(true);
									mProgressBar.progressiveStop();

									ll_progress.setVisibility(View.INVISIBLE);
									ll_Backup.setVisibility(View.GONE);
									ll_Send.setVisibility(View.GONE);


									Toast.makeText(getActivity(), R.string.str_No_Contacts, Toast.LENGTH_SHORT).show();
								} catch (Exception e) {
								}
							}
						});
					}
				} catch (Exception e) {
					// Posted through a view, as the activity may be gone: the export ends and Backup is
					// offered again.
					ll_Backup.post(new Runnable() {
						public void run() {
							mProgressBar.progressiveStop();
							ll_progress.setVisibility(View.INVISIBLE);
							ll_Backup.setEnabled(true);
							display_Contacts();
							Toast.makeText(ll_Backup.getContext(), R.string.backup_failed, Toast.LENGTH_SHORT).show();
						}
					});
				} finally {
					// Closing here can happen before queued progress runnables run. Their catch
					// then swallows the error, and the text stays as it was.
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		}.start();

	}

	/**
	 * Ends an export. It stops the progress bar, shows the final count, hides Backup and shows
	 * Send.
	 */
	public void display_total_contatcs() {
		ll_Backup.setClickable(true);
		txt_TotalContact.setText(getResources().getString(R.string.str_total) + " : " + total + " " + getResources().getString(R.string.str_Contacts));
		ll_progress.setVisibility(View.INVISIBLE);
		mProgressBar.progressiveStop();
		ll_Backup.setVisibility(View.GONE);
		ll_Send.setVisibility(View.VISIBLE);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {

		switch (requestCode) {

			case REQUEST_CODE_ASK_PERMISSIONS_Storage:

				// Starts the export only when the single WRITE_EXTERNAL_STORAGE request was
				// granted. Otherwise it undoes the progress state set by the Backup tap.
				boolean isPermissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (isPermissionGranted) {

					ConstantData.direct_sd = ConstantData.direct_sd_create_folder(getActivity());
					getVcardString();
				} else {
					mProgressBar.progressiveStop();
					ll_progress.setVisibility(View.INVISIBLE);
					ll_Backup.setEnabled(true);
				}

				break;

			case REQUEST_CODE_ASK_PERMISSIONS_CONTACt:
				// Only the first result, READ_CONTACTS, is checked, even though four permissions
				// were requested under this code.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					fetchContacts();
				}
				break;

			default:
				break;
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
	 * Shows progress before starting the service. onContactFatch later hides it.
	 */
	public void fetchContacts() {
		display_progess();
		ContactService.setContactFatch(this);
		getActivity().startService(new Intent(getActivity(), ContactService.class));
	}

	/**
	 * Posts to the UI thread, so it can be called from any thread. It applies the same bar
	 * settings as the Backup tap.
	 */
	public void display_progess() {
		try {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					try {
						ll_progress.setVisibility(View.VISIBLE);
						mProgressBar.progressiveStart();
						mProgressBar.setSmoothProgressDrawableSpeed(3.0f);
						mProgressBar.setSmoothProgressDrawableProgressiveStartSpeed(3.0f);
						mProgressBar.setSmoothProgressDrawableProgressiveStopSpeed(3.0f);
						mProgressBar.setSmoothProgressDrawableSectionsCount(2);
						mProgressBar.setSmoothProgressDrawableSeparatorLength(dpToPx(4));
						mProgressBar.setSmoothProgressDrawableUseGradients(true);
						mProgressBar.setSmoothProgressDrawableColors(getResources().getIntArray(R.array.gplus_colors));

					} catch (Exception e) {
					}
				}
			});
		} catch (Exception e) {
			Log.e("display_progess", e.toString());
		}

	}

	/**
	 * Posted to the UI thread as well. The null check covers calls made before the view has been
	 * built.
	 */
	public void hide_progress() {
		try {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					try {
						if (mProgressBar != null) {
							mProgressBar.progressiveStop();
							ll_progress.setVisibility(View.INVISIBLE);
						}
					} catch (Exception e) {
					}
				}
			});
		} catch (Exception e) {
			Log.e("hide_progress", e.toString());
		}
	}
}
