/*
 * Stores and checks a per-user personal wake setup: a wake phrase plus at least three speaker
 * vectors, kept as JSON in shared preferences under a key tied to the active user. Until
 * setActiveUser sets a non-empty id, load returns null and save throws. containsKeyword runs a
 * fresh keyword spotter over 16 kHz enrollment audio. embedding turns trimmed audio into a speaker
 * vector, and similarity compares two such vectors by cosine. revision grows on each user switch,
 * save and clear, so a cached value can be compared against it to spot changes.
 */
package com.melmero.senda

import android.content.Context
import android.util.Log

import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.KeywordSpotter
import com.k2fsa.sherpa.onnx.KeywordSpotterConfig
import com.k2fsa.sherpa.onnx.OnlineModelConfig
import com.k2fsa.sherpa.onnx.OnlineStream
import com.k2fsa.sherpa.onnx.OnlineTransducerModelConfig
import com.k2fsa.sherpa.onnx.SpeakerEmbeddingExtractor
import com.k2fsa.sherpa.onnx.SpeakerEmbeddingExtractorConfig

import kotlin.math.sqrt

import org.json.JSONArray
import org.json.JSONObject

object PersonalWake {
    private const val PREFS = "personal_wake"
    private const val KEY = "config_v1"
    private const val MODEL = "senda-kws/speaker-campplus.onnx"
    /**
     * An empty id means no user. storageKey then gives a shared key, and load and save refuse to
     * run.
     */
    @Volatile private var activeUser = ""

    @Volatile
    var revision = 0L
        private set

    /**
     * Returns false and leaves revision alone when the id is unchanged, so only a real switch
     * counts as a change.
     */
    fun setActiveUser(id: String): Boolean {
        if (activeUser == id) return false
        activeUser = id
        revision++
        return true
    }

    private fun storageKey(): String = "$KEY:$activeUser"

