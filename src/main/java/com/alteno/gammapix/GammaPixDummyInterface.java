/*
 * Simulates the GammaPix engine by returning status codes drawn from a time-seeded Random, with
 * each step failing about one time in a hundred and option setters almost never failing. Calls
 * share state through fields: setOption with the script key sets mScriptType and the stage count,
 * numberOfFrames sets the frame total and resets the frame counter used by process, and
 * completeAnalysis counts down stages and records the outcome that getResults turns into a random
 * Result. So the script type must be set before numberOfFrames or completeAnalysis, numberOfFrames
 * must come before process, and completeAnalysis must come before getResults, because each
 * dereferences or bounds on those fields.
 */
package com.alteno.gammapix;

import android.util.SparseArray;

import com.alteno.magnesium.AnnualUnit;
import com.alteno.magnesium.BackgroundReading;
import com.alteno.magnesium.CameraUpdate;
import com.alteno.magnesium.ImageStats;
import com.alteno.magnesium.Result;
import com.alteno.magnesium.ResultPresented;

import java.util.ArrayList;
import java.util.Random;

public class GammaPixDummyInterface implements GammaPixInterface
{
	/**
	 * Eight decades from 1e-4 to 1e3, used as the scale choices for a BAD_MOMENTS result.
	 */
	final static float[] tickValues = { .0001f, .001f, .01f, .1f, 1.0f, 10.0f, 100.0f, 1000.0f };
	/**
	 * A draw of 0..99 below this counts as success, so only a draw of 99 fails.
	 */
	private final int ProbabilityOfSuccessPercent = 99;
	/**
	 * Width and height stay 0; no frame dimensions are ever recorded.
	 */
	private final int mWidth = 0;
	private final int mHeight = 0;

	/**
	 * Script names matched against the value given for the script-type option; each selects a
	 * stage count and a branch in completeAnalysis.
	 */
	private final String RapidFire = "Repeater";
	private final String ThreePhase = "StandardThreeStage";
	private final String SingleStage = "SinglePhase";
	private final String Background = "MeasureBackground";

	private int mNumberOfFrames = 0;
	private int mCount = 0;
	/**
	 * -1 can never equal mCount, which starts at 0 and only grows, so no frame fails until process
	 * picks one.
	 */
	private int mFailFrame = -1;
	private int mRemainingNumberOfStages = 0;

	private final Random mRandom = new Random(System.currentTimeMillis());
	private GammaPixError mState;
	private GammaPixError mCompleteResult;
	private GammaPixLicenseError mLicenseError;
	private String mScriptType;

	public GammaPixDummyInterface()
	{
		mState = GammaPixError.SYSTEM_NOT_INITIALIZED;
		mLicenseError = GammaPixLicenseError.NOWHERE;

		// On a failed draw the object starts with a license error instead of
		// SYSTEM_NOT_INITIALIZED, which also makes every setOption overload return that state
		// without drawing.
		if (shouldFail())
		{
			SparseArray<GammaPixLicenseError> possibleLicenseErrors = GammaPixLicenseError.getArray();
			// Draws a key in 0..size-1 and looks it up in the SparseArray.
			mLicenseError = possibleLicenseErrors.get(mRandom.nextInt(possibleLicenseErrors.size()));
			mState = GammaPixError.LICENSE_UNAVAILABLE;
		}
	}

	/**
	 * True when the draw reaches ProbabilityOfSuccessPercent. Every random outcome in this class
	 * goes through this or shouldFailOption.
	 */
	private boolean shouldFail()
	{
		return !(mRandom.nextInt(100) < ProbabilityOfSuccessPercent);
	}

	@Override
	public int getActionRequests()
	{
		int result = ActionRequest.NONE.toId();

		if (shouldFail())
		{
			result = ActionRequest.REINTIALIZATION_REQUIRED.toId();
		}

		return result;
	}


	@Override
	public int clearActionRequests(int inActionRequest)
	{
		return GammaPixError.STATUS_NORMAL.toId();
	}


