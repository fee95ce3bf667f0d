/*
 * Turns data-bearing push messages into big-picture notifications that open MainActivity.
 * onMessageReceived passes the payload map to showNotification. showNotification downloads the
 * "image" URL in a coroutine, wraps the "data" value in an intent for MainActivity and posts the
 * result on a single channel. onNewToken subscribes the device to the "weather" topic each time a
 * new token is issued. A failure anywhere while loading or posting is caught and only logged, so
 * no notification appears in that case.
 */
package com.jaltevio.legend

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import coil.ImageLoaderBuilder
import coil.request.GetRequestBuilder
import coil.request.SuccessResult

import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class FairBase : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        Log.e(
            "LOG Flirity",
            "RemoteMessage Received"
        )
        // Messages with an empty data map are logged above but produce no notification.
        if (remoteMessage.data.isNotEmpty()) {
            Log.e(
                "LOG Flirity",
                "Message data payload: " + remoteMessage.data
            )
            showNotification(remoteMessage.data)
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // The listener logs the token on every completion and adds a second log line only when the
        // subscription task failed.
        FirebaseMessaging.getInstance().subscribeToTopic("weather")
            .addOnCompleteListener { task ->
                Log.e(
                    "LOG Flirity",
                    "Firebase subscribe successful: $token"
                )
                if (!task.isSuccessful) {
                    Log.e(
                        "LOG Flirity",
                        "Firebase subscribe failed!!!!!!"
                    )
                }
            }
    }

    private fun showNotification(messageBody: Map<String, String>) {
        // Runs in a coroutine because loader.execute suspends while the image downloads;
        // GlobalScope means the work is not tied to the service's lifetime.
        GlobalScope.launch {
            try {
                val loader = ImageLoaderBuilder(applicationContext).build()
                val request = GetRequestBuilder(applicationContext)
                    .data(messageBody["image"])
                    .allowHardware(false) // Disable hardware bitmaps.
                    .build()
                // If the load fails, the result is not a SuccessResult, so this cast throws and
                // control jumps to the catch block.
                val result = loader.execute(request) as SuccessResult
                // A drawable that is not a BitmapDrawable throws here in the same way.
                val bitmap = (result.drawable as BitmapDrawable).bitmap
                val intent = Intent(applicationContext, MainActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                // MainActivity reads this extra at launch to choose its start page; a missing key
                // stores a null extra, which leads to the default page.
                intent.putExtra("data", messageBody["data"])
                val pendingIntent = PendingIntent.getActivity(
                    applicationContext, 0,
                    intent, PendingIntent.FLAG_ONE_SHOT
                )
                val CHANNEL_ID = "channel_id"
                val notificationBuilder =
                    NotificationCompat.Builder(applicationContext, CHANNEL_ID)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(messageBody["title"])
                        .setContentText(messageBody["description"])
                        .setLargeIcon(bitmap)
                        .setContentIntent(pendingIntent)
                        // This will change our normal
//notification into big picture one.
                        .setStyle(
                            NotificationCompat
                                .BigPictureStyle()
                                .bigPicture(bitmap)
                                .bigLargeIcon(null)
                        )
                val notificationManager =
                    getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                // Channels exist only from Android 8.0 (API 26); creating a channel whose ID is
                // already registered has no further effect, so repeating this call for each
                // message is harmless.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notificationManager.createNotificationChannel(
                        NotificationChannel(
                            CHANNEL_ID,
                            "Notification", NotificationManager.IMPORTANCE_DEFAULT
                        )
                    )
                }
                // With the fixed ID 0, each new push replaces the previous notification instead of
                // adding another.
                notificationManager.notify(0, notificationBuilder.build())
            } catch (e: Exception) {
                Log.e(
                    "LOG Flirity",
                    "Notification error"
                )
            }
        }
    }
}
