/*
 * Drives the SDK through its public calls under Robolectric against a local upload server and
 * checks what reaches that server. Each test starts a fresh server, points both environments at it
 * and clears the started and recording state. Main-looper posts such as the settings fetch run
 * only when uploads idles the looper.
 */
package com.cyvazo.sdk.smartlook

import android.app.Activity
import android.graphics.*
import android.os.*
import android.view.View
import android.widget.*
import com.cyvazo.sdk.smartlook.upload.UploadQueue
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import startUploadServer
import java.io.File
import java.time.Duration
import java.util.Base64
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SmartlookTest {

    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var server: HttpServer

    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun reset() {
        // Port 0 takes any free port, so the URLs are built from the bound address.
        server = startUploadServer(0, folder.root)
        for (id in 0..1) System.setProperty("cyvazo.url.$id", "http://localhost:${server.address.port}")
        Smartlook.setStarted(false)
        Smartlook.pause()
    }

    @After
    fun stop() = server.stop(0)

    /** Runs due main looper work, waits for the uploads and returns them, with their key. */
    private fun uploads(): List<JSONObject> {
        looper.idle()
        do {
            // Repeated because a finishing thread can start another one, as the settings fetch
            // starts the reader.
            val busy = Thread.getAllStackTraces().keys.filter { it.name == UploadQueue.THREAD }
            busy.forEach { it.join() }
        } while (busy.isNotEmpty())
        val file = File(folder.root, "uploads.jsonl")
        // Each line holds the key, a tab and the body. The key is kept as apiKey so tests can
        // check which key was sent.
        return if (file.exists()) file.readLines().map { JSONObject(it.substringAfter('\t')).put("apiKey", it.substringBefore('\t')) } else listOf()
    }

    private fun items(type: String) = uploads().filter { it["type"] == type }

    private fun logged() = ShadowLog.getLogsForTag("Smartlook").size

    @Test
    fun sessionStartsWithAKeyAndSendsEachNewTrackedEventOnce() {
        Smartlook.startSession("", true, null)
        // This first start is expected to fail: nothing is started and one line is logged under
        // the tag.
        assertEquals(listOf(false, 1), listOf(Smartlook.isStarted(), logged()))
        // Environment 0 now points at a dead port, so any upload that arrives later must have gone
        // through environment 1.
        System.setProperty("cyvazo.url.0", "http://localhost:1")
        File(folder.root, "settings.json").writeText("""{"api":true}""")
        Smartlook.trackEvent("a")
        Smartlook.startSession("beta_abc", false, null)
        assertTrue(uploads().isEmpty())
        Smartlook.setStarted(false)
        Smartlook.startSession("beta_abc", true, null)
        // The beta_ key is expected to reach the server with its prefix cut, carrying the event
        // tracked before any session.
        val item = uploads().single()
        assertEquals(listOf("abc", "a", 35), listOf(item["apiKey"], item["key"], item.getJSONObject("runtime")["sdk"]))
        Smartlook.trackEvent("a")
        Smartlook.trackEvent("b")
        Smartlook.trackEvent("b")
        // Each key is sent once, even when it is tracked again.
        assertEquals(listOf("a", "b"), items("trackedEvent").map { it["key"] })
    }

    @Test
    fun logLevelsAndDebugModeDecideWhatIsLogged() {
        Smartlook.logIntegers(listOf(1))
        Smartlook.sendEvent("x")
        // No line is expected yet while only level 1 is listed.
        assertEquals(0, logged())
        Smartlook.startSession("k", true, null)
        Smartlook.setDebugMode(true)
        Smartlook.setStarted(false)
        Smartlook.sendEvent("x")
        Smartlook.logIntegers(listOf(0))
        assertEquals(1, logged())
    }

    /**
     * 500 ms is one capture period at the default 2 fps.
     */
    private fun frames() = looper.idleFor(Duration.ofMillis(500)).let { items("frame") }

    private fun JSONObject.isRed(view: View): Boolean {
        val bytes = Base64.getDecoder().decode(getString("image"))
        val at = IntArray(2).also(view::getLocationInWindow)
        // Samples 40 px into the 80 px view. The thresholds leave room for JPEG colour shifts.
        val pixel = BitmapFactory.decodeByteArray(bytes, 0, bytes.size).getPixel(at[0] + 40, at[1] + 40)
        return Color.red(pixel) > 200 && Color.green(pixel) < 80
    }

    @Test
    fun framesAreTakenWhileRecordingWithHiddenViewsCovered() {
        val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        val views = listOf(View(screen), View(screen), TextView(screen))
        screen.setContentView(LinearLayout(screen).apply { views.forEach { it.setBackgroundColor(Color.GREEN); addView(it, 80, 80) } })
        // TextView is an ignored class, but safe is also marked safe, so only sensitive should be
        // covered.
        val (plain, sensitive, safe) = views
        Smartlook.addSensitiveView(sensitive)
        Smartlook.addIgnoredClass(TextView::class.java)
        Smartlook.addSafeView(safe)
        Smartlook.setColor(Color.RED)
        Smartlook.startSessionWithActivity("k", true, screen, null)
        // Recording was paused in reset, so a started session alone takes no frames.
        assertTrue(frames().isEmpty())
        Smartlook.addIgnoredClass(Activity::class.java)
        Smartlook.startSmartlook()
        // An ignored activity class keeps frames off even while recording.
        assertTrue(frames().isEmpty())
        Smartlook.removeIgnoredClass(Activity::class.java)
        val frame = frames().single()
        Smartlook.removeIgnoredClass(TextView::class.java)
        assertEquals(Activity::class.java.name, frame["activity"])
        // Red only over the sensitive view: plain is not listed, and safe wins over the ignored
        // class.
        assertEquals(listOf(false, true, false), views.map { frame.isRed(it) })
        Smartlook.pauseSmartlook()
        // Paused, so the next 500 ms add no frame.
        assertEquals(1, frames().size)
        Smartlook.setCustomProperty("user", "plan", "pro")
        Smartlook.resetSession()
        Smartlook.setCustomProperty("user", "plan", "free")
        val (before, after) = items("property")
        // resetSession gives the second property a different session id.
        assertEquals(listOf("pro", true), listOf(before["value"], before["session"] != after["session"]))
    }

    @Test
    fun analyticsEventsKeepTheirIdsPropertiesAndStates() {
        Smartlook.sendEvent("early")
        Smartlook.startSession("k", true, null)
        // Neither this call nor the one made before the session is expected to produce an event
        // record.
        Smartlook.sendEventWithJson("bad", "{")
        Smartlook.trackKeyValue("plan", "pro", false)
        // With replace false, plan=pro is kept.
        Smartlook.trackKeyValue("plan", "free", false)
        val buy = Smartlook.getEventIdWithProperties("buy", JSONObject().put("sku", 1))
        Smartlook.setEventJson("buy", "cart", JSONObject().put("n", 2))
        Smartlook.endEvent("buy")
        Smartlook.trackJsonString("""{"plan":"max"}""", true)
        val share = Smartlook.getEventId("share")
        Smartlook.cancelEventWithBundle("share", Bundle().apply { putString("why", "no") })
        Smartlook.flushEvents()
        val events = items("event")
        // Started snapshots lack properties set later, and share starts after plan has become max.
        assertEquals(listOf("""buy started {"plan":"pro","sku":1} $buy""", """buy ended {"plan":"pro","sku":1,"cart":{"n":2}} $buy""",
                """share started {"plan":"max"} $share""", """share cancelled {"plan":"max","why":"no"} $share"""),
                events.map { "${it["name"]} ${it["state"]} ${it["properties"]} ${it["id"]}" })
        assertTrue(events[1].getLong("duration") >= 0 && !events[0].has("duration"))
    }

    @Test
    fun uncaughtExceptionIsReportedOnceAndHandedOn() {
        var handedOn: Throwable? = null
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn = e }
        Smartlook.startSession("k", true, null)
        // Starting twice must not wrap the handler twice, or the crash would be reported twice.
        Smartlook.setStarted(false)
        Smartlook.startSession("k", true, null)
        thread(name = "worker") { throw IllegalStateException("boom") }.join()
        assertEquals("boom", handedOn?.message)
        Smartlook.setStarted(false)
        // A new start reads the queue and sends the crash report queued earlier.
        Smartlook.startSession("k", true, null)
        val crash = items("crash").single()
        assertEquals("worker", crash["thread"])
        assertTrue(crash.getString("trace").startsWith("java.lang.IllegalStateException: boom"))
    }

    @Test
    fun blockedMainLooperIsReportedOnce() {
        Smartlook.startSession("k", true, null)
        // The trace is expected to contain this method, so the test runs on the main looper's
        // thread and sleeping blocks every watchdog post.
        Thread.sleep(1100)
        // Anything reported before this point is left out of the count.
        val before = items("anr").size
        Thread.sleep(8000)
        // flushEvents is used here to start a read that uploads the report.
        Smartlook.flushEvents()
        val anr = items("anr")
        assertEquals(before + 1, anr.size)
        assertTrue(anr.last().getString("trace").contains("blockedMainLooperIsReportedOnce"))
    }
}
