/*
 * Holds one reference measurement: library version, preprocess mode, frame rate, sensor size,
 * thresholds, hot-pixel data and nested background, detection-parameter and preassessment objects,
 * and converts it to and from json. Missing values are marked with sentinels: null for objects and
 * strings, Integer.MIN_VALUE for ints and NaN for doubles. generate() writes each sentinel as json
 * null, and the json constructor turns json null back into the sentinel, so the two form a round
 * trip. FromJson7 reads a different key layout and builds its result through the field-by-field
 * constructor. Parsing never throws to the caller; fields it cannot read keep their sentinel.
 */
package com.alteno.magnesium;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A reference, read from and written to json. */
public final class Reference implements Submittable {

    /** Json node values */
    private static final class JSON_ID {
        /**
         * Keys shared by generate() and the json constructor; changing one string changes both the
         * written and the accepted format.
         */
        private static final String BACKGROUND = "background";
        private static final String FPS = "fps";
        private static final String HEIGHT = "height";
        private static final String WIDTH = "width";
        private static final String THRESHOLD_S = "thresholdS";
        private static final String THRESHOLD_A = "thresholdA";
        private static final String DETECTION_PARAMETERS = "detectionParameters";
        private static final String ACCUMULATE = "accumulate";
        private static final String PREASSESSMENT = "preAssessment";
        private static final String LIB_VERSION = "libVersion";
        private static final String PX_SIZE_RATIO = "pxSizeRatio";
        private static final String HOT_COUNT = "hotCount";
        private static final String TIME = "time";
        private static final String HOT_PIXELS = "hotPixels";
        private static final String PREPROCESS_MODE = "preprocessMode";
        
        /**
         * Throwing here stops the holder from being instantiated, even through reflection.
         */
        @SuppressWarnings("unused")
        private JSON_ID() throws AssertionError {
            throw new AssertionError();
        }
    }
    
    /**
     * All fields are final and set once in a constructor; an unknown value is held as null,
     * Integer.MIN_VALUE or NaN, and generate() and the getters pass these sentinels through
     * unchanged.
     */
    private final String mLibVersion;
    private final String mPreprocessMode;
    private final BackgroundReading mBackground;
    private final String mTime;
    private final double mFps;
    private final DetectionParameters mDetectionParameters;
    private final int mAccumulate;
    private final PointList mHotPixels;
    private final double mPxSizeRatio;
    private final double mThresholdA;
    private final double mThresholdS;
    private final int mHotCount;
    private final int mWidth;
    private final int mHeight;
    private final Preassessment mPreAssessment;

