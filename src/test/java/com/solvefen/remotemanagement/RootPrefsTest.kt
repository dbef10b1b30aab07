/*
 * Drives the RootPrefs screen under Robolectric against a folder that plays the phone's
 * filesystem. Each preference's effect is checked through Settings.Global, toasts, dialogs,
 * renamed files and the command log written in that folder. Each test starts from an emptied
 * folder (newPhone) and ends by killing any touch listener still running (stopListener). Root work
 * runs off the main thread, so tests open the screen with open(), act through click(), then poll
 * with until(). until() keeps idling the main looper so that results posted back to Main are
 * delivered before the assertions read them.
 */
package com.solvefen.remotemanagement

import android.app.UiModeManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Robolectric supplies the Android classes, while commands started through ProcessBuilder, such as
 * pgrep and pkill, run as real host processes.
 */
@RunWith(RobolectricTestRunner::class)
class RootPrefsTest {

    /** The folder that stands for the phone; surefire names it and puts stubs/ first on PATH. */
    private val phone = File(System.getenv("PHONE"))

    /** The double tap module's touch listener, as the app looks for it. */
    private val LISTENER = "getevent -lt /dev/input/event4"

    @Before
    fun newPhone() {
        // Wiping the folder means each test begins with no apps, no log, no module and no hold
        // file.
        phone.deleteRecursively()
    }

    @After
    fun stopListener() {
        // The module's listener is a real process that can outlive a test; without this kill,
        // listening() in a later test could still find it. waitFor makes the kill finish before
        // the next test starts.
        ProcessBuilder("pkill", "-f", LISTENER).start().waitFor()
    }

    /**
     * For example, apps("MtkDialer", "phone.apk", "mtk.apk.bak") creates the folder and both empty
     * files, the state the dialer switch renames.
     */
    private fun apps(folder: String, vararg names: String) {
        val dir = File(phone, "system_ext/priv-app/$folder").apply { mkdirs() }
        names.forEach { File(dir, it).createNewFile() }
    }

    /**
     * The !! throws if the folder is missing, which the switch tests rule out by calling apps
     * first.
     */
    private fun files(folder: String) = File(phone, "system_ext/priv-app/$folder").list()!!.toSet()

    /**
     * Returns an empty list until the first command is logged, so polls can call it before
     * anything has run.
     */
    private fun log() = File(phone, "log").takeIf { it.exists() }?.readLines()?.map { it.trim() } ?: emptyList()

