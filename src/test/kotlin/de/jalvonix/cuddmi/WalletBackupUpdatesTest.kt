package de.jalvonix.cuddmi

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.os.Bundle
import android.os.PersistableBundle
import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performSemanticsAction
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class WalletBackupUpdatesTest : AppTest() {
    private fun png(color: Int) = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        .let { bitmap -> ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray() }

    @Test
    fun topUpPassAndTheDailyRewardChangeTheBalanceAndTheBookings() {
        start()
        clickDescription("Profil")
        click("Nova aufladen")
        click("500")
        click("⚗ Astra Pass")
        click("30-Tage-Demo aktivieren")
        clickDescription("Zurück")
        click("Täglicher Check-in")
        click("Nova erhalten")
        assertTrue(onPage("Heute bereits abgeholt"))
        val wallet = stored().wallet
        assertEquals(listOf(70, 1_400, 500), wallet.entries.map { it.amount })
        assertEquals(30 + 500 + 1_400 + 70, wallet.available(LocalDate.now()))
        assertFalse(model.claimDailyReward())
        assertEquals("Die heutige Belohnung wurde bereits abgeholt.", model.error)
    }

    @Test
    fun aBackupRestoresChatsCharactersAndPhotosAndAWrongPasswordIsRefused() {
        val photo = newId()
        val custom = Character(name = "Lumi", intro = "i", details = "d", greeting = "g", custom = true)
        val chat = Chat(characterId = custom.id, messages = listOf(Message(role = "assistant", text = "Foto", imageId = photo)))
        val original = AppData(profile = Profile(name = "Anna"), characters = seedCharacters() + custom, chats = listOf(chat))
        start(original)
        Storage(context).savePhoto(photo, png(0xFF336699.toInt()))
        settings("Sicherung und Speicher")
        type("Passwort", "ein-langes-passwort")
        type("Passwort wiederholen", "ein-langes-passwort")
        click("Sicherung erstellen")
        val file = File(context.cacheDir, "sicherung.cuddmi")
        pickDocument(file)
        waitFor { !model.maintenance && file.length() > 0 }

        close()
        start(AppData(profile = Profile(name = "Neu")))
        settings("Sicherung und Speicher")
        type("Passwort", "ein-falsches-passwort")
        click("Datei prüfen und wiederherstellen")
        pickDocument(file)
        waitForText("Das Passwort ist falsch oder die Sicherung ist beschädigt.")
        click("Ok")
        assertEquals("Neu", model.data.profile.name)

        type("Passwort", "ein-langes-passwort")
        click("Datei prüfen und wiederherstellen")
        pickDocument(file)
        waitForText("Sicherung wiederherstellen?")
        click("Ersetzen")
        waitFor { model.data.profile.name == "Anna" }
        val restored = stored()
        val image = restored.chats.single().messages.single().imageId
        assertEquals(original.characters, restored.characters)
        assertEquals(listOf(chat.copy(messages = listOf(chat.messages.single().copy(imageId = image)))), restored.chats)
        assertArrayEquals(png(0xFF336699.toInt()), Storage(context).photo(image))
    }

    @Test
    fun cleaningRemovesOnlyUnusedPhotos() {
        val used = newId()
        val unused = newId()
        start(AppData(profile = Profile(name = "Anna"), chats = listOf(Chat(characterId = "adrian", messages = listOf(Message(role = "assistant", text = "Foto", imageId = used))))))
        Storage(context).savePhoto(used, png(0xFF000000.toInt()))
        Storage(context).savePhoto(unused, png(0xFFFFFFFF.toInt()))
        settings("Sicherung und Speicher")
        waitForText("1 unbenutzte Bilder entfernen")
        click("1 unbenutzte Bilder entfernen")
        click("Bestätigen")
        waitFor { !model.maintenance }
        assertEquals(listOf(used), Storage(context).photoFiles().map { it.name })
    }

    private fun update() = AppUpdates.get(context).state.value

    private fun checkForUpdates(vararg release: String, until: (UpdateState) -> Boolean) {
        val apk = File(context.cacheDir, "release.apk").apply { writeBytes(ByteArray(4_096) { it.toByte() }) }
        StandInsProcess.start("--apk", apk.path, *release)
        click("Nach Updates suchen")
        waitFor { until(update()) && !update().busy }
    }

    @Test
    fun anUpdateCheckOffersANewerReleaseAndNoneForTheInstalledOne() {
        start()
        settings("App-Updates")
        checkForUpdates("--version-code", "12", "--version-name", "0.12.0") { it.release != null }
        assertEquals("0.12.0", update().release?.versionName)
        assertTrue(onPage("0.12.0 · 0 MiB", substring = true))

        // The stand-in's file is no APK, so the download is refused when it is verified.
        click("Erneut herunterladen")
        waitFor { update().error && !update().busy }
        assertFalse(update().ready)
        assertTrue(onPage("Update nicht verfügbar."))

        checkForUpdates("--version-code", "11", "--version-name", "0.11.0-beta.1") { it.release == null }
        assertFalse(onPage("0.12.0", substring = true))
    }

    private fun runBackgroundJob() {
        val service = Robolectric.setupService(UpdateJobService::class.java)
        val params = JobParameters(null, null, AppUpdates.JOB_ID, PersistableBundle(), Bundle(), null, 0, false, false, false, null, null, null)
        assertTrue(service.onStartJob(params))
        waitFor { shadowOf(service).isJobFinished }
    }

    @Test
    fun theBackgroundJobFinishesWhenTheCheckFailsAndOffersANewerRelease() {
        start()
        AppUpdates.get(context).setAutomatic(true)
        StandInsProcess.start()
        runBackgroundJob()
        assertNull(update().release)
        val apk = File(context.cacheDir, "release.apk").apply { writeBytes(ByteArray(4_096) { it.toByte() }) }
        StandInsProcess.start("--apk", apk.path, "--version-code", "12", "--version-name", "0.12.0")
        runBackgroundJob()
        assertEquals("0.12.0", update().release?.versionName)
    }

    @Test
    fun theAutomaticSwitchSchedulesAndCancelsTheBackgroundCheck() {
        start()
        settings("App-Updates")
        val jobs = context.getSystemService(JobScheduler::class.java)!!
        assertNull(jobs.getPendingJob(AppUpdates.JOB_ID))
        rule.onNode(isToggleable()).performSemanticsAction(SemanticsActions.OnClick)
        assertNotNull(jobs.getPendingJob(AppUpdates.JOB_ID))
        rule.onNode(isToggleable()).performSemanticsAction(SemanticsActions.OnClick)
        assertNull(jobs.getPendingJob(AppUpdates.JOB_ID))
    }
}
