/*
 * The id's UTF-8 text is hashed by murmur3, and the unsigned result is scaled into a bucket. The
 * hash depends only on the bytes and the seed, so a user's bucket never changes.
 */
package uk.co.quarator.authtoolkitexperimentation

import java.util.UUID
import uk.co.quarator.authtoolkitexperimentation.interfaces.ExperimentHashedModulusCalculator

/**
 * Buckets a user as experiment services do: MurmurHash3 (x86, 32 bit, seed 1) of the user id,
 * read unsigned and scaled into 0 until 10000.
 */
internal class DefaultExperimentHashedModulusCalculator : ExperimentHashedModulusCalculator {

    override fun calculateModulusValue(userId: UUID): Int {
        // Masking the sign-extended Long reads the hash as unsigned, so -1 becomes 4294967295 and
        // no bucket is negative.
        val hash = murmur3(userId.toString().toByteArray(Charsets.UTF_8), 1).toLong() and 0xFFFFFFFFL
        // Scaling spreads hashes evenly: 2147483648 * 10000 / 2^32 = 5000, and the largest hash,
        // 4294967295, gives 9999. The product always fits in a Long.
        return (hash * MAX_TRAFFIC_VALUE / (1L shl 32)).toInt()
    }

    private fun murmur3(data: ByteArray, seed: Int): Int {
        val c1 = -0x3361d2af
        val c2 = 0x1b873593
        var h = seed
        val blocks = data.size / 4
        for (i in 0 until blocks) {
            // Four bytes are joined little-endian, and and 0xff stops a negative byte from
            // sign-extending over the higher bytes.
            var k = (data[i * 4].toInt() and 0xff) or
                ((data[i * 4 + 1].toInt() and 0xff) shl 8) or
                ((data[i * 4 + 2].toInt() and 0xff) shl 16) or
                ((data[i * 4 + 3].toInt() and 0xff) shl 24)
            k *= c1
            k = Integer.rotateLeft(k, 15)
            k *= c2
            h = h xor k
            h = Integer.rotateLeft(h, 13)
            h = h * 5 + -0x19ab949c
        }
        var k = 0
        val tail = blocks * 4
        // A UUID string is 36 bytes, so it hashes as 9 whole blocks with no tail.
        val rest = data.size and 3
        if (rest == 3) k = k xor ((data[tail + 2].toInt() and 0xff) shl 16)
        if (rest >= 2) k = k xor ((data[tail + 1].toInt() and 0xff) shl 8)
        if (rest >= 1) {
            k = k xor (data[tail].toInt() and 0xff)
            k *= c1
            k = Integer.rotateLeft(k, 15)
            k *= c2
            h = h xor k
        }
        h = h xor data.size
        h = h xor (h ushr 16)
        h *= -0x7a143595
        h = h xor (h ushr 13)
        h *= -0x3d4d51cb
        return h xor (h ushr 16)
    }

    private companion object {
        const val MAX_TRAFFIC_VALUE = 10000L
    }
}
