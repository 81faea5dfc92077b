/*
 * Turns one incoming push message into system notifications for the accounts it targets.
 * showNotification walks the account list and picks mobile accounts that have a jas whose tokenUID
 * equals the message token, and only while the app is not in the foreground. For each match,
 * getNotificationBuilder assembles the content and its intents, and notify sets up channel or
 * vibration and posts it. The account id, cast to int, serves as both the notification id and the
 * PendingIntent request code. A later message for the same account therefore replaces its earlier
 * notification and intents.
 */
package ru.valvaria.a2fa.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.List;

import ru.valvaria.a2fa.App;
import ru.valvaria.a2fa.MainActivity;
import ru.valvaria.a2fa.R;
import ru.valvaria.a2fa.data.Account;
import ru.valvaria.a2fa.data.BaseAccount;

public class PushNotificationBuilder {
    /**
     * Matched against each account's jas.tokenUID to choose which accounts get a notification.
     */
    String messageTokenUID;
    String title;
    String body;
    List<Account> accounts;

    public PushNotificationBuilder(String tokenUID, String title, String body, List<Account> accounts) {
        this.messageTokenUID = tokenUID;
        this.title = title;
        this.body = body;
        this.accounts = accounts;
    }

    public void showNotification() {
        for (Account account : accounts) {
            if (account.type == BaseAccount.Type.MOBILE && account.jas != null) {
                // equals is called on the account's tokenUID, so a null messageTokenUID matches
                // nothing. The foreground check is repeated for every matching account.
                if (account.jas.tokenUID.equals(messageTokenUID) && !App.instance().getAppIsInForeground()) {
                    NotificationCompat.Builder builder = getNotificationBuilder(account.id, title, body);
                    notify(account.id, builder);
                }
            }
        }
    }

    /**
     * Posts the built notification, configuring alerting per platform: channel settings on O and
     * later, per-notification vibration and lights before O.
     */
    private void notify(long accountDBId, NotificationCompat.Builder builder) {
        NotificationManager manager = (NotificationManager) App.instance().getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "confirm_channel_id";
            NotificationChannel channel = new NotificationChannel(channelId, "Confirm channel", NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableVibration(true);
            channel.enableLights(true);
            channel.setLightColor(Color.GREEN);
            manager.createNotificationChannel(channel);
            // Overrides the "confirm_channel" id given to the builder constructor, so on O and
            // later the notification lands in the channel just created.
            builder.setChannelId(channelId);
        } else {
            // Vibration pattern alternates a 1000 ms wait with 1000 ms of vibration; lights blink
            // green, 1000 ms on and 1000 ms off.
            builder.setVibrate(new long[]{1000,1000,1000,1000,1000});
            builder.setLights(Color.GREEN, 1000, 1000);
        }
        // The cast keeps only the low 32 bits, so ids that differ only above them share a
        // notification; 4294967297 and 1 both become 1.
        manager.notify((int)accountDBId, builder.build());
    }

    /**
     * Builds the notification content: tapping it opens MainActivity with the account id, and
     * below S it also carries Confirm and Reject buttons that broadcast to
     * PushNotificationReceiver.
     */
    private NotificationCompat.Builder getNotificationBuilder(long accountDBId, String title, String body) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(App.instance(), "confirm_channel");
        Intent activityIntent = new Intent(App.instance(), MainActivity.class);
        activityIntent.setAction("Main");
        activityIntent.putExtra("pushAccountID", accountDBId);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final int updateCurrent = PendingIntent.FLAG_UPDATE_CURRENT;
        // From S on, every PendingIntent must declare mutability, so FLAG_IMMUTABLE is added there
        // and no flag is added on older versions.
        final int immutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0;
        PendingIntent pendingIntentActivity = PendingIntent.getActivity(App.instance(), (int)accountDBId, activityIntent, updateCurrent | immutable);

        Intent actionConfirmIntent = new Intent(App.instance(), PushNotificationReceiver.class);
        actionConfirmIntent.setAction("Confirm");
        actionConfirmIntent.putExtra("pushAccountID", accountDBId);
        // Each account's intents take its id as request code, so FLAG_UPDATE_CURRENT replaces only
        // the same account's extra. Confirm and Reject share that code and differ by action, which
        // keeps them separate PendingIntents.
        PendingIntent pendingIntentActionConfirm = PendingIntent.getBroadcast(App.instance(), (int)accountDBId, actionConfirmIntent, updateCurrent | immutable);

        Intent actionRejectIntent = new Intent(App.instance(), PushNotificationReceiver.class);
        actionRejectIntent.setAction("Reject");
        actionRejectIntent.putExtra("pushAccountID", accountDBId);
        PendingIntent pendingIntentActionReject = PendingIntent.getBroadcast(App.instance(), (int)accountDBId, actionRejectIntent, updateCurrent | immutable);

        // The expanded view shows the whole body, while the collapsed view shows only the single
        // line from setContentText.
        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.bigText(body);

        builder.setContentIntent(pendingIntentActivity);
        builder.setSmallIcon(R.drawable.ic_confirm);
        builder.setContentTitle(title);
        builder.setContentText(body);
        builder.setAutoCancel(true);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setStyle(bigText);
        // On S and later the notification has no action buttons, so the only response path is the
        // content intent that opens MainActivity.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            builder.addAction(0, App.instance().getString(R.string.notificationConfirm), pendingIntentActionConfirm);
            builder.addAction(0, App.instance().getString(R.string.notificationReject), pendingIntentActionReject);
        }
        return builder;
    }
}
