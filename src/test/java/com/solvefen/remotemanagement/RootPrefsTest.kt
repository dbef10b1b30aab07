package com.solvefen.remotemanagement

import android.app.UiModeManager
import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RootPrefsTest {

    private fun open(): RootPrefs {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return activity.supportFragmentManager.findFragmentById(android.R.id.content) as RootPrefs
    }

    private fun RootPrefs.click(key: String) = findPreference<Preference>(key)!!.performClick()

    private fun RootPrefs.switch(key: String): SwitchPreferenceCompat = findPreference(key)!!

    private fun RootPrefs.global(key: String) = Settings.Global.getString(requireContext().contentResolver, key)

    @Test
    fun opensWithElevenPreferencesSeededFromLiveState() {
        val context = RuntimeEnvironment.getApplication()
        Settings.Global.putInt(context.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        val prefs = open()
        val keys = listOf("pref_magisk", "pref_dark", "pref_dev", "pref_duraspeed", "pref_block_ads", "pref_stock_dialer",
            "pref_stock_contacts", "pref_double_tap_sleep", "pref_fluid_nav", "pref_ksu_webui", "pref_advanced_reboot")
        for (key in keys) assertTrue(key, prefs.findPreference<Preference>(key)!!.title!!.isNotEmpty())
        assertEquals("Magisk", prefs.findPreference<Preference>("pref_magisk")!!.title)
        assertEquals(prefs.getString(R.string.pref_duraspeed_root_needed), prefs.findPreference<Preference>("pref_duraspeed")!!.summary)
        assertTrue(prefs.switch("pref_dev").isChecked)
        assertEquals(false, prefs.switch("pref_dark").isChecked)
    }

    @Test
    fun darkThemeSwitchSetsNightMode() {
        val prefs = open()
        val uiModeManager = prefs.requireContext().getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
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
        prefs.click("pref_block_ads")
        assertEquals("hostname", prefs.global("private_dns_mode"))
        assertEquals("all.dns.mullvad.net", prefs.global("private_dns_specifier"))
        assertEquals(prefs.getString(R.string.toast_private_dns_applied), ShadowToast.getTextOfLatestToast())
        assertTrue(open().switch("pref_block_ads").isChecked)
        prefs.click("pref_block_ads")
        assertEquals("off", prefs.global("private_dns_mode"))
        assertEquals(prefs.getString(R.string.toast_private_dns_disabled), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun magiskStartsItsActivityWhenThePackageManagerKnowsIt() {
        val prefs = open()
        val magisk = ComponentName("com.topjohnwu.magisk", "com.topjohnwu.magisk.ui.MainActivity")
        shadowOf(prefs.requireContext().packageManager).addActivityIfNotPresent(magisk)
        prefs.click("pref_magisk")
        assertEquals(magisk, shadowOf(prefs.requireActivity()).nextStartedActivity.component)
    }
}
