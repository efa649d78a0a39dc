package com.alteno.magnesium;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Top-level of the Magnesium data model. Contains all the other fields.
 *
 */
public final class Submission implements Submittable {
	// This is a data model version number.
	public static final int JSON_VERSION = 8;

	private final App mApp;
	private final Device mDevice;
	private final Result mResult;
	private final Sensors mSensor;
	private final Failure mFailure;
	private final Location mLocation;
	private final Location mLocationDegraded;
	private final DateTime mTimeOfReading;
	private final DateTime mTimeOfUpload;
	private final Reference mReference;
	private final ReadingControl mReadingControl;
	private final ArrayList<Result> mRapidFireResults;
	/**
	 * mVersion holds the version given at construction or read from JSON, with Integer.MIN_VALUE
	 * when none was found. It takes part in equals and hashCode but is not written by generate().
	 */
	private final int mVersion;
	private final int mDataVersion;
	private final ExperimentalE mExperimental;

	/**
	 * The pattern includes milliseconds and a numeric zone offset without a colon, for example
	 * "+0100". The same formatter is used for both writing and parsing, so the string methods'
	 * output parses back.
	 */
	private final static DateTimeFormatter IsoFormatter =
			 DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

	/**
	 * Creates a Submission from components.
	 * @param app App metadata.
	 * @param device Device metadata.
	 * @param result Radiation reading.
	 * @param sensor Sensor metadata.
	 * @param failure Failure information, if any.
	 * @param location Location metadata.
	 * @param locationDegraded Degraded location for uploading.
	 * @param timeOfReading Time of the reading.
	 * @param timeOfUpload Time that it was uploaded (use null if not yet).
	 * @param reference Info about the reference device
	 * @param readingControl User-controls for the measurement
	 * @param rapidFireResults An entire list of results
	 * @param version This submission's data version
	 * @param dataVersion This submission's experimental data version (only
	 * changes if experimental data changes, not with version changes)
	 * @param experimental Experimental data
	 * @throws IllegalArgumentException for invalid data
	 */
	public Submission(final App app,
					final Device device,
					final Result result,
					final Sensors sensor,
					final Failure failure,
					final Location location,
					final Location locationDegraded,
					final DateTime timeOfReading,
					final DateTime timeOfUpload,
					final Reference reference,
					final ReadingControl readingControl,
					final ArrayList<Result> rapidFireResults,
					final int version,
					final int dataVersion,
					final ExperimentalE experimental) throws IllegalArgumentException {

		// No validation is done here, and every argument may be null. mResult is documented as
		// possibly null.
		mApp = app;
		mDevice = device;
		mResult = result; // Might be null
		mSensor = sensor;
		mFailure = failure;
		mLocation = location;
		mLocationDegraded = locationDegraded;

		mTimeOfReading = timeOfReading;
		mReadingControl = readingControl;

		mTimeOfUpload = timeOfUpload;
		mRapidFireResults = rapidFireResults;
		mVersion = version;
		mDataVersion = dataVersion;
		mExperimental = experimental;
		mReference = reference;
	}

