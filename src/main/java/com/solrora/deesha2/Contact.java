/*
 * Holds a name and phone number pair, built either from a contact picker result or empty, and can
 * look up a display name for a raw number through the phone lookup provider. Equality and hashing
 * use both fields, while ordering uses only the name, compared without regard to case.
 */
package com.solrora.deesha2;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

public class Contact implements Comparable
{
   /**
    * Contact data type.
    */

   private CharSequence name;
   private CharSequence number;

   Contact() {
      this(null, null);
   }

   Contact(CharSequence displayName, CharSequence displayNumber) {
      super();
      name = displayName;
      number = displayNumber;
   }

   /**
    * Queries the URI carried by the result intent for the display name and number columns and
    * reads the first row. Any exception along the way yields an empty contact with both fields
    * null instead of propagating.
    */
   public static Contact fromIntent(Context context, Intent data) {
      Contact contact;
      Cursor cursor = null;
      try {
         cursor =  context.getContentResolver().query(data.getData(), new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                                                        null, null, null);
         cursor.moveToFirst();
         contact = new Contact(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)), cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
         cursor.close();
      } catch (Exception e) {
         // Closes the cursor only if the query got far enough to return one.
         if (cursor != null)
            cursor.close();
         contact = new Contact();
      }
      return contact;
   }

   /**
    * Returns null when either argument is null or no contact matches, otherwise the display name
    * of the first matching row. The number is URI-encoded so characters such as '+' or '#' survive
    * being appended as a path segment.
    */
   public static CharSequence lookupDisplayName(Context context, String phoneNumber) {
      CharSequence displayName = null;
      if (context != null && phoneNumber != null) {
         Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
         Cursor cursor = context.getContentResolver().query(uri, new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
         if (cursor.moveToFirst()) {
            displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
         }
         cursor.close();
      }
      return displayName;
   }

   @Override
   public boolean equals(Object contact) {
      if (this == contact) return true;
      if (contact == null || contact.getClass() != getClass()) return false;
      Contact that = (Contact)contact;
      // Unless both refer to the same object, two contacts are never equal if this contact's name
      // or number is null.
      return name != null && name.equals(that.name) && number != null && number.equals(that.number);
   }
   
   public int compareByName(Contact contact) {
      // A null name sorts after named ones: a contact with a null name returns 1, and a named
      // contact compared with a null or nameless contact returns -1.
      return name != null && contact != null && contact.name != null? name.toString().compareToIgnoreCase(contact.name.toString()) :
                                                                        name == null? 1 : -1;
   }

   @Override
   public int hashCode() {
      int hash = 7;
      hash = 31 * hash + (name == null? 0 : name.hashCode());
      hash = 31 * hash + (number == null? 0 : number.hashCode());
      return hash;
   }

   public CharSequence getNumber() {
      return number;
   }

   @Override
   public int compareTo(Object contact) {
      return compareByName((Contact)contact);
   }
}
