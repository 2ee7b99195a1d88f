package com.example.magictree

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/** Обёртка над ZXing — строит boolean[n][n] с уровнем коррекции M. */
object QrMatrix {
    fun build(text: String): Array<BooleanArray> {
        // Margin 0 removes the quiet zone, so no empty border cells turn into blocks. UTF-8 keeps
        // text outside Latin-1, such as Cyrillic, from turning into question marks.
        val hints = mapOf(
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.MARGIN to 0,
            EncodeHintType.CHARACTER_SET to "UTF-8",
        )
        // QRCodeWriter never returns less than the size asked for, so 0 gives exactly one cell per module.
        val bits = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints)
        val n = bits.width
        // BitMatrix is indexed [x, y], so the result is row-major: result[row][col] is true for a
        // dark module.
        return Array(n) { y -> BooleanArray(n) { x -> bits[x, y] } }
    }
}