	/**
	 * Creates a Submission from components.
	 * @param app App metadata.
	 * @param device Device metadata.
	 * @param result Radiation reading.
	 * @param sensor Sensor metadata.
	 * @param failure Failure information, if any.
	 * @param location Location metadata.
	 * @param locationDegraded Degraded location for uploading.
	 * @param timeOfReadingString Time of the reading.
	 * @param timeOfUploadString Time that it was uploaded (use null if not yet).
	 * @param reference Info about the reference device
	 * @param readingControl User-controls for the measurement
	 * @param rapidFireResults An entire list of results
	 * @param version This submission's data version
	 * @param dataVersion This submission's experimental data version (only
	 * changes if experimental data changes, not with version changes)
	 * @param experimental Experimental data
	 * @throws IllegalArgumentException for invalid data
	 */
	public Submission(final App app,
					final Device device,
					final Result result,
					final Sensors sensor,
					final Failure failure,
					final Location location,
					final Location locationDegraded,
					final String timeOfReadingString,
					final String timeOfUploadString,
					final Reference reference,
					final ReadingControl readingControl,
					final ArrayList<Result> rapidFireResults,
					final int version,
					final int dataVersion,
					final ExperimentalE experimental) throws IllegalArgumentException {

		// An unparsable or null string leaves that time null instead of failing construction. The
		// same applies to the upload time below.
		DateTime timeOfReading = null;
		DateTime timeOfUpload = null;

		try {
			timeOfReading = IsoFormatter.parseDateTime(timeOfReadingString);
		} catch (Exception e) {
			// Don't worry about it.
		}

		try {
			timeOfUpload = IsoFormatter.parseDateTime(timeOfUploadString);
		} catch (Exception e) {
			// Don't worry about it.
		}

		mApp = app;
		mDevice = device;
		mResult = result; // Might be null
		mSensor = sensor;
		mFailure = failure;
		mLocation = location;
		mLocationDegraded = locationDegraded;

		mTimeOfReading = timeOfReading;
		mReadingControl = readingControl;

		mTimeOfUpload = timeOfUpload;
		mRapidFireResults = rapidFireResults;
		mVersion = version;
		mDataVersion = dataVersion;

		mExperimental = experimental;
		mReference = reference;
	}

	/**
	 * Creates a copy of a Submission with an updated Result and an updated ArrayList
	 * @param submission An existing Submission, whose values will be used
	 * @param result An updated Result
	 * @param list An updated ArrayList
	 * @return A new Submission
	 */
	public static Submission NewUpdatedResults(final Submission submission,
			final Result result, final ArrayList<Result> list) {
		// The other parts are passed on by reference, not copied. The new Submission shares them
		// with the given one, including the rapid-fire list passed in as list.
		return new Submission(
				submission.getApp(), submission.getDevice(),
				result, submission.getSensors(), submission.getFailure(),
				submission.getLocation(), submission.getLocationDegraded(),
				submission.getTimeOfReading(), submission.getTimeOfUpload(),
				submission.getReference(), submission.getReadingControl(), list,
				submission.getVersion(), submission.getDataVersion(), submission.getExperimental());
		}

