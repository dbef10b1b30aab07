/*
 * Builds a settings screen whose switches and entries act on the device itself rather than on
 * stored preference values. Night mode, developer options and private DNS are changed through
 * UiModeManager and Settings.Global. Dialer and contacts packages under /system_ext are swapped by
 * su shell commands, and a module directory is installed or removed. onCreatePreferences wires
 * every preference to a handler. Root-backed switches run their work on the IO dispatcher and flip
 * back on failure, and a successful package swap shows a reboot dialog and writes or deletes a
 * boot script under /data/adb/service.d.
 */
package com.solvefen.remotemanagement

import android.annotation.SuppressLint
import android.app.UiModeManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The fragment keeps no state of its own beyond three constant strings, so every switch value
 * shown comes from queries made each time the preferences are created.
 */
class RootPrefs : PreferenceFragmentCompat() {

    /**
     * This hostname is written as the private DNS specifier when the ads switch turns on, and it
     * is compared case-insensitively when the current state is read.
     */
    private val PRIVATE_DNS_TARGET = "all.dns.mullvad.net"
    /**
     * These are the Settings.Global keys, read and written directly by name. In this code the mode
     * key takes "off", "opportunistic" or "hostname".
     */
    private val KEY_PRIVATE_DNS_MODE = "private_dns_mode"
    private val KEY_PRIVATE_DNS_SPECIFIER = "private_dns_specifier"

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.root_preferences, rootKey)

        // Each lookup uses !!, so a key missing from R.xml.root_preferences throws here and the
        // screen fails to open.
        val magisk: Preference = findPreference("pref_magisk")!!
        val dark: SwitchPreferenceCompat = findPreference("pref_dark")!!
        val dev: SwitchPreferenceCompat = findPreference("pref_dev")!!
        val dura: Preference = findPreference("pref_duraspeed")!!
        val ads: SwitchPreferenceCompat = findPreference("pref_block_ads")!!
        val stockDialer: SwitchPreferenceCompat = findPreference("pref_stock_dialer")!!
        val stockContacts: SwitchPreferenceCompat = findPreference("pref_stock_contacts")!!
        val doubleTapSleep: SwitchPreferenceCompat = findPreference("pref_double_tap_sleep")!!
        val fluidNav: Preference = findPreference("pref_fluid_nav")!!
        val ksuWebUi: Preference = findPreference("pref_ksu_webui")!!
        val advancedReboot: Preference = findPreference("pref_advanced_reboot")!!

        // The switches are seeded from live device state, not from stored preference values. The
        // dialer, contacts and double tap checks run su on the IO dispatcher, and their switches
        // are set on the main thread when each check returns; until then they are disabled, so no
        // tap is overwritten by the seeded state.
        dark.isChecked = isDarkEnabled()
        dev.isChecked = isDeveloperOptionsEnabled()
        // The ads switch shows checked only when private DNS is in hostname mode with the target
        // specifier, not merely when private DNS is on.
        ads.isChecked = isPrivateDnsTarget()
        val seeded = listOf(stockDialer, stockContacts, doubleTapSleep)
        seeded.forEach { it.isEnabled = false }
        // The three checks run one after another, each awaited on IO before the next starts. A
        // stalled su call delays the checks after it and keeps all three switches disabled.
        lifecycleScope.launch {
            stockDialer.isChecked = withContext(Dispatchers.IO) { isStockDialerEnabled() }
            // No explicit value is passed, so the title follows the isChecked value set just
            // above.
            updateStockDialerTitle(stockDialer)
            stockContacts.isChecked = withContext(Dispatchers.IO) { isStockContactsEnabled() }
            updateStockContactsTitle(stockContacts)
            doubleTapSleep.isChecked = withContext(Dispatchers.IO) { isDoubleTapSleepEnabled() }
            seeded.forEach { it.isEnabled = true }
        }

        // The launch method's Boolean result becomes the click listener's return value, which
        // reports whether the click was handled.
        magisk.setOnPreferenceClickListener { launchMagisk() }

        // The listener returns setDarkMode's result. False rejects the change, so the switch stays
        // as it was when the mode could not be set.
        dark.setOnPreferenceChangeListener { _, newValue ->
            setDarkMode(newValue as Boolean)
        }

        // As with dark mode, a false from the write keeps the switch in its old state.
        dev.setOnPreferenceChangeListener { _, newValue ->
            setDeveloperOptions(newValue as Boolean)
        }

        // This replaces any summary set in the XML with a string saying root is needed.
        dura.summary = getString(R.string.pref_duraspeed_root_needed)
        dura.setOnPreferenceClickListener {
            // The toast shows on every click, before the launch is tried and whatever its outcome.
            Toast.makeText(requireContext(), getString(R.string.toast_root_required), Toast.LENGTH_SHORT).show()
            launchDuraspeed()
        }

        // setPrivateDns runs on the main thread here, and its result decides whether the switch
        // moves.
        ads.setOnPreferenceChangeListener { _, newValue ->
            setPrivateDns(newValue as Boolean)
        }
        
        // The root work runs on the IO dispatcher, and the listener returns true at once, so the
        // switch flips before the outcome is known. On failure the Main block flips it back and
        // shows the error toast. The fragment's lifecycle scope is cancelled when it is destroyed,
        // so the Main block never runs on a detached fragment.
        stockDialer.setOnPreferenceChangeListener { _, newValue ->
            lifecycleScope.launch(Dispatchers.IO) {
                // newValue arrives as Any, so it is cast once here and used below as a Boolean.
                val success = setStockDialer(newValue as Boolean)
                withContext(Dispatchers.Main) {
                    if (success) {
                        // newValue is passed explicitly, so the title follows the requested state
                        // instead of reading the switch.
                        updateStockDialerTitle(stockDialer, newValue)
                        val toastMessage = if (newValue) {
                            getString(R.string.toast_dialer_switched_stock)
                        } else {
                            getString(R.string.toast_dialer_switched_google)
                        }
                        Toast.makeText(requireContext(), toastMessage, Toast.LENGTH_SHORT).show()
                        // The dialog appears only on success, because the boot script written by
                        // setStockDialer only runs at the next boot.
                        showRebootDialog()
                    } else {
                        // Setting isChecked directly does not call the change listener again, so
                        // this revert does not start a second swap.
                        stockDialer.isChecked = !newValue
                        Toast.makeText(requireContext(), getString(R.string.toast_dialer_error), Toast.LENGTH_SHORT).show()
                    }
                }
            }
            // Returning true lets the switch flip immediately, before the coroutine has finished.
            true
        }
        
        // This mirrors the dialer handler, using the contacts directory, the contacts title and
        // the contacts toasts.
        stockContacts.setOnPreferenceChangeListener { _, newValue ->
            lifecycleScope.launch(Dispatchers.IO) {
                val success = setStockContacts(newValue as Boolean)
                withContext(Dispatchers.Main) {
                    if (success) {
                        updateStockContactsTitle(stockContacts, newValue)
                        val toastMessage = if (newValue) {
                            getString(R.string.toast_contacts_switched_stock)
                        } else {
                            getString(R.string.toast_contacts_switched_google)
                        }
                        Toast.makeText(requireContext(), toastMessage, Toast.LENGTH_SHORT).show()
                        showRebootDialog()
                    } else {
                        stockContacts.isChecked = !newValue
                        Toast.makeText(requireContext(), getString(R.string.toast_contacts_error), Toast.LENGTH_SHORT).show()
                    }
                }
            }
            true
        }

        // As with the dialer, the root work runs on the IO dispatcher after the switch flips, and a
        // failure flips it back.
        doubleTapSleep.setOnPreferenceChangeListener { _, newValue ->
            lifecycleScope.launch {
                // This launch stays on the main dispatcher and moves only the set call to IO.
                // setDoubleTapSleep shows its own success and error toasts, so a failure here only
                // reverts the switch.
                if (!withContext(Dispatchers.IO) { setDoubleTapSleep(newValue as Boolean) }) doubleTapSleep.isChecked = !(newValue as Boolean)
            }
            true
        }

        fluidNav.setOnPreferenceClickListener { launchFluidNavigation() }

        ksuWebUi.setOnPreferenceClickListener { launchKsuWebUi() }

        // showAdvancedRebootDialog returns Unit, so true is given explicitly to mark the click as
        // handled.
        advancedReboot.setOnPreferenceClickListener { showAdvancedRebootDialog(); true }
    }

    /**
     * requireContext throws once the fragment is detached, so every caller of this must run while
     * the fragment is attached.
     */
    private fun cr() = requireContext().contentResolver

    private fun isDarkEnabled(): Boolean {
        val uimm = requireContext().getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        // Only MODE_NIGHT_YES counts as on. MODE_NIGHT_AUTO and any other mode read as off.
        return uimm.nightMode == UiModeManager.MODE_NIGHT_YES
    }

    @SuppressLint("WrongConstant")
    private fun setDarkMode(enable: Boolean): Boolean {
        val uimm = requireContext().getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        val mode = if (enable) UiModeManager.MODE_NIGHT_YES else UiModeManager.MODE_NIGHT_NO
        // Any exception from the system service becomes false, which the listener uses to refuse
        // the switch change.
        return runCatching {
            uimm.nightMode = mode
            true
        }.getOrDefault(false)
    }

    /**
     * A missing setting defaults to 0, so only a stored value of exactly 1 reads as enabled.
     */
    private fun isDeveloperOptionsEnabled(): Boolean =
        Settings.Global.getInt(cr(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1

    /**
     * putInt returns whether the write happened. An exception, such as a denied secure-settings
     * write, also becomes false.
     */
    @SuppressLint("WrongConstant")
    private fun setDeveloperOptions(enable: Boolean): Boolean =
            runCatching { Settings.Global.putInt(cr(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, if (enable) 1 else 0) }.getOrDefault(false)

    /**
     * The launch goes through three stages, and the first that succeeds returns true. Stage one
     * tries each named component, stage two tries an activity from the package's own list, and
     * stage three runs shell commands. A toast and false follow only when all three stages are
     * exhausted.
     */
    private fun launchDuraspeed(): Boolean {
        val pm = requireContext().packageManager
        val pkg = "com.duraspeed.whitelist"
        val candidates = listOf(
            "com.duraspeed.whitelist.MainActivity",
            "com.duraspeed.whitelist.Main.Activity",
            "com.duraspeed.whitelist.Main\$Activity",
            "com.duraspeed.whitelist.Main\$MainActivity",
        )
        for (rel in candidates) {
            val cn = ComponentName(pkg, rel)
            // getActivityInfo throws when the component does not exist, so this check filters the
            // candidates before startActivity is tried.
            if (runCatching {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        pm.getActivityInfo(cn, PackageManager.ComponentInfoFlags.of(0))
                    } else {
                        @Suppress("DEPRECATION") pm.getActivityInfo(cn, 0)
                    }
                    true
                }.getOrDefault(false)) {
                // The return inside onSuccess leaves the whole method, because runCatching is
                // inline. If the start throws, the loop moves on to the next candidate.
                runCatching { startActivity(Intent().setComponent(cn).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                    .onSuccess { return true }
            }
        }
        // A missing package throws inside this block, which skips straight to the shell commands.
        runCatching {
            val pi = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(PackageManager.GET_ACTIVITIES.toLong()))
            } else {
                @Suppress("DEPRECATION") pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES)
            }
            // An enabled, exported activity is preferred, and the first listed activity of any
            // kind is the fallback. activities is null when the package declares none, which
            // leaves choice null.
            val choice = pi.activities?.firstOrNull { it.enabled && it.exported }
                ?: pi.activities?.firstOrNull()
            if (choice != null) {
                val cn = ComponentName(choice.packageName, choice.name)
                startActivity(Intent().setComponent(cn).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return true
            }
        }
        // In source, "\\\$" yields the text \$ in the command, which sh turns into a literal $. So
        // Main\\\$Activity reaches am as Main$Activity.
        val cmds = listOf(
            "su -c am start -n $pkg/$pkg.MainActivity",
            "su -c am start -n $pkg/$pkg.Main.Activity",
            "su -c am start -n $pkg/$pkg.Main\\\$Activity",
            "su -c cmd activity start-activity -n $pkg/$pkg.MainActivity",
            "su -c cmd activity start-activity -n $pkg/$pkg.Main.Activity",
            "su -c cmd activity start-activity -n $pkg/$pkg.Main\\\$Activity",
            "am start -n $pkg/$pkg.MainActivity",
            "am start -n $pkg/$pkg.Main.Activity",
            "am start -n $pkg/$pkg.Main\\\$Activity",
            "cmd activity start-activity -n $pkg/$pkg.MainActivity",
            "cmd activity start-activity -n $pkg/$pkg.Main.Activity",
            "cmd activity start-activity -n $pkg/$pkg.Main\\\$Activity",
        )
        for (c in cmds) {
            // True here means only that exec returned a process. The exit status of su, am or cmd
            // is not read.
            if (runCatching { Runtime.getRuntime().exec(arrayOf("sh", "-c", c)); true }.getOrDefault(false)) return true
        }
        Toast.makeText(requireContext(), getString(R.string.toast_duraspeed_not_found), Toast.LENGTH_SHORT).show()
        return false
    }

    /**
     * This follows the same three stages as launchDuraspeed, with this package's names and a
     * literal not-found message.
     */
    private fun launchFluidNavigation(): Boolean {
        val pm = requireContext().packageManager
        val pkg = "com.fb.fluid"
        val candidates = listOf(
            "com.fb.fluid.ui.ActivitySettings",
            ".ui.ActivitySettings"
        )
        for (rel in candidates) {
            val cn = ComponentName(pkg, rel)
            // Here onSuccess replaces getOrDefault with the same effect: a start is tried only
            // when the lookup did not throw.
            runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    pm.getActivityInfo(cn, PackageManager.ComponentInfoFlags.of(0))
                } else {
                    @Suppress("DEPRECATION") pm.getActivityInfo(cn, 0)
                }
                true
            }.onSuccess {
                runCatching { startActivity(Intent().setComponent(cn).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                    .onSuccess { return true }
            }
        }
        
        runCatching {
            val pi = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(PackageManager.GET_ACTIVITIES.toLong()))
            } else {
                @Suppress("DEPRECATION") pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES)
            }
            val choice = pi.activities?.firstOrNull { it.enabled && it.exported }
                ?: pi.activities?.firstOrNull()
            if (choice != null) {
                val cn = ComponentName(choice.packageName, choice.name)
                startActivity(Intent().setComponent(cn).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return true
            }
        }
        
        // The "pkg/.Class" form lets am and cmd resolve the class relative to the package.
        val cmds = listOf(
            "su -c am start -n $pkg/.ui.ActivitySettings",
            "su -c cmd activity start-activity -n $pkg/.ui.ActivitySettings",
            "am start -n $pkg/.ui.ActivitySettings",
            "cmd activity start-activity -n $pkg/.ui.ActivitySettings"
        )
        for (c in cmds) {
            if (runCatching { Runtime.getRuntime().exec(arrayOf("sh", "-c", c)); true }.getOrDefault(false)) return true
        }
        Toast.makeText(requireContext(), "Fluid Navigation not found", Toast.LENGTH_SHORT).show()
        return false
    }

    /**
     * This uses the same three-stage launch as the other launch methods, with this package's
     * names.
     */
    private fun launchKsuWebUi(): Boolean {
        val pm = requireContext().packageManager
        val pkg = "io.github.a13e300.ksuwebui"
        
        val candidates = listOf(
            "io.github.a13e300.ksuwebui.MainActivity",
            ".MainActivity"
        )
        for (rel in candidates) {
            val cn = ComponentName(pkg, rel)
            runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    pm.getActivityInfo(cn, PackageManager.ComponentInfoFlags.of(0))
                } else {
                    @Suppress("DEPRECATION") pm.getActivityInfo(cn, 0)
                }
                true
            }.onSuccess {
                runCatching { startActivity(Intent().setComponent(cn).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                    .onSuccess { return true }
            }
        }
        
        runCatching {
            val pi = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(PackageManager.GET_ACTIVITIES.toLong()))
            } else {
                @Suppress("DEPRECATION") pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES)
            }
            val choice = pi.activities?.firstOrNull { it.enabled && it.exported }
                ?: pi.activities?.firstOrNull()
            if (choice != null) {
                val cn = ComponentName(choice.packageName, choice.name)
                startActivity(Intent().setComponent(cn).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return true
            }
        }
        
        val cmds = listOf(
            "su -c am start -n $pkg/io.github.a13e300.ksuwebui.MainActivity",
            "su -c cmd activity start-activity -n $pkg/io.github.a13e300.ksuwebui.MainActivity",
            "am start -n $pkg/io.github.a13e300.ksuwebui.MainActivity",
            "cmd activity start-activity -n $pkg/io.github.a13e300.ksuwebui.MainActivity"
        )
        for (c in cmds) {
            if (runCatching { Runtime.getRuntime().exec(arrayOf("sh", "-c", c)); true }.getOrDefault(false)) return true
        }
        Toast.makeText(requireContext(), "KSU WebUI not found", Toast.LENGTH_SHORT).show()
        return false
    }

    /**
     * This uses the same three-stage launch as launchFluidNavigation, with this package's names.
     */
    private fun launchMagisk(): Boolean {
        val pm = requireContext().packageManager
        val pkg = "com.topjohnwu.magisk"
        
        // Try common activities first
        val candidates = listOf(
            "com.topjohnwu.magisk.ui.MainActivity",
            ".ui.MainActivity"
        )
        for (rel in candidates) {
            val cn = ComponentName(pkg, rel)
            runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    pm.getActivityInfo(cn, PackageManager.ComponentInfoFlags.of(0))
                } else {
                    @Suppress("DEPRECATION") pm.getActivityInfo(cn, 0)
                }
                true
            }.onSuccess {
                runCatching { startActivity(Intent().setComponent(cn).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                    .onSuccess { return true }
            }
        }
        
        // Try to find exported activities
        runCatching {
            val pi = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(PackageManager.GET_ACTIVITIES.toLong()))
            } else {
                @Suppress("DEPRECATION") pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES)
            }
            val choice = pi.activities?.firstOrNull { it.enabled && it.exported }
                ?: pi.activities?.firstOrNull()
            if (choice != null) {
                val cn = ComponentName(choice.packageName, choice.name)
                startActivity(Intent().setComponent(cn).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return true
            }
        }
        
        // Fallback to shell commands
        val cmds = listOf(
            "su -c am start -n $pkg/com.topjohnwu.magisk.ui.MainActivity",
            "su -c cmd activity start-activity -n $pkg/com.topjohnwu.magisk.ui.MainActivity",
            "am start -n $pkg/com.topjohnwu.magisk.ui.MainActivity",
            "cmd activity start-activity -n $pkg/com.topjohnwu.magisk.ui.MainActivity"
        )
        for (c in cmds) {
            if (runCatching { Runtime.getRuntime().exec(arrayOf("sh", "-c", c)); true }.getOrDefault(false)) return true
        }
        Toast.makeText(requireContext(), "Magisk not found", Toast.LENGTH_SHORT).show()
        return false
    }

    private fun isPrivateDnsTarget(): Boolean {
        // A missing mode defaults to "off" and a missing specifier to "". An unset device
        // therefore reads as unchecked, and so does mode "opportunistic" even with the target
        // specifier.
        val mode = Settings.Global.getString(cr(), KEY_PRIVATE_DNS_MODE) ?: "off"
        val spec = Settings.Global.getString(cr(), KEY_PRIVATE_DNS_SPECIFIER) ?: ""
        return mode == "hostname" && spec.equals(PRIVATE_DNS_TARGET, true)
    }

    @SuppressLint("WrongConstant")
    private fun setPrivateDns(enable: Boolean): Boolean {
        return runCatching {
            if (enable) {
                // The specifier is written before the mode, so by the time the mode becomes
                // hostname the specifier already holds the target.
                val specifierWritten = Settings.Global.putString(cr(), KEY_PRIVATE_DNS_SPECIFIER, PRIVATE_DNS_TARGET)
                val modeWritten = Settings.Global.putString(cr(), KEY_PRIVATE_DNS_MODE, "hostname")
                if (specifierWritten && modeWritten) Toast.makeText(requireContext(), getString(R.string.toast_private_dns_applied), Toast.LENGTH_SHORT).show()
                // Both writes must report success for true. If only the first write succeeds, its
                // value stays in place while the switch is refused.
                specifierWritten && modeWritten
            } else {
                // The specifier write's result is ignored, and only the mode write decides ok.
                Settings.Global.putString(cr(), KEY_PRIVATE_DNS_SPECIFIER, "")
                var ok = Settings.Global.putString(cr(), KEY_PRIVATE_DNS_MODE, "off")
                // Both values are read back. If the device still reports hostname mode with the
                // target, the mode is set to opportunistic instead, and ok takes that write's
                // result.
                val modeNow = Settings.Global.getString(cr(), KEY_PRIVATE_DNS_MODE) ?: ""
                val specNow = Settings.Global.getString(cr(), KEY_PRIVATE_DNS_SPECIFIER) ?: ""
                if (modeNow == "hostname" && specNow.equals(PRIVATE_DNS_TARGET, true)) {
                    ok = Settings.Global.putString(cr(), KEY_PRIVATE_DNS_MODE, "opportunistic")
                }
                if (ok) Toast.makeText(requireContext(), getString(R.string.toast_private_dns_disabled), Toast.LENGTH_SHORT).show()
                ok
            }
        }.getOrDefault(false)
    }

    /**
     * This blocks until su exits, so it runs on the IO dispatcher. If su fails or prints nothing,
     * the output is "" and the result is false.
     */
    private fun isStockDialerEnabled(): Boolean {
        return runCatching {
            val process = Runtime.getRuntime().exec(arrayOf("su", "-c", "test -f /system_ext/priv-app/MtkDialer/mtk.apk && echo true || echo false"))
            process.waitFor()
            val output = process.inputStream.bufferedReader().readText().trim()
            // The error stream is read and discarded.
            process.errorStream.bufferedReader().readText()
            output == "true"
        }.getOrDefault(false)
    }

    /**
     * The steps run in a fixed order: a root check, a force-stop with a 500 ms pause, a read-write
     * remount of /, a directory check, the rename chain, then the boot script. Each early return
     * leaves the whole method with false before anything is renamed. True means the rename chain
     * exited 0.
     */
    internal fun setStockDialer(enable: Boolean): Boolean {
        return runCatching {
            val testProcess = Runtime.getRuntime().exec(arrayOf("su", "-c", "echo test"))
            testProcess.waitFor()
            // A non-zero exit means su is unavailable or denied, and nothing has been changed yet.
            if (testProcess.exitValue() != 0) return false
            
            // The force-stop's exit status is not checked. The pause gives the stopped app time to
            // exit before its files are renamed.
            val killDialerProcess = Runtime.getRuntime().exec(arrayOf("su", "-c", "am force-stop com.google.android.dialer"))
            killDialerProcess.waitFor()
            Thread.sleep(500)
            
            val remountProcess = Runtime.getRuntime().exec(arrayOf("su", "-c", "mount -o remount,rw /"))
            remountProcess.waitFor()
            if (remountProcess.exitValue() != 0) return false
            
            // A missing MtkDialer directory stops the swap after the remount but before any
            // rename.
            val dirProcess = Runtime.getRuntime().exec(arrayOf("su", "-c", "test -d /system_ext/priv-app/MtkDialer"))
            dirProcess.waitFor()
            if (dirProcess.exitValue() != 0) return false
            
            val result = if (enable) {
                // Each rename runs only when its file exists and its error text is silenced, but a
                // failed rename stops the chain and gives a non-zero exit status. Enabling parks
                // phone.apk as .bak and restores mtk.apk; disabling does the reverse.
                val enableProcess = Runtime.getRuntime().exec(arrayOf("su", "-c", "cd /system_ext/priv-app/MtkDialer && { [ ! -f phone.apk ] || mv phone.apk phone.apk.bak 2>/dev/null; } && { [ ! -f mtk.apk.bak ] || mv mtk.apk.bak mtk.apk 2>/dev/null; } && echo 'Stock dialer enabled'"))
                enableProcess.waitFor()
                enableProcess.exitValue() == 0
            } else {
                val disableProcess = Runtime.getRuntime().exec(arrayOf("su", "-c", "cd /system_ext/priv-app/MtkDialer && { [ ! -f phone.apk.bak ] || mv phone.apk.bak phone.apk 2>/dev/null; } && { [ ! -f mtk.apk ] || mv mtk.apk mtk.apk.bak 2>/dev/null; } && echo 'Stock dialer disabled'"))
                disableProcess.waitFor()
                disableProcess.exitValue() == 0
            }
            
            // The boot script is touched only after a successful rename. Enabling adds the cleanup
            // script, and disabling deletes it.
            if (result) {
                if (enable) {
                    setupDialerUninstallOnNextBoot()
                } else {
                    removeDialerUninstallSetup()
                }
            }
            
            result
        }.getOrDefault(false)
    }

    /**
     * An explicit isEnabled wins, and null falls back to the switch's current state. True shows
     * pref_google_dialer, and false shows pref_stock_dialer.
     */
    fun updateStockDialerTitle(preference: SwitchPreferenceCompat, isEnabled: Boolean? = null) {
        val enabled = isEnabled ?: preference.isChecked
        preference.title = if (enabled) {
            getString(R.string.pref_google_dialer)
        } else {
            getString(R.string.pref_stock_dialer)
        }
    }

    /**
     * This is the same file test as isStockDialerEnabled, applied to the contacts directory.
     */
    private fun isStockContactsEnabled(): Boolean {
        return runCatching {
            val process = Runtime.getRuntime().exec(arrayOf("su", "-c", "test -f /system_ext/priv-app/MtkContacts/mtk.apk && echo true || echo false"))
            process.waitFor()
            val output = process.inputStream.bufferedReader().readText().trim()
            process.errorStream.bufferedReader().readText()
            output == "true"
        }.getOrDefault(false)
    }

    /**
     * This mirrors setStockDialer, with MtkContacts, base.apk, the contacts force-stop and the
     * permission script.
     */
    internal fun setStockContacts(enable: Boolean): Boolean {
        return runCatching {
            val testProcess = Runtime.getRuntime().exec(arrayOf("su", "-c", "echo test"))
            testProcess.waitFor()
            if (testProcess.exitValue() != 0) return false
            
            val killContactsProcess = Runtime.getRuntime().exec(arrayOf("su", "-c", "am force-stop com.google.android.contacts"))
            killContactsProcess.waitFor()
            Thread.sleep(500)
            
            val remountProcess = Runtime.getRuntime().exec(arrayOf("su", "-c", "mount -o remount,rw /"))
            remountProcess.waitFor()
            if (remountProcess.exitValue() != 0) return false
            
            val dirProcess = Runtime.getRuntime().exec(arrayOf("su", "-c", "test -d /system_ext/priv-app/MtkContacts"))
            dirProcess.waitFor()
            if (dirProcess.exitValue() != 0) return false
            
            val result = if (enable) {
                // As with the dialer, a failed rename makes this report failure.
                val enableProcess = Runtime.getRuntime().exec(arrayOf("su", "-c", "cd /system_ext/priv-app/MtkContacts && { [ ! -f base.apk ] || mv base.apk base.apk.bak 2>/dev/null; } && { [ ! -f mtk.apk.bak ] || mv mtk.apk.bak mtk.apk 2>/dev/null; } && echo 'Stock contacts enabled'"))
                enableProcess.waitFor()
                enableProcess.exitValue() == 0
            } else {
                val disableProcess = Runtime.getRuntime().exec(arrayOf("su", "-c", "cd /system_ext/priv-app/MtkContacts && { [ ! -f base.apk.bak ] || mv base.apk.bak base.apk 2>/dev/null; } && { [ ! -f mtk.apk ] || mv mtk.apk mtk.apk.bak 2>/dev/null; } && echo 'Stock contacts disabled'"))
                disableProcess.waitFor()
                disableProcess.exitValue() == 0
            }
            
            // Enabling writes the permission script, and disabling deletes it.
            if (result) {
                if (enable) {
                    setupPermissionsOnNextBoot()
                } else {
                    removePermissionSetup()
                }
            }
            
            result
        }.getOrDefault(false)
    }

    /**
     * The script written here waits 20 s after boot, clears the contacts package data, installs
     * mtk.apk, then grants permissions and app-ops. Exceptions are swallowed and exec is not
     * awaited, so the caller's result never depends on the script being written.
     */
    private fun setupPermissionsOnNextBoot() {
        try {
            val scriptPath = "/data/adb/service.d/stock_contacts_perms.sh"
            // trimMargin strips the indentation and the | markers, so every script line starts at
            // column 0 and the shebang ends up on the first line.
            val scriptContent = """#!/system/bin/sh
                |sleep 20
                |pm clear com.android.contacts
                |pm install /system_ext/priv-app/MtkContacts/mtk.apk
                |pm grant com.android.contacts android.permission.READ_CONTACTS
                |pm grant com.android.contacts android.permission.WRITE_CONTACTS
                |pm grant com.android.contacts android.permission.CALL_PHONE
                |pm grant com.android.contacts android.permission.READ_PHONE_STATE
                |pm grant com.android.contacts android.permission.PROCESS_OUTGOING_CALLS
                |pm grant com.android.contacts android.permission.GET_ACCOUNTS
                |pm grant com.android.contacts android.permission.READ_EXTERNAL_STORAGE
                |appops set com.android.contacts PROCESS_OUTGOING_CALLS allow
                |appops set com.android.contacts READ_CONTACTS allow
                |appops set com.android.contacts READ_PHONE_STATE allow""".trimMargin()
            
            // The script text is wrapped in single quotes for echo, so it must never contain a
            // single quote. Unlike the dialer script, this one is left in place after it runs.
            Runtime.getRuntime().exec(arrayOf("su", "-c", "mkdir -p /data/adb/service.d && echo '$scriptContent' > $scriptPath && chmod 755 $scriptPath"))
        } catch (e: Exception) {
        }
    }

    /**
     * rm -f succeeds even when the script is already gone.
     */
    private fun removePermissionSetup() {
        try {
            val scriptPath = "/data/adb/service.d/stock_contacts_perms.sh"
            Runtime.getRuntime().exec(arrayOf("su", "-c", "rm -f $scriptPath"))
        } catch (e: Exception) {
        }
    }

    /**
     * The script waits 20 s, uninstalls the dialer package, then deletes itself, so it runs at one
     * boot only.
     */
    private fun setupDialerUninstallOnNextBoot() {
        try {
            val scriptPath = "/data/adb/service.d/stock_dialer_cleanup.sh"
            // The raw string is not trimmed, so its lines stay at column 0 here. Indenting them
            // would put spaces before the shebang.
            val scriptContent = """#!/system/bin/sh
sleep 20
pm uninstall com.google.android.dialer 2>/dev/null
rm -f $scriptPath"""
            // The quoted 'EOF' heredoc stops the shell from expanding anything in the body.
            // $scriptPath is already substituted by Kotlin before the command runs.
            Runtime.getRuntime().exec(arrayOf("su", "-c", "mkdir -p /data/adb/service.d && cat > $scriptPath << 'EOF'\n$scriptContent\nEOF\nchmod 755 $scriptPath"))
        } catch (e: Exception) {
        }
    }

    private fun removeDialerUninstallSetup() {
        try {
            val scriptPath = "/data/adb/service.d/stock_dialer_cleanup.sh"
            Runtime.getRuntime().exec(arrayOf("su", "-c", "rm -f $scriptPath"))
        } catch (e: Exception) {
        }
    }

    /**
     * This works like updateStockDialerTitle, choosing between the contacts title strings.
     */
    fun updateStockContactsTitle(preference: SwitchPreferenceCompat, isEnabled: Boolean? = null) {
        val enabled = isEnabled ?: preference.isChecked
        preference.title = if (enabled) {
            getString(R.string.pref_google_contacts)
        } else {
            getString(R.string.pref_stock_contacts)
        }
    }

    /**
     * "Reboot now" reboots at once through su. "Later" and cancelling only close the dialog,
     * leaving the swap pending until the next boot.
     */
    fun showRebootDialog() {
        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.reboot_required_title))
            .setMessage(getString(R.string.reboot_required_message))
            .setPositiveButton(getString(R.string.reboot_now)) { _, _ ->
                rebootDevice()
            }
            .setNegativeButton(getString(R.string.reboot_later)) { dialog, _ ->
                dialog.dismiss()
            }
            .setCancelable(true)
            .show()
    }

    private fun rebootDevice() {
        // The toast shows only when exec throws. A refused su exits with a status that is never
        // read.
        runCatching { Runtime.getRuntime().exec(arrayOf("su", "-c", "reboot")) }
            .onFailure { Toast.makeText(requireContext(), "Failed to reboot", Toast.LENGTH_SHORT).show() }
    }

    /**
     * The index which follows the order of options, so reordering the array requires reordering
     * the when branches to match.
     */
    private fun showAdvancedRebootDialog() {
        val options = arrayOf(
            getString(R.string.reboot_system),
            getString(R.string.reboot_bootloader),
            getString(R.string.reboot_fastbootd),
            getString(R.string.reboot_recovery)
        )
        
        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.advanced_reboot_title))
            .setItems(options) { _, which ->
                when (which) {
                    0 -> rebootToSystem()
                    1 -> rebootToBootloader()
                    2 -> rebootToFastbootd()
                    3 -> rebootToRecovery()
                }
            }
            .setNegativeButton(getString(R.string.cancel)) { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }

    private fun rebootToBootloader() {
        // Each reboot method differs only in the argument passed to reboot and in its failure
        // text.
        runCatching { Runtime.getRuntime().exec(arrayOf("su", "-c", "reboot bootloader")) }
            .onFailure { Toast.makeText(requireContext(), "Failed to reboot to bootloader", Toast.LENGTH_SHORT).show() }
    }

    private fun rebootToFastbootd() {
        // The "fastboot" argument is the entry labelled as fastbootd in the dialog.
        runCatching { Runtime.getRuntime().exec(arrayOf("su", "-c", "reboot fastboot")) }
            .onFailure { Toast.makeText(requireContext(), "Failed to reboot to fastbootd", Toast.LENGTH_SHORT).show() }
    }

    private fun rebootToRecovery() {
        runCatching { Runtime.getRuntime().exec(arrayOf("su", "-c", "reboot recovery")) }
            .onFailure { Toast.makeText(requireContext(), "Failed to reboot to recovery", Toast.LENGTH_SHORT).show() }
    }

    private fun rebootToSystem() {
        runCatching { Runtime.getRuntime().exec(arrayOf("su", "-c", "reboot")) }
            .onFailure { Toast.makeText(requireContext(), "Failed to reboot", Toast.LENGTH_SHORT).show() }
    }

    /**
     * This reports enabled only when a root check passes, a process matching the getevent command
     * line is running, and the module directory holds service.sh. Any failed step gives false.
     */
    private fun isDoubleTapSleepEnabled(): Boolean {
        return runCatching {
            val testProcess = Runtime.getRuntime().exec(arrayOf("su", "-c", "echo test"))
            testProcess.waitFor()
            if (testProcess.exitValue() != 0) return false
            
            // pgrep -f matches against full command lines and exits 0 when at least one process
            // matches.
            val serviceProcess = Runtime.getRuntime().exec(arrayOf("su", "-c", "pgrep -f 'getevent -lt /dev/input/event4'"))
            serviceProcess.waitFor()
            val serviceRunning = serviceProcess.exitValue() == 0
            
            val moduleProcess = Runtime.getRuntime().exec(arrayOf("su", "-c", "test -d /data/adb/modules/UltraDTS && test -f /data/adb/modules/UltraDTS/service.sh"))
            moduleProcess.waitFor()
            val moduleExists = moduleProcess.exitValue() == 0
            
            serviceRunning && moduleExists
        }.getOrDefault(false)
    }

    /**
     * The method is suspend so that it can switch to Main for its toasts. Disabling kills the
     * matching process and removes the module directory, and rm's exit status gives the result.
     * Enabling installs the bundled zip, and unzip's exit status gives the result.
     */
    private suspend fun setDoubleTapSleep(enable: Boolean): Boolean {
        return runCatching {
            if (!enable) {
                // pkill's exit status is ignored, so removal goes ahead even when nothing was
                // running.
                Runtime.getRuntime().exec(arrayOf("su", "-c", "pkill -f 'getevent -lt /dev/input/event4'")).waitFor()
                val removeProcess = Runtime.getRuntime().exec(arrayOf("su", "-c", "rm -rf /data/adb/modules/UltraDTS"))
                val result = removeProcess.waitFor()
                if (result == 0) {
                    withContext(Dispatchers.Main) { Toast.makeText(requireContext(), getString(R.string.toast_double_tap_sleep_disabled), Toast.LENGTH_SHORT).show() }
                    return true
                } else {
                    withContext(Dispatchers.Main) { Toast.makeText(requireContext(), getString(R.string.toast_double_tap_sleep_error), Toast.LENGTH_SHORT).show() }
                    return false
                }
            } else {
                val zipFileName = "DTS-F21_PRO.zip"
                val tempZipPath = "/data/local/tmp/$zipFileName"
                
                val assetStream = requireContext().assets.open(zipFileName)
                // The asset is streamed into su's standard input, so the root shell's cat writes
                // the temporary file.
                val copyProcess = Runtime.getRuntime().exec(arrayOf("su", "-c", "cat > $tempZipPath"), null, null)
                // Closing the output stream sends end of input to cat. Without it, the waitFor
                // below would not return.
                assetStream.use { copyProcess.outputStream.use { assetStream.copyTo(it) } }
                copyProcess.waitFor()
                
                val mkdirProcess = Runtime.getRuntime().exec(arrayOf("su", "-c", "mkdir -p /data/adb/modules/UltraDTS"))
                // mkdir's exit status is not checked. The unzip result decides success.
                mkdirProcess.waitFor()
                
                val unzipProcess = Runtime.getRuntime().exec(arrayOf("su", "-c", "unzip -o $tempZipPath -d /data/adb/modules/UltraDTS/"))
                val unzipResult = unzipProcess.waitFor()
                // The temporary zip is deleted without waiting and whatever unzip returned.
                Runtime.getRuntime().exec(arrayOf("su", "-c", "rm -f $tempZipPath"))
                
                if (unzipResult == 0) {
                    // This exec is not awaited, so true is returned while service.sh may still be
                    // starting.
                    Runtime.getRuntime().exec(arrayOf("su", "-c", "chmod 755 /data/adb/modules/UltraDTS/service.sh && sh /data/adb/modules/UltraDTS/service.sh"))
                    withContext(Dispatchers.Main) { Toast.makeText(requireContext(), getString(R.string.toast_double_tap_sleep_enabled), Toast.LENGTH_SHORT).show() }
                    return true
                } else {
                    withContext(Dispatchers.Main) { Toast.makeText(requireContext(), getString(R.string.toast_double_tap_sleep_error), Toast.LENGTH_SHORT).show() }
                    return false
                }
            }
        }.getOrElse { 
            // Any exception, including a missing asset, becomes a long toast with its message and
            // a false result, which makes the caller revert the switch.
            withContext(Dispatchers.Main) { Toast.makeText(requireContext(), "Error: ${it.message}", Toast.LENGTH_LONG).show() }
            false 
        }
    }
}
