/*
 * Converts between strings and UTF-8 byte arrays by hand. encode walks the string's code points
 * and writes one to four bytes for each, placing payload bits under a lead-byte prefix and
 * 10xxxxxx continuation bytes. decode reads each lead byte to pick the sequence length, joins the
 * payload bits, and appends one UTF-16 char, or a surrogate pair for values above U+FFFF.
 */
package talnevo.UTF8Encoding

fun encode(str: String): ByteArray {
    var returned = ArrayList<Byte>()

    for (tempc in str.codePoints().toArray()) {
        // Each code point is encoded whole, so a surrogate pair takes the four-byte form.
        if (tempc < 128)
            returned.add(tempc.toByte())
        else if (tempc < 2048) {
            // Example: é (233) gives 233 shr 6 = 3, plus 192 = 0xC3, then 233 and 0x3f = 41, plus
            // 128 = 0xA9.
            returned.add(((tempc shr 6 and 0x1f) + 192).toByte())
            returned.add(((tempc and 0x3f) + 128).toByte())
        } else if (tempc < 65536) {
            returned.add(((tempc shr 12 and 0x0f) + 224).toByte())
            returned.add(((tempc shr 6 and 0x3f) + 128).toByte())
            returned.add(((tempc and 0x3f) + 128).toByte())
        } else if (tempc < 2097151) {
            returned.add(((tempc shr 18 and 0x07) + 240).toByte())
            returned.add(((tempc shr 12 and 0x3f) + 128).toByte())
            returned.add(((tempc shr 6 and 0x3f) + 128).toByte())
            returned.add(((tempc and 0x3f) + 128).toByte())
        }
    }
    return returned.toByteArray()
}

fun decode(arr: ByteArray): String {
    var returned = ""
    var i = 0

    while (i < arr.size) {
        // Bytes 0 to 127 are copied as single characters. Other bytes are classified by their high
        // bits as lead bytes.
        if (arr[i] <= 127 && arr[i] >= 0) {
            returned += arr[i].toInt().toChar()
            i++
        } else if ((((arr[i]).toUByte().toInt()) shr 4) == 14)//3 bytes
        {
            var tempc = ((arr[i].toInt() and 0x3f) shl 12).toChar()
            tempc = (tempc.code + ((arr[i + 1].toInt() and 0x3f) shl 6)).toChar()
            tempc = (tempc.code + (arr[i + 2].toInt() and 0x3f)).toChar()
            returned += tempc
            i += 3
        } else if ((((arr[i]).toUByte().toInt()) shr 3) == 30)//4 bytes
        {
            var tempc = (arr[i].toInt() and 0x07) shl 18
            tempc += (arr[i + 1].toInt() and 0x3f) shl 12
            tempc += (arr[i + 2].toInt() and 0x3f) shl 6
            tempc += arr[i + 3].toInt() and 0x3f
            // Above U+FFFF, so it takes a surrogate pair
            returned += (((tempc - 0x10000) shr 10) + 0xD800).toChar()
            returned += (((tempc - 0x10000) and 0x3ff) + 0xDC00).toChar()
            i += 4
        } else {//2 bytes >128 < 2047
            var tempc = ((arr[i].toInt() and 0x1f) shl 6).toChar()
            tempc = (tempc.code + (arr[i + 1].toInt() and 0x3f)).toChar()
            returned += tempc
            i += 2
        }
    }
    return returned
}
