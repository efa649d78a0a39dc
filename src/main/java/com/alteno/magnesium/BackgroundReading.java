package com.alteno.magnesium;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An immutable object that contains all data associated with a single frame of
 * background reading data.
 */
public final class BackgroundReading implements Submittable {

	/**
	 * Key names shared by both parsers and by generate(). Renaming one changes the JSON format in
	 * both directions.
	 */
	private static final class JSON_ID {
		private static final String AREA = "area";
		private static final String CLASSIFIED = "classified";
		private static final String EXAMINED = "examined";
		private static final String GAIN_R = "gainR";
		private static final String GOOD = "good";
		private static final String G_CROSS_R = "gcrossR";
		private static final String HISTOGRAM_G = "histogramG";
		private static final String HISTOGRAM_S = "histogramS";
		private static final String MEAN_R = "meanR";
		private static final String MEDIAN_R = "medianR";
		private static final String MOMENTS = "moments";
		private static final String NUMBER = "number";
		private static final String PIXEL_LOCATIONS = "pixelLocations";
		private static final String SCALE = "scale";
		private static final String SD_CROSS_R = "sdcrossR";
		private static final String SEEN = "seen";
		private static final String SPAN = "span";
		private static final String STD_DEV_R = "stdDevR";
		private static final String TIME = "time";

		/**
		 * The throw stops instantiation even through reflection. The class only holds constants.
		 */
		private JSON_ID() throws AssertionError {
			throw new AssertionError();
		}
	}

	/**
	 * Parses and turns a JSON String into a {@code BackgroundReading} object.
	 * Only the fields from time through stdDevR are read; the scale is set to
	 * 1000.
	 * 
	 * @param json
	 *            The String to parse.
	 * @return A {@code BackgroundReading} instance. Values that are missing,
	 *         or that come at or after the first value that cannot be parsed,
	 *         are left empty.
	 */
	public static BackgroundReading FromJson7(final String json) {
		// Same absent defaults as the String constructor. The classified and cross statistics are
		// not read here.
		String time = null;
		double area = Double.NaN;
		ImageStats examined = null;
		int number = Integer.MIN_VALUE;
		int seen = Integer.MIN_VALUE;
		int good = Integer.MIN_VALUE;
		int span = Integer.MIN_VALUE;
		ImageStats medianR = null;
		ImageStats meanR = null;
		ImageStats gainR = null;
		ImageStats stdDevR = null;

		// The same stop-at-first-failure rule as the String constructor applies. A failure leaves
		// every field after it empty, and nothing is thrown.
		try {
			final JSONObject jsonObj = new JSONObject(json);

			/* time */
			if (!jsonObj.isNull(JSON_ID.TIME)) {
				time = jsonObj.getString(JSON_ID.TIME);
			}

			/* area */
			if (!jsonObj.isNull(JSON_ID.AREA)) {
				area = jsonObj.getDouble(JSON_ID.AREA);
			}

			/* examined */
			if (!jsonObj.isNull(JSON_ID.EXAMINED)) {
				examined = new ImageStats(jsonObj.getJSONObject(JSON_ID.EXAMINED)
						.toString());
			}

			/* number */
			if (!jsonObj.isNull(JSON_ID.NUMBER)) {
				number = jsonObj.getInt(JSON_ID.NUMBER);
			}

			/* seen */
			if (!jsonObj.isNull(JSON_ID.SEEN)) {
				seen = jsonObj.getInt(JSON_ID.SEEN);
			}

			/* good */
			if (!jsonObj.isNull(JSON_ID.GOOD)) {
				good = jsonObj.getInt(JSON_ID.GOOD);
			}

			/* span */
			if (!jsonObj.isNull(JSON_ID.SPAN)) {
				span = jsonObj.getInt(JSON_ID.SPAN);
			}

			/* medianR */
			if (!jsonObj.isNull(JSON_ID.MEDIAN_R)) {
				medianR = new ImageStats(jsonObj.getJSONObject(
						JSON_ID.MEDIAN_R).toString());
			}

			/* meanR */
			if (!jsonObj.isNull(JSON_ID.MEAN_R)) {
				meanR = new ImageStats(jsonObj.getJSONObject(
						JSON_ID.MEAN_R).toString());
			}

			/* gainR */
			if (!jsonObj.isNull(JSON_ID.GAIN_R)) {
				gainR = new ImageStats(jsonObj.getJSONObject(
						JSON_ID.GAIN_R).toString());
			}

			/* stdDevR */
			if (!jsonObj.isNull(JSON_ID.STD_DEV_R)) {
				stdDevR = new ImageStats(jsonObj.getJSONObject(
						JSON_ID.STD_DEV_R).toString());
			}
		} catch (final Exception e) {
			// keep the values parsed so far
		}

		// The scale here is always 1000, never the absent value, so generate() writes it as a
		// number. The fields not read here are passed as null and written as JSON null.
		return new BackgroundReading(time, area, examined,
				null /* classified */, number, seen, good, span,
				medianR, meanR, gainR, stdDevR,
				null, // sdcrossR
				null, // gcrossR
				1000, // scale
				null, // histogramG
				null, // histogramS
				null, // moments
				null // pixelLocations
				);
	}