    /**
     * Parse a json string and created a Reference
     * @param jsonIn the json encoded string
     * @return a new Reference; values that could not be read keep their defaults
     */
    public static Reference FromJson7(final String jsonIn){
        // Each local starts at its sentinel, so a key that is absent, json null or skipped by an
        // exception leaves that sentinel in the result.
        String libVersion = null;
        BackgroundReading background = null;
        DetectionParameters params = null;
        int accumulate = Integer.MIN_VALUE; 
        double thresholdA = Double.NaN;
        double thresholdS = Double.NaN;
        double fps = Double.NaN;
        String time = null;
        int hotCount = Integer.MIN_VALUE;
        int width = Integer.MIN_VALUE;
        int height = Integer.MIN_VALUE;
        String mode = null;
        double pxSizeRatio = Double.NaN;
        // One try covers every read, so reads stop at the first failure; for example, if "width"
        // holds text, getInt throws, and height, hotCount, the thresholds, accumulate,
        // pxSizeRatio, background and params keep their defaults, while libVersion, mode and fps
        // keep what was already read.
        try{
            final JSONObject jobj = new JSONObject(jsonIn);
            // In org.json, isNull is true both for a missing key and for an explicit null, so
            // either case is skipped.
            if (false == jobj.isNull(JSON_ID.LIB_VERSION)){
                libVersion = jobj.getString(JSON_ID.LIB_VERSION);
            }
            // The mode is read from the "detectMode" key here, not from PREPROCESS_MODE, which
            // only the json constructor uses.
            if (false == jobj.isNull("detectMode")){
                mode = jobj.getString("detectMode");
            }
            if(false == jobj.isNull(JSON_ID.FPS)){
                fps = jobj.getDouble(JSON_ID.FPS);
            }
            if (false == jobj.isNull(JSON_ID.WIDTH)){
                width = jobj.getInt(JSON_ID.WIDTH);
            }
            if (false == jobj.isNull(JSON_ID.HEIGHT)){
                height = jobj.getInt(JSON_ID.HEIGHT);
            }
            if (false == jobj.isNull(JSON_ID.HOT_COUNT)){
                hotCount = jobj.getInt(JSON_ID.HOT_COUNT);
            }
            if (false == jobj.isNull(JSON_ID.THRESHOLD_S)){
                thresholdS = jobj.getDouble(JSON_ID.THRESHOLD_S);
            }
            if (false == jobj.isNull(JSON_ID.THRESHOLD_A)){
                thresholdA = jobj.getDouble(JSON_ID.THRESHOLD_A);
            }
            if(false == jobj.isNull(JSON_ID.ACCUMULATE)){
                accumulate = jobj.getInt(JSON_ID.ACCUMULATE);
            }
            if(false == jobj.isNull(JSON_ID.PX_SIZE_RATIO)){
                pxSizeRatio = jobj.getDouble(JSON_ID.PX_SIZE_RATIO);
            }
            // The nested background object is serialised back to a string because
            // BackgroundReading.FromJson7 takes text.
            if(false == jobj.isNull(JSON_ID.BACKGROUND)){
                background = 
                    BackgroundReading.FromJson7(jobj.getJSONObject(JSON_ID.BACKGROUND).toString());
                // The time stamp is taken from the background reading; without a background, or
                // when it parses to null, time stays null.
                if (null != background){
                    time = background.getTimeIso();
                }
            }
            // Detection parameters are built from the whole input string, not from a nested
            // object, and this runs last, so any earlier failure leaves params null.
            params = new DetectionParameters(jsonIn);
        }catch(final Exception e){
            /* suppressed */
        }
        
        // hotPixels and preAssessment are always null in this result because this format does not
        // read them.
        return new Reference(libVersion, 
                mode,
                background, 
                time,
                fps,
                accumulate, 
                pxSizeRatio,
                params,  
                thresholdS, 
                thresholdA, 
                null, 
                hotCount, 
                width, 
                height,
                null);    
    }
    
    /**
     * @param libVersion version string of the library
     * @param mode preprocess mode
     * @param background BackgroundReading 
     * @param timeIso time as an ISO time stamp
     * @param fps frame rate in frames per seconds
     * @param accumulate number of frames accumulated
     * @param pxSizeRatio pixel size ratio
     * @param params Detection Parameters
     * @param thresholdS the average signal level per pixel
     * @param thresholdA the pixel signal-to-background threshold limit
     * @param hotPixels list of hot pixels in the image
     * @param hotCount count of hot pixels
     * @param width width of camera sensor
     * @param height height of camera sensor
     * @param preAssessment preAssessment at time of detection
     */
    public Reference(final String libVersion, 
            final String mode,
            final BackgroundReading background,
            final String timeIso,
            final double fps,
            final int accumulate, 
            final double pxSizeRatio,
            final DetectionParameters params, 
            final double thresholdS, 
            final double thresholdA,
            final PointList hotPixels,
            final int hotCount,
            final int width,
            final int height,
            final Preassessment preAssessment)
                    throws IllegalArgumentException {
        
        // No argument is checked; the values, sentinels included, are stored exactly as given.
        super();
        
        // The objects passed in are stored themselves, so later changes a caller makes to a
        // mutable argument such as hotPixels are seen by this Reference.
        this.mLibVersion = libVersion;
        this.mPreprocessMode = mode;         
        this.mBackground = background;
        this.mTime = timeIso;
        this.mFps = fps;
        this.mAccumulate = accumulate;
        this.mPxSizeRatio = pxSizeRatio; 
        this.mDetectionParameters = params;  
        this.mThresholdS = thresholdS; 
        this.mThresholdA = thresholdA; 
        this.mHotPixels = hotPixels; 
        this.mHotCount = hotCount; 
        this.mWidth = width;
        this.mHeight = height;
        this.mPreAssessment = preAssessment;
    }
    