	@Override
	public int setOption(int key, boolean value)
	{
		// Only the uninitialized state leads to a draw; in any other state the current state is
		// returned and mState is left unchanged. The key and value are ignored.
		GammaPixError result = mState;

		if (result == GammaPixError.SYSTEM_NOT_INITIALIZED)
		{
			if (shouldFailOption())
			{
				result = GammaPixError.UNSUPPORTED_OPTION;
			}
			else
			{
				result = GammaPixError.STATUS_NORMAL;
			}
		}

		return result.toId();
	}

	@Override
	public int setOption(int key, int value)
	{
		GammaPixError result = mState;

		if (result == GammaPixError.SYSTEM_NOT_INITIALIZED)
		{
			if (shouldFailOption())
			{
				result = GammaPixError.UNSUPPORTED_OPTION;
			}
			else
			{
				result = GammaPixError.STATUS_NORMAL;
			}
		}

		return result.toId();
	}

	@Override
	public int setOption(int key, float value)
	{
		GammaPixError result = mState;

		if (result == GammaPixError.SYSTEM_NOT_INITIALIZED)
		{
			if (shouldFailOption())
			{
				result = GammaPixError.UNSUPPORTED_OPTION;
			}
			else
			{
				result = GammaPixError.STATUS_NORMAL;
			}
		}

		return result.toId();
	}


	@Override
	public int setOption(int key, String value)
	{
		GammaPixError result = mState;
		if (result == GammaPixError.SYSTEM_NOT_INITIALIZED)
		{
			// Option key that selects the script type
			if (key == 2560)
			{
				mScriptType = value;
				switch (mScriptType)
				{
					case ThreePhase:
						// Stage counts feed completeAnalysis, which pre-decrements, so a value of
						// 3 gives two intermediate calls and a final one; an unlisted name leaves
						// the previous count.
						mRemainingNumberOfStages = 3;
						break;
					case SingleStage:
						mRemainingNumberOfStages = 1;
						break;
					case Background:
						mRemainingNumberOfStages = 4;
						break;
					case RapidFire:
						mRemainingNumberOfStages = 10;
				}
				// The script key uses the 1% shouldFail draw rather than the far rarer
				// shouldFailOption.
				if (shouldFail())
				{
					result = GammaPixError.ACTION_FAILED;
				}
				else
				{
					result = GammaPixError.STATUS_NORMAL;
				}
			}
			else
			{
				if (shouldFailOption())
				{
					result = GammaPixError.UNSUPPORTED_OPTION;
				}
				else
				{
					result = GammaPixError.STATUS_NORMAL;
				}
			}
		}

		return result.toId();
	}

	@Override
	public int initialize(String card)
	{
		// Resets to normal before the draw, so a failure from an earlier call does not persist;
		// the card argument is ignored.
		mState = GammaPixError.STATUS_NORMAL;
		if (shouldFail())
		{
			GammaPixError[] possibleErrors =
			{ GammaPixError.SYSTEM_ALREADY_INITIALIZED,
					GammaPixError.INVALID_LICENSE,
					GammaPixError.LICENSE_UNAVAILABLE,
					GammaPixError.MISSING_OPTIONS,
					GammaPixError.ACTION_FAILED,
					GammaPixError.UNSUPPORTED_OPTION,
					GammaPixError.DIMENSION_MISMATCH,
					GammaPixError.INVALID_VALUE };
			mState = possibleErrors[mRandom.nextInt(possibleErrors.length)];

			// Works on a copy of the static table, then picks one entry uniformly.
			GammaPixLicenseError[] possibleLicenseErrors = new GammaPixLicenseError[PossibleLicenseErrors.length];
			System.arraycopy(PossibleLicenseErrors, 0, possibleLicenseErrors, 0, possibleLicenseErrors.length);
			mLicenseError = possibleLicenseErrors[mRandom.nextInt(possibleLicenseErrors.length)];
		}

		return mState.toId();
	}

