package com.alteno.magnesium;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holder class to store a set of data that represent (as well as metadata to
 * describe) a radiation measurement. This serves as a wrapper over more
 * discrete items such as BackgroundReading, AnnualUnit, and ExperimentalX.
 */
public final class Result implements Submittable {
	/**
	 * These keys are shared by generate and both decoders. Renaming one breaks reading of JSON
	 * that was written earlier.
	 */
	private static final class JSON_ID {
		private static final String LIB_VERSION = "libVersion";
		private static final String READING = "reading";
		private static final String RESULT_PRESENTED = "resultPresented";
		private static final String CALIBRATION_FACTOR = "calibrationFactor";
		private static final String CALIBRATION_ERROR = "calibrationError";
		private static final String CALIBRATION_DATE = "calibrationDate";
		private static final String IS_LIMIT = "isLimit";
		private static final String RADIATION_UNIT = "radiationUnit";
		private static final String RADIATION_MODE = "radiationMode";
		private static final String RADIATION_MIN = "radiationMin";
		private static final String RADIATION_MAX = "radiationMax";
		private static final String TIMES_BACKGROUND_MIN = "timesBackgroundMin";
		private static final String TIMES_BACKGROUND_MAX = "timesBackgroundMax";
		private static final String ANNUAL_UNIT = "annualUnit";
		private static final String ANNUAL_MIN = "annualMin";
		private static final String ANNUAL_MAX = "annualMax";
		private static final String FPS = "fps";
		private static final String DETECT_MODE = "detectMode";
		private static final String SIMULATED = "simulated";
		private static final String RUNNING_TIME = "runningTime";
		private static final String EXPERIMENTAL = "experimental";
		private static final String CALIBRATED = "calibrated";
		private static final String REFERENCE = "reference";
		private static final String MEAN_LIMIT = "meanLimit";
		private static final String STD_DEV_LIMIT = "stddevLimit";
		
		/**
		 * Throwing here keeps the key holder from being instantiated, even through reflection.
		 */
		private JSON_ID() throws AssertionError {
			throw new AssertionError();
		}
	}
	
	/**
	 * Unset values use null, NaN or Integer.MIN_VALUE, matching the decoders' defaults and the
	 * null checks in generate.
	 */
	private final String mLibVersion;
	private final BackgroundReading mReading;
	private final ResultPresented mResultPresented;
	private final double mCalibrationFactor;
	private final double mCalibrationError;
	private final String mCalibrationDate;
	private final boolean mLimit;
	private final String mRadiationUnit;
	private final double mRadiationMode;
	private final double mRadiationMin;
	private final double mRadiationMax;
	private final double mTimesBackgroundMin;
	private final double mTimesBackgroundMax;	
	private final AnnualUnit mAnnualUnit;
	private final double mAnnualMin;
	private final double mAnnualMax;
	private final double mFps;
	private final String mDetectMode;
	private final boolean mSimulated;
	private final int mRunningTime;	
	private final ExperimentalX mExperimental;
	private final boolean mCalibrated;
	private final String mReference;
	private final double mMeanLimit;
	private final double mStdDevLimit;
	
