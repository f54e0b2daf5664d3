/*
 * Holds one contact's id, name, phone number and photo references as strings, plus the validity
 * flag from the base class. The constructors fill every field through the setters, and the
 * six-argument form marks the data as valid. getPhotoInputStream finds the photo only when it is
 * called, by building a contacts content URI from the id and querying the app's content resolver.
 */
package de.allara.dipit.model;

import android.net.Uri;
import android.provider.ContactsContract;

import de.allara.dipit.application.Dipit;

import java.io.InputStream;

public class ContactInfo extends DataValidInfo {
    /**
     * Sentinel contact id for entries that have no matching contact; CallInfo.hasUnknownContact
     * compares against it.
     */
    public static final String NO_CONTACT = "_no_contact";

    private String mContactId;
    private String mPhotoId;
    private String mPhotoUri;
    private String mPhotoThumbnailUri;
    private String mPhoneNumber;
    private String mName;

    public ContactInfo(String contactId, String name, String number, String photoId, String photoUri,
                       String photoThumbnailUri) {
        this(contactId, name, number, photoId, photoUri, photoThumbnailUri, true);
    }

    public ContactInfo(String contactId, String name, String number, String photoId, String photoUri,
                       String photoThumbnailUri, boolean dataValid) {
        super(dataValid);

        setContactId(contactId);
        setName(name);
        setNumber(number);
        setPhotoId(photoId);
        setPhotoUri(photoUri);
        setPhotoThumbnailUri(photoThumbnailUri);
    }

    public String getContactId() {
        return mContactId;
    }

    public void setContactId(String mContactId) {
        this.mContactId = mContactId;
    }

    public String getPhotoId() {
        return mPhotoId;
    }

    public void setPhotoId(String mPhotoId) {
        this.mPhotoId = mPhotoId;
    }

    public String getPhotoUri() {
        return mPhotoUri;
    }

    public void setPhotoUri(String mPhotoUri) {
        this.mPhotoUri = mPhotoUri;
    }

    public String getPhotoThumbnailUri() {
        return mPhotoThumbnailUri;
    }

    public void setPhotoThumbnailUri(String photoThumbnailUri) {
        mPhotoThumbnailUri = photoThumbnailUri;
    }

    public InputStream getPhotoInputStream() {
        // withAppendedPath encodes the stored id as a single path segment under the contacts base
        // URI.
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, mContactId);
        // Passing true asks for the high-resolution photo when one exists; the platform returns
        // null when the contact has no photo.
        return ContactsContract.Contacts.openContactPhotoInputStream(
                Dipit.getAppContext().getContentResolver(),
                uri, true);
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    /**
     * Despite its name, this sets the value that getPhoneNumber returns.
     */
    public void setNumber(String mNumber) {
        this.mPhoneNumber = mNumber;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    /**
     * Returns this object itself, so a subclass such as CallInfo can be passed where a plain
     * ContactInfo is expected, without a copy.
     */
    public ContactInfo getContactInfo() {
        return this;
    }
}