	private final double mArea;
	private final ImageStats mClassified;
	private final ImageStats mExamined;
	private final ImageStats mGainR;
	private final ImageStats mGcrossR;
	private final int mGood;
	private final Histogram mHistogramG;
	private final Histogram mHistogramS;
	private final ImageStats mMeanR;
	private final ImageStats mMedianR;
	private final Moments mMoments;
	private final int mNumber;
	private final PointList mPixelLocations;
	private final int mScale;
	private final ImageStats mSdcrossR;
	private final int mSeen;
	private final int mSpan;
	private final ImageStats mStdDevR;
	private final String mTime;

	/**
	 * Constructor.
	 * 
	 * @param time
	 *            The reading time.
	 * @param area
	 *            The area of interest.
	 * @param examined
	 *            The initial set of image statistics.
	 * @param classified
	 *            The final image statistics once the analysis is complete.
	 * @param number
	 *            The bgr frame number.
	 * @param seen
	 *            The number of pixels examined.
	 * @param good
	 *            The number of good pixels.
	 * @param span
	 *            The span of bad pixel streaks.
	 * @param medianR
	 *            The image median image statistics.
	 * @param meanR
	 *            The image mean statistics.
	 * @param gainR
	 *            The image gain statistics.
	 * @param stdDevR
	 *            The image standard deviation statistics.
	 * @param sdCrossR
	 *            The statistics of the standard deviation images.
	 * @param gCrossR
	 *            The statistics of the gain images.
	 * @param scale
	 *            The bins of the pixels.
	 * @param histogramG
	 *            The gain histogram.
	 * @param histogramS
	 *            The standard deviation histogram.
	 * @param moments
	 *            The cumulative moments.
	 * @param pixelLocations
	 *            The list of bad pixel locations.
	 */
	public BackgroundReading(
			final String time,
			final double area,
			final ImageStats examined,
			final ImageStats classified,
			final int number,
			final int seen,
			final int good,
			final int span,
			final ImageStats medianR,
			final ImageStats meanR,
			final ImageStats gainR,
			final ImageStats stdDevR,
			final ImageStats sdCrossR,
			final ImageStats gCrossR,
			final int scale,
			final Histogram histogramG,
			final Histogram histogramS,
			final Moments moments,
			final PointList pixelLocations) {

		// References are stored as given. The immutability of the nested objects depends on their
		// own classes.
		this.mTime = time;
		this.mArea = area;
		this.mExamined = examined;
		this.mClassified = classified;
		this.mNumber = number;
		this.mSeen = seen;
		this.mGood = good;
		this.mSpan = span;
		this.mMedianR = medianR;
		this.mMeanR = meanR;
		this.mGainR = gainR;
		this.mStdDevR = stdDevR;
		// The parameters list sdCrossR before gCrossR while the fields are assigned the other way
		// round. Callers passing positional arguments must follow the parameter order.
		this.mGcrossR = gCrossR;
		this.mSdcrossR = sdCrossR;
		this.mScale = scale;
		this.mHistogramG = histogramG;
		this.mHistogramS = histogramS;
		this.mMoments = moments;
		this.mPixelLocations = pixelLocations;
	}

