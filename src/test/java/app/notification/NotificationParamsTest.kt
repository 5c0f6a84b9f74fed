/*
 * Exercises the constructors of NotificationParams, each of which sets up a different kind of
 * payload or data. One reads a Bundle of message data as strings, booleans, numbers, JSON and
 * localized text. Others build a header list, holders chosen by a kind number, a worker pool on a
 * given ThreadFactory, and a model source. Results are read only through the methods and payload
 * the class exposes.
 */
package app.notification

import android.graphics.Color
import android.os.Bundle
import android.view.accessibility.AccessibilityNodeInfo
import concurrency.WorkerThreadFactory
import loading.ModelSource
import options.LoadOptions
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NotificationParamsTest {
    /**
     * Builds a NotificationParams from a Bundle that holds only the given string pairs.
     */
    private fun params(vararg values: Pair<String, String>) =
        NotificationParams(Bundle().apply { values.forEach { putString(it.first, it.second) } })

    @Test
    fun readsMessageValues() {
        val bundle = Bundle().apply {
            putString("gcm.notification.title", "Hi")
            putString("gcm.n.sticky", "TRUE")
            putString("gcm.n.count", "12")
            putString("gcm.n.bad", "12a")
            putString("gcm.n.event_time", "1700000000000")
            putString("gcm.n.list", "[1, 2]")
            putString("gcm.n.broken", "[1,")
            putString("google.c.a.c_id", "7")
            putString("from", "sender")
        }
        val params = NotificationParams(bundle)
        // A key put into the bundle after construction is not seen; the params keep what the
        // bundle held when they were made.
        bundle.putString("gcm.n.late", "x")
        assertNull(params.getRawString("gcm.n.late"))
        // Asking for a gcm.n. key also finds a value stored under the gcm.notification. prefix.
        assertEquals("Hi", params.getRawString("gcm.n.title"))
        // The upper-case TRUE counts as true, and a missing key reads as false.
        assertTrue(params.getBoolean("gcm.n.sticky"))
        assertFalse(params.getBoolean("gcm.n.missing"))
        assertEquals(12, params.getInteger("gcm.n.count"))
        // A number with trailing letters gives null instead of throwing, as does a missing key.
        assertNull(params.getInteger("gcm.n.bad"))
        assertNull(params.getInteger("gcm.n.missing"))
        // The event time is read as a Long, since 1700000000000 is beyond the Int range.
        assertEquals(1700000000000L, params.getEventTime())
        assertEquals(2, params.getJsonArray("gcm.n.list")!!.length())
        // Malformed JSON gives null instead of an exception.
        assertNull(params.getJsonArray("gcm.n.broken"))
        assertEquals("title", NotificationParams.stripKeyPrefix("gcm.n.title"))
        // Only the google.c.a. key and from count as analytics params; gcm keys are left out.
        assertEquals(setOf("google.c.a.c_id", "from"), params.analyticsParams().keySet())
        // A null bundle throws NullPointerException with the message data.
        assertEquals("data", assertThrows(NullPointerException::class.java) { NotificationParams(null as Bundle?) }.message)
    }

    @Test
    fun clickActionTakesEitherPrefix() {
        // A click action needs the value 1 under either prefix; the string true doesn't count, as
        // the third case shows.
        assertTrue(NotificationParams.isClickAction(Bundle().apply { putString("gcm.n.e", "1") }))
        assertTrue(NotificationParams.isClickAction(Bundle().apply { putString("gcm.notification.e", "1") }))
        assertFalse(NotificationParams.isClickAction(Bundle().apply { putString("gcm.n.e", "true") }))
    }

    @Test
    fun lightSettingsAndVibrateTimings() {
        // The light settings become [color, on time, off time]: #ff0000 parses to Color.RED,
        // followed by 100 and 200.
        assertArrayEquals(
            intArrayOf(Color.RED, 100, 200), params("gcm.n.light_settings" to "[\"#ff0000\", 100, 200]").getLightSettings()
        )
        // Having only two entries, an unparsable color, or the color #000000 each give null.
        for (invalid in listOf("[\"#ff0000\", 100]", "[\"nocolor\", 1, 2]", "[\"#000000\", 1, 2]")) {
            assertNull(params("gcm.n.light_settings" to invalid).getLightSettings())
        }
        assertArrayEquals(longArrayOf(100, 200), params("gcm.n.vibrate_timings" to "[100, 200]").getVibrateTimings())
        // A one-entry timings array gives null.
        assertNull(params("gcm.n.vibrate_timings" to "[100]").getVibrateTimings())
    }

    @Test
    fun localizedString() {
        val resources = RuntimeEnvironment.getApplication().resources
        // Localizes gcm.n.body against the framework's android package resources.
        fun localized(vararg values: Pair<String, String>) = params(*values).getLocalizedString(resources, "android", "gcm.n.body")
        // A literal body takes precedence over its localization key.
        assertEquals("Hello", localized("gcm.n.body" to "Hello", "gcm.n.body_loc_key" to "ok"))
        // With no literal body, the key ok is looked up as a framework string and gives OK.
        assertEquals("OK", localized("gcm.n.body_loc_key" to "ok"))
        // The framework's fileSizeSuffix is "%1$s %2$s".
        assertEquals("3 MB", localized("gcm.n.body_loc_key" to "fileSizeSuffix", "gcm.n.body_loc_args" to "[\"3\", \"MB\"]"))
        // Too few format args for the two-placeholder string give null.
        assertNull(localized("gcm.n.body_loc_key" to "fileSizeSuffix", "gcm.n.body_loc_args" to "[\"3\"]"))
        // An unknown key gives null, and so does having no key at all.
        assertNull(localized("gcm.n.body_loc_key" to "no_such_string"))
        assertNull(localized())
    }

    @Test
    fun headerList() {
        // Params built from 7 act as a header list.
        val headers = NotificationParams(7)
        headers.add("Accept", "text/html")
        // Values are trimmed, so " a.example " is kept as a.example.
        headers.add("Host", " a.example ")
        headers.add("accept", "*/*")
        // Removal ignores case, so both Accept entries go and only Host is left.
        headers.removeAll("ACCEPT")
        assertArrayEquals(arrayOf("Host", "a.example"), headers.buildStringArray().namesAndValues)
    }

    @Test
    fun holdersByKind() {
        // Kind 9 holds an access-ordered LinkedHashMap, where each read moves the entry to the
        // end.
        @Suppress("UNCHECKED_CAST")
        val accessOrdered = NotificationParams(9).payload as LinkedHashMap<String, Int>
        accessOrdered["a"] = 1
        accessOrdered["b"] = 2
        // This read counts as an access and moves a after b.
        accessOrdered["a"]
        assertEquals(listOf("b", "a"), accessOrdered.keys.toList())
        // Kind 4 holds a plain HashMap.
        assertEquals(HashMap::class.java, NotificationParams(4).payload!!.javaClass)

        // The arguments are selected, then row index, row span, column index and column span; the
        // result has type 3.
        val item = NotificationParams.forCollectionItem(true, 1, 2, 3, 4)
        assertEquals(3, item.type)
        val info = item.payload as AccessibilityNodeInfo.CollectionItemInfo
        assertEquals(listOf(1, 2, 3, 4, true), listOf(info.rowIndex, info.rowSpan, info.columnIndex, info.columnSpan, info.isSelected))
    }

    @Test
    fun workerPoolRunsTasksOnFactoryThreads() {
        val factory = WorkerThreadFactory()
        // The payload is a ThreadPoolExecutor that uses the given factory.
        val pool = NotificationParams(factory).payload as ThreadPoolExecutor
        assertSame(factory, pool.threadFactory)
        // The task runs on a pool thread, which keeps the default Thread- name because the factory
        // only calls Thread(r).
        val worker = pool.submit<Thread> { Thread.currentThread() }.get(5, TimeUnit.SECONDS)
        assertNotSame(Thread.currentThread(), worker)
        assertTrue(worker.name.startsWith("Thread-"))
        // Shut down so the pool's thread doesn't outlive the test.
        pool.shutdown()
    }

    @Test
    fun holdsModelSource() {
        val source = object : ModelSource {}
        // A model source with load options gives type 1 and keeps the source itself as the
        // payload.
        val params = NotificationParams(source, LoadOptions())
        assertEquals(1, params.type)
        assertSame(source, params.payload)
    }
}