	@Override
	public int remainingNumberOfStages()
	{
		return mRemainingNumberOfStages;
	}


	@Override
	public int initializeStage()
	{
		mState = GammaPixError.STATUS_NORMAL;
		if (shouldFail())
		{
			mState = GammaPixError.ACTION_FAILED;
		}

		return mState.toId();
	}

	@Override
	public int numberOfFrames()
	{
		// RapidFire always gives 20 frames; other scripts give 1 to 500, since nextInt(500) yields
		// 0..499.
		if (mScriptType.equals(RapidFire))
		{
			mNumberOfFrames = 20;
		}
		else
		{
			final int maxFrameCount = 500;
			mNumberOfFrames = mRandom.nextInt(maxFrameCount) + 1;
		}
		// Resetting the counter here is what makes the next process call the first frame of a new
		// run.
		mCount = 0;

		if (shouldFail())
		{
			// The -1 is returned as the failure signal for this call and also stored as the frame
			// total.
			mNumberOfFrames = -1;
		}

		return mNumberOfFrames;
	}


	public int readBackground()
	{
		mState = GammaPixError.STATUS_NORMAL;
		if (shouldFail())
		{
			mState = GammaPixError.UNSUPPORTED_ACTION;
		}
		return mState.toId();
	}

	@Override
	public int process(int[] inFrame, int frameType)
	{
		mState = GammaPixError.STATUS_NORMAL;
		// The failure frame is chosen once per run, on its first frame, as an index in
		// 0..mNumberOfFrames-1; with 20 frames and index 7 the eighth call returns one of the six
		// frame errors.
		if (mCount == 0)
		{
			// Determine failure frame
			if (shouldFail())
			{
				mFailFrame = mRandom.nextInt(mNumberOfFrames);
			}
		}
		if (mCount == mFailFrame)
		{
			GammaPixError[] possibleErrors =
			{ GammaPixError.REUSED_FRAME,
					GammaPixError.EMPTY_FRAME,
					GammaPixError.ACTION_FAILED,
					GammaPixError.HIGH_MEDIAN,
					GammaPixError.GAIN_CHANGE,
					GammaPixError.FRAME_NOT_DARK };
			mState = possibleErrors[mRandom.nextInt(possibleErrors.length)];
		}
		mCount++;

		return mState.toId();
	}

	@Override
	public int process(byte[] inFrame, int frameType)
	{
		mState = GammaPixError.STATUS_NORMAL;
		if (mCount == 0)
		{
			// Determine failure frame
			if (shouldFail())
			{
				mFailFrame = mRandom.nextInt(mNumberOfFrames);
			}
		}
		if (mCount == mFailFrame)
		{
			GammaPixError[] possibleErrors =
			{ GammaPixError.REUSED_FRAME,
					GammaPixError.EMPTY_FRAME,
					GammaPixError.ACTION_FAILED,
					GammaPixError.HIGH_MEDIAN,
					GammaPixError.GAIN_CHANGE,
					GammaPixError.FRAME_NOT_DARK };
			mState = possibleErrors[mRandom.nextInt(possibleErrors.length)];
		}
		mCount++;

		return mState.toId();
	}

