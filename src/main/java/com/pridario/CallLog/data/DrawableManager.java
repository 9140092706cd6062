package com.pridario.CallLog.data;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * Loads contact photos into image views.
 */
public class DrawableManager {

    public DrawableManager() {
    }

    /**
     * Sets the photo behind uri on imageView. A contact URI (content://com.android.contacts/contacts/ID)
     * is read through openContactPhotoInputStream, any other URI (such as a contact's PHOTO_URI)
     * through its own stream. When no photo is found or it cannot be decoded, the view keeps the
     * image it already shows.
     */
    public void fetchDrawablefromURI(Context context, String uri, ImageView imageView, boolean preferHighres) {
        InputStream input = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            Uri photoUri = Uri.parse(uri);
            if (isContactUri(photoUri)) {
                input = ContactsContract.Contacts.openContactPhotoInputStream(resolver, photoUri, preferHighres);
            } else {
                input = resolver.openInputStream(photoUri);
            }
            if (input == null) {
                return;
            }
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
        } catch (Exception e) {
            Log.e("fetchDrawablefromURI", "" + e.toString());
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    // contacts/<id> under the contacts authority, as built by ConstantData.getContactURIFromNumber.
    private static boolean isContactUri(Uri uri) {
        return ContactsContract.AUTHORITY.equals(uri.getAuthority())
                && uri.getPathSegments().size() == 2
                && "contacts".equals(uri.getPathSegments().get(0));
    }
}