    /**
     * @param jsonIn Json encoded string
     * @throws IllegalArgumentException
     */
    public Reference(final String jsonIn) 
            throws IllegalArgumentException {
        // Same sentinel defaults as FromJson7, so a failed or absent read gives the same marker in
        // both paths.
        String libVersion = null;
        BackgroundReading background = null;
        DetectionParameters params = null;
        PointList pixels = null;
        Preassessment pre = null;
        int accumulate = Integer.MIN_VALUE; 
        double thresholdA = Double.NaN;
        double thresholdS = Double.NaN;
        double fps = Double.NaN;
        String time = null;
        int hotCount = Integer.MIN_VALUE;
        int width = Integer.MIN_VALUE;
        int height = Integer.MIN_VALUE;
        String mode = null;
        double pxSizeRatio = Double.NaN;
        // Any failure, including an unparsable string, is swallowed; the constructor then
        // completes with whatever was read before the failure, and an unreadable input gives an
        // object made only of sentinels.
        try{
            final JSONObject jobj = new JSONObject(jsonIn);
            if (false == jobj.isNull(JSON_ID.LIB_VERSION)){
                libVersion = jobj.getString(JSON_ID.LIB_VERSION);
            }
            if (false == jobj.isNull(JSON_ID.PREPROCESS_MODE)){
                mode = jobj.getString(JSON_ID.PREPROCESS_MODE);
            }
            if (false == jobj.isNull(JSON_ID.TIME)){
                time = jobj.getString(JSON_ID.TIME);
            }
            if(false == jobj.isNull(JSON_ID.FPS)){
                fps = jobj.getDouble(JSON_ID.FPS);
            }
            if(false == jobj.isNull(JSON_ID.PX_SIZE_RATIO)){
                pxSizeRatio = jobj.getDouble(JSON_ID.PX_SIZE_RATIO);
            }
            if(false == jobj.isNull(JSON_ID.THRESHOLD_S)){
                thresholdS = jobj.getDouble(JSON_ID.THRESHOLD_S);
            }
            if(false == jobj.isNull(JSON_ID.THRESHOLD_A)){
                thresholdA = jobj.getDouble(JSON_ID.THRESHOLD_A);
            }
            if (false == jobj.isNull(JSON_ID.WIDTH)){
                width = jobj.getInt(JSON_ID.WIDTH);
            }
            if (false == jobj.isNull(JSON_ID.HEIGHT)){
                height = jobj.getInt(JSON_ID.HEIGHT);
            }
            if (false == jobj.isNull(JSON_ID.HOT_COUNT)){
                hotCount = jobj.getInt(JSON_ID.HOT_COUNT);
            }
            if(false == jobj.isNull(JSON_ID.ACCUMULATE)){
                accumulate = jobj.getInt(JSON_ID.ACCUMULATE);
            }
            
            // Nested objects are read after all scalars, in the order preassessment, detection
            // parameters, background and hot pixels; if Preassessment throws, the other three stay
            // null while every scalar keeps its value.
            if (false == jobj.isNull(JSON_ID.PREASSESSMENT)) {
            	final JSONObject jsonObj = jobj.getJSONObject(JSON_ID.PREASSESSMENT);
        		pre = new Preassessment(jsonObj.toString());
            }
            if (false == jobj.isNull(JSON_ID.DETECTION_PARAMETERS)) {
            	// Each nested object is turned back into text because the nested constructors take
            	// a json string.
            	final JSONObject jsonObj = jobj.getJSONObject(JSON_ID.DETECTION_PARAMETERS);
            	params = new DetectionParameters(jsonObj.toString());
            }
            if(false == jobj.isNull(JSON_ID.BACKGROUND)){
            	final JSONObject jsonObj = jobj.getJSONObject(JSON_ID.BACKGROUND);
                background = 
                    new BackgroundReading(jsonObj.toString());
            }
            // An empty array yields an empty list here, whereas generate() writes an empty or null
            // list as json null, which this constructor reads back as a null list.
            if( false == jobj.isNull(JSON_ID.HOT_PIXELS)) {
                final JSONArray jsonArray = jobj.getJSONArray(JSON_ID.HOT_PIXELS);
                pixels = new PointList(jsonArray);
            }
        }catch(final Exception e){
            /* suppressed */
        }
        
        // The finals are assigned after the try block because a final field cannot be assigned
        // inside a try that might fail partway.
        mLibVersion = libVersion;
        mPreprocessMode = mode;     
        mBackground = background;
        mTime = time;
        mFps = fps;
        mDetectionParameters = params;
        mAccumulate = accumulate;
        mHotPixels = pixels; 
        mPxSizeRatio = pxSizeRatio;              
        mThresholdA = thresholdA; 
        mThresholdS = thresholdS; 
        mHotCount = hotCount; 
        mWidth = width;
        mHeight = height;
        mPreAssessment = pre;
        
    }

