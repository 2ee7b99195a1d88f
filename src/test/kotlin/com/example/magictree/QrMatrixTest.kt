/*
 * Checks that QrMatrix.build returns one square cell per module with no quiet zone. For each text
 * it draws the matrix as a bitmap with a white border and decodes it with ZXing's reader. The
 * reader must return the text at error correction level M.
 */
package com.example.magictree

import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ResultMetadataType
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class QrMatrixTest {
    @Test
    fun oneCellPerModuleWithNoQuietZoneReadingBackAsTheTextAtLevelM() {
        // The short texts give the smallest QR size, 21 modules, while the URL needs 25.
        for ((text, size) in listOf("abc" to 21, "привет" to 21, "https://magictree.example" to 25)) {
            val matrix = QrMatrix.build(text)
            assertEquals(size, matrix.size)
            assertTrue(matrix.all { it.size == size })
            // The finder patterns' dark corners are the outermost cells.
            assertTrue(matrix[0][0] && matrix[0][size - 1] && matrix[size - 1][0])

            // Drawn at 4 px a module inside a 4-module white border for ZXing's own reader.
            val n = (size + 8) * 4
            // Each pixel index is mapped to a module: for size 21, n is 116, and pixel 16 of a row
            // gives x = 16 / 4 − 4 = 0, the first module column; pixels in the border get negative
            // or oversized indices and stay white.
            val pixels = IntArray(n * n) { i ->
                val x = i % n / 4 - 4
                val y = i / n / 4 - 4
                // -1 is opaque white in ARGB.
                if (y in 0 until size && x in 0 until size && matrix[y][x]) 0xFF000000.toInt() else -1
            }
            val result = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(n, n, pixels))))
            assertEquals(text, result.text)
            assertEquals("M", result.resultMetadata[ResultMetadataType.ERROR_CORRECTION_LEVEL])
        }
    }
}
