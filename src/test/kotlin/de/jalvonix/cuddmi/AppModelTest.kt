/*
 * Checks AppModel on the Robolectric application and its data file. A saved change is read back by
 * a new model. An unparseable file sets fatal, blocks every change and stays untouched. A change
 * that breaks a rule keeps the data, sets error and saves nothing.
 */
package de.jalvonix.cuddmi

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The model on the application, as the activity gets it, and its data kept on the device. */
@RunWith(RobolectricTestRunner::class)
class AppModelTest {
    private val application = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The file the model reads; the second test writes invalid JSON here to break it.
     */
    private val file = File(application.filesDir, "cuddmi/data.json")

    @Test
    fun changesSurviveANewModel() {
        val model = AppModel(application)
        assertEquals(AppData(), model.data)
        assertTrue(model.profile(model.data.profile.copy(name = "Anna")))
        assertTrue(model.change { it.copy(searches = listOf("mira")) })
        // get waits for the queued write, so the next model reads the change from the file.
        model.storage.enqueue(model.data).get()
        val again = AppModel(application)
        assertEquals("Anna", again.data.profile.name)
        assertEquals(listOf("mira"), again.data.searches)
    }

    @Test
    fun anUnreadableFileStopsTheAppAndStaysAsItIs() {
        file.parentFile!!.mkdirs()
        file.writeText("{kaputt")
        val model = AppModel(application)
        assertNotNull(model.fatal)
        assertFalse(model.change { it.copy(searches = listOf("x")) })
        assertFalse(model.settleEvent())
        assertEquals("{kaputt", file.readText())
    }

    @Test
    fun aBrokenRuleLeavesTheDataAndShowsItsMessage() {
        val model = AppModel(application)
        val before = model.data
        // Spending 1,000 Nova from the starting wallet fails, so change returns false and the
        // rule's message lands in error.
        assertFalse(model.change { it.copy(wallet = it.wallet.spend(1_000, "Test", LocalDate.now())) })
        assertEquals("Nicht genügend Nova.", model.error)
        assertEquals(before, model.data)
        // load returns null because nothing was written.
        assertNull(model.storage.load())
    }
}