    /**
     * @return the version string of the library
     */
    public String getLibVersion(){
        return this.mLibVersion;
    }
    
    /**
     * Returns null when the preprocess mode was absent; objects from FromJson7 carry the
     * "detectMode" value here.
     */
    public String getPreprocessMode(){
        return this.mPreprocessMode;
    }
	
	/**
	 * @return the background reading
	 */
	public BackgroundReading getBackground(){
		return this.mBackground;
	}

	/**
	 * @return the timestamp of the reference
	 */
	public String getTime(){
	    // Set from the "time" key by the json constructor, but from the background's ISO time by
	    // FromJson7.
	    return this.mTime;
	}
	
	/**
	 * @return the mFps
	 */
	public double getFps() {
		// NaN when no frame rate was read.
		return this.mFps;
	}

	/**
	 * @return the number of frames accumulated during measurement
	 */
	public int getAccumulate(){
		// Integer.MIN_VALUE when no count was read.
		return mAccumulate;
	}

	/**
	 * @return the pixel size ratio
	 */
	public double getPixelSizeRatio() {
	    return this.mPxSizeRatio;
    }

	/**
	 * @return the detection parameters
	 */
	public DetectionParameters getDetectionParameters() {
		return this.mDetectionParameters;
	}

	/**
	 * @return Threshold on the signal level averaged per pixel
	 */
	public double getThresholdS() {
		return mThresholdS;
	}

	/**
	 * @return Threshold on the number of standard deviations to exceed the background by
	 */
	public double getThresholdA() {
		return mThresholdA;
	}

	/**
	 * @return the mHotPixels Pixel list of hot pixels in image
	 */
	public ArrayList<Integer[]> getHotPixels() {
		// The stored PointList is returned as an ArrayList of Integer arrays, without a copy, and
		// is null when no hot pixels were read.
		return this.mHotPixels;
	}

	/**
	 * @return the hot pixel count
	 */
	public int getHotCount() {
		return this.mHotCount;
	}

	/**
	 * @return Width of the image in pixels
	 */
	public int getWidth() {
		return this.mWidth;
	}

	/**
	 * @return Height of the image in pixels
	 */
	public int getHeight() {
		return this.mHeight;
	}

	/**
	 * @return the preassessment
	 */
	public Preassessment getPreAssessment() {
		return this.mPreAssessment;
	}
	
