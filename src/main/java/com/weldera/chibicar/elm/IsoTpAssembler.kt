/*
 * Rebuilds payloads from pushed frames, dispatching on the first byte's high nibble; a first frame
 * opens a buffer that consecutive frames fill until flushIfComplete moves the expected bytes into
 * done.
 */
package com.weldera.chibicar.elm

class IsoTpAssembler {
    private val done = mutableListOf<ByteArray>()
    private var buf: MutableList<Byte>? = null
    private var expected = 0
    private var nextSeq = 1

    fun push(frame: ByteArray) {
        if (frame.isEmpty()) return
        val t = frame.u(0)
        when (t shr 4) {
            0 -> { // single frame
                val len = t and 0x0F
                // A zero length nibble, or one not below the frame size, keeps everything after
                // byte 0.
                done += if (len in 1 until frame.size)
                    frame.copyOfRange(1, 1 + len) else frame.copyOfRange(1, frame.size)
            }
            1 -> { // first frame
                if (frame.size < 2) return
                // The low nibble of t supplies the top four bits of the 12-bit expected length.
                expected = ((t and 0x0F) shl 8) or frame.u(1)
                buf = mutableListOf<Byte>().apply {
                    addAll(frame.copyOfRange(2, frame.size).toList())
                }
                nextSeq = 1
                flushIfComplete()
            }
            2 -> { // consecutive frame
                val b = buf ?: return
                // A sequence mismatch drops the partial payload, so later consecutive frames
                // return early until the next first frame.
                if ((t and 0x0F) != (nextSeq and 0x0F)) { buf = null; return } // seq gap: drop
                nextSeq++
                b.addAll(frame.copyOfRange(1, frame.size).toList())
                flushIfComplete()
            }
            3 -> {} // flow control: ignore
            else -> done += frame // raw passthrough
        }
    }

    private fun flushIfComplete() {
        val b = buf ?: return
        if (b.size >= expected) {
            done += b.take(expected).toByteArray()
            buf = null
        }
    }

    fun result(): List<ByteArray> = done.toList()
}
