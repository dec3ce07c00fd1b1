// Stand-in for sherpa-onnx (its neural engines and model files are not served, and its Android native
// libraries can't load on the JVM). Only the members Senda calls, with plain behaviour computed from
// the audio: 20 ms frames count as voiced when their RMS reaches LEVEL. The keyword spotter reports
// its first keyword line's label after a voiced stretch of at least 0.3 s and 0.2 s of silence; the
// speaker extractor gives normalised band energies; the recogniser gives the voiced length as text.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import java.util.Locale
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

private const val FRAME = 320
private const val LEVEL = 0.02

data class FeatureConfig(val sampleRate: Int = 16000, val featureDim: Int = 80)

data class OnlineTransducerModelConfig(val encoder: String = "", val decoder: String = "", val joiner: String = "")

data class OnlineModelConfig(
    val transducer: OnlineTransducerModelConfig = OnlineTransducerModelConfig(),
    val tokens: String = "",
    val numThreads: Int = 1,
    val provider: String = "cpu",
    val modelType: String = "",
)

data class KeywordSpotterConfig(
    val featConfig: FeatureConfig = FeatureConfig(),
    val modelConfig: OnlineModelConfig = OnlineModelConfig(),
    val maxActivePaths: Int = 4,
    val keywordsFile: String = "",
    val keywordsScore: Float = 1.5f,
    val keywordsThreshold: Float = 0.25f,
    val numTrailingBlanks: Int = 2,
)

data class KeywordSpotterResult(val keyword: String)

data class SpeakerEmbeddingExtractorConfig(val model: String = "", val numThreads: Int = 1, val provider: String = "cpu")

data class OnlineRecognizerConfig(
    val featConfig: FeatureConfig = FeatureConfig(),
    val modelConfig: OnlineModelConfig = OnlineModelConfig(),
    val enableEndpoint: Boolean = true,
)

data class OnlineRecognizerResult(val text: String)

class OnlineStream {
    internal var samples = FloatArray(16_000)
    internal var size = 0
    internal var used = 0
    internal var finished = false
    internal var label = ""
    internal var keyword = ""
    internal var voiced = 0
    internal var silent = 0

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        require(sampleRate == 16000) { "only 16 kHz audio" }
        // Frames already decoded are dropped, so a long-running stream does not grow.
        if (used >= 16_000) { this.samples.copyInto(this.samples, 0, used, size); size -= used; used = 0 }
        if (size + samples.size > this.samples.size) this.samples = this.samples.copyOf(maxOf(this.samples.size * 2, size + samples.size))
        samples.copyInto(this.samples, size)
        size += samples.size
    }

    fun inputFinished() { finished = true }

    fun release() {}

    internal fun ready() = size - used >= FRAME

    /** Whether the next 20 ms frame is voiced; the frame is consumed. */
    internal fun nextVoiced(): Boolean {
        var sum = 0.0
        for (i in used until used + FRAME) sum += samples[i] * samples[i]
        used += FRAME
        return sqrt(sum / FRAME) >= LEVEL
    }
}

class KeywordSpotter(assetManager: AssetManager, val config: KeywordSpotterConfig) {
    private val keywords = assetManager.open(config.keywordsFile).bufferedReader().use { it.readText() }

    fun createStream(keywords: String = ""): OnlineStream = OnlineStream().apply {
        label = keywords.ifBlank { this@KeywordSpotter.keywords }.lineSequence()
            .firstOrNull { it.contains(" @") }?.substringAfterLast(" @")?.trim().orEmpty()
    }

    fun isReady(stream: OnlineStream) = stream.ready()

    fun decode(stream: OnlineStream) {
        if (stream.nextVoiced()) {
            stream.voiced++; stream.silent = 0
        } else if (stream.voiced < 15) {
            stream.voiced = 0
        } else if (++stream.silent >= 10) {
            stream.keyword = stream.label
            stream.voiced = 0; stream.silent = 0
        }
    }

    fun getResult(stream: OnlineStream) = KeywordSpotterResult(stream.keyword)

    fun reset(stream: OnlineStream) {
        stream.keyword = ""; stream.voiced = 0; stream.silent = 0
    }

    fun release() {}
}

class SpeakerEmbeddingExtractor(assetManager: AssetManager, val config: SpeakerEmbeddingExtractorConfig) {
    fun createStream() = OnlineStream()

    fun isReady(stream: OnlineStream) = stream.finished && stream.size >= 1600

    /** Energy in 32 bands of 125 Hz up to 4 kHz over 512-sample frames, scaled to unit length. */
    fun compute(stream: OnlineStream): FloatArray {
        val bands = DoubleArray(32)
        var start = 0
        while (start + 512 <= stream.size) {
            for (bin in 0 until 128) {
                var re = 0.0
                var im = 0.0
                for (n in 0 until 512) {
                    val angle = 2 * PI * bin * n / 512
                    re += stream.samples[start + n] * cos(angle)
                    im -= stream.samples[start + n] * sin(angle)
                }
                bands[bin / 4] += re * re + im * im
            }
            start += 512
        }
        val total = bands.sum()
        return if (total == 0.0) FloatArray(0) else FloatArray(bands.size) { sqrt(bands[it] / total).toFloat() }
    }

    fun release() {}
}

class OnlineRecognizer(assetManager: AssetManager, val config: OnlineRecognizerConfig) {
    fun createStream(): OnlineStream = OnlineStream()

    fun isReady(stream: OnlineStream) = stream.ready()

    fun decode(stream: OnlineStream) {
        if (stream.nextVoiced()) {
            stream.voiced++; stream.silent = 0
        } else if (stream.voiced > 0) {
            stream.silent++
        }
    }

    /** Speech of at least 0.1 s followed by 1 s of silence. */
    fun isEndpoint(stream: OnlineStream) = config.enableEndpoint && stream.voiced >= 5 && stream.silent >= 50

    fun getResult(stream: OnlineStream) = OnlineRecognizerResult(
        if (stream.voiced < 5) "" else String.format(Locale.ROOT, "语音 %.1f 秒", stream.voiced * 0.02)
    )

    fun reset(stream: OnlineStream) {
        stream.voiced = 0; stream.silent = 0
    }

    fun release() {}
}
