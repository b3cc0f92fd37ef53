package com.weldera.chibicar.telemetry

/** Running summary of the live mode 01 values of one connected stretch: mean and maximum per PID. */
class LiveSummary {
    private val count = HashMap<Int, Int>()
    private val sum = HashMap<Int, Double>()
    private val max = HashMap<Int, Double>()

    fun feed(values: Map<Int, Double>) {
        for ((pid, v) in values) {
            if (!v.isFinite()) continue
            count[pid] = (count[pid] ?: 0) + 1
            sum[pid] = (sum[pid] ?: 0.0) + v
            max[pid] = maxOf(max[pid] ?: v, v)
        }
    }

    /** Keys `pid_<hex>_avg` / `pid_<hex>_max`, e.g. `pid_0C_max`. */
    fun toMap(): Map<String, Any?> = buildMap {
        for ((pid, n) in count) {
            val k = "pid_%02X".format(pid)
            put("${k}_avg", r3(sum.getValue(pid) / n))
            put("${k}_max", r3(max.getValue(pid)))
        }
    }
}