	/**
	 * @exception IllegalStateException when it cannot serialize the object and/or it's components.
	 * @return a json encoded String of the reference
	 */
	@Override
	public String generate() throws IllegalStateException {
		
		// Every key in JSON_ID is written on every call, each unset one as JSONObject.NULL, so the
		// output always has the same key set.
		try{
			final JSONObject jobj = new JSONObject();
			
			if(null != this.mLibVersion){
				jobj.put(JSON_ID.LIB_VERSION, this.mLibVersion);
			}else{
				jobj.put(JSON_ID.LIB_VERSION, JSONObject.NULL);
			}
			
			if(null != this.mBackground){
				// The nested generate() output is parsed back into a JSONObject so it is embedded
				// as an object rather than as a quoted string, which the json constructor requires
				// when it calls getJSONObject.
				jobj.put(JSON_ID.BACKGROUND, new JSONObject(this.mBackground.generate()));
			}else{
				jobj.put(JSON_ID.BACKGROUND, JSONObject.NULL);
			}
			
			if(null != this.mDetectionParameters){
				jobj.put(JSON_ID.DETECTION_PARAMETERS,
                        new JSONObject(this.mDetectionParameters.generate()));
			}else{
				jobj.put(JSON_ID.DETECTION_PARAMETERS, JSONObject.NULL);
			}
            if(null != this.mPreAssessment){
                jobj.put(JSON_ID.PREASSESSMENT, new JSONObject(this.mPreAssessment.generate()));
            }else{
                jobj.put(JSON_ID.PREASSESSMENT, JSONObject.NULL);
            }
            // Integer.MIN_VALUE is treated as unset, so a real value equal to it would be written
            // as null.
            if(Integer.MIN_VALUE != this.mWidth){
                jobj.put(JSON_ID.WIDTH, this.mWidth);
            }else{
                jobj.put(JSON_ID.WIDTH, JSONObject.NULL);
            }
            if(Integer.MIN_VALUE != this.mHeight){
                jobj.put(JSON_ID.HEIGHT, this.mHeight);
            }else{
                jobj.put(JSON_ID.HEIGHT, JSONObject.NULL);
            }
            if (Integer.MIN_VALUE != this.mAccumulate) {
                jobj.put(JSON_ID.ACCUMULATE, this.mAccumulate);
            } else {
                jobj.put(JSON_ID.ACCUMULATE, JSONObject.NULL);
            }
            // NaN is mapped to json null explicitly because org.json rejects non-finite doubles in
            // put; an infinite value still reaches put and ends in the IllegalStateException
            // below.
            if (Double.isNaN(this.mThresholdS)) {
                jobj.put(JSON_ID.THRESHOLD_S, JSONObject.NULL);
            } else {
                jobj.put(JSON_ID.THRESHOLD_S, this.mThresholdS);
            }
            if (Double.isNaN(this.mThresholdA)) {
                jobj.put(JSON_ID.THRESHOLD_A, JSONObject.NULL);
            } else {
                jobj.put(JSON_ID.THRESHOLD_A, this.mThresholdA);
            }
            if (Double.isNaN(this.mFps)) {
                jobj.put(JSON_ID.FPS, JSONObject.NULL);
            } else {
                jobj.put(JSON_ID.FPS, this.mFps);
            }
            if (Double.isNaN(this.mPxSizeRatio)) {
                jobj.put(JSON_ID.PX_SIZE_RATIO, JSONObject.NULL);
            } else {
                jobj.put(JSON_ID.PX_SIZE_RATIO, this.mPxSizeRatio);
            }
            if (Integer.MIN_VALUE != this.mHotCount) {
                jobj.put(JSON_ID.HOT_COUNT, this.mHotCount);
            } else {
                jobj.put(JSON_ID.HOT_COUNT, JSONObject.NULL);
            }
            if (null != this.mTime) {
                jobj.put(JSON_ID.TIME, this.mTime);
            } else {
                jobj.put(JSON_ID.TIME, JSONObject.NULL);
            }
            if (null != this.mPreprocessMode) {
                jobj.put(JSON_ID.PREPROCESS_MODE, this.mPreprocessMode);
            } else {
                jobj.put(JSON_ID.PREPROCESS_MODE, JSONObject.NULL);
            }
            // An empty list is written as null, the same as a missing one.
            if (null != this.mHotPixels && false == this.mHotPixels.isEmpty()) {
                jobj.put(JSON_ID.HOT_PIXELS, this.mHotPixels.toJSONArray());
            } else {
                jobj.put(JSON_ID.HOT_PIXELS, JSONObject.NULL);
            }
			return jobj.toString();
		}catch(final JSONException e){
			/* DEBUG */{e.printStackTrace();}
			// Only JSONException is converted here; an IllegalStateException from a nested
			// generate() passes through unchanged.
			throw new IllegalStateException(e.toString());
		}
	}

