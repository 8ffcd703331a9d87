/*
 * Exposes four synchronous JavaScript functions under the module name ExpoAuthentication, and each
 * one hands the work to BiometricUtils along with a shared PreferenceManager. That manager is
 * created on the first call from the React application context. If the context is missing at that
 * point, creating it throws IllegalStateException. The two getters catch any exception, including
 * that one, and return null. canLoginWithBiometric and clearBiometricAuthenticationData let
 * exceptions reach the caller.
 */
package expo.modules.authentication

import expo.modules.authentication.preferenceManager.PreferenceManager
import expo.modules.authentication.utils.BiometricUtils
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ExpoAuthenticationModule : Module() {

    /**
     * Built once on first access and then reused by every function. It uses the application
     * context so the manager does not hold on to an activity.
     */
    private val preferenceManager: PreferenceManager by lazy {
        val context = appContext.reactContext?.applicationContext
            ?: throw IllegalStateException("Application context is unavailable")
        PreferenceManager(context)
    }

    override fun definition() = ModuleDefinition {

        Name("ExpoAuthentication")

        // =========================
        // Check if biometric login is possible
        // =========================
        Function("canLoginWithBiometric") {
            canLoginWithBiometric()
        }

        // =========================
        // Get stored refresh token
        // =========================
        Function("getRefreshToken") {
            getRefreshToken()
        }

        // =========================
        // Get shared preference value by key
        // =========================
        Function("getSharedPreferenceValue") { key: String ->
            getSharedPreferenceValue(key)
        }

        // =========================
        // Clear biometric authentication data
        // =========================
        Function("clearBiometricAuthenticationData") {
            clearBiometricAuthentication()
        }
    }

    // ==================================================
    // Business Logic
    // ==================================================

    private fun canLoginWithBiometric(): Boolean {
        // Has no try/catch, so a failure while creating the manager or inside BiometricUtils
        // reaches JavaScript as an error.
        return BiometricUtils.isRefreshTokenAvailable(preferenceManager)
    }

    /**
     * Because the preferenceManager access sits inside the try, a missing React context also ends
     * up here as null.
     */
    private fun getRefreshToken(): String? {
        return try {
            BiometricUtils.getRefreshToken(preferenceManager)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Gives null whether the key is absent or the lookup throws, so callers cannot tell those two
     * cases apart.
     */
    private fun getSharedPreferenceValue(key: String): String? {
        return try {
            BiometricUtils.getString(preferenceManager, key)
        } catch (e: Exception) {
            null
        }
    }

    private fun clearBiometricAuthentication(): Boolean {
        // Like canLoginWithBiometric, exceptions are not caught here.
        return BiometricUtils.clearBiometricsData(preferenceManager)
    }
}
