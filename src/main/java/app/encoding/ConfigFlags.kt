/*
 * Implements many interfaces in one object. The integer kind, set at construction, picks the
 * branch taken in getFlagValue, apply and createFetcher, and the other methods act the same for
 * every kind. getFlagValue reads one typed flag for each kind, apply turns a JPEG frame into an
 * image only for kind 4, and createFetcher picks a loader pairing by kind. parseSettings turns a
 * settings JSON object into a Config and fills in defaults for absent keys. The companion rebuilds
 * a SavedStateHandle from bundles and builds a Verifier. kind is public and mutable, so changing
 * it after construction changes which branch later calls take.
 */
package app.encoding

import analytics.Parser

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.graphics.ImageFormat
import android.media.ImageReader
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.os.Parcelable
import android.text.InputFilter
import android.text.Spannable
import android.text.method.TransformationMethod
import android.util.Log

import androidx.camera.core.ImageProcessingUtil
import androidx.lifecycle.SavedStateHandle

import buffer.ByteBufferUtil

import com.google.android.gms.internal.measurement.B3_2
import com.google.android.gms.internal.measurement.C3_2
import com.google.android.gms.internal.measurement.E3_2
import com.google.android.gms.internal.measurement.F4_2
import com.google.android.gms.internal.measurement.H4_2
import com.google.android.gms.internal.measurement.I4_2
import com.google.android.gms.internal.measurement.J3_2
import com.google.android.gms.internal.measurement.J4_2
import com.google.android.gms.internal.measurement.K4_2
import com.google.android.gms.internal.measurement.L3_2
import com.google.android.gms.internal.measurement.M3_2
import com.google.android.gms.internal.measurement.M4_2
import com.google.android.gms.internal.measurement.N3_2
import com.google.android.gms.internal.measurement.O3_2
import com.google.android.gms.internal.measurement.P3_2
import com.google.android.gms.internal.measurement.Q3_2
import com.google.android.gms.internal.measurement.R3_2
import com.google.android.gms.internal.measurement.R4_2
import com.google.android.gms.internal.measurement.S3_2
import com.google.android.gms.internal.measurement.T3_2
import com.google.android.gms.internal.measurement.T4_2
import com.google.android.gms.internal.measurement.U3_2
import com.google.android.gms.internal.measurement.U4_2
import com.google.android.gms.internal.measurement.W3_2
import com.google.android.gms.internal.measurement.b5_2
import com.google.android.gms.internal.measurement.c5_2
import com.google.android.gms.internal.measurement.e5_2
import com.google.android.gms.internal.measurement.t4_2
import com.google.android.gms.internal.measurement.v4_2
import com.google.android.gms.internal.measurement.w4_2

import encoder.Encoder
import encoder.Options

import features.FeatureFlags

import function.FlagSource

import image.ImageProxyWrapper

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.util.Objects

import limits.SessionLimits

import loader.Loader
import loader.LoaderBuilder
import loader.Registry
import loader.TypedLoader
import loader.UrlModel

import measurement.Fetcher
import measurement.Flags

import media.Settings

import module.Lookup
import module.Resolver
import module.Result

import org.json.JSONException
import org.json.JSONObject

import packet.Frame

import pool.Handler

import reader.ReaderWrapper

import settings.Config
import settings.SettingsParser

import spec.Logger
import spec.VerificationDefaults
import spec.Verifier

import time.Clock