	/**
	 * Creates a submission from a JSON string.
	 * Parsing stops at the first error; fields read before it are kept.
	 * @param json String containing JSON data
	 * @throws IllegalArgumentException for invalid data
	 */
	public Submission(final String json) throws IllegalArgumentException {

		App app = null;
		Device device = null;
		Result result = null;
		Reference reference = null;
		Sensors sensor = null;
		Failure failure = null;
		Location location = null;
		Location locationDegraded = null;

		DateTime timeOfReading = null;
		ReadingControl readingControl = null;

		DateTime timeOfUpload = null;
		ArrayList<Result> rapidFireResults = null;
		int version = Integer.MIN_VALUE;
		int dataVersion = Integer.MIN_VALUE;
		ExperimentalE experimental = null;


		// Any exception from here on, including the IllegalArgumentException rethrown for
		// rapid-fire results, ends parsing at the outer catch. The constructor itself does not
		// throw for bad JSON.
		try {
			final JSONObject object = new JSONObject(json);
			if (!object.isNull(JSON_ID.VERSION)) {
				version = object.getInt(JSON_ID.VERSION);
			}

			// A missing or null "version" leaves version at Integer.MIN_VALUE, so such input is
			// read as legacy data on this branch. Version 8 and anything higher take the
			// current-format branch.
			if (version < 8) { // Handle older
				if (!object.isNull(JSON_ID.DEVICE)) {
					// In legacy data app and device metadata share the single "device" object.
					app = new App(object.getJSONObject(JSON_ID.DEVICE).toString());
					device = new Device(object.getJSONObject(JSON_ID.DEVICE).toString());
				}

				if (!object.isNull(JSON_ID.LOCATION)) {
					location = new Location(object.getJSONObject(JSON_ID.LOCATION).toString());
					// Version 7 Degraded location inside here
					locationDegraded = Location.DegradedFromJson7(object.getJSONObject(JSON_ID.LOCATION).toString());
				}

				if (!object.isNull(JSON_ID.TIME_OF_READING)) {
					timeOfReading = IsoFormatter.parseDateTime(object.getString(JSON_ID.TIME_OF_READING));
				} else if (!object.isNull("time")) {
					timeOfReading = IsoFormatter.parseDateTime(object.getString("time"));
				}

				if (!object.isNull(JSON_ID.TIME_OF_UPLOAD)) {
					String tmpString = object.getString(JSON_ID.TIME_OF_UPLOAD);
					// Strip a trailing comma
					if ((tmpString != null) && (tmpString.length() > 0)) {
						if (tmpString.charAt(tmpString.length() - 1) == ',') {
							tmpString = tmpString.substring(0, tmpString.length() - 1);
						}
					}
					timeOfUpload = IsoFormatter.parseDateTime(tmpString);
				}

				if (!object.isNull(JSON_ID.READING_CONTROL)) {
					readingControl = new ReadingControl(object.getJSONObject(JSON_ID.READING_CONTROL).toString());
				}

				if (!object.isNull(JSON_ID.RESULT)) {
					// Legacy data nested the reference information inside the result object, so
					// both reference and result are built from the same JSON object.
					reference = Reference.FromJson7(object.getJSONObject(JSON_ID.RESULT).toString());
					result = Result.FromJson7(object.getJSONObject(JSON_ID.RESULT).toString());
				}

				if (!object.isNull(JSON_ID.SENSOR)) {

					DoseRateSensor doseRateSensor = null;

					// Result is parsed before sensor on purpose, because the legacy sensor block
					// takes its dose-rate sensor from the parsed result. If result is null or
					// absent, Sensors.FromJson7 receives null.
					if (result != null) {
						// Finds an assumed dose rate sensor inside it
						doseRateSensor = result.getDoseRateSensor("GammaPix App");
					}

					sensor = Sensors.FromJson7(object.getJSONObject(JSON_ID.SENSOR).toString(), doseRateSensor);
				}

				if (!object.isNull(JSON_ID.RAPID_FIRE_RESULTS)) {
					try {
						final JSONArray rfArray = object.getJSONArray(JSON_ID.RAPID_FIRE_RESULTS);
						// The list is assigned before its loop. If one element fails to parse, the
						// outer catch keeps the partly filled list, holding only the elements
						// before the bad one.
						rapidFireResults = new ArrayList<Result>();
						for (int ii = 0; ii < rfArray.length(); ii++) {
							rapidFireResults.add(Result.FromJson7(rfArray.get(ii).toString()));
						}
					} catch (final IllegalArgumentException e) {
						throw new IllegalArgumentException(e.toString());
					}
				}

				if (!object.isNull(JSON_ID.EXPERIMENTAL)) {
					experimental = new ExperimentalE(object.getJSONObject(JSON_ID.EXPERIMENTAL).toString());
				}

				if (!object.isNull(JSON_ID.FAILURE)) {
					failure = Failure.FromJson7(object.getJSONObject(JSON_ID.FAILURE).toString());
				}

				// For version 6 iOS data, take the model name from the experimental data.
				if (!object.isNull(JSON_ID.VERSION)) {
					// In legacy data the "version" value doubles as dataVersion. The version-6 iOS
					// check below relies on this.
					dataVersion = object.getInt(JSON_ID.VERSION);
				}
				// If app is non-null here, device was built from the same object just before it. A
				// failure while building device would already have jumped to the outer catch, so
				// device is not null in this block.
				if ((dataVersion == 6) && (app != null)) {
					if(app.getPlatform().equals("iOS") &&
							(experimental != null)) {
						// This needs experimental, which is assigned above. Moving the
						// experimental block below this point would stop the model-name
						// substitution from ever running.
						String modelName = experimental.getField0();
						if ((modelName != null) && !modelName.isEmpty()) {
							device = new Device(device.getManufacturer(), modelName, device.getId(), device.getCameraId());
						}
					}
				}

			} else { // Current version
				if (!object.isNull(JSON_ID.APP)) {
					app = new App(object.getJSONObject(JSON_ID.APP).toString());
				}

				if (!object.isNull(JSON_ID.DEVICE)) {
					device = new Device(object.getJSONObject(JSON_ID.DEVICE).toString());
				}

				if (!object.isNull(JSON_ID.RESULT)) {
					result = new Result(object.getJSONObject(JSON_ID.RESULT).toString());
				}

				if (!object.isNull(JSON_ID.SENSOR)) {
					sensor = new Sensors(object.getJSONObject(JSON_ID.SENSOR).toString());
				}

				if (!object.isNull(JSON_ID.FAILURE)) {
					failure = new Failure(object.getJSONObject(JSON_ID.FAILURE).toString());
				}

				if (!object.isNull(JSON_ID.LOCATION)) {
					location = new Location(object.getJSONObject(JSON_ID.LOCATION).toString());
				}

				if (!object.isNull(JSON_ID.LOCATION_DEGRADED)) {
					locationDegraded = new Location(object.getJSONObject(JSON_ID.LOCATION_DEGRADED).toString());
				}

				if (!object.isNull(JSON_ID.TIME_OF_READING)) {
					timeOfReading = IsoFormatter.parseDateTime(object.getString(JSON_ID.TIME_OF_READING));
				} else if (!object.isNull("time")) {
					timeOfReading = IsoFormatter.parseDateTime(object.getString("time"));
				}

				if (!object.isNull(JSON_ID.TIME_OF_UPLOAD)) {
					timeOfUpload = IsoFormatter.parseDateTime(object.getString(JSON_ID.TIME_OF_UPLOAD));
				}

				if (!object.isNull(JSON_ID.READING_CONTROL)) {
					readingControl = new ReadingControl(object.getJSONObject(JSON_ID.READING_CONTROL).toString());
				}

				if (!object.isNull(JSON_ID.REFERENCE)) {
					reference = new Reference(object.getJSONObject(JSON_ID.REFERENCE).toString());
				}

				if (!object.isNull(JSON_ID.RAPID_FIRE_RESULTS)) {
					try {
						final JSONArray rfArray = object.getJSONArray(JSON_ID.RAPID_FIRE_RESULTS);
						rapidFireResults = new ArrayList<Result>();
						for (int ii = 0; ii < rfArray.length(); ii++) {
							rapidFireResults.add(new Result(rfArray.get(ii).toString()));
						}
					} catch (final IllegalArgumentException e) {
						throw new IllegalArgumentException(e.toString());
					}
				}

				// This re-reads the same key that chose this branch, so version keeps the same
				// value.
				if (!object.isNull(JSON_ID.VERSION)) {
					version = object.getInt(JSON_ID.VERSION);
				}

				// Only changes should another experimental data version be added
				if (!object.isNull(JSON_ID.DATA_VERSION)) {
					// A missing or null "dataVersion" leaves dataVersion at Integer.MIN_VALUE.
					// generate() writes that value back as JSON null, so it survives a round trip.
					dataVersion = object.getInt(JSON_ID.DATA_VERSION);
				}
				if (!object.isNull(JSON_ID.EXPERIMENTAL)) {
					experimental = new ExperimentalE(object.getJSONObject(JSON_ID.EXPERIMENTAL).toString());
				}
			}

		} catch (final Exception e) {
			// Keep whatever was parsed before the error.
		}

		mApp = app;
		mDevice = device;
		mResult = result;
		mSensor = sensor;
		mFailure = failure;
		mLocation = location;
		mLocationDegraded = locationDegraded;
		mTimeOfReading = timeOfReading;
		mTimeOfUpload = timeOfUpload;
		mReadingControl = readingControl;
		mRapidFireResults = rapidFireResults;
		mVersion = version;
		mDataVersion = dataVersion;
		mExperimental = experimental;
		mReference = reference;
	}

