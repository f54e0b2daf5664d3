/*
 * Builds CallInfo objects either from a given call type, timestamp and number or from the newest
 * row of the Android call log. getCallInfo sends the LAST_CALL marker to getLastCallInfo, which
 * reads one call-log row and maps it. Both paths end in getCallInfoInternal, which resolves the
 * number to a contact through ContactHelper and turns the millisecond timestamp into a date with
 * Time.getDate.
 */
package de.allara.dipit.dips.phone;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import de.allara.dipit.data.ContactHelper;
import de.allara.dipit.model.CallInfo;
import de.allara.dipit.model.ContactInfo;
import de.allara.dipit.tools.Time;

public class CallHelper {

	/**
	 * The LAST_CALL value ignores type, callDate and number and reads the newest call-log entry
	 * instead.
	 */
	public static CallInfo getCallInfo(Context context, CallInfo.CallType type, long callDate, String phoneNr) {
		if (phoneNr.equals(CallInfo.LAST_CALL))
			return getLastCallInfo(context);
		else
			return getCallInfoInternal(context, type, callDate, phoneNr);
	}

	/**
	 * The contact lookup runs on every call here, so an UNKNOWN_NUMBER or an unmatched number
	 * still yields a CallInfo.
	 */
	private static CallInfo getCallInfoInternal(Context context, CallInfo.CallType type, long callDate, String phoneNr) {
		ContactInfo contact = ContactHelper.getContactInfo(context, phoneNr);
		return new CallInfo(type, Time.getDate(callDate), contact);
	}

	public static CallInfo getLastCallInfo(Context context) {
		CallInfo callInfo;
		Uri allCalls = CallLog.Calls.CONTENT_URI;
		// Sorting by date descending puts the newest call in the first row, and only that row is
		// read.
		Cursor c = context.getContentResolver().query(allCalls, null, null, null, CallLog.Calls.DATE + " DESC");
		// The type stays NONE if the log row holds a type other than incoming, outgoing or missed,
		// since the switch below has no default.
		CallInfo.CallType lastCallType = CallInfo.CallType.NONE;
		if (c != null && c.moveToNext()) {
			String phoneNr = c.getString(c.getColumnIndex(CallLog.Calls.NUMBER));
			String lastCallDate = c.getString(c.getColumnIndex(CallLog.Calls.DATE));
			int callType = c.getInt(c.getColumnIndex(CallLog.Calls.TYPE));
			// A two-character number is replaced by UNKNOWN_NUMBER before the contact lookup.
			if (phoneNr.length() == 2)
				phoneNr = CallInfo.UNKNOWN_NUMBER;

			switch (callType) {
			case CallLog.Calls.INCOMING_TYPE:
				lastCallType = CallInfo.CallType.INCOMMING;
				break;
			case CallLog.Calls.OUTGOING_TYPE:
				lastCallType = CallInfo.CallType.OUTGOING;
				break;
			case CallLog.Calls.MISSED_TYPE:
				lastCallType = CallInfo.CallType.MISSED;
				break;
			}
			// The cursor is closed before the contact lookup opens its own query, so only one
			// cursor is open at a time.
			c.close();
			callInfo = getCallInfoInternal(context, lastCallType, Long.parseLong(lastCallDate), phoneNr);
		} else {
			if (c != null)
				c.close();
			// A null result means the call log is empty or the query failed.
			callInfo = null;
		}
		return callInfo;
	}
}