    /**
     * Returns null when no user is set, nothing is stored, fewer than three vectors exist, any
     * vector is empty, or parsing throws, for example when "phrase" is missing. The keywords are
     * rebuilt from the phrase through keywords(), not read back from the stored JSON.
     */
    fun load(context: Context): PersonalWakeConfig? {
        if (activeUser.isEmpty()) return null
        val raw = context.getSharedPreferences(PREFS, 0).getString(storageKey(), null) ?: return null
        return try {
            val json = JSONObject(raw)
            val array = json.getJSONArray("embeddings")
            val embeddings = (0 until array.length()).map { index ->
                val vector = array.getJSONArray(index)
                FloatArray(vector.length()) { vector.getDouble(it).toFloat() }
            }
            if (embeddings.size < 3 || embeddings.any { it.isEmpty() }) return null
            val phrase = WakePhrase.normalize(json.getString("phrase"))
            PersonalWakeConfig(phrase, keywords(context, phrase), embeddings)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * commit writes synchronously and returns false on failure, which the check turns into an
     * IllegalStateException. A missing user throws the same way, and bad samples throw
     * IllegalArgumentException. The phrase is stored as given; load normalizes it.
     */
    fun save(context: Context, phrase: String, keywords: String, samples: List<FloatArray>) {
        check(activeUser.isNotEmpty()) { "请先登录" }
        require(samples.size >= 3 && samples.all { it.isNotEmpty() }) { "请先录入三次声音" }
        val embeddings = JSONArray()
        samples.forEach { embeddings.put(JSONArray().also { row -> it.forEach(row::put) }) }
        val json = JSONObject().put("phrase", phrase).put("keywords", keywords)
            .put("embeddings", embeddings)
        check(context.getSharedPreferences(PREFS, 0).edit()
            .putString(storageKey(), json.toString()).commit()) { "保存失败" }
        revision++
    }

    fun clear(context: Context) {
        check(context.getSharedPreferences(PREFS, 0).edit()
            .remove(storageKey()).commit()) { "删除失败" }
        revision++
    }

    /**
     * The vocabulary is the first space-separated field of each line in the chosen tokens.txt.
     * English phrases also need piece scores, read as tab-separated "piece<TAB>score" lines.
     */
    fun keywords(context: Context, phrase: String): String {
        val normalized = WakePhrase.normalize(phrase)
        val english = WakePhrase.isEnglish(normalized)
        val prefix = if (english) "senda-kws-en" else "senda-kws"
        val vocabulary = context.assets.open("$prefix/tokens.txt").bufferedReader().useLines { lines ->
            lines.map { it.substringBefore(' ') }.toSet()
        }
        return if (english) {
            val scores = context.assets.open("$prefix/piece-scores.txt").bufferedReader().useLines { lines ->
                lines.associate { it.substringBefore('\t') to it.substringAfter('\t').toFloat() }
            }
            EnglishWakeEncoder.encode(normalized, scores, vocabulary)
        } else {
            WakeKeywordEncoder.encode(normalized, vocabulary)
        }
    }

    fun extractor(context: Context): SpeakerEmbeddingExtractor = SpeakerEmbeddingExtractor(
        context.assets,
        SpeakerEmbeddingExtractorConfig(model = MODEL, numThreads = 1, provider = "cpu")
    )

    /**
     * The asset folder is chosen from the phrase the same way keywords() chooses it, so the model
     * and tokens match the encoded keyword. The tuning is loaded fresh on each call unless one is
     * passed in.
     */
    fun spotter(
        context: Context,
        phrase: String = "你好声达",
        tuning: WakeTuning = WakeTuning.load(context)
    ): KeywordSpotter {
        val prefix = if (WakePhrase.isEnglish(phrase)) "senda-kws-en" else "senda-kws"
        return KeywordSpotter(
            context.assets,
            KeywordSpotterConfig(
                featConfig = FeatureConfig(sampleRate = 16000, featureDim = 80),
                modelConfig = OnlineModelConfig(
                    transducer = OnlineTransducerModelConfig(
                        encoder = "$prefix/encoder-epoch-12-avg-2-chunk-16-left-64.int8.onnx",
                        decoder = "$prefix/decoder-epoch-12-avg-2-chunk-16-left-64.int8.onnx",
                        joiner = "$prefix/joiner-epoch-12-avg-2-chunk-16-left-64.int8.onnx"
                    ),
                    tokens = "$prefix/tokens.txt",
                    numThreads = 1,
                    provider = "cpu",
                    modelType = "zipformer2"
                ),
                maxActivePaths = tuning.activePaths,
                keywordsFile = "$prefix/keywords.txt",
                keywordsScore = tuning.score,
                keywordsThreshold = tuning.threshold,
                numTrailingBlanks = tuning.trailingBlanks
            )
        )
    }

    /**
     * Builds and frees a whole spotter on each call. It returns true on the first decoded result
     * whose keyword equals the phrase's label. The finally block frees the stream only if
     * createStream succeeded.
     */
    fun containsKeyword(
        context: Context,
        keyword: String,
        phrase: String,
        samples: FloatArray
    ): Boolean {
        val spotter = spotter(context, phrase)
        var stream: OnlineStream? = null
        return try {
            stream = spotter.createStream(keyword)
            stream.acceptWaveform(samples, 16000)
            // Half a second of silence lets the spotter flush trailing frames.
            stream.acceptWaveform(FloatArray(8000), 16000)
            while (spotter.isReady(stream)) {
                spotter.decode(stream)
                if (spotter.getResult(stream).keyword == WakePhrase.label(phrase)) {
                    Log.d("SendaWake", "enrollment keyword accepted")
                    return true
                }
            }
            Log.d("SendaWake", "enrollment keyword not detected")
            false
        } finally {
            stream?.release()
            spotter.release()
        }
    }

    /**
     * inputFinished lets the extractor treat the clip as complete. A clip too short to be ready,
     * or an empty vector, throws IllegalStateException.
     */
    fun embedding(extractor: SpeakerEmbeddingExtractor, samples: FloatArray): FloatArray {
        val stream = extractor.createStream()
        return try {
            stream.acceptWaveform(trimSilence(samples), 16000)
            stream.inputFinished()
            check(extractor.isReady(stream)) { "录音太短，请重试" }
            extractor.compute(stream).also {
                check(it.isNotEmpty()) { "声音特征提取失败" }
            }
        } finally {
            stream.release()
        }
    }

    // Cuts leading and trailing quiet 20 ms frames, keeping 100 ms of margin and at least one second.
    private fun trimSilence(samples: FloatArray): FloatArray {
        val frame = 320
        val rms = samples.asList().chunked(frame).map { chunk ->
            sqrt(chunk.sumOf { it.toDouble() * it } / chunk.size)
        }
        // Empty input has no frames, so it is returned unchanged.
        val high = rms.maxOrNull() ?: return samples
        // Example: a peak frame RMS of 0.2 gives max(0.006, 0.024) = 0.024. If even the peak is
        // under 0.006, no frame qualifies and the input is returned untrimmed.
        val threshold = maxOf(0.006, high * 0.12)
        val first = rms.indexOfFirst { it >= threshold }
        val last = rms.indexOfLast { it >= threshold }
        if (first < 0 || last < first) return samples
        val start = maxOf(0, first * frame - 1600)
        // Example: with loud frames 10 to 20, start = 3200 - 1600 = 1600 and end = 21 * 320 + 1600
        // = 8320. That is 6720 samples.
        val end = minOf(samples.size, (last + 1) * frame + 1600)
        var trimmed = samples.copyOfRange(start, end)
        if (trimmed.size < 16000) {
            // copyOf pads with trailing zeros, so the 6720-sample clip grows to 16000.
            trimmed = trimmed.copyOf(16000)
        }
        return trimmed
    }

    /**
     * Cosine similarity in [-1, 1]. It returns -1 for mismatched lengths, empty input, or an
     * all-zero vector. Example: [1,0] and [1,1] give 1/sqrt(2), about 0.707.
     */
    fun similarity(a: FloatArray, b: FloatArray): Double {
        if (a.size != b.size || a.isEmpty()) return -1.0
        var dot = 0.0
        var aa = 0.0
        var bb = 0.0
        for (i in a.indices) {
            dot += a[i] * b[i]
            aa += a[i] * a[i]
            bb += b[i] * b[i]
        }
        return if (aa > 0 && bb > 0) dot / sqrt(aa * bb) else -1.0
    }
}