	/**
	 * Parses and turns a JSON String into a {@code BackgroundReading} object.
	 * Values that are missing, or that come at or after the first value that
	 * cannot be parsed, are left empty.
	 * 
	 * @param json
	 *            The String to parse.
	 */
	public BackgroundReading(final String json) throws IllegalArgumentException {
		// Values are gathered in locals first because the final fields must each be assigned
		// exactly once. Assigning them inside the try block would leave them unassigned, or
		// assigned twice, on the catch path. The defaults mark a value as absent: null for
		// objects, NaN for the area and Integer.MIN_VALUE for integers. generate() writes JSON
		// null for each of these.
		String time = null;
		double area = Double.NaN;
		ImageStats examined = null;
		ImageStats classified = null;
		int number = Integer.MIN_VALUE;
		int seen = Integer.MIN_VALUE;
		int good = Integer.MIN_VALUE;
		int span = Integer.MIN_VALUE;
		ImageStats medianR = null;
		ImageStats meanR = null;
		ImageStats gainR = null;
		ImageStats stdDevR = null;
		ImageStats sdCrossR = null;
		ImageStats gCrossR = null;
		int scale = Integer.MIN_VALUE;
		Histogram histogramG = null;
		Histogram histogramS = null;
		Moments moments = null;
		PointList pixelLocations = null;

		// Any exception ends parsing, including one from a null or malformed string, a key holding
		// the wrong type, or a nested parse. Fields already read keep their values, and every
		// later field stays at its absent default. Nothing is thrown to the caller. Moving a block
		// therefore changes which fields survive a bad input.
		try {
			final JSONObject jsonObj = new JSONObject(json);

			/* time */
			if (!jsonObj.isNull(JSON_ID.TIME)) {
				// isNull is true both for a missing key and for an explicit JSON null, so either
				// leaves the default in place.
				time = jsonObj.getString(JSON_ID.TIME);
			}

			/* area */
			if (!jsonObj.isNull(JSON_ID.AREA)) {
				area = jsonObj.getDouble(JSON_ID.AREA);
			}

			/* examined */
			if (!jsonObj.isNull(JSON_ID.EXAMINED)) {
				// getJSONObject throws if the value is not an object, for example a string or
				// number. That ends parsing here. The nested object is turned back into text
				// because ImageStats is built from a String.
				examined = new ImageStats(jsonObj.getJSONObject(JSON_ID.EXAMINED)
						.toString());
			}

			/* classified */
			if (!jsonObj.isNull(JSON_ID.CLASSIFIED)) {
				classified = new ImageStats(jsonObj.getJSONObject(JSON_ID.CLASSIFIED)
						.toString());
			}

			/* number */
			if (!jsonObj.isNull(JSON_ID.NUMBER)) {
				number = jsonObj.getInt(JSON_ID.NUMBER);
			}

			/* seen */
			if (!jsonObj.isNull(JSON_ID.SEEN)) {
				seen = jsonObj.getInt(JSON_ID.SEEN);
			}

			/* good */
			if (!jsonObj.isNull(JSON_ID.GOOD)) {
				good = jsonObj.getInt(JSON_ID.GOOD);
			}

			/* span */
			if (!jsonObj.isNull(JSON_ID.SPAN)) {
				span = jsonObj.getInt(JSON_ID.SPAN);
			}

			/* medianR */
			if (!jsonObj.isNull(JSON_ID.MEDIAN_R)) {
				medianR = new ImageStats(jsonObj.getJSONObject(
						JSON_ID.MEDIAN_R).toString());
			}

			/* meanR */
			if (!jsonObj.isNull(JSON_ID.MEAN_R)) {
				meanR = new ImageStats(jsonObj.getJSONObject(
						JSON_ID.MEAN_R).toString());
			}

			/* gainR */
			if (!jsonObj.isNull(JSON_ID.GAIN_R)) {
				gainR = new ImageStats(jsonObj.getJSONObject(
						JSON_ID.GAIN_R).toString());
			}

			/* stdDevR */
			if (!jsonObj.isNull(JSON_ID.STD_DEV_R)) {
				stdDevR = new ImageStats(jsonObj.getJSONObject(
						JSON_ID.STD_DEV_R).toString());
			}

			/* sdCrossR */
			if (!jsonObj.isNull(JSON_ID.SD_CROSS_R)) {
				sdCrossR = new ImageStats(jsonObj.getJSONObject(
						JSON_ID.SD_CROSS_R).toString());
			}

			/* gCrossR */
			if (!jsonObj.isNull(JSON_ID.G_CROSS_R)) {
				gCrossR = new ImageStats(jsonObj.getJSONObject(
						JSON_ID.G_CROSS_R).toString());
			}

			/* scale */
			if (!jsonObj.isNull(JSON_ID.SCALE)) {
				scale = jsonObj.getInt(JSON_ID.SCALE);
			}

			/* histogramG */
			if (!jsonObj.isNull(JSON_ID.HISTOGRAM_G)) {
				histogramG = new Histogram(jsonObj.getJSONObject(
						JSON_ID.HISTOGRAM_G).toString());
			}

			/* histogramS */
			if (!jsonObj.isNull(JSON_ID.HISTOGRAM_S)) {
				histogramS = new Histogram(jsonObj.getJSONObject(
						JSON_ID.HISTOGRAM_S).toString());
			}

			/* moments */
			if (!jsonObj.isNull(JSON_ID.MOMENTS)) {
				moments = new Moments(jsonObj.getJSONObject(JSON_ID.MOMENTS)
						.toString());
			}

			/* pixelLocations */
			if (!jsonObj.isNull(JSON_ID.PIXEL_LOCATIONS)) {
				pixelLocations = new PointList(jsonObj.getJSONArray(
						JSON_ID.PIXEL_LOCATIONS));
			}
		} catch (final Exception e) {
			// keep the values parsed so far
		}

		// Each field is assigned exactly once, whether or not parsing finished.
		this.mTime = time;
		this.mArea = area;
		this.mExamined = examined;
		this.mClassified = classified;
		this.mNumber = number;
		this.mSeen = seen;
		this.mGood = good;
		this.mSpan = span;
		this.mMedianR = medianR;
		this.mMeanR = meanR;
		this.mGainR = gainR;
		this.mStdDevR = stdDevR;
		this.mGcrossR = gCrossR;
		this.mSdcrossR = sdCrossR;
		this.mScale = scale;
		this.mHistogramG = histogramG;
		this.mHistogramS = histogramS;
		this.mMoments = moments;
		this.mPixelLocations = pixelLocations;
	}

