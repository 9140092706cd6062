/*
 * Stand-in for the phone's contacts provider (authority "com.android.contacts",
 * android.provider.ContactsContract), which Robolectric lacks. One SQLite row per contact with one
 * number: _id, display_name, data1 (the number), starred, photo_uri, lookup, has_phone_number and
 * the photo bytes. It answers what the app asks of a phone:
 *   Contacts.CONTENT_URI               query (contacts), update (e.g. starred by display_name), insert (filling)
 *   CommonDataKinds.Phone.CONTENT_URI  query (phone rows, contact_id = _id)
 *   PhoneLookup.CONTENT_FILTER_URI/<n> query (contacts whose number is n, spaces and hyphens ignored)
 *   Contacts.CONTENT_URI/<id>/photo    query (data15 = photo bytes) and openAssetFile (photo bytes)
 *   Contacts.CONTENT_URI/<id>/display_photo  openAssetFile (photo bytes)
 *   Contacts.CONTENT_VCARD_URI/<lookup>      openAssetFile (the contact as vCard 2.1 text)
 * Selections are run as given. Unknown URIs, and a photo a contact does not have, answer null.
 * Insert takes display_name, data1, starred and "photo" (JPEG bytes); like a phone, the provider
 * then sets _id, lookup, has_phone_number and photo_uri (Contacts.CONTENT_URI/<id>/photo).
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.util.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class ContactsProvider extends ContentProvider {
    private static final int CONTACTS = 1;
    private static final int PHONES = 2;
    private static final int PHONE_LOOKUP = 3;
    private static final int CONTACT_PHOTO = 4;
    private static final int CONTACT_DISPLAY_PHOTO = 5;
    private static final int VCARD = 6;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String a = ContactsContract.AUTHORITY;
        MATCHER.addURI(a, "contacts", CONTACTS);
        MATCHER.addURI(a, "contacts/as_vcard/*", VCARD);
        MATCHER.addURI(a, "contacts/#/photo", CONTACT_PHOTO);
        MATCHER.addURI(a, "contacts/#/display_photo", CONTACT_DISPLAY_PHOTO);
        MATCHER.addURI(a, "data/phones", PHONES);
        MATCHER.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
                        + " data1 TEXT, starred INTEGER NOT NULL DEFAULT 0, photo_uri TEXT, lookup TEXT,"
                        + " has_phone_number INTEGER NOT NULL DEFAULT 0, photo BLOB)");
                db.execSQL("CREATE VIEW view_contacts AS SELECT _id, display_name, starred, photo_uri, lookup,"
                        + " has_phone_number FROM contacts");
                // In this stub each phone row's _id equals its contact_id and a contact has at
                // most one number, unlike Android's contacts provider, where phone rows are data
                // rows with their own ids and one contact may have several numbers.
                db.execSQL("CREATE VIEW view_phones AS SELECT _id, _id AS contact_id, display_name, data1, starred,"
                        + " photo_uri, lookup, has_phone_number FROM contacts WHERE has_phone_number = 1");
                db.execSQL("CREATE VIEW view_lookup AS SELECT _id, display_name, data1 AS number, starred, photo_uri,"
                        + " lookup, has_phone_number FROM contacts WHERE has_phone_number = 1");
                db.execSQL("CREATE VIEW view_photo AS SELECT _id, photo AS data15 FROM contacts WHERE photo IS NOT NULL");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getReadableDatabase();
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return db.query("view_contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case PHONES:
                return db.query("view_phones", projection, selection, selectionArgs, null, null, sortOrder);
            case PHONE_LOOKUP:
                // Numbers match here only after spaces and hyphens are removed from both sides,
                // and then only exactly, unlike Android's PhoneLookup, which compares numbers
                // loosely.
                return db.query("view_lookup", projection,
                        and("replace(replace(number, ' ', ''), '-', '') = ?", selection),
                        args(plainNumber(uri.getLastPathSegment()), selectionArgs), null, null, sortOrder);
            case CONTACT_PHOTO:
                return db.query("view_photo", projection, and("_id = ?", selection),
                        args(uri.getPathSegments().get(1), selectionArgs), null, null, sortOrder);
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (MATCHER.match(uri) != CONTACTS) {
            return null;
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        long id = db.insert("contacts", null, values);
        // The columns a phone derives from the contact's data.
        ContentValues derived = new ContentValues();
        derived.put("lookup", "0r" + id);
        String number = values.getAsString("data1");
        derived.put("has_phone_number", number != null && number.length() > 0 ? 1 : 0);
        if (values.getAsByteArray("photo") != null) {
            derived.put("photo_uri", Uri.withAppendedPath(
                    ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id),
                    ContactsContract.Contacts.Photo.CONTENT_DIRECTORY).toString());
        }
        db.update("contacts", derived, "_id = ?", new String[]{String.valueOf(id)});
        return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (MATCHER.match(uri) != CONTACTS) {
            return 0;
        }
        return helper.getWritableDatabase().update("contacts", values, selection, selectionArgs);
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        switch (MATCHER.match(uri)) {
            case CONTACT_PHOTO:
            case CONTACT_DISPLAY_PHOTO:
                // Both the thumbnail and the display photo return the same stored bytes here,
                // while Android keeps a separate, larger display photo.
                return bytes(photo(uri.getPathSegments().get(1)));
            case VCARD:
                return bytes(vCard(uri.getLastPathSegment()));
            default:
                return null;
        }
    }

    private byte[] photo(String id) {
        Cursor c = helper.getReadableDatabase().rawQuery("SELECT data15 FROM view_photo WHERE _id = ?", new String[]{id});
        try {
            return c.moveToFirst() ? c.getBlob(0) : null;
        } finally {
            c.close();
        }
    }

    /** The contact as a phone exports it: vCard 2.1, the photo last before END:VCARD. */
    private byte[] vCard(String lookup) {
        Cursor c = helper.getReadableDatabase().rawQuery(
                "SELECT display_name, data1, photo FROM contacts WHERE lookup = ?", new String[]{lookup});
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            String name = c.getString(0);
            StringBuilder s = new StringBuilder();
            s.append("BEGIN:VCARD\r\n");
            s.append("VERSION:2.1\r\n");
            s.append("N:;").append(name).append(";;;\r\n");
            s.append("FN:").append(name).append("\r\n");
            if (c.getString(1) != null) {
                s.append("TEL;CELL:").append(c.getString(1)).append("\r\n");
            }
            if (!c.isNull(2)) {
                s.append("PHOTO;ENCODING=BASE64;JPEG:")
                        .append(Base64.encodeToString(c.getBlob(2), Base64.NO_WRAP)).append("\r\n\r\n");
            }
            s.append("END:VCARD\r\n");
            return s.toString().getBytes(StandardCharsets.UTF_8);
        } finally {
            c.close();
        }
    }

    /** Hands bytes out as a file descriptor, the way a provider streams a photo or a vCard. */
    private AssetFileDescriptor bytes(byte[] data) throws FileNotFoundException {
        if (data == null) {
            return null;
        }
        try {
            File file = File.createTempFile("provider", ".bin", getContext().getCacheDir());
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            file.delete();
            return new AssetFileDescriptor(pfd, 0, data.length);
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
    }

    private static String plainNumber(String number) {
        return number.replace(" ", "").replace("-", "");
    }

    private static String and(String own, String selection) {
        return selection == null ? own : own + " AND (" + selection + ")";
    }

    private static String[] args(String own, String[] selectionArgs) {
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] all = new String[n + 1];
        all[0] = own;
        for (int i = 0; i < n; i++) {
            all[i + 1] = selectionArgs[i];
        }
        return all;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gives null here, whereas Android's contacts provider returns a MIME type for
        // the URIs it knows.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Nothing is deleted and 0 is always returned here, unlike Android, where a delete through
        // this provider removes the matching contacts.
        return 0;
    }
}