	@Override
	public int completeAnalysis()
	{
		mState = GammaPixError.STATUS_NORMAL;
		// Pre-decrement: with SingleStage (count 1) the first call reaches 0 and goes straight to
		// the final branch; with ThreePhase the calls see 2, 1, 0, so only the third is final.
		if (--mRemainingNumberOfStages < 1)
		{
			// A script name outside the four listed skips both final branches and reports
			// STATUS_NORMAL.
			if ((mScriptType.equals(ThreePhase)) ||
					(mScriptType.equals(SingleStage)) ||
					(mScriptType.equals(RapidFire)))
			{
				if (shouldFail())
				{
					mState = GammaPixError.INSUFFICIENT_DATA;
				}
				else
				{
					GammaPixError[] possibleErrors =
					{ GammaPixError.RADIATION_DETECTED,
							GammaPixError.NO_RADIATION_DETECTED,
							GammaPixError.MARGINAL_DETECTION,
							GammaPixError.BAD_MOMENTS };
					mState = possibleErrors[mRandom.nextInt(possibleErrors.length)];
				}
			}
			else if (mScriptType.equals(Background))
			{
				// For background scripts a failed draw picks one of two outcomes; otherwise the
				// background is reported ready.
				if (shouldFail())
				{
					GammaPixError[] possibleErrors =
					{ GammaPixError.BACKGROUND_USABLE,
							GammaPixError.INSUFFICIENT_DATA };
					mState = possibleErrors[mRandom.nextInt(possibleErrors.length)];
				}
				else
				{
					mState = GammaPixError.BACKGROUND_READY;
				}
			}
		}
		else
		{
			if (shouldFail())
			{
				GammaPixError[] possibleErrors =
				{ GammaPixError.TOO_MANY_BAD_FRAMES,
						GammaPixError.INSUFFICIENT_DATA,
						GammaPixError.RADIATION_DETECTED,
						GammaPixError.MARGINAL_DETECTION };
				mState = possibleErrors[mRandom.nextInt(possibleErrors.length)];
			}
			else
			{
				if (mScriptType.equals(ThreePhase))
				{
					// CONTINUE appears twice, so an intermediate ThreePhase stage continues with
					// probability 2/3 and reports RADIATION_DETECTED with 1/3.
					GammaPixError[] possibleErrors =
					{ GammaPixError.CONTINUE,
							GammaPixError.RADIATION_DETECTED,
							GammaPixError.CONTINUE};
					mState = possibleErrors[mRandom.nextInt(possibleErrors.length)];
				}
				else if (mScriptType.equals(RapidFire))
				{
					GammaPixError[] possibleErrors =
					{ GammaPixError.RADIATION_DETECTED,
						GammaPixError.NO_RADIATION_DETECTED,
						GammaPixError.MARGINAL_DETECTION,
						GammaPixError.BAD_MOMENTS};
					mState = possibleErrors[mRandom.nextInt(possibleErrors.length)];
				}
				else
				{
					// SingleStage and Background intermediate stages land here and always continue
					// unless the draw failed.
					mState = GammaPixError.CONTINUE;
				}
			}
		}

		// Kept for getResults, which builds its report from the last outcome, intermediate or
		// final.
		mCompleteResult = mState;

		return mState.toId();
	}

	@Override
	public long getLicenseExpiry()
	{
		// Current time in seconds, moved by one week (604800 seconds)
		long expiryTime = System.currentTimeMillis() / 1000;

		// Most calls return an expiry a week ahead; a failed draw returns one a week in the past.
		if (shouldFail())
		{
			expiryTime -= 604800;
		}
		else
		{
			expiryTime += 604800;
		}

		return expiryTime;
	}


	public String fileRead(String jArguments)
	{
		return "Unused";
	}


	public boolean fileWrite(String jArguments)
	{
		return false;
	}


	@Override
	public int storeBackground()
	{
		mState = GammaPixError.STATUS_NORMAL;
		if (shouldFail())
		{
			mState = GammaPixError.ACTION_FAILED;
		}
		return mState.toId();
	}

	@Override
	public int getStatus()
	{
		return mState.toId();
	}


	@Override
	public int clearStatus()
	{
		mState = GammaPixError.STATUS_NORMAL;
		// Clears the license error along with the status so getLicenseError reports none
		// afterwards.
		mLicenseError = GammaPixLicenseError.NOWHERE;

		return mState.toId();
	}

	@Override
	public int getLicenseError()
	{
		return mLicenseError.toId();
	}

	public int getWidth()
	{
		return mWidth;
	}

	public int getHeight()
	{
		return mHeight;
	}

	@Override
	public int setActionRequests(int inActionRequest)
	{
		return 0;
	}

	public boolean isAvailable(int inField)
	{
		return true;
	}