	/**
	 * Obtains the reading time.
	 * 
	 * @return A String.
	 * @see #getTimeIso()
	 */
	public String getTime() {
		return this.mTime;
	}

	/**
	 * Obtains the reading time and converts it into an ISO 8601 compatible date-time.
	 * 
	 * @return An {@code ISO 8601} compatible date-time or {@code null} if the reading time
	 * cannot be converted.
	 * @see #getTime()
	 */
	public String getTimeIso() {
		if (mTime != null) {
			try {
				// The time is read as whole seconds since the epoch. A non-numeric or fractional
				// string throws here, and the method returns null.
				final long time = Long.parseLong(mTime);
				// Seconds to milliseconds, e.g. "86400" becomes 86400000 ms, which is
				// 1970-01-02T00:00:00+0000 when the default zone is UTC.
				final DateTime dt = new DateTime(time * 1000L);
				// DateTime(long) uses the JVM default time zone. Z prints its offset without a
				// colon, e.g. +0100, so the text varies with the host's zone.
				final DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");
				return dt.toString(fmt);
			} catch (final Exception e) {
			}
		}
		return null;
	}

	/**
	 * Obtains the area of interest.
	 * 
	 * @return A double.
	 */
	public double getArea() {
		return mArea;
	}

	/**
	 * Obtains the initial set of image statistics.
	 * 
	 * @return An {@code ImageStats} instance or {@code null} if the value does not exist.
	 * @see ImageStats
	 */
	public ImageStats getExamined() {
		return mExamined;
	}

	/**
	 * Obtains the final image statistics once the analysis is complete.
	 * 
	 * @return An {@code ImageStats} instance or {@code null} if the value does not exist.
	 * @see ImageStats
	 */
	public ImageStats getClassified() {
		return mClassified;
	}

	/**
	 * Obtains the bgr frame number.
	 * 
	 * @return An integer.
	 */
	public int getNumber() {
		return mNumber;
	}

	/**
	 * Obtains the number of pixels examined.
	 * 
	 * @return An integer.
	 * @see #getGood()
	 */
	public int getSeen() {
		return mSeen;
	}

	/**
	 * Obtains the number of good pixels.
	 * 
	 * @return An integer.
	 * @see #getSeen()
	 */
	public int getGood() {
		return mGood;
	}

	/**
	 * Obtains the span of bad pixel streaks.
	 * 
	 * @return An integer.
	 */
	public int getSpan() {
		return mSpan;
	}

	/**
	 * Obtains the image median statistics.
	 * 
	 * @return An {@code ImageStats} instance or {@code null} if the value does not exist.
	 * @see ImageStats
	 */
	public ImageStats getMedianR() {
		return mMedianR;
	}

