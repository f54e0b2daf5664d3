/*
 * Describes one phone call: a contact's details and the call's date, which is always marked valid,
 * plus a call type. CallType maps fixed integer codes to constants through a static lookup table.
 * Two checks detect calls whose number or contact id is missing or equals a sentinel string.
 */
package de.allara.dipit.model;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CallInfo extends ContactDateInfo {
    public static final String UNKNOWN_NUMBER = "_unknown_number";
    public static final String LAST_CALL = "_last_call";

    public enum CallType {
        INCOMMING(0), OUTGOING(1), MISSED(2), NONE(3);

        private int mValue;
        /**
         * Filled once in the static block below; from() returns null for any code that has no
         * constant, such as from(7).
         */
        private static final Map<Integer, CallType> sValueMap = new HashMap<Integer, CallType>();

        static {
            for (CallType type : CallType.values()) {
                sValueMap.put(type.value(), type);
            }
        }

        private CallType(int value) {
            mValue = value;
        }

        public int value() {
            return mValue;
        }

        public static CallType from(int type) {

            return sValueMap.get(type);
        }

    }

    private CallType mCallType;

    /**
     * Copies each field out of contactInfo, so later setter calls on that object do not affect
     * this call.
     */
    public CallInfo(CallType callType, Date date, ContactInfo contactInfo) {
        this(callType, date,
                contactInfo.getContactId(), contactInfo.getName(), contactInfo.getPhoneNumber(), contactInfo.getPhotoId(),
                contactInfo.getPhotoUri(), contactInfo.getPhotoThumbnailUri());
    }

    public CallInfo(CallType callType, Date date, String contactId, String name, String number, String photoId,
                    String photoUri, String photoThumbnailUri) {
        // Passes true as dataValid, so every CallInfo starts out valid.
        super(contactId, name, number, photoId, photoUri, photoThumbnailUri, date, true);

        setCallType(callType);
    }

    public CallType getCallType() {
        return mCallType;
    }

    public void setCallType(CallType callType) {
        this.mCallType = callType;
    }

    public boolean hasUnknownNumber() {
        // Checks for null first so that equalsIgnoreCase is never called on a null number.
        return getPhoneNumber() == null || getPhoneNumber().equalsIgnoreCase(UNKNOWN_NUMBER);
    }

    public boolean hasUnknownContact() {
        // Needs a non-null contact id and compares it case-insensitively with the NO_CONTACT
        // sentinel.
        return getContactId().equalsIgnoreCase(ContactInfo.NO_CONTACT);
    }
}
