/*
 * Holds one SMS together with its sender's contact details. The message body is stored here, while
 * the contact fields and the message date live in ContactDateInfo.
 */
package de.allara.dipit.dips.sms;

import android.telephony.SmsMessage;

import de.allara.dipit.model.ContactDateInfo;
import de.allara.dipit.model.ContactInfo;

import java.util.Date;

public class SmsInfo extends ContactDateInfo
{
	private String mSmsMessage;

	public SmsInfo(SmsMessage smsMessage, ContactInfo contactInfo, boolean isDataValid)
	{
		this(smsMessage.getMessageBody(), smsMessage.getTimestampMillis(), contactInfo, isDataValid);
	}

	public SmsInfo(String message, long dateInMilli, ContactInfo contactInfo, boolean isDataValid)
	{
		super(contactInfo.getContactId(), contactInfo.getName(), contactInfo.getPhoneNumber(), contactInfo.getPhotoId(),
				contactInfo.getPhotoUri(), contactInfo.getPhotoThumbnailUri(), new Date(), isDataValid);
		// The message timestamp is set through setDate after the super constructor has run, so the
		// stored date is the time of the SMS.
		setDate(dateInMilli);
		setSmsMessage(message);
	}

	public String getSmsMessage()
	{
		return mSmsMessage;
	}

	public void setSmsMessage(String smsMessage)
	{
		this.mSmsMessage = smsMessage;
	}

	/**
	 * The sender counts as unknown when the contact id equals ContactInfo.NO_CONTACT, compared
	 * ignoring case.
	 */
	public boolean hasUnknownContact()
	{
		return getContactId().equalsIgnoreCase(ContactInfo.NO_CONTACT);
	}

}
