package com.solrora.deesha2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;
import android.util.Log;

/**
 * Class to intercept incoming SMS text messages and create a location notification if they
 * contain location info
 */
public class DeeshaListener extends BroadcastReceiver {

    /**
     * Handles SMS_RECEIVED broadcasts. The joined body of the SMS's PDUs is tried as a map link,
     * and a valid location is notified or shown in ActivityMain depending on LocationSmsAction (0
     * off, 1 notify, 2 relay).
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (intent.getAction().equalsIgnoreCase("android.provider.Telephony.SMS_RECEIVED")) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                try {
                    // The PDUs are the parts of one SMS: their bodies are joined in order and
                    // parsed once, with the first PDU's sender.
                    Object[] pdus = (Object[]) bundle.get("pdus"); // mandatory extra
                    SmsMessage[] messages = new SmsMessage[pdus.length];
                    StringBuilder body = new StringBuilder();
                    for (int i = 0; i < messages.length; i++) {
                        messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                        if (messages[i].getMessageBody() != null)
                            body.append(messages[i].getMessageBody());
                    }
                    // parse location SMS message
                    CharSequence messageFrom;
                    String mapLink;
                    for (int i = 0; i < Math.min(1, messages.length); i++) {
                        messageFrom = messages[i].getOriginatingAddress();
                        // The extra later carries "Name (number)" when the number matches a
                        // contact, and the bare number otherwise.
                        CharSequence contact = Contact.lookupDisplayName(context, messageFrom.toString()); // get sender's contact name (if there is one)
                        // parenthesise phone number if there's also a contact name
                        if (contact != null)
                            messageFrom = String.format("%s (%s)", contact, messageFrom);
                        mapLink = body.length() > 0 ? body.toString() : null;
                        if (mapLink == null)
                            // no message body - skip
                            continue;
                        else if (Integer.parseInt(preferences.getString("LocationSmsAction", "1")) == 0)
                            // OFF option selected
                            return;
                        else {

                            // The waypoint is named with the SMS default prefix plus the current
                            // date-time. A null or invalid result means the body held no usable
                            // location, and the SMS is dropped.
                            Waypoint newWaypoint = Waypoint.fromMapUrl(mapLink, context.getString(R.string.default_name_prefix_location_sms) + AppHelper.currentDateTime());

                            if (newWaypoint != null && newWaypoint.isValid()) {

                                // create intent to launch main activity with the location

                                Intent launchIntent = new Intent(context, ActivityMain.class);
                                launchIntent.setAction("android.intent.action.view");
                                launchIntent.setData(Uri.parse(AppHelper.buildMapsLink(newWaypoint, newWaypoint.getName())));
                                launchIntent.putExtra("messageFrom", messageFrom); // message/contact (if any)
                                // NEW_TASK is needed because a receiver's Context is not an
                                // Activity.
                                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                // A notification is issued only for option 1 while ActivityMain is
                                // in the background. In the foreground the intent is relayed for
                                // option 1 or 2 alike, and any other value in the background does
                                // nothing. The text says "Location" when getName()
                                // starts with the default SMS prefix, and otherwise quotes that
                                // value. The notification id is the low 32 bits of the current
                                // time, so messages normally get separate notifications.
                                if (!ActivityMain.isInForeground() && Integer.parseInt(preferences.getString("LocationSmsAction", "1")) == 1) {

                                    // create and issue notification for SMS location
                                    // (only for 'Notify' option and if ActivityMain is not in foreground)

                                    String notifyText = (newWaypoint.getName().startsWith(context.getString(R.string.default_name_prefix_location_sms)) ?
                                            "Location" : "'" + newWaypoint.getName() + "'") +
                                            " - ";
                                    if (CoordinateFormatter.isFormatApplicable(newWaypoint, Integer.parseInt(preferences.getString("LocationFormat", "0"))))
                                        notifyText += newWaypoint.format(Integer.parseInt(preferences.getString("LocationFormat", "0")),
                                                preferences.getBoolean("LonFirst", true));
                                    else
                                        // format preference not supported by this type of coordinates, fall back to format 0
                                        notifyText += newWaypoint.format(0, preferences.getBoolean("LonFirst", true));

                                    ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(
                                            (int) System.currentTimeMillis(),
                                            AppHelper.buildNotification(
                                                    context,
                                                    PendingIntent.getActivity(
                                                            context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT
                                                    ),
                                                    messageFrom, // notification's title
                                                    notifyText, // notification's content description
                                                    (contact != null ? contact : messageFrom) +
                                                            ": " + notifyText, // status bar text
                                                    R.drawable.ic_launcher,
                                                    R.drawable.ic_stat_notify,
                                                    System.currentTimeMillis(), // notification time stamp
                                                    Notification.DEFAULT_ALL, Notification.FLAG_AUTO_CANCEL, true, null, Color.WHITE, 500, 500
                                            )
                                    );

                                } else if (ActivityMain.isInForeground() || Integer.parseInt(preferences.getString("LocationSmsAction", "1")) == 2)
                                    // relay notification in activity
                                    context.startActivity(launchIntent);

                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure, such as a missing pdus extra or a non-numeric preference
                    // string, abandons the SMS and is only logged at debug level.
                    Log.d("DeeshaListener", "Error: " + e.getMessage());
                }
            }
        }
    }

}