	/**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Uses the same fields as equals(), so equal objects get equal hash codes; each step
        // multiplies the running value by 31 and adds the next field's hash, with null counted as
        // 0.
        final int prime = 31;
        int result = 1;
        result = prime * result + mAccumulate;
        result = prime * result + ((mBackground == null) ? 0 : mBackground.hashCode());
        result = prime * result
                + ((mDetectionParameters == null) ? 0 : mDetectionParameters.hashCode());
        long temp;
        // A double is folded into an int by XOR-ing its upper and lower 32 bits; for fps 1.0 the
        // bits are 0x3FF0000000000000, the fold gives 0x3FF000003FF00000, and the cast keeps
        // 0x3FF00000, which is 1072693248.
        temp = Double.doubleToLongBits(mFps);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + mHeight;
        result = prime * result + mHotCount;
        result = prime * result + ((mHotPixels == null) ? 0 : mHotPixels.hashCode());
        result = prime * result + ((mLibVersion == null) ? 0 : mLibVersion.hashCode());
        result = prime * result + ((mPreAssessment == null) ? 0 : mPreAssessment.hashCode());
        result = prime * result + ((mPreprocessMode == null) ? 0 : mPreprocessMode.hashCode());
        temp = Double.doubleToLongBits(mPxSizeRatio);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mThresholdA);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mThresholdS);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + ((mTime == null) ? 0 : mTime.hashCode());
        result = prime * result + mWidth;
        return result;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison rather than instanceof, so only another Reference can match.
        if (getClass() != obj.getClass()) {
            return false;
        }
        Reference other = (Reference) obj;
        if (mAccumulate != other.mAccumulate) {
            return false;
        }
        if (mBackground == null) {
            if (other.mBackground != null) {
                return false;
            }
        } else if (!mBackground.equals(other.mBackground)) {
            return false;
        }
        if (mDetectionParameters == null) {
            if (other.mDetectionParameters != null) {
                return false;
            }
        } else if (!mDetectionParameters.equals(other.mDetectionParameters)) {
            return false;
        }
        // Comparing bit patterns makes two NaN values equal, so two references with the same unset
        // doubles compare equal, matching hashCode.
        if (Double.doubleToLongBits(mFps) != Double.doubleToLongBits(other.mFps)) {
            return false;
        }
        if (mHeight != other.mHeight) {
            return false;
        }
        if (mHotCount != other.mHotCount) {
            return false;
        }
        if (mHotPixels == null) {
            if (other.mHotPixels != null) {
                return false;
            }
        } else if (!mHotPixels.equals(other.mHotPixels)) {
            return false;
        }
        if (mLibVersion == null) {
            if (other.mLibVersion != null) {
                return false;
            }
        } else if (!mLibVersion.equals(other.mLibVersion)) {
            return false;
        }
        if (mPreAssessment == null) {
            if (other.mPreAssessment != null) {
                return false;
            }
        } else if (!mPreAssessment.equals(other.mPreAssessment)) {
            return false;
        }
        if (mPreprocessMode == null) {
            if (other.mPreprocessMode != null) {
                return false;
            }
        } else if (!mPreprocessMode.equals(other.mPreprocessMode)) {
            return false;
        }
        if (Double.doubleToLongBits(mPxSizeRatio) != Double.doubleToLongBits(other.mPxSizeRatio)) {
            return false;
        }
        if (Double.doubleToLongBits(mThresholdA) != Double.doubleToLongBits(other.mThresholdA)) {
            return false;
        }
        if (Double.doubleToLongBits(mThresholdS) != Double.doubleToLongBits(other.mThresholdS)) {
            return false;
        }
        if (mTime == null) {
            if (other.mTime != null) {
                return false;
            }
        } else if (!mTime.equals(other.mTime)) {
            return false;
        }
        if (mWidth != other.mWidth) {
            return false;
        }
        // Reached only when all fifteen fields match.
        return true;
    }
}
