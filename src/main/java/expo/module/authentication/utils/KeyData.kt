package expo.module.authentication.utils

/**
 * Each entry pairs a token storage key with its IV key.
 */
enum class KeyData(val tokenKey: String, val ivKey: String) {

    STRONG("2ac50aeb-9f95-4cee-bc6d-5536b98a7be7", "381ce9ee-f22e-40d0-afee-2ba8600c66cd"),

    WEAK("e3dcf047-8cc4-41b4-810a-d5f0ac4802cc", "9aa74e66-ed09-4af4-9c36-17415953c132")

}