	/**
	 * Obtains the image mean statistics.
	 * 
	 * @return An {@code ImageStats} instance or {@code null} if the value does not exist.
	 * @see ImageStats
	 */
	public ImageStats getMeanR() {
		return mMeanR;
	}

	/**
	 * Obtains the image gain statistics.
	 * 
	 * @return An {@code ImageStats} instance or {@code null} if the value does not exist.
	 * @see ImageStats
	 */
	public ImageStats getGainR() {
		return mGainR;
	}

	/**
	 * Obtains the image standard deviation statistics.
	 * 
	 * @return An {@code ImageStats} instance or {@code null} if the value does not exist.
	 * @see ImageStats
	 */
	public ImageStats getStdDevR() {
		return mStdDevR;
	}

	/**
	 * Obtains the statistics of the standard deviation images.
	 * 
	 * @return An {@code ImageStats} instance or {@code null} if the value does not exist.
	 * @see ImageStats
	 */
	public ImageStats getSdcrossR() {
		return mSdcrossR;
	}

	/**
	 * Obtains the statistics of the gain images.
	 * 
	 * @return An {@code ImageStats} instance or {@code null} if the value does not exist.
	 * @see ImageStats
	 */
	public ImageStats getGcrossR() {
		return mGcrossR;
	}

	/**
	 * Obtains the bins of the pixels.
	 * 
	 * @return An integer.
	 */
	public int getScale() {
		return mScale;
	}

	/**
	 * Obtains the gain histogram.
	 * 
	 * @return A {@code Histogram} instance or {@code null} if the value does not exist.
	 * @see Histogram
	 */
	public Histogram getHistogramG() {
		return mHistogramG;
	}

	/**
	 * Obtains the standard deviation histogram.
	 * 
	 * @return A {@code Histogram} instance or {@code null} if the value does not exist.
	 * @see Histogram
	 */
	public Histogram getHistogramS() {
		return mHistogramS;
	}

	/**
	 * Obtains the cumulative moments.
	 * 
	 * @return A {@code Moments} instance or {@code null} if the value does not exist.
	 * @see Moments
	 */
	public Moments getMoments() {
		return mMoments;
	}

	/**
	 * Obtains the list of bad pixel locations.
	 * 
	 * @return A {@code PointList} instance or {@code null} if the value does not exist.
	 * @see PointList
	 */
	public PointList getPixelLocations() {
		return mPixelLocations;
	}