// One class serving many roles; `kind` selects which behaviour the shared methods have.
open class ConfigFlags(@JvmField var kind: Int)
		: FlagSource<Any>,
	Encoder<Any>,
	Registry,
	Settings,
	Handler,
	Resolver,
	Fetcher,
	Parser,
	SettingsParser {

	/**
	 * The no-argument form uses kind 27, which no branch below lists, so getFlagValue takes its
	 * else branch, apply passes frames through and createFetcher builds the UrlModel loader.
	 */
	constructor() : this(27)

	// Kinds without a variant of their own fall back to 1; the second argument is ignored.
	constructor(kind: Int, extra: Int) : this(
		when (kind) {
			// Example: (12, 0) keeps kind 12, while (5, 0) or (19, 0) becomes kind 1.
			2 -> 2
			9 -> 9
			10 -> 10
			11 -> 11
			12 -> 12
			13 -> 13
			14 -> 14
			15 -> 15
			16 -> 16
			17 -> 17
			18 -> 18
			else -> 1
		},
	)

	/**
	 * Each branch fetches a holder's value, casts it through a chain, then reads one flag and
	 * casts it to the type that kind returns. A stored value of another type makes the cast throw
	 * ClassCastException. Kinds 8, 16 and 17 may return null, and kinds 9, 10 and 11 return a
	 * Long.
	 */
	override fun getFlagValue(): Any? {
		return when (kind) {
			1 -> {
				val flags = Flags.all
				R4_2.Y.get() as U4_2 as T4_2
				T4_2.c.a() as Boolean
			}
			2 -> {
				val flags = Flags.all
				R4_2.Y.get() as U4_2 as T4_2
				T4_2.a.a() as Boolean
			}
			3 -> {
				val flags = Flags.all
				U3_2.Y.get() as T3_2 as W3_2
				W3_2.a.a() as Boolean
			}
			4 -> {
				val flags = Flags.all
				t4_2.Y.get() as w4_2 as v4_2
				v4_2.b.a() as Boolean
			}
			5 -> {
				val flags = Flags.all
				P3_2.Y.get() as S3_2 as R3_2
				R3_2.b.a() as Boolean
			}
			6 -> {
				val flags = Flags.all
				O3_2.Y.get() as N3_2 as Q3_2
				Q3_2.a.a() as Boolean
			}
			7 -> {
				// The Long is narrowed with toInt, which keeps only the low 32 bits. The same
				// narrowing applies in kinds 12, 14 and 15, so a value above Int.MAX_VALUE wraps
				// to a different number.
				val flags = Flags.all
				C3_2.Y.get() as B3_2 as E3_2
				(E3_2.W.a() as Long).toInt()
			}
			8 -> {
				val flags = Flags.all
				C3_2.Y.get() as B3_2 as E3_2
				E3_2.l.a() as String?
			}
			9 -> {
				val flags = Flags.all
				C3_2.Y.get() as B3_2 as E3_2
				E3_2.h.a() as Long
			}
			10 -> {
				val flags = Flags.all
				C3_2.Y.get() as B3_2 as E3_2
				E3_2.D.a() as Long
			}
			11 -> {
				val flags = Flags.all
				C3_2.Y.get() as B3_2 as E3_2
				E3_2.V.a() as Long
			}
			12 -> {
				val flags = Flags.all
				C3_2.Y.get() as B3_2 as E3_2
				(E3_2.r.a() as Long).toInt()
			}
			13 -> {
				val flags = Flags.all
				J3_2.Y.get() as M3_2 as L3_2
				L3_2.a.a() as Boolean
			}
			14 -> {
				val flags = Flags.all
				C3_2.Y.get() as B3_2 as E3_2
				(E3_2.q.a() as Long).toInt()
			}
			15 -> {
				val flags = Flags.all
				C3_2.Y.get() as B3_2 as E3_2
				(E3_2.n.a() as Long).toInt()
			}
			16 -> {
				val flags = Flags.all
				C3_2.Y.get() as B3_2 as E3_2
				E3_2.g.a() as String?
			}
			17 -> {
				val flags = Flags.all
				C3_2.Y.get() as B3_2 as E3_2
				E3_2.H.a() as String?
			}
			18 -> {
				val flags = Flags.all
				C3_2.Y.get() as B3_2 as E3_2
				E3_2.c.a() as Boolean
			}
			19 -> {
				val flags = Flags.all
				K4_2.Y.get() as J4_2 as M4_2
				M4_2.a.a() as Boolean
			}
			20 -> {
				val flags = Flags.all
				J3_2.Y.get() as M3_2 as L3_2
				L3_2.d.a() as Boolean
			}
			21 -> {
				val flags = Flags.all
				c5_2.Y.get() as b5_2 as e5_2
				e5_2.b.a() as Boolean
			}
			22 -> {
				val flags = Flags.all
				c5_2.Y.get() as b5_2 as e5_2
				e5_2.a.a() as Boolean
			}
			23 -> {
				val flags = Flags.all
				F4_2.Y.get() as I4_2 as H4_2
				H4_2.b.a() as Boolean
			}
			else -> {
				// This branch is reached by any kind outside 1 to 23, including the default 27 and
				// negative values.
				val flags = Flags.all
				R4_2.Y.get() as U4_2 as T4_2
				T4_2.i.a() as Boolean
			}
		}
	}

	/**
	 * Only kind 4 changes its input. Every other kind returns the argument as it is, even null.
	 */
	override fun apply(frame: Any?): Any? {
		when (kind) {
			4 -> {
				// A non-Frame argument makes this cast throw ClassCastException, and the frame's
				// data must be a ByteArray.
				val jpegFrame = frame as Frame

				// The reader is sized to the frame, takes JPEG format and holds at most two
				// images. It is wrapped so its image can be passed with the frame's bytes to the
				// utility call below.
				val reader = ReaderWrapper(
					ImageReader.newInstance(jpegFrame.size.width, jpegFrame.size.height, ImageFormat.JPEG, 2),
				)
				val image = ImageProxyWrapper(reader)

				val i = ImageProcessingUtil.b(image, jpegFrame.data as ByteArray)
				// The image is closed before the result is checked, so it is released even when
				// the call returned null. requireNonNull then throws NullPointerException for a
				// null result.
				image.close()

				return Objects.requireNonNull(i)
			}
			else -> return frame
		}
	}

	/**
	 * Every setting is read with an opt call, so a missing key falls back to its default, such as
	 * 3600 seconds for cache_duration. features is the exception: getJSONObject throws
	 * JSONException when it is absent.
	 */
	@Throws(JSONException::class)
	override fun parseSettings(clock: Clock, json: JSONObject): Config {
		var expiresAtMillis = 0L

		val settingsVersion = json.optInt("settings_version", 0)
		val cacheDuration = json.optInt("cache_duration", 3600)
		val onDemandUploadRatePerMinute = json.optDouble("on_demand_upload_rate_per_minute", 10.0)
		val onDemandBackoffBase = json.optDouble("on_demand_backoff_base", 1.2)
		val onDemandBackoffStepDurationInSeconds = json.optInt("on_demand_backoff_step_duration_seconds", 60)
		val eventLimits: SessionLimits

		// When session is absent, an empty object is queried, so the limit is the default 8. In
		// both branches the cached-session count is fixed at 4.
		if (json.has("session")) {
			val session = json.getJSONObject("session")
			val maxCustomExceptionEvents = session.optInt("max_custom_exception_events", 8)
			val maxCompleteSessionsCached = 4
			eventLimits = SessionLimits(maxCustomExceptionEvents, maxCompleteSessionsCached)
		} else {
			val maxCustomExceptionEvents = JSONObject().optInt("max_custom_exception_events", 8)
			val maxCompleteSessionsCached = 4
			eventLimits = SessionLimits(maxCustomExceptionEvents, maxCompleteSessionsCached)
		}

		val featuresJsonObject = json.getJSONObject("features")
		val collectReports = featuresJsonObject.optBoolean("collect_reports", true)
		val useCollectAnrs = featuresJsonObject.optBoolean("collect_anrs", false)
		val collectBuildIds = featuresJsonObject.optBoolean("collect_build_ids", false)

		val features = FeatureFlags(collectReports, useCollectAnrs, collectBuildIds)

		// Without expires_at, the expiry is the current time plus the cache duration in
		// milliseconds. With the default 3600 seconds, that is 3,600,000 ms ahead of the current
		// time.
		if (!json.has("expires_at")) {
			val cacheDurationInMillis = cacheDuration.toLong() * 1000L
			expiresAtMillis = cacheDurationInMillis + System.currentTimeMillis()
		} else {
			// An existing expires_at is used as is. optLong gives 0 when the value can't be read
			// as a number.
			expiresAtMillis = json.optLong("expires_at")
		}

		return Config(
			expiresAtMillis,
			eventLimits,
			features,
			onDemandUploadRatePerMinute,
			onDemandBackoffBase,
			onDemandBackoffStepDurationInSeconds,
		)
	}

	/**
	 * Returns the same array reference, so the filters are neither copied nor changed.
	 */
	fun passThroughFilters(filters: Array<InputFilter>?): Array<InputFilter>? {
		return filters
	}

	override fun noOp(o: Any?) {}

	/**
	 * The argument must be a ParcelFileDescriptor, since the cast throws for any other type. The
	 * retriever reads from its descriptor.
	 */
	override fun setDataSource(retriever: MediaMetadataRetriever, o: Any?) {
		retriever.setDataSource(
			(o as ParcelFileDescriptor).fileDescriptor
		)
	}

	/**
	 * type records whether the lookup gave a nonzero value. For example, a result of 0 gives type
	 * 0 and a result of 42 gives type 1.
	 */
	override fun resolveIdentifier(
		context: Context,
		name: String,
		c: Lookup,
	): Result {
		val numberResult = Result().apply {
			value = c.resolve(context, name, false)
			type = if (value != 0) 1 else 0
		}

		return numberResult
	}

	/**
	 * Returns true only when writeTo finishes. An IOException is caught, logged at debug level
	 * when the tag allows it, and reported as false. Other exceptions still propagate, such as a
	 * ClassCastException from a non-ByteBuffer argument.
	 */
	override fun writeBufferToFile(o: Any?, file: File, j: Options): Boolean {
		var success = false
		try {
			ByteBufferUtil.writeTo(o as ByteBuffer?, file)
			success = true
		} catch (e: IOException) {
			if (Log.isLoggable("ByteBufferEncoder", Log.DEBUG))
				Log.d("ByteBufferEncoder", "Failed to write data", e)
		}
		return success
	}

	/**
	 * The bundle is ignored. The only effect is a debug log line, written when that tag is
	 * loggable.
	 */
	override fun logSkipped(bundle: Bundle?) {
		val msg = "Skipping logging Crashlytics event to Firebase, no Firebase Analytics"
		if (Log.isLoggable("FirebaseCrashlytics", Log.DEBUG)) {
			Log.d("FirebaseCrashlytics", msg, null)
		}
	}

	/**
	 * Returns false for every kind. The two setters below store nothing, so calling them does not
	 * change this result.
	 */
	fun isEnabled() = false

	fun shouldReplaceSpannable(spannable: Spannable?): Boolean {
		return false
	}

	fun setCollectEnabled(z1: Boolean) {}

	fun setAutoEnabled(z1: Boolean) {}

	fun passThroughTransformation(method: TransformationMethod?): TransformationMethod? {
		return method
	}

	/**
	 * Kind 22 builds a loader from Uri to AssetFileDescriptor tagged 0. Every other kind builds
	 * one from UrlModel to InputStream tagged 1.
	 */
	override fun createFetcher(builder: LoaderBuilder): Loader {
		when (kind) {
			22 -> return TypedLoader(builder.buildLoader(Uri::class.java, AssetFileDescriptor::class.java), 0)
			else -> return TypedLoader(builder.buildLoader(UrlModel::class.java, InputStream::class.java), 1)
		}
	}

	companion object {
		/**
		 * The saved bundle takes precedence. With neither bundle the handle is empty, and with
		 * only the defaults bundle, each of its keys is copied into a new map.
		 */
		@JvmStatic
		fun restoreState(pbs: Bundle?, psvh: Bundle?): SavedStateHandle {
			if (pbs == null)
				return if (psvh == null) SavedStateHandle() else SavedStateHandle(HashMap<String, Any?>().apply {
					for (k in psvh.keySet())
						put(k, psvh.get(k))
				})

			// The class loader is set before reading, so Parcelable values whose classes that
			// loader knows can be unmarshalled.
			val classLoader = SavedStateHandle::class.java.classLoader!!

			pbs.setClassLoader(classLoader)

			val keys: ArrayList<*>? = pbs.getParcelableArrayList<Parcelable>("keys")
			val values: ArrayList<*>? = pbs.getParcelableArrayList<Parcelable>("values")

			// keys and values are parallel lists. A missing list or a size mismatch, such as 3
			// keys and 2 values, throws instead of pairing only part of them.
			if (keys == null || values == null || keys.size != values.size)
				throw IllegalStateException("Invalid bundle passed as restored state")

			// A LinkedHashMap keeps the saved key order, and a repeated key keeps its last value.
			// A key that is not a String makes the cast throw ClassCastException.
			val states = LinkedHashMap<String, Any?>()

			for (i in 0 until keys.size) {
				states[keys[i] as String] = values[i]
			}

			return SavedStateHandle(states)
		}

		/**
		 * The verifier gets the given value, the mode passed in and the default logger.
		 */
		@JvmStatic
		fun createVerifier(value: Any, verificationMode: Int): Verifier {
			val defaultMode = VerificationDefaults.mode
			val logger = Logger.DEFAULT
			return Verifier(value, verificationMode, logger)
		}
	}
}
