/*
 * Entry order matters because the manager sends ordinals to the service; fromString matches names
 * ignoring case and returns null when none match.
 */
package xyz.galvilor.sdk.v2

enum class SuplCorrectionModes(val displayName: String) {
    GALVILOR("galvilor"), RXN("rxn"), NASA("nasa");

    companion object {
        fun fromString(value: String): SuplCorrectionModes? {
            return entries.firstOrNull { it.displayName.equals(value, ignoreCase = true) }
        }
    }
}
