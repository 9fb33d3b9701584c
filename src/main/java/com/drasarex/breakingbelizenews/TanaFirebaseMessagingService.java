/*
 * Handles Firebase Cloud Messaging events for the app. On a token refresh it makes sure the
 * application state is loaded, sends the new token to the server and logs the refresh. On a data
 * message it first sends an upstream acknowledgement when the message carries an fcmmessageid. It
 * then copies category, title, text, notificationid and, where needed, storyid or gametype into
 * instance fields. createNotification reads those fields to pick the screen to open and post the
 * notification, so it must run right after they are set.
 */
package com.drasarex.breakingbelizenews;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class TanaFirebaseMessagingService extends FirebaseMessagingService {

    TanaGlobal tanaGlobal;
    /**
     * Filled from the latest data message and read by createNotification; storyid and gametype
     * keep values from an earlier message when the current one does not set them.
     */
    int category;
    String title;
    String text;
    int storyid;
    int notificationid;
    int gametype;

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        tanaGlobal = (TanaGlobal)getApplicationContext();
        // Loads serverIp and the saved user id before the upload, since sendHTTPRequest builds its
        // URL from serverIp and sends userid only when it is above 0.
        tanaGlobal.checkInitVars();
        // Passing the token skips the asynchronous token fetch that updateOsDeviceToken does when
        // given null or an empty string.
        tanaGlobal.updateOsDeviceToken(token);
        tanaGlobal.sendLogMessage(13, "token refresh has occurred from TanaFirebaseMessagingService.");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        if (remoteMessage.getData().size() > 0){
            /* acknowledge the message back to the sender **/
            if (remoteMessage.getData().containsKey("fcmmessageid")){
                String messageID = remoteMessage.getData().get("fcmmessageid");
                FirebaseMessaging fm = FirebaseMessaging.getInstance();
                // The acknowledgement reuses the incoming fcmmessageid and carries the whole data
                // map, in Map.toString form, under the key "data".
                RemoteMessage message = new RemoteMessage.Builder("SENDER_ID@gcm.googleapis.com")
                        .setMessageId(messageID)
                        .addData("data", remoteMessage.getData().toString())
                        .build();
                fm.send(message);
            }
        }

        if (remoteMessage.getData().size() > 0){

            if (remoteMessage.getData().containsKey("category") && remoteMessage.getData().containsKey("title") &&
                    remoteMessage.getData().containsKey("text") && remoteMessage.getData().containsKey("notificationid")){
                // Integer.valueOf throws NumberFormatException on non-numeric text, which ends
                // handling of this message without a notification.
                category = Integer.valueOf(remoteMessage.getData().get("category"));
                title = remoteMessage.getData().get("title");
                text = remoteMessage.getData().get("text");
                notificationid = Integer.valueOf(remoteMessage.getData().get("notificationid"));

                // Category 1 without a storyid, category 3 without a gametype, and any category
                // other than 1 to 3, shows nothing.
                if (category == 1 && remoteMessage.getData().containsKey("storyid")) {
                    storyid = Integer.valueOf(remoteMessage.getData().get("storyid"));
                    createNotification(); }

                else if (category == 2){
                    createNotification(); }

                else if (category == 3 && remoteMessage.getData().containsKey("gametype")){
                    gametype = Integer.valueOf(remoteMessage.getData().get("gametype"));
                    createNotification(); }
            }
        }
    }

    private void createNotification(){
        Intent intent;
        // Category 1 opens Story with the storyid extra, 2 opens Messages, and 3 opens NumberGame
        // with the gametype extra.
        if (category == 1){
            intent = new Intent(this, Story.class);
            intent.putExtra("storyid", storyid);
        }
        else if (category == 2){
            intent = new Intent(this, Messages.class); }
        else if (category == 3){
            intent = new Intent(this, NumberGame.class);
            intent.putExtra("gametype", gametype);
        }
        else if (category == 99){
            return; }
        else{
            intent = new Intent(this, MainNews.class); }

        // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK; CLEAR_TASK
        // replaces any existing task, so the opened screen starts a fresh back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent contentIntent;
        // Extras are not part of PendingIntent matching. Using notificationid as the request code
        // keeps each notification's storyid or gametype from being replaced by an earlier one, and
        // FLAG_UPDATE_CURRENT gives a reused notificationid this message's extras.
        contentIntent = PendingIntent.getActivity(this, notificationid, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Bitmap bmLarge = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O, where a notification needs one;
        // creating the "General" channel again with the same values has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("General","General", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("General");
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // setAutoCancel(false) keeps the notification in the shade after it is tapped;
        // BigTextStyle lets long text expand past one line.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setAutoCancel(false)
                        .setSound(defaultSoundUri)
                        .setContentIntent(contentIntent)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                        .setLargeIcon(bmLarge)
                        .setChannelId("General");

        // A later message with the same notificationid replaces this notification instead of
        // adding a second one.
        notificationManager.notify(notificationid, notificationBuilder.build());
    }

}