	@Override
	public int triggerFailure(int inState)
	{
		return 0;
	}

	@Override
	public int throwError(int inErrorCode)
	{
		return 0;
	}

	public int triggerResult(float moment5, float moment7, boolean badMoments)
	{
		return 0;
	}

	@Override
	public void Destroy()
	{
	}

	/**
	 * Candidate license errors for a failed initialize.
	 */
	private static final GammaPixLicenseError[] PossibleLicenseErrors =
	{ GammaPixLicenseError.TOO_MANY_SLFLESS,
			GammaPixLicenseError.NETWORK_LICENSE_MISMATCH,
			GammaPixLicenseError.NOW_BEFORE_LAST_ACCESS,
			GammaPixLicenseError.NOW_AFTER_END_DATE,
			GammaPixLicenseError.NOW_BEFORE_START_DATE,
			GammaPixLicenseError.TOO_MUCH_CUMULATIVE_TIME,
			GammaPixLicenseError.COULD_NOT_READ_INPUT_1,
			GammaPixLicenseError.COULD_NOT_READ_INPUT_2,
			GammaPixLicenseError.HASH_FAILURE,
			GammaPixLicenseError.LOST_TERMINATOR,
			GammaPixLicenseError.SELF_VALIDATE_FAILED,
			GammaPixLicenseError.NO_FILE,
			GammaPixLicenseError.DECRYPTION,
			GammaPixLicenseError.NETWORK_LICENSE_NEEDED,
			GammaPixLicenseError.NO_MATCHING_DEVICE,
			GammaPixLicenseError.COMPUTER_MISMATCH,
			GammaPixLicenseError.MISSING_SUBLICENSE,
			GammaPixLicenseError.NO_SUBLICENSE,
			GammaPixLicenseError.EXECUTABLE_MISMATCH
	};

	@Override
	public String getLicenseUrl()
	{
		return "D6000.txt";
	}

	@Override
	public String getReflectionData()
	{
		return "";
	}

	@Override
	public void clearReflectionData()
	{

	}

	@Override
	public String getResults()
	{
		String results = "";


		// Outcomes other than the four cases below, including CONTINUE and background results,
		// yield an empty string.
		switch (mCompleteResult)
		{
			case RADIATION_DETECTED:
				results = assembleResult(ResultPresented.ALARM, new float[]
					{ 	.01f, .1f, 1.0f, 10.0f, 100.0f, 1000.0f });
				break;
			case NO_RADIATION_DETECTED:
				results = assembleResult(ResultPresented.CLEAR, new float[]
					{ 0.0f, .0001f, .001f });
				break;
			case MARGINAL_DETECTION:
				results = assembleResult(ResultPresented.UNCLEAR, new float[]
					{ .0001f, .001f });
				break;
			case BAD_MOMENTS:
				results = assembleResult(ResultPresented.BAD_MOMENTS, tickValues);
				break;
		}

		return results;
	}


	private String assembleResult(ResultPresented inSummary, float[] radiation)
	{
		double percent = mRandom.nextDouble();
		// energy is a uniform fraction of one scale picked from the list: percent 0.5 with scale
		// 10 gives 5.0, and a spread of 3.0 then gives bounds 2.0 to 8.0.
		double scale = radiation[ mRandom.nextInt(radiation.length) ];
		double energy = percent * scale;
		double spread = mRandom.nextDouble() * 7.5;

		final int stride = 64; // an arbitrary number

		// The Result is filled with random values and serialized by generate(); the trailing null
		// argument is passed as is.
		return new Result(
			"Build Simulated",
			getRandomReading(),
			inSummary,
			true,
			mRandom.nextDouble(),
			mRandom.nextDouble(),
			Utilities.getIsoTimeString(),
			true,
			"mSv/hr",
			energy,
			energy - spread,
			energy + spread,
			mRandom.nextDouble(),
			mRandom.nextDouble(),
			AnnualUnit.WEEKS,
			mRandom.nextDouble(),
			mRandom.nextDouble(),
			mRandom.nextDouble(),
			"SomeMode",
			false,
			stride,
			Utilities.getIsoTimeString(),
			mRandom.nextDouble(),
			mRandom.nextDouble(),
			null).generate();
	}

