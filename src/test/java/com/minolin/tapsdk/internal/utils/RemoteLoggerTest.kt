/*
 * Follows the remote log's post, triggered by a notification whose scheduled_date cannot be
 * parsed, out to the network. The test points https.proxyPort at a one-connection loopback
 * ServerSocket and reads the first line the client sends.
 */
package com.minolin.tapsdk.internal.utils

import com.minolin.tapsdk.MinoLin
import com.minolin.tapsdk.internal.OrcaPage
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The remote log's post, followed as far as it leaves the code: HTTPS goes through the proxy the tests set (pom.xml),
 * here a loopback socket standing in for it, which reads the tunnel request and closes, so the post fails there.
 */
@RunWith(RobolectricTestRunner::class)
class RemoteLoggerTest {
    @After
    fun cleanUp() = MinoLin.quitAndCleanup()

    @Test
    fun aNotificationWithAnUnreadableDateIsSkippedAndPostedAsAnEventToTheEventsHost() {
        val page = OrcaPage().initializeReady()
        // Saved here and restored in finally, so later tests see the proxy port they started with.
        val port = System.getProperty("https.proxyPort")
        // Port 0 picks a free port with a backlog of one, and the ten-second soTimeout makes
        // accept fail instead of hanging the run.
        val request = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { proxy ->
            proxy.soTimeout = 10_000
            System.setProperty("https.proxyPort", proxy.localPort.toString())
            try {
                page.android.onScheduleNotifications("""{"cancel_all":false,"notifications":[{"identifier":"n1","title":"T",""" +
                    """"body":"B","command":"show_content","scheduled_date":"tomorrow","placement_tag":"home","allow_in_app":true}]}""")
                // An HTTPS client sends a CONNECT request line to its proxy before TLS, so that
                // line names the destination host and port.
                proxy.accept().use { it.getInputStream().bufferedReader().readLine() }
            } finally {
                System.setProperty("https.proxyPort", port)
            }
        }
        assertEquals("CONNECT api.surveys.example:443 HTTP/1.1", request)
    }
}