    /** Runs the main looper, where the coroutines' Main blocks land, until the condition holds. */
    private fun until(condition: () -> Boolean) {
        // The ten-second cap makes a condition that never holds fail with "timed out" instead of
        // hanging the run.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            // idle() runs whatever is queued on the paused main looper; the sleep gives background
            // work time to progress between checks.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /** Leaves the stand-in su's grant prompt open: su waits until the file is deleted, or 5 s pass. */
    private fun holdSu() = File(phone, "hold").apply { parentFile.mkdirs(); createNewFile() }

    /**
     * ShadowDialog tracks the most recently shown dialog; the cast fails if that dialog is not an
     * AppCompat AlertDialog.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Opens the screen, by default once the switches that su seeds are enabled. */
    private fun open(seeded: Boolean = true): RootPrefs {
        // setup() takes the activity through create, start and resume, so MainActivity has already
        // committed RootPrefs into android.R.id.content.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val prefs = activity.supportFragmentManager.findFragmentById(android.R.id.content) as RootPrefs
        // The double tap switch becoming enabled is the sign that seeding finished; with seeded =
        // false, open returns before that.
        if (seeded) until { prefs.switch("pref_double_tap_sleep").isEnabled }
        return prefs
    }

    /**
     * performClick runs the preference's click handling as a tap would, including toggling a
     * switch.
     */
    private fun RootPrefs.click(key: String) = findPreference<Preference>(key)!!.performClick()

    private fun RootPrefs.switch(key: String): SwitchPreferenceCompat = findPreference(key)!!

    /**
     * Returns the raw string, so ints the app writes compare as "1" or "0".
     */
    private fun RootPrefs.global(key: String) = Settings.Global.getString(requireContext().contentResolver, key)

    @Test
    fun opensWithElevenPreferencesSeededFromLiveState() {
        val context = RuntimeEnvironment.getApplication()
        // Developer settings are on before the screen opens, so pref_dev must come up checked from
        // the live value.
        Settings.Global.putInt(context.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        val hold = holdSu()
        val prefs = open(seeded = false)
        // delete() returns true only if the hold file still existed, meaning open returned while
        // su was held; deleting it also releases su so seeding can finish.
        assertTrue("the screen waited for su", hold.delete())
        val keys = listOf("pref_magisk", "pref_dark", "pref_dev", "pref_duraspeed", "pref_block_ads", "pref_stock_dialer",
            "pref_stock_contacts", "pref_double_tap_sleep", "pref_fluid_nav", "pref_ksu_webui", "pref_advanced_reboot")
        // The !! fails the test on any missing key, and each of the eleven titles must be
        // non-empty.
        for (key in keys) assertTrue(key, prefs.findPreference<Preference>(key)!!.title!!.isNotEmpty())
        assertEquals("Magisk", prefs.findPreference<Preference>("pref_magisk")!!.title)
        assertEquals(prefs.getString(R.string.pref_duraspeed_root_needed), prefs.findPreference<Preference>("pref_duraspeed")!!.summary)
        assertTrue(prefs.switch("pref_dev").isChecked)
        // Dark starts unchecked because nothing set night mode earlier in this test.
        assertFalse(prefs.switch("pref_dark").isChecked)
    }

    @Test
    fun darkThemeSwitchSetsNightMode() {
        val prefs = open()
        val uiModeManager = prefs.requireContext().getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        // Each click toggles the switch, and night mode must follow in both directions.
        prefs.click("pref_dark")
        assertEquals(UiModeManager.MODE_NIGHT_YES, uiModeManager.nightMode)
        prefs.click("pref_dark")
        assertEquals(UiModeManager.MODE_NIGHT_NO, uiModeManager.nightMode)
    }

    @Test
    fun developerOptionsSwitchWritesGlobalSetting() {
        val prefs = open()
        prefs.click("pref_dev")
        assertEquals("1", prefs.global(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED))
        prefs.click("pref_dev")
        assertEquals("0", prefs.global(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED))
    }

    @Test
    fun blockAdsSwitchSetsPrivateDns() {
        val prefs = open()
        // Turning the switch on writes the private DNS mode and specifier and shows the applied
        // toast.
        prefs.click("pref_block_ads")
        assertEquals("hostname", prefs.global("private_dns_mode"))
        assertEquals("all.dns.mullvad.net", prefs.global("private_dns_specifier"))
        assertEquals(prefs.getString(R.string.toast_private_dns_applied), ShadowToast.getTextOfLatestToast())
        // A second, freshly opened screen must also show the switch checked, so the state outlives
        // this fragment.
        assertTrue(open().switch("pref_block_ads").isChecked)
        prefs.click("pref_block_ads")
        // Turning it off is checked through the mode alone; the specifier is not read again.
        assertEquals("off", prefs.global("private_dns_mode"))
        assertEquals(prefs.getString(R.string.toast_private_dns_disabled), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun magiskStartsItsActivityWhenThePackageManagerKnowsIt() {
        val prefs = open()
        val magisk = ComponentName("com.topjohnwu.magisk", "com.topjohnwu.magisk.ui.MainActivity")
        // Once the component is registered with the shadow package manager, the app can resolve it
        // and start it directly instead of going through am.
        shadowOf(prefs.requireContext().packageManager).addActivityIfNotPresent(magisk)
        prefs.click("pref_magisk")
        assertEquals(magisk, shadowOf(prefs.requireActivity()).nextStartedActivity.component)
    }

    @Test
    fun launchersAskThePhonesAmWhenTheAppIsNotInstalled() {
        val prefs = open()
        // No activity is registered, so each launcher falls back to an am start command; only the
        // last toast is checked after the four clicks.
        for (key in listOf("pref_magisk", "pref_duraspeed", "pref_fluid_nav", "pref_ksu_webui")) prefs.click(key)
        assertEquals(prefs.getString(R.string.toast_root_required), ShadowToast.getTextOfLatestToast())
        // The commands run in the background, so the log is polled until all four appear, in any
        // order.
        until {
            log().containsAll(listOf(
                "am start -n com.topjohnwu.magisk/com.topjohnwu.magisk.ui.MainActivity",
                "am start -n com.duraspeed.whitelist/com.duraspeed.whitelist.MainActivity",
                "am start -n com.fb.fluid/.ui.ActivitySettings",
                "am start -n io.github.a13e300.ksuwebui/io.github.a13e300.ksuwebui.MainActivity"))
        }
    }

    @Test
    fun stockDialerSwitchRenamesTheApksInstallsTheBootScriptAndOffersReboot() {
        // The switch swaps which of the two files carries the .bak suffix, as the next file check
        // shows.
        apps("MtkDialer", "phone.apk", "mtk.apk.bak")
        val prefs = open()
        val dialer = prefs.switch("pref_stock_dialer")
        assertEquals(prefs.getString(R.string.pref_stock_dialer), dialer.title)
        val script = File(phone, "data/adb/service.d/stock_dialer_cleanup.sh")

        prefs.click("pref_stock_dialer")
        // Waiting for the toast also waits for the renames, so the file check after it sees the
        // finished state.
        until { ShadowToast.getTextOfLatestToast() == prefs.getString(R.string.toast_dialer_switched_stock) }
        assertEquals(setOf("mtk.apk", "phone.apk.bak"), files("MtkDialer"))
        assertEquals(prefs.getString(R.string.pref_google_dialer), dialer.title)
        assertTrue(log().containsAll(listOf("am force-stop com.google.android.dialer", "mount -o remount,rw /")))
        // The boot script can appear after the toast, so it gets its own wait.
        until { script.exists() }
        assertTrue(open().switch("pref_stock_dialer").isChecked)
        // The reboot offer's positive button must run reboot, which shows up in the log.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until { "reboot" in log() }

        // A second click swaps the suffixes back and removes the boot script.
        prefs.click("pref_stock_dialer")
        until { ShadowToast.getTextOfLatestToast() == prefs.getString(R.string.toast_dialer_switched_google) }
        assertEquals(setOf("phone.apk", "mtk.apk.bak"), files("MtkDialer"))
        until { !script.exists() }
    }

    @Test
    fun stockDialerSwitchFlipsBackWhenTheAppFolderIsMissing() {
        // Without an apps() call, MtkDialer is absent, so the switch must end unchecked with the
        // error toast.
        val prefs = open()
        prefs.click("pref_stock_dialer")
        until { ShadowToast.getTextOfLatestToast() == prefs.getString(R.string.toast_dialer_error) }
        assertFalse(prefs.switch("pref_stock_dialer").isChecked)
    }

    @Test
    fun stockDialerWorkEndingAfterTheScreenIsLeftDoesNotCrash() {
        apps("MtkDialer", "phone.apk", "mtk.apk.bak")
        val crashes = mutableListOf<Throwable>()
        // Collects exceptions from any thread, including background work, so that they fail the
        // test at the end rather than going unseen.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        val prefs = open()
        val hold = holdSu()
        prefs.click("pref_stock_dialer")
        // commitNow detaches the fragment synchronously, before su is released, so the work
        // finishes with no screen attached.
        prefs.parentFragmentManager.beginTransaction().remove(prefs).commitNow()
        hold.delete()
        until { File(phone, "data/adb/service.d/stock_dialer_cleanup.sh").exists() }
        // Ten idles over about a second give any results posted to Main the chance to run against
        // the removed fragment.
        repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
        // Restores the default handler so later tests do not collect into this list.
        Thread.setDefaultUncaughtExceptionHandler(null)
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun stockContactsSwitchRenamesTheApksAndInstallsThePermissionScript() {
        apps("MtkContacts", "base.apk", "mtk.apk.bak")
        val prefs = open()
        prefs.click("pref_stock_contacts")
        until { ShadowToast.getTextOfLatestToast() == prefs.getString(R.string.toast_contacts_switched_stock) }
        assertEquals(setOf("mtk.apk", "base.apk.bak"), files("MtkContacts"))
        assertEquals(prefs.getString(R.string.pref_google_contacts), prefs.switch("pref_stock_contacts").title)
        until { File(phone, "data/adb/service.d/stock_contacts_perms.sh").exists() }
        // The reboot offer follows the switch, and its positive button carries the reboot_now
        // text.
        assertEquals(prefs.getString(R.string.reboot_now), latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).text)
    }

    @Test
    fun advancedRebootRunsEachRebootForm() {
        val prefs = open()
        // Each of the four items is clicked on a freshly opened dialog; the log check ignores
        // order, so it only proves each form ran.
        for (choice in 0..3) {
            prefs.click("pref_advanced_reboot")
            latestDialog().listView.performItemClick(null, choice, choice.toLong())
        }
        until { log().containsAll(listOf("reboot", "reboot bootloader", "reboot fastboot", "reboot recovery")) }
    }

    /**
     * pgrep exits 0 when at least one process's full command line matches LISTENER.
     */
    private fun listening() = ProcessBuilder("pgrep", "-f", LISTENER).start().waitFor() == 0

    @Test
    fun doubleTapSleepInstallsTheModuleWhoseListenerSendsTheSleepKey() {
        val prefs = open()
        val hold = holdSu()
        prefs.click("pref_double_tap_sleep")
        // A successful delete shows the hold file was still there, so the click returned while su
        // was blocked.
        assertTrue("the switch waited for su", hold.delete())
        until { ShadowToast.getTextOfLatestToast() == prefs.getString(R.string.toast_double_tap_sleep_enabled) }
        val module = File(phone, "data/adb/modules/UltraDTS")
        assertTrue(File(module, "module.prop").readText().contains("id=UltraDTS"))
        // The listener starts in the background after installation, so it is polled through pgrep.
        until { listening() }
        assertTrue(open().switch("pref_double_tap_sleep").isChecked)

        // Touch-downs 1 s apart send nothing; the two 100 ms apart send the sleep key once.
        File(phone, "dev/input/event4").apply { parentFile.mkdirs() }.appendText(
            listOf("10.000000", "11.000000", "12.000000", "12.100000")
                .joinToString("") { "[    $it] EV_KEY       BTN_TOUCH            DOWN\n" })
        until { "input keyevent 223" in log() }
        // The half-second wait after the first send leaves room for a second send to appear before
        // the count is checked.
        Thread.sleep(500)
        assertEquals(1, log().count { it == "input keyevent 223" })

        // Turning the switch off removes the module folder; the listener process may exit after
        // the toast, so its end is polled.
        prefs.click("pref_double_tap_sleep")
        until { ShadowToast.getTextOfLatestToast() == prefs.getString(R.string.toast_double_tap_sleep_disabled) }
        assertFalse(module.exists())
        until { !listening() }
    }
}
