package com.solvavo.api.filters

import android.graphics.Bitmap
import android.graphics.Color
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking

object BitmapFilter {

    /**
     * Clamps each pixel's RGB channels between a lower and an upper bound; alpha is kept.
     *
     * @param original      Source bitmap (used for pixels, dimensions + config)
     * @param rgb           float[3] lower bound per RGB channel (0.0–1.0)
     * @param targetRgb     float[3] upper bound per RGB channel (0.0–1.0)
     */
    @JvmStatic
    fun adjust(original: Bitmap, rgb: FloatArray, targetRgb: FloatArray): Bitmap {
        val width  = original.width
        val height = original.height
        val pixels = IntArray(width * height)
        original.getPixels(pixels, 0, width, 0, 0, width, height)

        // --- Calculate chunk size based on CPU cores ---
        val numCores = Runtime.getRuntime().availableProcessors()
        // Example: height 1003 on 8 cores gives 125 rows per chunk, so 9 tasks with the last
        // covering 3 rows; height 3 gives 0, raised to 1.
        val chunkSize = (height / numCores).coerceAtLeast(1)

        val deferredTasks = ArrayList<Deferred<Unit>>()

        // Blocks the calling thread until every chunk is done; tasks share one pixel array but
        // each writes only its own rows.
        runBlocking {
            for (chunkStart in 0 until height step chunkSize) {
                val chunkEnd = minOf(chunkStart + chunkSize, height)

                deferredTasks.add(async(Dispatchers.Default) {
                    for (y in chunkStart until chunkEnd) {
                        for (x in 0 until width) {
                            val index = y * width + x
                            val pixel = pixels[index]

                            val r = clamp(Color.red(pixel),   toChannel(rgb[0]), toChannel(targetRgb[0]))
                            val g = clamp(Color.green(pixel), toChannel(rgb[1]), toChannel(targetRgb[1]))
                            val b = clamp(Color.blue(pixel),  toChannel(rgb[2]), toChannel(targetRgb[2]))
                            val a = Color.alpha(pixel)

                            pixels[index] = Color.argb(a, r, g, b)
                        }
                    }
                })
            }
            deferredTasks.awaitAll()
        }

        // A source with no reported config falls back to ARGB_8888.
        val result = Bitmap.createBitmap(width, height, original.config ?: Bitmap.Config.ARGB_8888)
        result.setPixels(pixels, 0, width, 0, 0, width, height)
        return result
    }

    /**
     * If low exceeds high, the result is always low, because maxOf is applied last.
     */
    private fun clamp(value: Int, low: Int, high: Int): Int =
        maxOf(low, minOf(high, value))

    // Converts 0.0–1.0 float to 0–255 channel value
    private fun toChannel(value: Float): Int = Math.round(value * 255f)
}
