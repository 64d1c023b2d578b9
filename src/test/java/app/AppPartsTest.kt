package app

import android.content.Context
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.view.ContextThemeWrapper
import app.display.ServiceUnregisterTask
import app.drawable.TintUtils
import app.recycler.ObservableRecyclerView
import app.recycler.PlaceholderAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.ThrowableIgnorer

@RunWith(RobolectricTestRunner::class)
class AppPartsTest {
    /**
     * An AppCompat theme, so the theme attributes that TintUtils reads resolve.
     */
    private val context: Context = ContextThemeWrapper(RuntimeEnvironment.getApplication(),
        androidx.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar)

    // What the colour filter makes of an opaque black pixel.
    private fun filteredBlack(filter: ColorMatrixColorFilter): Int {
        // The colour matrix holds 4 rows of 5: r, g, b, a coefficients, then an offset.
        val m = ColorMatrix().also { filter.getColorMatrix(it) }.array
        // Black has r, g and b at 0 and alpha at 255, so each channel is 255 × alpha coefficient +
        // offset. Row 0 as 0,0,0,1,0 gives 255.
        val c = IntArray(3) { row -> (255 * m[row * 5 + 3] + m[row * 5 + 4]).toInt() }
        return Color.rgb(c[0], c[1], c[2])
    }

    @Test
    fun tintTakesActiveColourInActiveStates() {
        val tint = TintUtils.createStateDrawable(ColorDrawable(Color.BLACK), Color.RED, Color.BLUE)
        for (state in listOf(android.R.attr.state_pressed, android.R.attr.state_focused, android.R.attr.state_selected,
                android.R.attr.state_checked, android.R.attr.state_active, android.R.attr.state_activated)) {
            // Any one active state together with enabled gives the active colour.
            tint.state = intArrayOf(android.R.attr.state_enabled, state)
            assertEquals(Color.RED, filteredBlack(tint.current.colorFilter as ColorMatrixColorFilter))
            // Enabled alone gives the inactive colour.
            tint.state = intArrayOf(android.R.attr.state_enabled)
            assertEquals(Color.BLUE, filteredBlack(tint.current.colorFilter as ColorMatrixColorFilter))
        }
        // useColorFilter switches from a colour matrix to a SRC_IN PorterDuff filter.
        tint.useColorFilter = true
        tint.state = intArrayOf(android.R.attr.state_pressed)
        assertEquals(PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), tint.current.colorFilter)
        assertEquals(context.getColor(androidx.appcompat.R.color.primary_material_dark), TintUtils.getPrimaryColor(context))
    }

    @Test
    fun recyclerObservesPlaceholderAndInsertsAtIndex() {
        val view = ObservableRecyclerView(context, Robolectric.buildAttributeSet().build())
        // A new view starts with one observer, the placeholder adapter.
        assertEquals(1, view.adapter.observers.size)
        assertTrue(view.placeholderAdapter.hasObservers())
        // Inserting at 0 puts the new observer ahead of the existing one.
        val observer = view.adapter.addObserver(0, PlaceholderAdapter())
        assertSame(observer, view.adapter.observers[0])
        assertEquals(2, view.adapter.observers.size)
        // A null adapter is rejected with an AssertionError.
        assertThrows(AssertionError::class.java) { view.adapter.addObserver(0, null) }
    }

    @Test
    fun unregisterTaskUnregistersAndSwallowsUnknownListener() {
        val nsd = context.getSystemService(NsdManager::class.java)
        val unregistered = mutableListOf<NsdServiceInfo>()
        val listener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(info: NsdServiceInfo) {}
            override fun onRegistrationFailed(info: NsdServiceInfo, code: Int) {}
            override fun onServiceUnregistered(info: NsdServiceInfo) { unregistered.add(info) }
            override fun onUnregistrationFailed(info: NsdServiceInfo, code: Int) {}
        }
        nsd.registerService(NsdServiceInfo().apply { serviceName = "test"; serviceType = "_test._tcp"; port = 9 },
            NsdManager.PROTOCOL_DNS_SD, listener)
        // The first run really unregisters, so the manager forgets the listener.
        ServiceUnregisterTask(nsd, listener).run()
        // Once unregistered, the manager no longer knows the listener.
        assertThrows(IllegalArgumentException::class.java) { nsd.unregisterService(listener) }
        // A second run must not throw, even though the manager now would.
        ServiceUnregisterTask(nsd, listener).run()
    }

    @Test
    fun throwableIgnorerVariants() {
        // The zero and one variants return null, and one accepts a null argument.
        assertNull(ThrowableIgnorer.zeroVariant.invoke(Exception()))
        assertNull(ThrowableIgnorer.oneVariant.invoke(null))
        // Variant 2 throws a NullPointerException when invoked, and variant one fails with a
        // ClassCastException on a non-Throwable.
        assertThrows(NullPointerException::class.java) { ThrowableIgnorer(2).invoke(Exception()) }
        assertThrows(ClassCastException::class.java) { ThrowableIgnorer.oneVariant.invoke("not a throwable") }
    }
}