	private BackgroundReading getRandomReading()
	{
		// Every numeric field is random, with six image-stats blocks; the last four arguments are
		// null.
		return new BackgroundReading(
			Utilities.getUnixTimeString(),
			mRandom.nextDouble(),
			getRandomImageStats(),
			getRandomImageStats(),
			mRandom.nextInt(),
			mRandom.nextInt(),
			mRandom.nextInt(),
			mRandom.nextInt(),
			getRandomImageStats(),
			getRandomImageStats(),
			getRandomImageStats(),
			getRandomImageStats(),
			getRandomImageStats(),
			getRandomImageStats(),
			mRandom.nextInt(),
			null, null, null, null);
	}

	private ImageStats getRandomImageStats()
	{
		return new ImageStats(
			mRandom.nextDouble(), 
			mRandom.nextDouble(), 
			mRandom.nextDouble(), 
			mRandom.nextDouble(), 
			mRandom.nextDouble(), 
			mRandom.nextDouble(), 
			mRandom.nextDouble());
	}

	@Override
	public String updateRegistration(String inRegistrationId, String inAuthenticationEndpoint, String inRegistrationList, int[] inRegistrationCount)
	{
		ArrayList<CameraUpdate> updates = new ArrayList<CameraUpdate>();

		// One update is produced per element of inRegistrationCount; only the array length is
		// used, and the other arguments are ignored.
		int length = inRegistrationCount.length;

		// If failure
		int[] potentialUpdateFailures =
		{
			GammaPixError.MISSING_OPTIONS.toId(),
			GammaPixError.ACTION_FAILED.toId(),
		};

		// If succeeded
		int[] potentialUpdates =
		{
			GammaPixError.REGISTRATION_UPDATED_CALIBRATED.toId(),
			GammaPixError.REGISTRATION_UPDATED_DEFAULT.toId(),
			GammaPixError.UPDATE_NOT_NEEDED.toId(),
		};

		for (int i = 0; i < length; i++)
		{
			if (shouldFail())
			{
				// The entry id is the loop index as a string, and its code is one of two failures
				// on a failed draw or one of three update outcomes otherwise.
				updates.add(new CameraUpdate(Integer.toString(i), potentialUpdateFailures[mRandom.nextInt(potentialUpdateFailures.length)]));
			}
			else
			{
				updates.add(new CameraUpdate(Integer.toString(i), potentialUpdates[mRandom.nextInt(potentialUpdates.length)]));
			}
		}

		StringBuilder output = new StringBuilder();
		output.append("[");

		// Joins each update's generated text with commas inside brackets: length 3 gives "[a,b,c]"
		// and an empty array gives "[]".
		for (int i = 0; i < length; i++)
		{
			output.append(updates.get(i).generate());

			if (i + 1 < length)
			{
				output.append(",");
			}
		}

		output.append("]");

		return output.toString();
	}

	@Override
	public String updateResults(String inResults, String inRegistrationId, String inApiKey)
	{
		// Returns the input results string unchanged.
		return inResults;
	}

	/**
	 * Fails only if all five draws reach ProbabilityOfSuccessPercent. The && chain stops at the
	 * first draw that doesn't, so the number of values drawn varies.
	 */
	private boolean shouldFailOption()
	{
		// The chance that all five draws fail is (1/100)^5, one in ten billion.
		return	((mRandom.nextInt(100) >= ProbabilityOfSuccessPercent) &&
				(mRandom.nextInt(100) >= ProbabilityOfSuccessPercent) &&
				(mRandom.nextInt(100) >= ProbabilityOfSuccessPercent) &&
				(mRandom.nextInt(100) >= ProbabilityOfSuccessPercent) &&
				(mRandom.nextInt(100) >= ProbabilityOfSuccessPercent));
	}
}
