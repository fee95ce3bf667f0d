// Stand-in for Firebase Cloud Messaging: the service base class, messages, and topic subscriptions kept on the device.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

open class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    open fun onNewToken(token: String) {}
}

class RemoteMessage(val data: Map<String, String>)

object FirebaseMessaging {
    val topics = mutableSetOf<String>()

    fun subscribeToTopic(topic: String): Task<Void?> {
        topics.add(topic)
        // Done at once; real subscriptions are asynchronous.
        return Tasks.forResult(null)
    }

    fun getInstance() = this
}