	public App getApp() {
		return mApp;
	}

	public Device getDevice() {
		return mDevice;
	}

	public Sensors getSensors() {
		return mSensor;
	}

	public Failure getFailure() {
		return mFailure;
	}

	public Location getLocation() {
		return mLocation;
	}

	public Location getLocationDegraded() {
		return mLocationDegraded;
	}

	public DateTime getTimeOfReading() {
		return mTimeOfReading;
	}

	public DateTime getTimeOfUpload() {
		return mTimeOfUpload;
	}

	public Reference getReference() {
		return mReference;
	}

	public ReadingControl getReadingControl() {
		return mReadingControl;
	}

	public int getVersion() {
		return mVersion;
	}

	public int getDataVersion() {
		return mDataVersion;
	}

	public ExperimentalE getExperimental() {
		return mExperimental;
	}

	/**
	 * Assembles selected fields for possible user review.
	 * Not guaranteed to match upload format.
	 * @param submission Exterior containing the fields.
	 * @param degradedLocation Latitude and Longitude already degraded.
	 * @param degradedTimeValue If any, degraded measurement time.
	 * @return Assembled string.
	 * @throws IllegalStateException if the JSON cannot be built
	 */
	public static String GetSanitizedSubmission(final Submission submission,
							   final Location degradedLocation,
							   final int degradedTimeValue) throws IllegalStateException {
		// submission's device and degradedLocation must be non-null. A NullPointerException there
		// is not caught here, because only JSONException is converted.
		try {
			final JSONObject object = new JSONObject();
			object.put(JSON_ID.DEVICE, new JSONObject(submission.mDevice.generate()));
			object.put(JSON_ID.LOCATION, new JSONObject(degradedLocation.generate()));

			// The result-derived fields are left out entirely when there is no result. They are
			// not written as nulls.
			if (submission.mResult != null) {
				object.put("resultPresented", submission.mResult.getResultPresented());
				object.put("libVersion", submission.mResult.getLibVersion());

				object.put("radiationUnit", submission.mResult.getRadiationUnit());
				object.put("radiationMin", submission.mResult.getRadiationMin());
				object.put("radiationMode", submission.mResult.getRadiationMode());
				object.put("isLimit", submission.mResult.isLimit());
				object.put("radiationMax", submission.mResult.getRadiationMax());
			}

			object.put("time", submission.getTimeOfReadingString());

			// Just a number representing whatever measurement granularity the
			// library supports. Any degrading has already been done.
			object.put("Measurement level", degradedTimeValue);

			// The output is indented by three spaces per level for display. It is not the upload
			// format produced by generate().
			return object.toString(3);
		} catch (final JSONException e) {
			throw new IllegalStateException(e.toString());
		}
	}