	/**
	 * @see Submittable#generate()
	 */
	@Override
	public String generate() throws IllegalStateException {
		JSONObject jsonObj;
		try {
			jsonObj = new JSONObject();

			/* time */
			if (mTime != null) {
				jsonObj.put(JSON_ID.TIME, mTime);
			} else {
				jsonObj.put(JSON_ID.TIME, JSONObject.NULL);
			}

			/* area */
			if (!Double.isNaN(mArea)) {
				jsonObj.put(JSON_ID.AREA, mArea);
			} else {
				jsonObj.put(JSON_ID.AREA, JSONObject.NULL);
			}

			/* examined */
			if (mExamined != null) {
				// The nested text is parsed back into a JSONObject so it is embedded as an object,
				// not as a quoted string. This matches the getJSONObject calls when reading.
				jsonObj.put(JSON_ID.EXAMINED, new JSONObject(
						mExamined.generate()));
			} else {
				jsonObj.put(JSON_ID.EXAMINED, JSONObject.NULL);
			}

			/* classified */
			if (mClassified != null) {
				jsonObj.put(JSON_ID.CLASSIFIED, new JSONObject(
						mClassified.generate()));
			} else {
				jsonObj.put(JSON_ID.CLASSIFIED, JSONObject.NULL);
			}

			/* number */
			if (Integer.MIN_VALUE != mNumber) {
				jsonObj.put(JSON_ID.NUMBER, mNumber);
			} else {
				jsonObj.put(JSON_ID.NUMBER, JSONObject.NULL);
			}

			/* seen */
			if (Integer.MIN_VALUE != mSeen) {
				jsonObj.put(JSON_ID.SEEN, mSeen);
			} else {
				jsonObj.put(JSON_ID.SEEN, JSONObject.NULL);
			}

			/* good */
			if (Integer.MIN_VALUE != mGood) {
				jsonObj.put(JSON_ID.GOOD, mGood);
			} else {
				jsonObj.put(JSON_ID.GOOD, JSONObject.NULL);
			}

			/* span */
			if (Integer.MIN_VALUE != mSpan) {
				jsonObj.put(JSON_ID.SPAN, mSpan);
			} else {
				jsonObj.put(JSON_ID.SPAN, JSONObject.NULL);
			}

			/* medianR */
			if (mMedianR != null) {
				jsonObj.put(JSON_ID.MEDIAN_R, new JSONObject(
						mMedianR.generate()));
			} else {
				jsonObj.put(JSON_ID.MEDIAN_R, JSONObject.NULL);
			}

			/* meanR */
			if (mMeanR != null) {
				jsonObj.put(JSON_ID.MEAN_R, new JSONObject(
						mMeanR.generate()));
			} else {
				jsonObj.put(JSON_ID.MEAN_R, JSONObject.NULL);
			}

			/* gainR */
			if (mGainR != null) {
				jsonObj.put(JSON_ID.GAIN_R, new JSONObject(
						mGainR.generate()));
			} else {
				jsonObj.put(JSON_ID.GAIN_R, JSONObject.NULL);
			}

			/* stdDevR */
			if (mStdDevR != null) {
				jsonObj.put(JSON_ID.STD_DEV_R,
						new JSONObject(mStdDevR.generate()));
			} else {
				jsonObj.put(JSON_ID.STD_DEV_R, JSONObject.NULL);
			}

			/* gcrossR */
			if (mGcrossR != null) {
				jsonObj.put(JSON_ID.G_CROSS_R,
						new JSONObject(mGcrossR.generate()));
			} else {
				jsonObj.put(JSON_ID.G_CROSS_R, JSONObject.NULL);
			}

			/* sdcrossR */
			if (mSdcrossR != null) {
				jsonObj.put(JSON_ID.SD_CROSS_R,
						new JSONObject(mSdcrossR.generate()));
			} else {
				jsonObj.put(JSON_ID.SD_CROSS_R, JSONObject.NULL);
			}

			/* scale */
			if (Integer.MIN_VALUE != mScale) {
				jsonObj.put(JSON_ID.SCALE, mScale);
			} else {
				jsonObj.put(JSON_ID.SCALE, JSONObject.NULL);
			}

			/* histogramG */
			if (mHistogramG != null) {
				jsonObj.put(JSON_ID.HISTOGRAM_G, new JSONObject(
						mHistogramG.generate()));
			} else {
				jsonObj.put(JSON_ID.HISTOGRAM_G, JSONObject.NULL);
			}

			/* histogramS */
			if (mHistogramS != null) {
				jsonObj.put(JSON_ID.HISTOGRAM_S, new JSONObject(
						mHistogramS.generate()));
			} else {
				jsonObj.put(JSON_ID.HISTOGRAM_S, JSONObject.NULL);
			}

			/* moments */
			if (mMoments != null) {
				jsonObj.put(JSON_ID.MOMENTS,
						new JSONObject(mMoments.generate()));
			} else {
				jsonObj.put(JSON_ID.MOMENTS, JSONObject.NULL);
			}

			/* pixelLocations */
			if ((mPixelLocations != null) && (!mPixelLocations.isEmpty())) {
				jsonObj.put(JSON_ID.PIXEL_LOCATIONS,
						mPixelLocations.toJSONArray());
			} else {
				jsonObj.put(JSON_ID.PIXEL_LOCATIONS, JSONObject.NULL);
			}
		} catch (final JSONException e) {
			// A JSONException from put or from reparsing nested output is reported as
			// IllegalStateException. Its message carries the original text but not its stack
			// trace.
			throw new IllegalStateException(e.toString());
		}

		// Every key is always present, with JSON null for absent values. The String constructor
		// then skips those entries and leaves the same defaults.
		return jsonObj.toString();
	}

