/*
 * Checks two things about the private API types. SuplCorrectionModes.fromString looks up a mode by
 * display name and ignores case. The deprecated xyz.galvilor.sdk.v2 names are the very api objects
 * and types, not copies: values of one are assigned to the other and compared by identity.
 */
package xyz.galvilor.sdk.api._private

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import xyz.galvilor.sdk.api.GalvilorTypes
import xyz.galvilor.sdk.api._private.GalvilorPrivateTypes.SuplCorrectionModes

@Suppress("DEPRECATION")
class GalvilorPrivateTypesTest {
    @Test
    fun `fromString finds a mode by its display name in any case, and null for anything else`() {
        assertEquals(SuplCorrectionModes.AUTO, SuplCorrectionModes.fromString("auto"))
        assertEquals(SuplCorrectionModes.RXN, SuplCorrectionModes.fromString("Rxn"))
        // A name shaped like an enum constant, and a SUPL server name, both return null instead of
        // throwing.
        assertNull(SuplCorrectionModes.fromString("RXN_MODE"))
        assertNull(SuplCorrectionModes.fromString("pr-prod"))
    }

    @Test
    fun `the deprecated v2 names stand for the api types`() {
        val listener: xyz.galvilor.sdk.v2.GalvilorEventListener = object : GalvilorTypes.GalvilorEventListener {
            override fun onGalvilorLocationChanged(galvilorLocationEvent: GalvilorTypes.GalvilorLocationEvent) {}
        }
        val location: xyz.galvilor.sdk.v2.model.GalvilorLocation = GalvilorTypes.GalvilorLocation(1.0, 2.0, 3.0)
        // The assignment compiles only because the v2 MapCell is the same type as
        // GalvilorPrivateTypes.MapCell, and its first argument is the value.
        val cell: GalvilorPrivateTypes.MapCell = xyz.galvilor.sdk.v2.model.MapCell(0.5, 10.0, 20.0)

        assertSame(xyz.galvilor.sdk.api.GalvilorLocationManager, xyz.galvilor.sdk.v2.GalvilorLocationManager)
        assertSame(SuplCorrectionModes.AUTO, xyz.galvilor.sdk.v2.SuplCorrectionModes.AUTO)
        assertSame(GalvilorPrivateTypes.GalvilorCallbackDispatchMode.REALTIME, xyz.galvilor.sdk.v2.GalvilorCallbackDispatchMode.REALTIME)
        assertEquals(GalvilorTypes.GalvilorLocation(1.0, 2.0, 3.0), location)
        assertEquals(0.5, cell.value, 0.0)
        // The object was declared against GalvilorTypes.GalvilorEventListener and still fits the
        // v2 listener type, and it has exactly that one interface.
        assertSame(GalvilorTypes.GalvilorEventListener::class.java, listener.javaClass.interfaces.single())
    }
}
