/*
 * Handles the Confirm and Reject broadcasts fired by notification buttons. It reads the action and
 * the account id, records the decision through the app's push-processing info and clears the
 * notification. Below S it also sends the close-system-dialogs broadcast, and it always brings
 * MainActivity forward so the app can act on the recorded decision.
 */
package ru.valvaria.a2fa.push;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import ru.valvaria.a2fa.App;
import ru.valvaria.a2fa.MainActivity;

public class PushNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // If the extra is missing, the id falls back to -1, and the notification with id -1 gets
        // cancelled.
        long accountDBId = intent.getLongExtra("pushAccountID", -1);
        Intent mainIntent = new Intent(App.instance(), MainActivity.class);
        // NEW_TASK is required to start an activity from a receiver's non-activity context;
        // CLEAR_TOP reuses an existing MainActivity and finishes activities above it.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

       Intent closeDialogsIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
       NotificationManager notificationManager = (NotificationManager) App.instance().getSystemService(Context.NOTIFICATION_SERVICE);
        // A null action makes the String switch throw NullPointerException. Any other unknown
        // action records nothing but still goes on to the cancel and the activity start below.
        switch (action) {
            case "Confirm": {
                Log.d("SupLog", "Push id - " + accountDBId);
                App.instance().pushProcessingInfo().put(accountDBId, true);
                notificationManager.cancel((int) accountDBId);
                break;
            }
            case "Reject": {
                App.instance().pushProcessingInfo().put(accountDBId, false);
                notificationManager.cancel((int)accountDBId);
                break;
            }
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            context.sendBroadcast(closeDialogsIntent);
        }
        // Runs for every action, so an unrecognised action still removes the notification.
        notificationManager.cancel((int)accountDBId);
        App.instance().startActivity(mainIntent);
    }

}
