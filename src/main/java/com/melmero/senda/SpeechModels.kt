/*
 * Builds one sherpa-onnx streaming transducer recogniser from bundled assets on first use and
 * reuses it. recognize runs a whole clip through a fresh stream; VoiceCommand takes the same
 * recogniser and feeds its own streams.
 */
package com.melmero.senda

import android.content.Context

import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OnlineModelConfig
import com.k2fsa.sherpa.onnx.OnlineRecognizer
import com.k2fsa.sherpa.onnx.OnlineRecognizerConfig
import com.k2fsa.sherpa.onnx.OnlineTransducerModelConfig

/** The shared streaming recogniser for voice commands, dictation and voice files. */
object SpeechModels {
    private const val PREFIX = "senda-asr"
    /**
     * Set under the lock on the first successful build. A failed build leaves it null, so the next
     * call tries again.
     */
    private var recognizer: OnlineRecognizer? = null

    @Synchronized
    fun recognizer(context: Context): OnlineRecognizer = recognizer ?: OnlineRecognizer(
        context.applicationContext.assets,
        OnlineRecognizerConfig(
            featConfig = FeatureConfig(sampleRate = 16000, featureDim = 80),
            modelConfig = OnlineModelConfig(
                transducer = OnlineTransducerModelConfig(
                    encoder = "$PREFIX/encoder.int8.onnx",
                    decoder = "$PREFIX/decoder.int8.onnx",
                    joiner = "$PREFIX/joiner.int8.onnx"
                ),
                tokens = "$PREFIX/tokens.txt",
                numThreads = 1,
                provider = "cpu",
                modelType = "zipformer2"
            ),
            enableEndpoint = true
        )
    ).also { recognizer = it }

    /**
     * LinkageError is caught too, so a missing native library reads as not ready instead of
     * crashing.
     */
    fun ready(context: Context): Boolean = try {
        recognizer(context); true
    } catch (_: Exception) {
        false
    } catch (_: LinkageError) {
        false
    }

    fun recognize(context: Context, samples: FloatArray): String {
        val model = recognizer(context)
        val stream = model.createStream()
        try {
            // The 8,000 zeros added next are half a second at 16 kHz.
            stream.acceptWaveform(samples, 16000)
            // Trailing silence lets the last words be decoded.
            stream.acceptWaveform(FloatArray(8000), 16000)
            // Marks the end of input so decoding can flush; the loop decodes until no frames are
            // left.
            stream.inputFinished()
            while (model.isReady(stream)) model.decode(stream)
            return model.getResult(stream).text.trim()
        } finally {
            // Each call releases its stream, even on failure; the shared recogniser is kept.
            stream.release()
        }
    }
}
