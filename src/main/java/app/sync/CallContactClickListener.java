/*
 * Dialog button handler that opens the phone dialer for a contact, and only on non-tablet devices.
 * It logs an analytics event with the contact's name, strips any extension from the stored number,
 * then starts a DIAL intent with a fade transition. On tablets the click does nothing.
 */
package app.sync;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.welriria.app.TappedApp;

import app.codec.JsonObject;
import app.dialog.BaseActivity;

public class CallContactClickListener implements DialogInterface.OnClickListener {
   public final JsonObject contactData;
   public final BaseActivity activity;

   public CallContactClickListener(JsonObject contactData, BaseActivity activity) {
      this.contactData = contactData;
      this.activity = activity;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      if (!TappedApp.isTablet) {
         TappedApp.logAnalyticsEvents("Contact Call", String.format("Call to: %s", contactData.getString("name")), null);
         String number = contactData.map.get("number").toString();
         // Only the text before " ext." is dialed, so "800 1234 ext. 9" becomes "800 1234". A
         // number without the marker is passed whole.
         int pos = number.indexOf(" ext.");
         if (pos >= 0) {
            number = number.substring(0, pos);
         }
         activity.startActivity(new Intent("android.intent.action.DIAL", Uri.parse("tel:" + number)));
         activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
      }
   }
}
