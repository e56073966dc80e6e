/*
 * Runs an example's input, one command a line ('#' starts a comment), against a module's manager
 * on the AndroidHost, and prints the events that the example's listener hands to it, one line each.
 * The commands: start [embedded] KEY=VALUE..., fix LAT LON ALT ACCURACY [SPEED],
 * network LAT LON ALT, gnss SVID CONSTELLATION CN0 CARRIER_MHZ (consecutive lines form one event),
 * sensor TYPE V1 V2 V3 [V4], wait MS, reset, shield AZIMUTH|none, remove, stop.
 */
package xyz.galvilor.sdk.host

import java.io.File
import java.io.PrintStream
import java.util.Locale

/** What an example's input asks of its module's manager. */
interface ExampleManager {
    /** [options] are the start line's KEY=VALUE pairs, by the manager's parameter names. */
    fun start(options: Map<String, String>, embedded: Boolean)
    fun started(): Boolean
    fun resetSightingBuffer()
    fun setShieldingDirection(azimuth: Double?)
    fun removeLocationUpdates()
    fun stop()
    fun stopped(): Boolean
    fun running(): Boolean
}

class ExampleScript(private val host: AndroidHost, private val manager: ExampleManager) {

    fun run(input: File) {
        host.grantLocation()
        val gnss = ArrayList<AndroidHost.Measurement>()
        var stopped = false
        val lines = input.readLines().map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() }
        for (line in lines) {
            val words = line.split(Regex("\\s+"))
            if (words[0] != "gnss" && gnss.isNotEmpty()) {
                host.gnss(gnss.toList())
                gnss.clear()
            }
            val n = words.drop(1)
            when (words[0]) {
                "start" -> {
                    val embedded = n.firstOrNull() == "embedded"
                    val options = n.drop(if (embedded) 1 else 0).associate {
                        it.substringBefore('=') to it.substringAfter('=')
                    }
                    manager.start(options, embedded)
                    host.runUntil { manager.started() && host.listening() }
                    stopped = false
                }
                "fix" -> host.fix(n[0].toDouble(), n[1].toDouble(), n[2].toDouble(), n[3].toFloat(), n.getOrNull(4)?.toFloat())
                "network" -> host.network(n[0].toDouble(), n[1].toDouble(), n[2].toDouble())
                "gnss" -> gnss += AndroidHost.Measurement(n[0].toInt(), n[1].toInt(), n[2].toDouble(), n[3].toDouble())
                "sensor" -> host.sensor(n[0], n.drop(1).map { it.toFloat() }.toFloatArray())
                "wait" -> host.advance(n[0].toLong())
                "reset" -> manager.resetSightingBuffer()
                "shield" -> manager.setShieldingDirection(n[0].takeUnless { it == "none" }?.toDouble())
                "remove" -> manager.removeLocationUpdates()
                "stop" -> {
                    stop()
                    stopped = true
                }
                else -> error("unknown command: $line")
            }
        }
        if (gnss.isNotEmpty()) host.gnss(gnss)
        if (!stopped) stop()
        print("running ${manager.running()}")
    }

    private fun stop() {
        manager.stop()
        host.runUntil { manager.stopped() }
    }

    companion object {
        private val out: PrintStream = System.out

        /** The input named by -Dexample.input, found from the module's folder or the project's. */
        fun inputFile(): File {
            val name = System.getProperty("example.input") ?: error("no -Dexample.input")
            return File(name).takeIf { it.exists() } ?: File("..", name)
        }

        fun print(line: String) = synchronized(out) { out.println(line) }

        fun location(latitude: Double?, longitude: Double?, altitude: Double?, uncertainty: Double?, status: String?) =
            print("location ${f(latitude, 7)} ${f(longitude, 7)} ${f(altitude, 1)} ${f(uncertainty, 1)} ${status ?: "-"}")

        fun pose(yaw: Double?, pitch: Double?, roll: Double?, heading: Float?, status: String?) =
            print("pose ${f(yaw, 1)} ${f(pitch, 1)} ${f(roll, 1)} ${f(heading?.toDouble(), 1)} ${status ?: "-"}")

        /** Only the fields that the module's event carries are given. */
        fun gnss(status: String?, measurements: Int?, elevations: Map<String, Double>?, l1Cells: Int?, l5Cells: Int?, vararg more: String) =
            print(
                (listOf("gnss", status ?: "-", measurements?.toString() ?: "-",
                    elevations?.count { !it.value.isNaN() }?.toString() ?: "-",
                    l1Cells?.toString() ?: "-", l5Cells?.toString() ?: "-") + more).joinToString(" "),
            )

        fun f(value: Double?, decimals: Int) = value?.let { "%.${decimals}f".format(Locale.ROOT, it) } ?: "-"

        fun Map<String, String>.int(name: String): Int? = this[name]?.toInt()
        fun Map<String, String>.bool(name: String, default: Boolean) = this[name]?.toBoolean() ?: default
        fun Map<String, String>.string(name: String, default: String) = this[name] ?: default
    }
}