	/**
	 * Decodes a Result from the given JSON String. Unlike the String
	 * constructor, the reading is decoded with BackgroundReading.FromJson7 and
	 * the reference is built from the background time (seconds since the
	 * epoch) instead of being read from the "reference" entry.
	 * @param jsonString the JSON-encoded string representation of a Result
	 * object
	 * @return the decoded Result; entries that could not be read keep their
	 * default values
	 */
	public static Result FromJson7(final String jsonString) {
		// These defaults are the "not set" markers that generate and the getters rely on. Objects
		// and strings use null, doubles use NaN, runningTime uses Integer.MIN_VALUE, and flags use
		// false.
		String libVersion = null;
		BackgroundReading reading = null;
		ResultPresented resultPresented = null;
		double calibrationFactor = Double.NaN;
		double calibrationError = Double.NaN;
		String calibrationDate = null;
		boolean limit = false;
		String radiationUnit = null;
		double radiationMode = Double.NaN;
		double radiationMin = Double.NaN;
		double radiationMax = Double.NaN;
		double timesBackgroundMin = Double.NaN;
		double timesBackgroundMax = Double.NaN;
		AnnualUnit annualUnit = null;
		double annualMin = Double.NaN;
		double annualMax = Double.NaN;
		double fps = Double.NaN;
		String detectMode = null;
		boolean simulated = false;
		// Because MIN_VALUE marks "not set", a genuine running time of that value cannot be told
		// apart from a missing one.
		int runningTime = Integer.MIN_VALUE;
		ExperimentalX experimental = null;
		boolean calibrated = false;
		String reference = null;
		double meanLimit = Double.NaN;
		double stdDevLimit = Double.NaN;
		
		// Entries are read in the order below, and the first exception that is not caught locally
		// skips every later entry. Those later entries keep their defaults, while the ones already
		// read keep their decoded values. Reordering these steps therefore changes what a partly
		// bad document yields.
		try {
			final JSONObject jsonObject = new JSONObject(jsonString);
			
			// isNull is true both when the key is absent and when it holds JSON null, so either
			// case gives the default.
			libVersion = (!jsonObject.isNull(JSON_ID.LIB_VERSION)
					? jsonObject.getString(JSON_ID.LIB_VERSION)
					: null);
			
			// The nested object is turned back into a string because BackgroundReading.FromJson7
			// takes JSON text. The String constructor uses new BackgroundReading instead.
			reading = (!jsonObject.isNull(JSON_ID.READING)
					? BackgroundReading.FromJson7(jsonObject.getJSONObject(
							JSON_ID.READING).toString())
					: null);
			
			resultPresented = (!jsonObject.isNull(JSON_ID.RESULT_PRESENTED)
					? ResultPresented.fromString(
							jsonObject.getString(JSON_ID.RESULT_PRESENTED))
					: null);
			
			// This inner try lets an unreadable calibration factor fall back to NaN without
			// aborting the rest of the decode. The entries below that have no inner try, such as
			// radiationMode, have no such protection.
			try {
				calibrationFactor = (
						!jsonObject.isNull(JSON_ID.CALIBRATION_FACTOR)
						? jsonObject.getDouble(JSON_ID.CALIBRATION_FACTOR)
						: Double.NaN);
			} catch (final Exception ignored) {
				calibrationFactor = Double.NaN;
			}
			
			try {
				calibrationError = (
						!jsonObject.isNull(JSON_ID.CALIBRATION_ERROR)
						? jsonObject.getDouble(JSON_ID.CALIBRATION_ERROR)
						: Double.NaN);
			} catch (final Exception ignored) {
				calibrationError = Double.NaN;
			}
			
			calibrationDate = (
					!jsonObject.isNull(JSON_ID.CALIBRATION_DATE)
					? jsonObject.getString(JSON_ID.CALIBRATION_DATE)
					: null);
			
			limit = (!jsonObject.isNull(JSON_ID.IS_LIMIT)
					? jsonObject.getBoolean(JSON_ID.IS_LIMIT)
					: false);
			
			radiationUnit = (!jsonObject.isNull(JSON_ID.RADIATION_UNIT)
					? jsonObject.getString(JSON_ID.RADIATION_UNIT)
					: null);
			
			radiationMode = (!jsonObject.isNull(JSON_ID.RADIATION_MODE)
					? jsonObject.getDouble(JSON_ID.RADIATION_MODE)
					: Double.NaN);
			
			radiationMax = (!jsonObject.isNull(JSON_ID.RADIATION_MAX)
					? jsonObject.getDouble(JSON_ID.RADIATION_MAX)
					: Double.NaN);
			
			radiationMin = (!jsonObject.isNull(JSON_ID.RADIATION_MIN)
					? jsonObject.getDouble(JSON_ID.RADIATION_MIN)
					: Double.NaN);
			
			try {
				timesBackgroundMin = (
						!jsonObject.isNull(JSON_ID.TIMES_BACKGROUND_MIN)
						? jsonObject.getDouble(JSON_ID.TIMES_BACKGROUND_MIN)
						: Double.NaN);
			} catch (final Exception ignored) {
				timesBackgroundMin = Double.NaN;
			}
			
			try {
				annualMin = (
						!jsonObject.isNull(JSON_ID.ANNUAL_MIN)
						? jsonObject.getDouble(JSON_ID.ANNUAL_MIN)
						: Double.NaN);
			} catch (final Exception ignored) {
				annualMin = Double.NaN;
			}
			
			try {
				timesBackgroundMax = (
						!jsonObject.isNull(JSON_ID.TIMES_BACKGROUND_MAX)
						? jsonObject.getDouble(JSON_ID.TIMES_BACKGROUND_MAX)
						: Double.NaN);
			} catch (final Exception ignored) {
				timesBackgroundMax = Double.NaN;
			}
			
			annualUnit = (!jsonObject.isNull(JSON_ID.ANNUAL_UNIT)
					? AnnualUnit.fromString(
							jsonObject.getString(JSON_ID.ANNUAL_UNIT))
					: null);
			
			try {
				annualMax = (!jsonObject.isNull(JSON_ID.ANNUAL_MAX)
						? jsonObject.getDouble(JSON_ID.ANNUAL_MAX)
						: Double.NaN);
			} catch (final Exception ignored) {
				annualMax = Double.NaN;
			}
			
			fps = (!jsonObject.isNull(JSON_ID.FPS)
					? jsonObject.getDouble(JSON_ID.FPS)
					: Double.NaN);
			
			detectMode = (!jsonObject.isNull(JSON_ID.DETECT_MODE)
					? jsonObject.getString(JSON_ID.DETECT_MODE)
					: null);
			
			simulated = (!jsonObject.isNull(JSON_ID.SIMULATED)
					? jsonObject.getBoolean(JSON_ID.SIMULATED)
					: false);
			
			// runningTime keeps Integer.MIN_VALUE when the entry is absent or null. generate
			// writes that value back out as null.
			if (!jsonObject.isNull(JSON_ID.RUNNING_TIME)) {
				runningTime = jsonObject.getInt(JSON_ID.RUNNING_TIME);
			}
			
			// The nested object is re-serialized here because the ExperimentalX constructor takes
			// JSON text.
			experimental = (!jsonObject.isNull(JSON_ID.EXPERIMENTAL)
					? new ExperimentalX(
							jsonObject.getJSONObject(JSON_ID.EXPERIMENTAL).toString())
					: null);
			
			calibrated = (!jsonObject.isNull(JSON_ID.CALIBRATED)
					? jsonObject.getBoolean(JSON_ID.CALIBRATED)
					: false);
			
			meanLimit = (!jsonObject.isNull(JSON_ID.MEAN_LIMIT)
					? jsonObject.getDouble(JSON_ID.MEAN_LIMIT)
					: Double.NaN);
			
			stdDevLimit = (!jsonObject.isNull(JSON_ID.STD_DEV_LIMIT)
					? jsonObject.getDouble(JSON_ID.STD_DEV_LIMIT)
					: Double.NaN);
			
			// The reference is built from "background"."time" rather than read from the
			// "reference" entry. Any failure in this block is swallowed, so reference stays null
			// and the decoded values are still returned.
			if (!jsonObject.isNull("background")) {
				final JSONObject bgJSONObject = jsonObject.getJSONObject("background");
				if (!bgJSONObject.isNull("time")) {
					try {
						// The time is taken as whole seconds since the epoch held in a string, and
						// multiplied by 1000 to give the milliseconds DateTime expects. For
						// example, "1500" becomes 1,500,000 ms. A non-integer string makes
						// parseLong throw, and reference stays null.
						final DateTime bgDateTime = new DateTime(Long.parseLong(bgJSONObject.getString("time")) * 1000);
						// The result has second precision and a numeric zone offset, for example
						// 2014-03-05T10:20:30+0000. It is rendered in Joda's default time zone, so
						// the same input can produce different strings on hosts with different
						// zones.
						reference = bgDateTime.toString(DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ"));
					} catch (final Exception ignored) { }
				}
			}
			
		} catch (final Exception e) {
			// A null or malformed string, or a bad entry, only prints a trace here. The caller
			// still gets a Result, never an exception from decoding.
			e.printStackTrace();
		}
		
		// Arguments follow the constructor's parameter order, not the field order. For example,
		// calibrated is fourth, reference comes after runningTime, and experimental is last.
		return new Result(libVersion, reading, resultPresented, calibrated,
				calibrationFactor, calibrationError, calibrationDate, limit,
				radiationUnit, radiationMode, radiationMin, radiationMax,
				timesBackgroundMin, timesBackgroundMax, annualUnit, annualMin,
				annualMax, fps, detectMode, simulated, runningTime, reference,
				meanLimit, stdDevLimit, experimental);
	}
	
	/**
	 * Create a new Result object providing all data points that identify and
	 * detail a measurement.
	 * @param libVersion the version of the library used to make the measurement
	 * @param reading the BackgroundReading used to perform the calculations
	 * @param resultPresented the presentation type of the result
	 * @param calibrated true if the measurement was calibrated
	 * @param calibrationFactor the calibration factor
	 * @param calibrationError the error of the calibration factor
	 * @param calibrationDate the date of the calibration
	 * @param limit true if the measurement hit the limit
	 * @param radiationUnit the unit of measurement
	 * @param radiationMode the mode (or most common) value of the measurement
	 * @param radiationMin the minimum value of the measurement
	 * @param radiationMax the maximum value of the measurement
	 * @param timesBackgroundMin the minimum times-background value
	 * @param timesBackgroundMax the maximum times-background value
	 * @param annualUnit the unit of the yearly dosage
	 * @param annualMin the minimum yearly dosage
	 * @param annualMax the maximum yearly dosage
	 * @param fps the number of frames processed per second
	 * @param detectMode the detection mode
	 * @param simulated true if using simulated data rather than live measurement
	 * @param runningTime the amount of time used to obtain the measurement
	 * @param reference the reference string
	 * @param meanLimit the mean limit
	 * @param stdDevLimit the standard deviation limit
	 * @param experimental experimental data
	 */
	public Result(final String libVersion, final BackgroundReading reading,
			final ResultPresented resultPresented, final boolean calibrated,
			final double calibrationFactor, final double calibrationError,
			final String calibrationDate, final boolean limit,
			final String radiationUnit, final double radiationMode,
			final double radiationMin, final double radiationMax,
			final double timesBackgroundMin, final double timesBackgroundMax,
			final AnnualUnit annualUnit, final double annualMin,
			final double annualMax, final double fps, final String detectMode,
			final boolean simulated, final int runningTime,
			final String reference, final double meanLimit,
			final double stdDevLimit,
			final ExperimentalX experimental) throws IllegalArgumentException {
		// Values are stored as given with no checks. NaN, null and Integer.MIN_VALUE are accepted
		// and later treated as "not set".
		this.mLibVersion = libVersion;
		this.mReading = reading;
		this.mResultPresented = resultPresented;
		this.mCalibrationFactor = calibrationFactor;
		this.mCalibrationError = calibrationError;
		this.mCalibrationDate = calibrationDate;
		this.mLimit = limit;
		this.mRadiationUnit = radiationUnit;
		this.mRadiationMode = radiationMode;
		this.mRadiationMin = radiationMin;
		this.mRadiationMax = radiationMax;
		this.mTimesBackgroundMin = timesBackgroundMin;
		this.mTimesBackgroundMax = timesBackgroundMax;
		this.mAnnualUnit = annualUnit;
		this.mAnnualMin = annualMin;
		this.mAnnualMax = annualMax;
		this.mFps = fps;
		this.mDetectMode = detectMode;
		this.mSimulated = simulated;
		this.mRunningTime = runningTime;
		this.mExperimental = experimental;
		this.mCalibrated = calibrated;
		this.mReference = reference;
		this.mMeanLimit = meanLimit;
		this.mStdDevLimit = stdDevLimit;
	}
	
	/**
	 * Creates a new Result by decoding the given JSON String representation for
	 * the object's data points. Entries that could not be read keep their
	 * default values.
	 * @param jsonString the JSON-encoded string representation of a Result
	 * object
	 */
	public Result(final String jsonString) throws IllegalArgumentException {
		String libVersion = null;
		BackgroundReading reading = null;
		ResultPresented resultPresented = null;
		double calibrationFactor = Double.NaN;
		double calibrationError = Double.NaN;
		String calibrationDate = null;
		boolean limit = false;
		String radiationUnit = null;
		double radiationMode = Double.NaN;
		double radiationMin = Double.NaN;
		double radiationMax = Double.NaN;
		double timesBackgroundMin = Double.NaN;
		double timesBackgroundMax = Double.NaN;
		AnnualUnit annualUnit = null;
		double annualMin = Double.NaN;
		double annualMax = Double.NaN;
		double fps = Double.NaN;
		String detectMode = null;
		boolean simulated = false;
		int runningTime = Integer.MIN_VALUE;
		ExperimentalX experimental = null;
		boolean calibrated = false;
		String reference = null;
		double meanLimit = Double.NaN;
		double stdDevLimit = Double.NaN;
		
		try {
			// A null or malformed jsonString throws here, and the catch below then leaves every
			// field at its default.
			final JSONObject jsonObject = new JSONObject(jsonString);
			
			libVersion = (!jsonObject.isNull(JSON_ID.LIB_VERSION)
					? jsonObject.getString(JSON_ID.LIB_VERSION)
					: null);
			
			reading = (!jsonObject.isNull(JSON_ID.READING)
					? new BackgroundReading(jsonObject.getJSONObject(
							JSON_ID.READING).toString())
					: null);
			
			resultPresented = (!jsonObject.isNull(JSON_ID.RESULT_PRESENTED)
					? ResultPresented.fromString(
							jsonObject.getString(JSON_ID.RESULT_PRESENTED))
					: null);
			
			// As in FromJson7, only the calibration, times-background and annual min/max values
			// get their own try. A bad radiationMode, fps or limit entry still aborts the
			// remaining entries.
			try {
				calibrationFactor = (
						!jsonObject.isNull(JSON_ID.CALIBRATION_FACTOR)
						? jsonObject.getDouble(JSON_ID.CALIBRATION_FACTOR)
						: Double.NaN);
			} catch (final Exception ignored) {
				calibrationFactor = Double.NaN;
			}
			
			try {
				calibrationError = (
						!jsonObject.isNull(JSON_ID.CALIBRATION_ERROR)
						? jsonObject.getDouble(JSON_ID.CALIBRATION_ERROR)
						: Double.NaN);
			} catch (final Exception ignored) {
				calibrationError = Double.NaN;
			}
			
			calibrationDate = (
					!jsonObject.isNull(JSON_ID.CALIBRATION_DATE)
					? jsonObject.getString(JSON_ID.CALIBRATION_DATE)
					: null);
			
			limit = (!jsonObject.isNull(JSON_ID.IS_LIMIT)
					? jsonObject.getBoolean(JSON_ID.IS_LIMIT)
					: false);
			
			radiationUnit = (!jsonObject.isNull(JSON_ID.RADIATION_UNIT)
					? jsonObject.getString(JSON_ID.RADIATION_UNIT)
					: null);
			
			radiationMode = (!jsonObject.isNull(JSON_ID.RADIATION_MODE)
					? jsonObject.getDouble(JSON_ID.RADIATION_MODE)
					: Double.NaN);
			
			radiationMax = (!jsonObject.isNull(JSON_ID.RADIATION_MAX)
					? jsonObject.getDouble(JSON_ID.RADIATION_MAX)
					: Double.NaN);
			
			radiationMin = (!jsonObject.isNull(JSON_ID.RADIATION_MIN)
					? jsonObject.getDouble(JSON_ID.RADIATION_MIN)
					: Double.NaN);
			
			try {
				timesBackgroundMin = (
						!jsonObject.isNull(JSON_ID.TIMES_BACKGROUND_MIN)
						? jsonObject.getDouble(JSON_ID.TIMES_BACKGROUND_MIN)
						: Double.NaN);
			} catch (final Exception ignored) {
				timesBackgroundMin = Double.NaN;
			}
			
			try {
				annualMin = (
						!jsonObject.isNull(JSON_ID.ANNUAL_MIN)
						? jsonObject.getDouble(JSON_ID.ANNUAL_MIN)
						: Double.NaN);
			} catch (final Exception ignored) {
				annualMin = Double.NaN;
			}
			
			try {
				timesBackgroundMax = (
						!jsonObject.isNull(JSON_ID.TIMES_BACKGROUND_MAX)
						? jsonObject.getDouble(JSON_ID.TIMES_BACKGROUND_MAX)
						: Double.NaN);
			} catch (final Exception ignored) {
				timesBackgroundMax = Double.NaN;
			}
			
			annualUnit = (!jsonObject.isNull(JSON_ID.ANNUAL_UNIT)
					? AnnualUnit.fromString(
							jsonObject.getString(JSON_ID.ANNUAL_UNIT))
					: null);
			
			try {
				annualMax = (!jsonObject.isNull(JSON_ID.ANNUAL_MAX)
						? jsonObject.getDouble(JSON_ID.ANNUAL_MAX)
						: Double.NaN);
			} catch (final Exception ignored) {
				annualMax = Double.NaN;
			}
			
			fps = (!jsonObject.isNull(JSON_ID.FPS)
					? jsonObject.getDouble(JSON_ID.FPS)
					: Double.NaN);
			
			detectMode = (!jsonObject.isNull(JSON_ID.DETECT_MODE)
					? jsonObject.getString(JSON_ID.DETECT_MODE)
					: null);
			
			simulated = (!jsonObject.isNull(JSON_ID.SIMULATED)
					? jsonObject.getBoolean(JSON_ID.SIMULATED)
					: false);
			
			if (!jsonObject.isNull(JSON_ID.RUNNING_TIME)) {
				runningTime = jsonObject.getInt(JSON_ID.RUNNING_TIME);
			}
			
			experimental = (!jsonObject.isNull(JSON_ID.EXPERIMENTAL)
					? new ExperimentalX(
							jsonObject.getJSONObject(JSON_ID.EXPERIMENTAL).toString())
					: null);
			
			// Unlike FromJson7, the reference string is taken as stored, with no conversion.
			reference = (!jsonObject.isNull(JSON_ID.REFERENCE)
					? jsonObject.getString(JSON_ID.REFERENCE)
					: null);
			
			calibrated = (!jsonObject.isNull(JSON_ID.CALIBRATED)
					? jsonObject.getBoolean(JSON_ID.CALIBRATED)
					: false);
			
			meanLimit = (!jsonObject.isNull(JSON_ID.MEAN_LIMIT)
					? jsonObject.getDouble(JSON_ID.MEAN_LIMIT)
					: Double.NaN);
			
			stdDevLimit = (!jsonObject.isNull(JSON_ID.STD_DEV_LIMIT)
					? jsonObject.getDouble(JSON_ID.STD_DEV_LIMIT)
					: Double.NaN);
			
		} catch (final Exception e) {
			// Decoding failures are not rethrown despite the throws clause. The fields are still
			// assigned below from whatever was read before the failure.
			e.printStackTrace();
		}
		
		// Each final field is assigned exactly once, after the try, so that a partial decode still
		// leaves every field set.
		this.mLibVersion = libVersion;
		this.mReading = reading;
		this.mResultPresented = resultPresented;
		this.mCalibrationFactor = calibrationFactor;
		this.mCalibrationError = calibrationError;
		this.mCalibrationDate = calibrationDate;
		this.mLimit = limit;
		this.mRadiationUnit = radiationUnit;
		this.mRadiationMode = radiationMode;
		this.mRadiationMin = radiationMin;
		this.mRadiationMax = radiationMax;
		this.mTimesBackgroundMin = timesBackgroundMin;
		this.mTimesBackgroundMax = timesBackgroundMax;
		this.mAnnualUnit = annualUnit;
		this.mAnnualMin = annualMin;
		this.mAnnualMax = annualMax;
		this.mFps = fps;
		this.mDetectMode = detectMode;
		this.mSimulated = simulated;
		this.mRunningTime = runningTime;
		this.mExperimental = experimental;
		this.mCalibrated = calibrated;
		this.mReference = reference;
		this.mMeanLimit = meanLimit;
		this.mStdDevLimit = stdDevLimit;
	}
	
	/**
	 * Fetch the version of the library used in making the measurement.
	 */
	public String getLibVersion() {
		return this.mLibVersion;
	}
	
	/**
	 * Fetch the BackgroundReading recorded (helpful for viewing collected data
	 * as well as seeing the time the data was collected).
	 * @return the BackgroundReading taken
	 */
	public BackgroundReading getReading() {
		return this.mReading;
	}
	
	/**
	 * Retrieve the presentation type of data that was submitted along with the
	 * measurement.
	 */
	public ResultPresented getResultPresented() {
		return this.mResultPresented;
	}
	
	/**
	 * Obtain the calibration factor as submitted during the measurement.
	 */
	public double getCalibrationFactor() {
		return this.mCalibrationFactor;
	}
	
	/**
	 * Obtain the error of the calibration factor.
	 */
	public double getCalibrationError() {
		return this.mCalibrationError;
	}
	
	/**
	 * Fetch the date, in string representation, in which the calibration took
	 * place.
	 */
	public String getCalibrationDate() {
		return this.mCalibrationDate;
	}
	
	/**
	 * Obtain whether the "limit" function was hit.
	 * @return true if the calculations were "limited", false if none occurred
	 */
	public boolean isLimit() {
		return this.mLimit;
	}
	
	/**
	 * Retrieve the unit of measurement the API reports.
	 * @return the unit of measurement (not "formatted")
	 */
	public String getRadiationUnit() {
		return this.mRadiationUnit;
	}
	
	/**
	 * Retrieve the most common dose rate reading in the set recorded.
	 */
	public double getRadiationMode() {
		return this.mRadiationMode;
	}
	
	/**
	 * Retrieve the minimum dose rate reading in the set recorded.
	 */
	public double getRadiationMin() {
		return this.mRadiationMin;
	}
	
	/**
	 * Retrieve the maximum dose rate reading in the set recorded.
	 */
	public double getRadiationMax() {
		return this.mRadiationMax;
	}
	
	/**
	 * Fetch the minimum times-background value for the set recorded.
	 */
	public double getTimesBackgroundMin() {
		return this.mTimesBackgroundMin;
	}
	
	/**
	 * Fetch the maximum times-background value for the set recorded.
	 */
	public double getTimesBackgroundMax() {
		return this.mTimesBackgroundMax;
	}
	
	/**
	 * Obtain the unit of measure for annual dosage.
	 */
	public AnnualUnit getAnnualUnit() {
		return this.mAnnualUnit;
	}
	
	/**
	 * Obtain the minimum estimated yearly dosage for the amount of radiation
	 * recorded.
	 */
	public double getAnnualMin() {
		return this.mAnnualMin;
	}
	
	/**
	 * Fetch the maximum estimated yearly dosage for the amount of radiation
	 * recorded.
	 */
	public double getAnnualMax() {
		return this.mAnnualMax;
	}
	
	/**
	 * Obtain the frames per second processed.
	 * @return the frames per second processed (<code>NaN</code> if not set)
	 */
	public double getFPS() {
		return this.mFps;
	}
	
	/**
	 * Retrieve the detection mode of the measurement.
	 */
	public String getDetectMode() {
		return this.mDetectMode;
	}
	
	/**
	 * Obtain whether the measurement used simulated data rather than a live
	 * measurement.
	 * @return <code>true</code> if the data was simulated, <code>false</code>
	 * if not
	 */
	public boolean isSimulated() {
		return this.mSimulated;
	}
	
	/**
	 * Get the total time used to measure the background radiation in
	 * generating this Result object.
	 * @return the running time, or <code>Integer.MIN_VALUE</code> if not set
	 */
	public int getRunningTime() {
		return this.mRunningTime;
	}
	
	/**
	 * Returns a DoseRateSensor object built from the radiation data of this
	 * Result and the given sensor.
	 * @param sensor the sensor passed on to the DoseRateSensor
	 * @return a new object containing details of detected background
	 * radiation and the sensor
	 */
	public DoseRateSensor getDoseRateSensor(final String sensor) {
		// Min, max and mode are passed in that order, not the field order. The positions must
		// match the DoseRateSensor constructor.
		return new DoseRateSensor(
				this.mRadiationUnit,
				this.mRadiationMin,
				this.mRadiationMax,
				this.mRadiationMode,
				sensor,
				this.mResultPresented
				);
	}
	
	/**
	 * Obtain the experimental data as part of the Result.
	 */
	public ExperimentalX getExperimental() {
		return this.mExperimental;
	}
	
	/**
	 * Fetch whether the measurement was calibrated.
	 * @return true if calibrated
	 */
	public boolean isCalibrated() {
		return this.mCalibrated;
	}
	
	/**
	 * Fetch the reference of the Result.
	 */
	public String getReference() {
		return this.mReference;
	}
	
	/**
	 * Fetch the limit of mean (average) value that is acceptable in the 
	 * Result.
	 * @return limit of mean (average) value
	 */
	public double getMeanLimit() {
		return this.mMeanLimit;
	}
	
	/**
	 * Fetch the limit of standard deviation of value that is acceptable in the
	 * Result.
	 * @return limit of standard deviation of value
	 */
	public double getStdDevLimit() {
		return this.mStdDevLimit;
	}
	
	/**
	 * Every key is always written, and unset values appear as JSON null. This lets both decoders
	 * map them back to their defaults, so a generate-and-decode round trip keeps NaN, null and
	 * MIN_VALUE.
	 */
	@Override
	public String generate() throws IllegalStateException {
		try {
			final JSONObject result = new JSONObject();
			
			if (this.mLibVersion != null) {
				result.put(JSON_ID.LIB_VERSION, this.mLibVersion);
			} else {
				result.put(JSON_ID.LIB_VERSION, JSONObject.NULL);
			}
			
			if (this.mReading != null) {
				// The nested reading is parsed back into a JSONObject so it is embedded as an
				// object, not as a quoted string. The decoders depend on that when they call
				// getJSONObject.
				result.put(JSON_ID.READING,
						new JSONObject(this.mReading.generate()));
			} else {
				result.put(JSON_ID.READING, JSONObject.NULL);
			}
			
			if (this.mResultPresented != null) {
				result.put(JSON_ID.RESULT_PRESENTED,
						this.mResultPresented.toString());
			} else {
				result.put(JSON_ID.RESULT_PRESENTED, JSONObject.NULL);
			}
			
			// org.json rejects NaN and infinite doubles in put. Writing null for NaN avoids that,
			// but an infinite value still throws and surfaces as IllegalStateException.
			if (Double.isNaN(this.mCalibrationFactor)) {
				result.put(JSON_ID.CALIBRATION_FACTOR, JSONObject.NULL);
			} else {
				result.put(JSON_ID.CALIBRATION_FACTOR, this.mCalibrationFactor);
			}
			
			if (Double.isNaN(this.mCalibrationError)) {
				result.put(JSON_ID.CALIBRATION_ERROR, JSONObject.NULL);
			} else {
				result.put(JSON_ID.CALIBRATION_ERROR, this.mCalibrationError);
			}
			
			if (this.mCalibrationDate != null) {
				result.put(JSON_ID.CALIBRATION_DATE, this.mCalibrationDate);
			} else {
				result.put(JSON_ID.CALIBRATION_DATE, JSONObject.NULL);
			}
			
			// The flags are always written as true or false, never null.
			result.put(JSON_ID.IS_LIMIT, this.mLimit);
			
			if (this.mRadiationUnit != null) {
				result.put(JSON_ID.RADIATION_UNIT, this.mRadiationUnit);
			} else {
				result.put(JSON_ID.RADIATION_UNIT, JSONObject.NULL);
			}
			
			if (Double.isNaN(this.mRadiationMode)) {
				result.put(JSON_ID.RADIATION_MODE, JSONObject.NULL);
			} else {
				result.put(JSON_ID.RADIATION_MODE, this.mRadiationMode);
			}
			
			if (Double.isNaN(this.mRadiationMin)) {
				result.put(JSON_ID.RADIATION_MIN, JSONObject.NULL);
			} else {
				result.put(JSON_ID.RADIATION_MIN, this.mRadiationMin);
			}
			
			if (Double.isNaN(this.mRadiationMax)) {
				result.put(JSON_ID.RADIATION_MAX, JSONObject.NULL);
			} else {
				result.put(JSON_ID.RADIATION_MAX, this.mRadiationMax);
			}
			
			if (Double.isNaN(this.mTimesBackgroundMin)) {
				result.put(JSON_ID.TIMES_BACKGROUND_MIN, JSONObject.NULL);
			} else {
				result.put(JSON_ID.TIMES_BACKGROUND_MIN, this.mTimesBackgroundMin);
			}
			
			if (Double.isNaN(this.mTimesBackgroundMax)) {
				result.put(JSON_ID.TIMES_BACKGROUND_MAX, JSONObject.NULL);
			} else {
				result.put(JSON_ID.TIMES_BACKGROUND_MAX, this.mTimesBackgroundMax);
			}
			
			if (this.mAnnualUnit != null) {
				result.put(JSON_ID.ANNUAL_UNIT,
						this.mAnnualUnit.toString());
			} else {
				result.put(JSON_ID.ANNUAL_UNIT, JSONObject.NULL);
			}
			
			if (Double.isNaN(this.mAnnualMin)) {
				result.put(JSON_ID.ANNUAL_MIN, JSONObject.NULL);
			} else {
				result.put(JSON_ID.ANNUAL_MIN, this.mAnnualMin);
			}

			if (Double.isNaN(this.mAnnualMax)) {
				result.put(JSON_ID.ANNUAL_MAX, JSONObject.NULL);
			} else {
				result.put(JSON_ID.ANNUAL_MAX, this.mAnnualMax);
			}
			
			if (Double.isNaN(this.mFps)) {
				result.put(JSON_ID.FPS, JSONObject.NULL);
			} else {
				result.put(JSON_ID.FPS, this.mFps);
			}
			
			if (this.mDetectMode != null) {
				result.put(JSON_ID.DETECT_MODE, this.mDetectMode);
			} else {
				result.put(JSON_ID.DETECT_MODE, JSONObject.NULL);
			}
			
			result.put(JSON_ID.SIMULATED, this.mSimulated);
			
			// Integer.MIN_VALUE is the "not set" marker, so it is written as null rather than as a
			// number.
			if (Integer.MIN_VALUE != this.mRunningTime) {
				result.put(JSON_ID.RUNNING_TIME, this.mRunningTime);
			} else {
				result.put(JSON_ID.RUNNING_TIME, JSONObject.NULL);
			}
			
			if (this.mExperimental != null) {
				// This is embedded as an object for the same reason as the reading, because the
				// decoders read this entry with getJSONObject.
				result.put(JSON_ID.EXPERIMENTAL,
						new JSONObject(this.mExperimental.generate()));
			} else {
				result.put(JSON_ID.EXPERIMENTAL, JSONObject.NULL);
			}
			
			if (this.mReference != null) {
				result.put(JSON_ID.REFERENCE, this.mReference);
			} else {
				result.put(JSON_ID.REFERENCE, JSONObject.NULL);
			}
			
			result.put(JSON_ID.CALIBRATED, this.mCalibrated);
			
			if (Double.isNaN(this.mMeanLimit)) {
				result.put(JSON_ID.MEAN_LIMIT, JSONObject.NULL);
			} else {
				result.put(JSON_ID.MEAN_LIMIT, this.mMeanLimit);
			}
			
			if (Double.isNaN(this.mStdDevLimit)) {
				result.put(JSON_ID.STD_DEV_LIMIT, JSONObject.NULL);
			} else {
				result.put(JSON_ID.STD_DEV_LIMIT, this.mStdDevLimit);
			}
			
			return result.toString();
		} catch (final JSONException e) {
			// Wrapping the exception keeps callers from handling the checked JSONException. Only
			// its message text is kept.
			throw new IllegalStateException("" + e.toString());
		}
	}

	/**
	 * This must stay consistent with equals. Both leave out mMeanLimit and mStdDevLimit, so any
	 * field added to one must be added to the other.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		// Folding the high and low 32 bits of the raw double bits matches Double.hashCode. NaN
		// hashes consistently, while 0.0 and -0.0 hash differently.
		temp = Double.doubleToLongBits(this.mAnnualMax);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(this.mAnnualMin);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result
				+ ((this.mAnnualUnit == null) ? 0 : this.mAnnualUnit.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (this.mCalibrated ? 1231 : 1237);
		result = prime
				* result
				+ ((this.mCalibrationDate == null) ? 0 : this.mCalibrationDate
						.hashCode());
		temp = Double.doubleToLongBits(this.mCalibrationError);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(this.mCalibrationFactor);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result
				+ (int) (temp ^ (temp >>> 32));
		result = prime * result
				+ ((this.mDetectMode == null) ? 0 : this.mDetectMode.hashCode());
		result = prime * result
				+ ((this.mExperimental == null) ? 0 : this.mExperimental.hashCode());
		temp = Double.doubleToLongBits(this.mFps);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result
				+ ((this.mLibVersion == null) ? 0 : this.mLibVersion.hashCode());
		result = prime * result + (this.mLimit ? 1231 : 1237);
		temp = Double.doubleToLongBits(this.mRadiationMax);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(this.mRadiationMin);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(this.mRadiationMode);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result
				+ ((this.mRadiationUnit == null) ? 0 : this.mRadiationUnit.hashCode());
		result = prime * result
				+ ((this.mReading == null) ? 0 : this.mReading.hashCode());
		result = prime * result
				+ ((this.mReference == null) ? 0 : this.mReference.hashCode());
		result = prime * result
				+ ((this.mResultPresented == null) ? 0 : this.mResultPresented.hashCode());
		// The running time is added directly, so the Integer.MIN_VALUE marker contributes like any
		// other int.
		result = prime * result + this.mRunningTime;
		result = prime * result + (this.mSimulated ? 1231 : 1237);
		temp = Double.doubleToLongBits(this.mTimesBackgroundMax);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(this.mTimesBackgroundMin);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	/**
	 * Doubles are compared by their bits, so two NaN values count as equal, which lets unset
	 * fields match. However, 0.0 and -0.0 do not count as equal.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Comparing the exact class rather than using instanceof keeps equals symmetric. The class
		// is final anyway.
		if (this.getClass() != obj.getClass()) {
			return false;
		}
		final Result other = (Result) obj;
		if (Double.doubleToLongBits(this.mAnnualMax) != Double
				.doubleToLongBits(other.mAnnualMax)) {
			return false;
		}
		if (Double.doubleToLongBits(this.mAnnualMin) != Double
				.doubleToLongBits(other.mAnnualMin)) {
			return false;
		}
		// The annual unit is compared by reference, not with equals.
		if (this.mAnnualUnit != other.mAnnualUnit) {
			return false;
		}
		if (this.mCalibrated != other.mCalibrated) {
			return false;
		}
		if (this.mCalibrationDate == null) {
			if (other.mCalibrationDate != null) {
				return false;
			}
		} else if (!this.mCalibrationDate.equals(other.mCalibrationDate)) {
			return false;
		}
		if (Double.doubleToLongBits(this.mCalibrationError) != Double
				.doubleToLongBits(other.mCalibrationError)) {
			return false;
		}
		if (Double.doubleToLongBits(this.mCalibrationFactor) != Double
				.doubleToLongBits(other.mCalibrationFactor)) {
			return false;
		}
		if (this.mDetectMode == null) {
			if (other.mDetectMode != null) {
				return false;
			}
		} else if (!this.mDetectMode.equals(other.mDetectMode)) {
			return false;
		}
		if (this.mExperimental == null) {
			if (other.mExperimental != null) {
				return false;
			}
		} else if (!this.mExperimental.equals(other.mExperimental)) {
			return false;
		}
		if (Double.doubleToLongBits(this.mFps) != Double
				.doubleToLongBits(other.mFps)) {
			return false;
		}
		if (this.mLibVersion == null) {
			if (other.mLibVersion != null) {
				return false;
			}
		} else if (!this.mLibVersion.equals(other.mLibVersion)) {
			return false;
		}
		if (this.mLimit != other.mLimit) {
			return false;
		}
		if (Double.doubleToLongBits(this.mRadiationMax) != Double
				.doubleToLongBits(other.mRadiationMax)) {
			return false;
		}
		if (Double.doubleToLongBits(this.mRadiationMin) != Double
				.doubleToLongBits(other.mRadiationMin)) {
			return false;
		}
		if (Double.doubleToLongBits(this.mRadiationMode) != Double
				.doubleToLongBits(other.mRadiationMode)) {
			return false;
		}
		if (this.mRadiationUnit == null) {
			if (other.mRadiationUnit != null) {
				return false;
			}
		} else if (!this.mRadiationUnit.equals(other.mRadiationUnit)) {
			return false;
		}
		// Nested readings are compared with their own equals, so Result equality depends on
		// BackgroundReading's definition of equality.
		if (this.mReading == null) {
			if (other.mReading != null) {
				return false;
			}
		} else if (!this.mReading.equals(other.mReading)) {
			return false;
		}
		if (this.mReference == null) {
			if (other.mReference != null) {
				return false;
			}
		} else if (!this.mReference.equals(other.mReference)) {
			return false;
		}
		// The presentation type is also compared by reference, as the annual unit is.
		if (this.mResultPresented != other.mResultPresented) {
			return false;
		}
		if (this.mRunningTime != other.mRunningTime) {
			return false;
		}
		if (this.mSimulated != other.mSimulated) {
			return false;
		}
		if (Double.doubleToLongBits(this.mTimesBackgroundMax) != Double
				.doubleToLongBits(other.mTimesBackgroundMax)) {
			return false;
		}
		if (Double.doubleToLongBits(this.mTimesBackgroundMin) != Double
				.doubleToLongBits(other.mTimesBackgroundMin)) {
			return false;
		}
		// mMeanLimit and mStdDevLimit are not compared, so Results that differ only in those
		// limits are equal.
		return true;
	}
}
