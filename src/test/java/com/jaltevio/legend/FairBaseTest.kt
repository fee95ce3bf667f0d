/*
 * Tests the FairBase push service under Robolectric by feeding it messages or a new token and
 * checking posted notifications, the log and the stub's topics. Message images point at a local
 * HTTP server built for each test, so picture downloads need no outside network. A notification's
 * tap is followed into MainActivity through the shared launch and webView helpers.
 */
package com.jaltevio.legend

import android.app.Notification
import android.app.NotificationManager

import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpServer

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import javax.imageio.ImageIO

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FairBaseTest {

    /**
     * JUnit builds a new test instance for each method, so each test gets a fresh service and its
     * own server.
     */
    private val service = Robolectric.buildService(FairBase::class.java).create().get()
    private val notifications
        get() = shadowOf(service.getSystemService(NotificationManager::class.java)).allNotifications

    // Serves a PNG at /picture.png, 404 for any other path.
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // An 8x8 RGB image is encoded once, and its byte count is sent as the 200 response's
        // length.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }
        createContext("/") { exchange ->
            val found = exchange.requestURI.path == "/picture.png"
            // A length of -1 tells HttpServer that no body follows, which is what the 404 needs.
            exchange.sendResponseHeaders(if (found) 200 else 404, if (found) png.size().toLong() else -1)
            // Closing the body ends the exchange, including the empty 404.
            exchange.responseBody.use { if (found) png.writeTo(it) }
        }
        start()
    }

    @After
    fun stopServer() = server.stop(0)

    /**
     * The port is read back from the server because it was bound to port 0, which lets the system
     * pick a free one.
     */
    private fun message(image: String) = RemoteMessage(mapOf(
        "title" to "New level", "description" to "Play it now", "data" to "https://example.com/",
        "image" to "http://127.0.0.1:${server.address.port}/$image"
    ))

    @Test
    fun postsAPictureNotificationWhoseTapOpensTheLink() {
        service.onMessageReceived(message("picture.png"))
        // Polled, so a notification posted after the picture download finishes still passes.
        assertSoon { notifications.isNotEmpty() }
        val notification = notifications.single()
        assertEquals("New level", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Play it now", notification.extras.getString(Notification.EXTRA_TEXT))
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE))

        // Firing the content intent records the activity it starts, which is then launched as
        // MainActivity to see which URL its WebView loads.
        notification.contentIntent.send()
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("https://example.com/", shadowOf(launch(opened).get().webView()).lastLoadedUrl)
    }

    @Test
    fun postsNothingForEmptyDataOrAPictureThatFailsToLoad() {
        service.onMessageReceived(RemoteMessage(emptyMap()))
        service.onMessageReceived(message("missing.png"))
        // One matching log entry is enough, since assertSoon returns at the first true check.
        assertSoon { logged("Notification error") }
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun subscribesToTheWeatherTopicOnANewToken() {
        service.onNewToken("token")
        // The stub's topic set lives in a process-wide object, so it also keeps topics added by
        // earlier tests.
        assertTrue("weather" in FirebaseMessaging.getInstance().topics)
        assertSoon { logged("Firebase subscribe successful: token") }
    }
}
