/*
 * Chooses the Reading subclass for a request's ReadingType. Each listed type maps to one class
 * built from the request and listener, and any other type returns null.
 */
package com.alteno.gammapix.reading;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alteno.gammapix.location.LocationListener;
import com.alteno.magnesium.ReadingType;

public class CameraReadingFactory extends ReadingFactory
{

    @Override
    @Nullable
    public Reading getReading(@NonNull ReadingRequest request, @NonNull ReadingListener listener, LocationListener locationListener)
    {
        Reading reading;

        // The location listener is not passed to any of these readings.
        ReadingType readingType = request.getReadingType();

        switch(readingType)
        {
            case SINGLE_STAGE_SECS:
            {
                reading = new SingleStageReading(request, listener);
                break;
            }
            case THREE_STAGE:
            {
                reading = new ThreeStageReading(request, listener);
                break;
            }
            case RAPID_FIRE:
            {
                reading = new RealTimeReading(request, listener);
                break;
            }
            case WAKE_AND_TAKE:
            {
                reading = new WakeAndTakeReading(request, listener);
                break;
            }
            case WAKE_AND_TAKE_RAPID_FIRE:
            {
                reading = new WakeAndTakeRealTimeReading(request, listener);
                break;
            }
            case INITIALIZATION:
            {
                reading = new BackgroundReading(request, listener);
                break;
            }
            default:
            {
                // Callers must handle null, which any unlisted ReadingType produces.
                reading = null;
                break;
            }
        }

        return reading;
    }
}