	/**
	 * Time of the reading as an ISO string.
	 * @return String with time value, or null.
	 */
	public String getTimeOfReadingString() {

		// A null time gives null here. generate() turns that into JSON null instead of a formatted
		// string.
		if (mTimeOfReading == null) {
			return null;
		} else {
			return mTimeOfReading.toString(IsoFormatter);
		}
	}

	public static DateTimeFormatter getFormatter() {
		return IsoFormatter;
	}

	public Result getResult() {
		return mResult;
	}

	public ArrayList<Result> getRapidFireResults() {
		return mRapidFireResults;
	}

	@Override
	public String generate() throws IllegalArgumentException {

		try {
			final JSONObject object = new JSONObject();

			// Every key is always written, with JSONObject.NULL for absent parts. The parser tests
			// each key with isNull, so both missing and null keys read as absent.
			if (mApp != null) {
				object.put(JSON_ID.APP, new JSONObject(mApp.generate()));
			} else {
				object.put(JSON_ID.APP, JSONObject.NULL);
			}

			if (mDevice != null) {
				object.put(JSON_ID.DEVICE, new JSONObject(mDevice.generate()));
			} else {
				object.put(JSON_ID.DEVICE, JSONObject.NULL);
			}

			if (mResult != null) {
				object.put(JSON_ID.RESULT, new JSONObject(mResult.generate()));
			} else {
				object.put(JSON_ID.RESULT, JSONObject.NULL);
			}

			if (mSensor != null) {
				object.put(JSON_ID.SENSOR, new JSONObject(mSensor.generate()));
			} else {
				object.put(JSON_ID.SENSOR, JSONObject.NULL);
			}

			if (mFailure != null) {
				object.put(JSON_ID.FAILURE, new JSONObject(mFailure.generate()));
			} else {
				object.put(JSON_ID.FAILURE, JSONObject.NULL);
			}

			if (mReference != null) {
				object.put(JSON_ID.REFERENCE, new JSONObject(mReference.generate()));
			} else {
				object.put(JSON_ID.REFERENCE, JSONObject.NULL);
			}

			if (mLocation != null) {
				object.put(JSON_ID.LOCATION, new JSONObject(mLocation.generate()));
			} else {
				object.put(JSON_ID.LOCATION, JSONObject.NULL);
			}

			if (mLocationDegraded != null) {
				object.put(JSON_ID.LOCATION_DEGRADED, new JSONObject(mLocationDegraded.generate()));
			} else {
				object.put(JSON_ID.LOCATION_DEGRADED, JSONObject.NULL);
			}

			if (getTimeOfReadingString() != null) {
				object.put(JSON_ID.TIME_OF_READING, getTimeOfReadingString());
			} else {
				object.put(JSON_ID.TIME_OF_READING, JSONObject.NULL);
			}

			if (getTimeOfUploadString() != null) {
				object.put(JSON_ID.TIME_OF_UPLOAD, getTimeOfUploadString());
			} else {
				object.put(JSON_ID.TIME_OF_UPLOAD, JSONObject.NULL);
			}

			if (mReadingControl != null) {
				object.put(JSON_ID.READING_CONTROL, new JSONObject(mReadingControl.generate()));
			} else {
				object.put(JSON_ID.READING_CONTROL, JSONObject.NULL);
			}

			if (mRapidFireResults != null) {
				final JSONArray array = new JSONArray();

				for (final Result rF : mRapidFireResults) {
					array.put(new JSONObject(rF.generate()));
				}
				object.put(JSON_ID.RAPID_FIRE_RESULTS, array);
			} else {
				object.put(JSON_ID.RAPID_FIRE_RESULTS, JSONObject.NULL);
			}

			// The current JSON_VERSION is always written, whatever mVersion holds. Output from
			// this method is therefore always read back on the current-format branch.
			object.put(JSON_ID.VERSION, Submission.JSON_VERSION);

			// Integer.MIN_VALUE is the marker for "no data version" and is written as JSON null.
			if (mDataVersion != Integer.MIN_VALUE) {
				object.put(JSON_ID.DATA_VERSION, mDataVersion);
			} else {
				object.put(JSON_ID.DATA_VERSION, JSONObject.NULL);
			}
			if (mExperimental != null) {
				object.put(JSON_ID.EXPERIMENTAL, new JSONObject(mExperimental.generate()));
			} else {
				object.put(JSON_ID.EXPERIMENTAL, JSONObject.NULL);
			}

			return object.toString();
		} catch (final JSONException e) {
			// A JSONException is rethrown as IllegalStateException, not as the declared
			// IllegalArgumentException.
			throw new IllegalStateException(e.toString());
		}
	}