	/**
	 * @see Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Every field used by equals is hashed here, and a null object contributes 0. Adding a
		// field means adding it to both methods.
		final int prime = 31;
		int result = 1;
		long temp;
		// doubleToLongBits makes every NaN area hash alike, so absent areas agree with equals. The
		// high and low 32 bits are folded into the int.
		temp = Double.doubleToLongBits(mArea);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime
				* result
				+ ((mClassified == null) ? 0 : mClassified.hashCode());
		result = prime * result
				+ ((mExamined == null) ? 0 : mExamined.hashCode());
		result = prime * result + ((mGainR == null) ? 0 : mGainR.hashCode());
		result = prime * result
				+ ((mGcrossR == null) ? 0 : mGcrossR.hashCode());
		result = prime * result + mGood;
		result = prime * result
				+ ((mHistogramG == null) ? 0 : mHistogramG.hashCode());
		result = prime * result
				+ ((mHistogramS == null) ? 0 : mHistogramS.hashCode());
		result = prime * result + ((mMeanR == null) ? 0 : mMeanR.hashCode());
		result = prime * result
				+ ((mMedianR == null) ? 0 : mMedianR.hashCode());
		result = prime * result
				+ ((mMoments == null) ? 0 : mMoments.hashCode());
		result = prime * result + mNumber;
		result = prime
				* result
				+ ((mPixelLocations == null) ? 0 : mPixelLocations.hashCode());
		result = prime * result + mScale;
		result = prime * result
				+ ((mSdcrossR == null) ? 0 : mSdcrossR.hashCode());
		result = prime * result + mSeen;
		result = prime * result + mSpan;
		result = prime * result
				+ ((mStdDevR == null) ? 0 : mStdDevR.hashCode());
		result = prime * result + ((mTime == null) ? 0 : mTime.hashCode());
		return result;
	}

	/**
	 * @see Object#equals(Object)
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class comparison rather than instanceof; the class is final, so no subclass can
		// occur.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final BackgroundReading other = (BackgroundReading) obj;
		// Comparing bit patterns makes two NaN areas equal, where == would not. It also separates
		// 0.0 from -0.0, matching hashCode.
		if (Double.doubleToLongBits(mArea) != Double.doubleToLongBits(other.mArea)) {
			return false;
		}
		if (mClassified == null) {
			if (other.mClassified != null) {
				return false;
			}
		} else if (!mClassified.equals(other.mClassified)) {
			return false;
		}
		if (mExamined == null) {
			if (other.mExamined != null) {
				return false;
			}
		} else if (!mExamined.equals(other.mExamined)) {
			return false;
		}
		if (mGainR == null) {
			if (other.mGainR != null) {
				return false;
			}
		} else if (!mGainR.equals(other.mGainR)) {
			return false;
		}
		if (mGcrossR == null) {
			if (other.mGcrossR != null) {
				return false;
			}
		} else if (!mGcrossR.equals(other.mGcrossR)) {
			return false;
		}
		if (mGood != other.mGood) {
			return false;
		}
		if (mHistogramG == null) {
			if (other.mHistogramG != null) {
				return false;
			}
		} else if (!mHistogramG.equals(other.mHistogramG)) {
			return false;
		}
		if (mHistogramS == null) {
			if (other.mHistogramS != null) {
				return false;
			}
		} else if (!mHistogramS.equals(other.mHistogramS)) {
			return false;
		}
		if (mMeanR == null) {
			if (other.mMeanR != null) {
				return false;
			}
		} else if (!mMeanR.equals(other.mMeanR)) {
			return false;
		}
		if (mMedianR == null) {
			if (other.mMedianR != null) {
				return false;
			}
		} else if (!mMedianR.equals(other.mMedianR)) {
			return false;
		}
		if (mMoments == null) {
			if (other.mMoments != null) {
				return false;
			}
		} else if (!mMoments.equals(other.mMoments)) {
			return false;
		}
		if (mNumber != other.mNumber) {
			return false;
		}
		if (mPixelLocations == null) {
			if (other.mPixelLocations != null) {
				return false;
			}
		} else if (!mPixelLocations.equals(other.mPixelLocations)) {
			return false;
		}
		if (mScale != other.mScale) {
			return false;
		}
		if (mSdcrossR == null) {
			if (other.mSdcrossR != null) {
				return false;
			}
		} else if (!mSdcrossR.equals(other.mSdcrossR)) {
			return false;
		}
		if (mSeen != other.mSeen) {
			return false;
		}
		if (mSpan != other.mSpan) {
			return false;
		}
		if (mStdDevR == null) {
			if (other.mStdDevR != null) {
				return false;
			}
		} else if (!mStdDevR.equals(other.mStdDevR)) {
			return false;
		}
		if (mTime == null) {
			if (other.mTime != null) {
				return false;
			}
		} else if (!mTime.equals(other.mTime)) {
			return false;
		}
		return true;
	}

}
