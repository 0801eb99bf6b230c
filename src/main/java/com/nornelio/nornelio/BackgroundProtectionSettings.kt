/*
 * Opens a system or manufacturer settings page for one of four categories: "autostart",
 * "background", "power_saver" or "payment_protection". It builds an ordered list of candidate
 * intents from the device's manufacturer and brand, then tries each in turn until startActivity
 * does not throw. If none opens, it falls back to the app's details page. The returned string
 * tells the caller which outcome happened: "settings" or "app_details". An unrecognised category
 * leaves the list empty and goes straight to the fallback.
 */
package com.nornelio.nornelio

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.util.Locale

object BackgroundProtectionSettings {

    fun open(context: Context, setting: String): String {
        val pkg = context.packageName
        // Manufacturer and brand are joined and lowercased with Locale.ROOT so matching does not
        // depend on the device locale. The checks are substring matches, so one hit in either part
        // selects that group, and several groups can match at once.
        val brand = (Build.MANUFACTURER + " " + Build.BRAND).lowercase(Locale.ROOT)
        val isOppo = listOf("oppo", "oplus", "oneplus", "realme").any { brand.contains(it) }
        val isXiaomi = listOf("xiaomi", "redmi", "poco").any { brand.contains(it) }
        val isHuawei = listOf("huawei", "honor").any { brand.contains(it) }
        // Order of insertion is the order in which pages are tried, so the first page that opens
        // wins.
        val targets = mutableListOf<Intent>()

        when (setting) {
            "autostart" -> {
                if (isOppo) {
                    targets += pageIntent(pkg, context,
                        "com.oplus.battery",
                        "com.oplus.powermanager.fuelgaue.PowerUsageModelActivity")
                    targets += pageIntent(pkg, context,
                        "com.coloros.oppoguardelf",
                        "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity")
                    targets += pageIntent(pkg, context,
                        "com.oplus.safecenter",
                        "com.oplus.safecenter.startupapp.StartupAppListActivity")
                    targets += pageIntent(pkg, context,
                        "com.coloros.safecenter",
                        "com.coloros.safecenter.startupapp.StartupAppListActivity")
                }
                if (isXiaomi) {
                    targets += pageIntent(pkg, context,
                        "com.miui.securitycenter",
                        "com.miui.permcenter.permissions.PermissionsEditorActivity")
                    targets += pageIntent(pkg, context,
                        "com.miui.securitycenter",
                        "com.miui.permcenter.autostart.AutoStartManagementActivity")
                }
                if (isHuawei) {
                    targets += pageIntent(pkg, context,
                        "com.huawei.systemmanager",
                        "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")
                }
                if (brand.contains("vivo") || brand.contains("iqoo")) {
                    targets += pageIntent(pkg, context,
                        "com.vivo.permissionmanager",
                        "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")
                    targets += pageIntent(pkg, context,
                        "com.iqoo.secure",
                        "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager")
                }
                // This candidate also carries a custom action as well as the explicit component.
                if (brand.contains("asus")) {
                    targets += pageIntent(pkg, context,
                        "com.asus.mobilemanager",
                        "com.asus.mobilemanager.entry.FunctionActivity")
                        .setAction("com.asus.mobilemanager.AUTO_START")
                }
            }

            "background" -> {
                if (isOppo) {
                    targets += pageIntent(pkg, context,
                        "com.oplus.battery",
                        "com.oplus.powermanager.fuelgaue.PowerUsageModelActivity")
                    targets += pageIntent(pkg, context,
                        "com.coloros.oppoguardelf",
                        "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity")
                }
                if (isXiaomi) {
                    targets += pageIntent(pkg, context,
                        "com.miui.powerkeeper",
                        "com.miui.powerkeeper.ui.HiddenAppsConfigActivity")
                }
                // Added for every device, after the first two manufacturer groups' pages but
                // before the third group's page, so that page is reached only if the generic
                // detail page fails to open.
                targets += Intent("android.settings.VIEW_ADVANCED_POWER_USAGE_DETAIL")
                    .setData(Uri.parse("package:$pkg"))
                if (isHuawei) {
                    targets += pageIntent(pkg, context,
                        "com.huawei.systemmanager",
                        "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")
                }
            }

            "power_saver" -> {
                // Only a generic intent is offered here; if it fails, the fallback page opens.
                targets += Intent("android.settings.BATTERY_SAVER_SETTINGS")
            }

            "payment_protection" -> {
                // Devices outside this group get no candidates and always land on the app details
                // page.
                if (isOppo) {
                    targets += pageIntent(pkg, context,
                        "com.oplus.safecenter",
                        "com.oplus.safecenter.finance.FinanceProtectionActivity")
                    targets += pageIntent(pkg, context,
                        "com.coloros.safecenter",
                        "com.coloros.safecenter.finance.FinanceProtectionActivity")
                }
            }
        }

        for (target in targets) {
            // runCatching treats any exception from startActivity as "try the next one", including
            // a missing activity or a refused permission.
            if (runCatching { context.startActivity(target) }.isSuccess) {
                return "settings"
            }
        }

        // The fallback is not wrapped, so if it throws, the exception reaches the caller and no
        // string is returned.
        context.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.parse("package:$pkg"))
        )
        return "app_details"
    }

    /**
     * Builds an explicit component intent and puts the caller's package name under three different
     * extra keys along with its label; the label is loaded from PackageManager on every call.
     */
    private fun pageIntent(pkg: String, context: Context, targetPackage: String, targetClass: String): Intent =
        Intent().setClassName(targetPackage, targetClass)
            .putExtra("packageName", pkg)
            .putExtra("pkg_name", pkg)
            .putExtra("extra_pkgname", pkg)
            .putExtra("package_label", context.applicationInfo.loadLabel(context.packageManager).toString())
}