	/**
	 * Time of the upload as an ISO string.
	 * @return String with time value, or null.
	 */
	public String getTimeOfUploadString() {

		if (mTimeOfUpload == null) {
			return null;
		} else {
			return mTimeOfUpload.toString(IsoFormatter);
		}
	}

	// Keys of the JSON representation.
	private static final class JSON_ID {
		private static final String APP = "app";
		private static final String DEVICE = "device";
		private static final String RESULT = "result";
		private static final String SENSOR = "sensor";
		private static final String FAILURE = "failure";
		private static final String REFERENCE = "reference";
		private static final String LOCATION = "location";
		private static final String LOCATION_DEGRADED = "locationDegraded";
		private static final String TIME_OF_READING = "timeOfReading";
		private static final String TIME_OF_UPLOAD = "timeOfUpload";
		private static final String READING_CONTROL = "readingControl";
		private static final String RAPID_FIRE_RESULTS = "rapidFireResults";
		private static final String VERSION = "version";
		private static final String DATA_VERSION = "dataVersion";
		private static final String EXPERIMENTAL = "experimental";

		/**
		 * Throwing here keeps this key holder from being instantiated, even through reflection.
		 */
		private JSON_ID() {
			throw new AssertionError();
		}
	}
	/**
	 * This covers the same fields as equals, including both version numbers. Any field added to
	 * equals must also be added here to keep them consistent.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result =
				prime * result + ((mApp == null) ? 0 : mApp.hashCode());
		result = prime * result + mDataVersion;
		result =
				prime * result + ((mDevice == null) ? 0 : mDevice.hashCode());
		result =
				prime * result + ((mExperimental == null) ? 0 : mExperimental.hashCode());
		result =
				prime * result + ((mFailure == null) ? 0 : mFailure.hashCode());
		result =
				prime * result + ((mLocation == null) ? 0 : mLocation.hashCode());
		result =
				prime * result + ((mLocationDegraded == null) ? 0 : mLocationDegraded.hashCode());
		result =
				prime * result + ((mRapidFireResults == null) ? 0 : mRapidFireResults.hashCode());
		result =
				prime * result + ((mReadingControl == null) ? 0 : mReadingControl.hashCode());
		result =
				prime * result + ((mReference == null) ? 0 : mReference.hashCode());
		result =
				prime * result + ((mResult == null) ? 0 : mResult.hashCode());
		result =
				prime * result + ((mSensor == null) ? 0 : mSensor.hashCode());
		result =
				prime * result + ((mTimeOfReading == null) ? 0 : mTimeOfReading.hashCode());
		result =
				prime
				* result
				+ ((mTimeOfUpload == null) ? 0 : mTimeOfUpload.hashCode());
		result = prime * result + mVersion;

		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj == null) {
			return false;
		}

		// This is an exact class comparison. The class is final, so it agrees with instanceof.
		if (getClass() != obj.getClass()) {
			return false;
		}

		final Submission other = (Submission) obj;

		if (mApp == null) {

			if (other.mApp != null) {
				return false;
			}
		} else if (!mApp.equals(other.mApp)) {
			return false;
		}

		if (mDataVersion != other.mDataVersion) {
			return false;
		}

		if (mDevice == null) {

			if (other.mDevice != null) {
				return false;
			}
		} else if (!mDevice.equals(other.mDevice)) {
			return false;
		}

		if (mExperimental == null) {

			if (other.mExperimental != null) {
				return false;
			}
		} else if (!mExperimental.equals(other.mExperimental)) {
			return false;
		}

		if (mFailure == null) {

			if (other.mFailure != null) {
				return false;
			}
		} else if (!mFailure.equals(other.mFailure)) {
			return false;
		}

		if (mLocation == null) {

			if (other.mLocation != null) {
				return false;
			}
		} else if (!mLocation.equals(other.mLocation)) {
			return false;
		}

		if (mLocationDegraded == null) {

			if (other.mLocationDegraded != null) {
				return false;
			}
		} else if (!mLocationDegraded.equals(other.mLocationDegraded)) {
			return false;
		}

		if (mRapidFireResults == null) {

			if (other.mRapidFireResults != null) {
				return false;
			}
		} else if (!mRapidFireResults.equals(other.mRapidFireResults)) {
			return false;
		}

		if (mReadingControl == null) {

			if (other.mReadingControl != null) {
				return false;
			}
		} else if (!mReadingControl.equals(other.mReadingControl)) {
			return false;
		}

		if (mReference == null) {

			if (other.mReference != null) {
				return false;
			}
		} else if (!mReference.equals(other.mReference)) {
			return false;
		}

		if (mResult == null) {

			if (other.mResult != null) {
				return false;
			}
		} else if (!mResult.equals(other.mResult)) {
			return false;
		}

		if (mSensor == null) {

			if (other.mSensor != null) {
				return false;
			}
		} else if (!mSensor.equals(other.mSensor)) {
			return false;
		}

		if (mTimeOfReading == null) {

			if (other.mTimeOfReading != null) {
				return false;
			}
		} else if (!mTimeOfReading.equals(other.mTimeOfReading)) {
			return false;
		}

		if (mTimeOfUpload == null) {

			if (other.mTimeOfUpload != null) {
				return false;
			}
		} else if (!mTimeOfUpload.equals(other.mTimeOfUpload)) {
			return false;
		}

		if (mVersion != other.mVersion) {
			return false;
		}

		return true;
	}
}
