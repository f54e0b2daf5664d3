/*
 * Turns an incoming SMS (a raw PDU, an SmsMessage or loose fields) or the newest row of the SMS
 * inbox provider into an SmsInfo. Every path ends in getSmsInfoInternal, which looks up the
 * contact for the sender's number. A null PDU or an empty sender address falls back to reading the
 * newest inbox message.
 */
package de.allara.dipit.dips.sms;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsMessage;

import de.allara.dipit.data.ContactHelper;
import de.allara.dipit.model.ContactInfo;

public class SmsHelper
{
	public static SmsInfo getSmsInfo(Context context, byte[] pdus)
	{
		// A null PDU array cannot be parsed, so the newest stored inbox message is used instead.
		if (pdus == null)
		{
			return getLastSMS(context);
		}

		SmsMessage smsMessage = SmsMessage.createFromPdu(pdus);
		return getSmsInfo(context, smsMessage);
	}

	public static SmsInfo getSmsInfo(Context context, SmsMessage smsMessage)
	{
		return getSmsInfo(context, smsMessage.getOriginatingAddress(), smsMessage.getTimestampMillis(), smsMessage.getMessageBody());
	}

	public static SmsInfo getSmsInfo(Context context, String phoneNumber, long dateInMilli, String message)
	{
		// An empty sender address gives nothing to match a contact on, so this also falls back to
		// the inbox.
		if (phoneNumber.isEmpty())
		{
			return getLastSMS(context);
		}

		return getSmsInfoInternal(context, phoneNumber, dateInMilli, message, true);
	}

	public static SmsInfo getSmsInfoInternal(Context context, String phoneNumber, long dateInMilli, String message, boolean isDataValid)
	{
		ContactInfo contactInfo = ContactHelper.getContactInfo(context, phoneNumber);
		return new SmsInfo(message, dateInMilli, contactInfo, isDataValid);
	}

	public static SmsInfo getLastSMS(Context context)
	{
		// Sorting by date descending makes the first row the newest message, and only that row is
		// read.
		String strOrder = "date DESC";
		Uri smsInboxUri = Uri.parse("content://sms/inbox");
		String[] reqCol =
		{ "_id", "address", "body", "date" };
		Cursor cursor = context.getContentResolver().query(smsInboxUri, reqCol, null, null, strOrder);

		// On a fresh cursor, moveToNext lands on the first row and returns false for an empty
		// inbox, which yields null. The cursor is closed on both paths.
		if (cursor != null && cursor.moveToNext())
		{
			String phoneNumber = cursor.getString(cursor.getColumnIndex("address"));
			String message = cursor.getString(cursor.getColumnIndex("body"));
			long dateInMilli = cursor.getLong(cursor.getColumnIndex("date"));
			cursor.close();
			return getSmsInfoInternal(context, phoneNumber, dateInMilli, message, true);
		}
		if (cursor != null)
		{
			cursor.close();
		}
		return null;
	}

}
