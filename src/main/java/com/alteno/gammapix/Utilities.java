package com.alteno.gammapix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.alteno.doseintegrator.DoseIntegrator;
import com.alteno.magnesium.AnnualUnit;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Utilities
{
	private static final String DEBUG_NAME = "GammaSim";
	private static final DateTimeFormatter FormatterIso = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    private static final String[] TEST_GROUPS = new String[] { "control", "not when screen is on" };
	private Utilities()
	{
	}	// static helpers only, not instantiable
	@NonNull
	public static String getBaseDirectory()
	{	// returns the app directory on SD card
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.AlteNo.GammaPixSim/";
	}
	public static String getTimestamp( long unixTimeMs )
	{	// timestamp in local time with timezone offset
		// A new SimpleDateFormat is made on each call because instances are not thread-safe. The
		// Joda FormatterIso is immutable, so it can be shared as a static.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
		return sdf.format(new Date(unixTimeMs));
	}
	public static String getTimestampNow()
	{	// current timestamp in local time with timezone offset
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
		return sdf.format(new Date());
	}
	public static void deleteInternalFile( @NonNull Context c, String fileName )
	{	// delete file from internal storage in files dir
		c.deleteFile(fileName);
	}
	@SuppressWarnings({"UnusedReturnValue", "SameParameterValue"})
	public static boolean writeInternalFile( @NonNull Context c, String fileName, @NonNull String text )
	{	// write to internal storage in files dir
		try (FileOutputStream fos = c.openFileOutput(fileName, Context.MODE_PRIVATE))
		{	// MODE_PRIVATE replaces any existing file. Text is written in the default charset.
			fos.write(text.getBytes());
			return true;
		}
		catch (Exception e)
		{	AutomaticErrorReporting.reportError(e);
		}
		return false;
	}
	public static String readTextFile( @NonNull File f )
	{	// read from given file and return as a String
		StringBuilder sb = new StringBuilder();
		try (BufferedReader bufferedReader = new BufferedReader(new FileReader(f)))
		{	String line;
			while ((line = bufferedReader.readLine()) != null)
			{	sb.append(line);
				// Every line, including the last, ends with '\n', so CRLF endings come back as LF.
				// An empty file gives "", and an IO error gives null.
				sb.append('\n');
			}
			return sb.toString();
		}
		catch (IOException e)
		{	AutomaticErrorReporting.reportError(e);
			return null;
		}
	}
	@SuppressWarnings("UnusedReturnValue")
	public static boolean writeTextFile( @NonNull File f, String text )
	{	// write text to given file
		FileWriter w = null;
		boolean ok = true;
		try
		{	w = new FileWriter(f);
			w.append(text);
			w.flush();
		}
		catch (IOException e)
		{	AutomaticErrorReporting.reportError(e);
			ok = false;
		}
		// Close is tried even after a failed append. A close failure is reported but does not
		// change the result.
		if (w != null)
		{	try
			{	w.close();
			}
			catch (IOException e)
			{	AutomaticErrorReporting.reportError(e);
			}
		}
		return ok;
	}
	public static void showToast( Activity a, String s )
	{
        Toast.makeText(a, s, Toast.LENGTH_SHORT).show();
	}
    public static void showLongToast( Activity a, String s )
	{
        Toast.makeText(a, s, Toast.LENGTH_LONG).show();
	}
    public static void showAlert( Context c, String title, String text )
	{
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        // Set the message, title and icon
        builder.setMessage(text).setTitle(title).setIcon(R.drawable.icon);
        // Add the ok button
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick( @NonNull DialogInterface dialog, int id )
			{
                dialog.dismiss();
            }
        });
        // Create the AlertDialog
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	public static void dumpIntentExtras( Intent i )
	{	if (i != null)
		{	Bundle b = i.getExtras();
			if (b != null)
			{	for (String s : b.keySet())
				{	Log("[" + s + "=" + b.get(s) + "]");
				}
			}
			else
			{	Log("[null bundle]");
			}
		}
		else
		{	Log("[null intent]");
		}
	}
	public static String readResRawTextFile( @NonNull Context context, int id ) throws IOException
    {
        InputStream inputStream = context.getResources().openRawResource(id);
        StringBuilder text = new StringBuilder();
        int i;
        while(true) {
            i = inputStream.read();
            if (i < 0) {
                break;
            }
            // Each byte becomes one char, so multi-byte UTF-8 text does not round-trip.
            text.append((char)i);
        }
        inputStream.close();
        return text.toString();
    }
    public static String readResRawTextFileUtf8( @NonNull Context context, int id )
    {
        try (InputStream inputStream = context.getResources().openRawResource(id))
        {   // Sizes the buffer from available(). An empty resource or any error returns null.
            byte[] buffer = new byte[inputStream.available()];
            int result =  inputStream.read(buffer);
            if (result > 0)
            {   return new String(buffer);
            }
        }
        catch (Exception e)
        {
        }
        return null;
    }
    public static String getRemoteFile( @NonNull String urlString ) throws Exception
    {
        URL url = new URL(urlString);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setReadTimeout(15000 /* milliseconds */);
        urlConnection.setConnectTimeout(15000 /* milliseconds */);
        urlConnection.setRequestMethod("GET");
        // The response code is read before the body. For error codes getInputStream throws, and
        // the exception passes to the caller after disconnect.
        int response = urlConnection.getResponseCode();
        Log("HTTP response code: " + response);
        try
        {
            InputStream is = urlConnection.getInputStream();
            if (is != null)
            {
                StringBuilder sb = new StringBuilder();
                byte[] buffer = new byte[32768];
                int count;
                while ((count = is.read(buffer)) > 0)
                {
                    for (int i = 0; i < count; i++)
                    {
                        // Bytes are mapped one-to-one to chars, as in readResRawTextFile.
                        sb.append((char)buffer[i]);
                    }
                }
                is.close();
                return sb.toString();
            }
        }
        finally
        {
            urlConnection.disconnect();
            Log("urlConnection.disconnect()");
        }
        return null;
    }
    @NonNull
    public static String getLicensePath( @NonNull Context context )
	{	// license files are kept in the internal files dir
        return context.getFilesDir().getAbsolutePath() + "/";
    }
    public static String getIsoTimeString()
    {   // Current time in ISO format with timezone offset
        return new DateTime().toString(FormatterIso);
    }
	public static Bitmap bytesToBitmap( byte[] yuvBytes, int width, int height )
	{	// Convert a YUV frame to an RGB color Bitmap for display.
		int frameSize = width * height;
        int rgb[] = new int[frameSize];
        // Works on 2x2 pixel blocks that share one chroma pair. The luma plane fills the first
        // width*height bytes and chroma pairs follow at frameSize, first byte as u and second as
        // v. Width and height are taken to be even.
        for (int j = 0, yp = 0; yp < frameSize; j += 2, yp += 2) {
            int y0 = yuvBytes[yp] & 0xff;
            int y1 = yuvBytes[yp + 1] & 0xff;
            int y2 = yuvBytes[yp + width] & 0xff;
            int y3 = yuvBytes[yp + width + 1] & 0xff;
            int u = (yuvBytes[frameSize + j]   & 0xff) - 128;
            int v = (yuvBytes[frameSize + j +1] & 0xff) - 128;
            rgb[yp] = convertYUVtoRGB(y0, u, v);
            rgb[yp + 1] = convertYUVtoRGB(y1, u, v);
            rgb[yp + width] = convertYUVtoRGB(y2, u, v);
            rgb[yp + width + 1] = convertYUVtoRGB(y3, u, v);
            // At the end of a row pair, skip the second row, which this block has already written.
            // For width 4 at yp 2: (2+2) % 4 == 0, so yp jumps to 6 and then the loop step makes
            // it 8.
            if (yp != 0 && ((yp + 2) % width == 0)) {
                yp += width;
            }
        }
        return Bitmap.createBitmap(rgb, width, height, Bitmap.Config.RGB_565);
	}
    private static int convertYUVtoRGB(int y, int u, int v) {
        int r,g,b;
        r = y + (int)(1.402f*v);
        g = y - (int)(0.344f*u + 0.714f*v);
        b = y + (int)(1.772f*u);
        // Each channel is clamped to 0..255. With u and v at 0 all three channels equal y, so the
        // pixel is grey.
        r = r>255? 255 : r<0 ? 0 :r;
        g = g>255? 255 : g<0 ? 0 :g;
        b = b>255? 255 : b<0 ? 0 :b;
        return 0xff000000 | (b<<16) | (g<<8) | r;
    }
    public static boolean shouldBlacklist()
    {
        return false;
    }
    
    public static boolean shouldUseNetwork( @NonNull Context context )
    {
        // Battery is checked first, so connectivity is never queried on a weak battery.
        boolean batteryIsGood = isBatteryGood(context);
        boolean result = false;
        // Use the network only when the battery is good and a connection is active or being made.
        if (batteryIsGood)
        {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = null;
            if (connectivityManager != null)
            {
                activeNetwork = connectivityManager.getActiveNetworkInfo();
            }
            if (activeNetwork != null && activeNetwork.isConnectedOrConnecting())
            {
                result = true;
            }
        }
        return result;
    }	
	public static boolean isScreenOn( Context context )
	{	// screen state is not checked; always reports off
        return false;
	}
    public static boolean isBatteryGood(@NonNull Context context)
    {   // isBatteryGood - Returns true if the battery percentage is good.
        // A full battery is always good.
        // If not charging, good is above 30%
        // If charging, good is above 10%
        int percentage;
        boolean batteryIsGood = false;
        // A null receiver only returns the current sticky battery intent and registers nothing.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent != null)
        {   // Are we charging / charged?
            int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // A full battery skips the level read, so the percentage logged is 0.
            if (status == BatteryManager.BATTERY_STATUS_FULL)
            {   // Fully charged, percentage is not read.
                percentage = 0;
                batteryIsGood = true;
            }
            else
            {
                int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Integer division truncates. For level 3 and scale 10 this gives 30, which is not
                // above 30, so a discharging battery at that level is not good.
                percentage = (level * 100) / scale;
                if (status == BatteryManager.BATTERY_STATUS_CHARGING)
                {   // If we're charging then decrease the threshold.
                    if (percentage > 10)
                    {
                        batteryIsGood = true;
                    }
                }
                else
                {   // Since we're not charging ensure the battery percentage is above 30.
                    if (percentage > 30)
                    {
                        batteryIsGood = true;
                    }
                }
            }
        }
        else
        {
            percentage = 0;
        }
        Log("GammaPixService: isBatteryGood returns:  " + (batteryIsGood ? "TRUE" : "FALSE") + " with percentage: " + percentage);
        return batteryIsGood;
    }
    public static boolean isLateNightTime()
    {	// use device time to guess if we're in normal sleep between the hour 1 and hour 3 (exclusive)
		Calendar calendar = new GregorianCalendar();
		int hours = calendar.get(Calendar.HOUR_OF_DAY);		// 0 to 23
		LogDetailed("Utilities", "isLateNightTime", "Hour of day: " + hours);
		// Only hour 2 passes, that is 02:00 to 02:59 in device local time.
		return (hours > 1 && hours < 3);
	}
    public static boolean isBatteryReallyGood(@NonNull Context context)
    {
        // isBatteryReallyGood - Returns true if the battery is full, or above 50% and we're charging.
        int percentage;
        boolean batteryIsGood = false;
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent != null)
        {   // Are we charging / charged?
            int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            if (status == BatteryManager.BATTERY_STATUS_FULL)
            {   // Fully charged, percentage is not read.
                percentage = 0;
                batteryIsGood = true;
            }
            else
            {
                int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                percentage = (level * 100) / scale;
                // A discharging battery is never really good here, whatever its level.
                if (status == BatteryManager.BATTERY_STATUS_CHARGING)
                {   // Only good while charging and above 50%.
                    if (percentage > 50)
                    {
                        batteryIsGood = true;
                    }
                }
            }
        }
        else
        {
            percentage = 0;
        }
        Log("GammaPixService: isBatteryReallyGood returns:  " + (batteryIsGood ? "TRUE" : "FALSE") + " with percentage: " + percentage);
        return batteryIsGood;
    }
	public static boolean isCharging( @NonNull Context context )
	{	// isCharging - Returns true if the device is charging.
		Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (batteryIntent != null)
		{	// Are we charging / charged?
			int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			// A full battery counts only while plugged into USB, AC or wireless. Other plug
			// values, including -1 when the extra is absent, return false.
			if (status == BatteryManager.BATTERY_STATUS_FULL)
			{	// a full battery counts as charging only while plugged in
				int devicePlugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
				if (devicePlugged == BatteryManager.BATTERY_PLUGGED_USB || devicePlugged == BatteryManager.BATTERY_PLUGGED_AC || devicePlugged == BatteryManager.BATTERY_PLUGGED_WIRELESS)
				{	Utilities.Log("battery is charging");
					return true;
				}
			}
			else
			{	int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				int percentage = (level * 100) / scale;
				Utilities.Log("battery percentage:" + Integer.toString(percentage));
				// Charging at exactly 20% still returns false.
				if (status == BatteryManager.BATTERY_STATUS_CHARGING && percentage > 20)
				{	Utilities.Log("battery is charging");
					return true;
				}
			}
		}
		return false;
	}
	@NonNull
	public static String doseRateTextValue( Context context, float doseMsvHr, @NonNull RadiationUnit units )
	{	// return the text value from a float
        double doseValue = doseMsvHr;
		// The thresholds here must stay in step with doseRateTextUnits, or the number and its unit
		// will disagree. In rads a zero rate is shown in rads. In sieverts it stays in mSv, and
		// only nonzero values below 0.2 mSv/h switch to µSv.
		if (units == RadiationUnit.RADS)
		{	double doseRads = DoseRateUnit.MILLISIEVERTS.toMilliRads(doseMsvHr);
			if (doseRads >= 1000.0 || doseRads == 0.0)
				doseValue = DoseRateUnit.MILLISIEVERTS.toRads(doseMsvHr);
			else
				doseValue = DoseRateUnit.MILLISIEVERTS.toMilliRads(doseMsvHr);
		}
		else
		{	if (doseMsvHr >= 1000.0)
				doseValue = DoseRateUnit.MILLISIEVERTS.toSieverts(doseMsvHr);
			else if (doseValue < 0.2 && doseValue != 0.0)
				doseValue = DoseRateUnit.MILLISIEVERTS.toMicroSieverts(doseMsvHr);
		}
		// Up to three decimals with trailing zeros dropped, using the default locale separator.
		DecimalFormat decimalFormat = new DecimalFormat("#.###");
		return decimalFormat.format(doseValue);
	}
	@NonNull
	public static String doseRateTextUnits( Context context, float doseMsvHr, @NonNull RadiationUnit units )
	{	// return the text value for the units
		String doseUnits;
		if (units == RadiationUnit.RADS)
		{	double doseRads = DoseRateUnit.MILLISIEVERTS.toMilliRads(doseMsvHr);
			if (doseRads >= 1000.0 || doseRads == 0.0)
				doseUnits = DoseRateUnit.RADS.toString(context);
			else
				doseUnits = DoseRateUnit.MILLIRADS.toString(context);
		}
		else
		{	if (doseMsvHr >= 1000)
				doseUnits = DoseRateUnit.SIEVERTS.toString(context);
			else
			{	if (doseMsvHr >= 0.2 || doseMsvHr == 0.0)
					doseUnits = DoseRateUnit.MILLISIEVERTS.toString(context);
				else
					doseUnits = DoseRateUnit.MICROSIEVERTS.toString(context);
			}
		}
		return doseUnits;
	}
	@NonNull
	public static String doseRateText(Context context, float doseMsvHr, @NonNull RadiationUnit units )
	{	// return the formatted text value with a space separator
		return doseRateTextValue(context, doseMsvHr, units) + " " + doseRateTextUnits(context, doseMsvHr, units);				
	}
	@NonNull
	public static String doseRateText(Context context, float doseMsvHr, @NonNull RadiationUnit units, @NonNull String separator )
	{	// return the formatted text value with separator
		return doseRateTextValue(context, doseMsvHr, units) + separator + doseRateTextUnits(context, doseMsvHr, units);				
	}
	public static int getColor( float d )
	{	// return one of five colors associated with the background level or grey otherwise
		switch (getLevel(d))
		{	case 5:
				return 0xffFF0000;	// red          -  doseRate >=  85.0 mrads
			case 4:
				return 0xffFFA500;	// orange       -  doseRate <    85.0 mrads
			case 3:
				return 0xffFFFF00;	// yellow       -  doseRate <    30.0 mrads
			case 2:
				return 0xffADFF2F;	// green-yellow -  doseRate <     2.0 mrads
			case 1:
				return 0xff008000;	// green        -  doseRate <     1.0 mrads
			default:
				return 0xff888888;	// grey         -  no dose rate
		}
	}
	public static int getLevel( float doseRate )
	{	// return one of five levels associated with the background color, or 0 if none applies.
		// The doseRate passed in is in millisieverts per hour.
		double doseRadsHr;
		doseRadsHr = DoseRateUnit.MILLISIEVERTS.toMilliRads(doseRate);
		if (doseRadsHr < 1)
		{	return 1;
		}
		if (doseRadsHr < 2)
		{	return 2;
		}
		if (doseRadsHr < 30)
		{	return 3;
		}
		if (doseRadsHr < 85)
		{	return 4;
		}
		// Every finite value is caught by now. A NaN fails all comparisons and falls through to
		// level 0, which getColor shows as grey.
		if (doseRadsHr >= 85)
		{	return 5;
		}
		return 0;
	}
	public static String formatTimesString( float value, float threshold )
	{	// one decimal place below the threshold, otherwise a whole number of at least one
		String s;
		// At a threshold of 2.9 a value of 2.46 gives "2.5". At 3.0 the same value rounds to "2",
		// and 0.3 gives "1" because the minimum is one.
		if (threshold < 3.0f)
		{	s = new DecimalFormat("0.0").format(value);
		}
		else
		{	long rounded = Math.round(value);
			s = Long.toString(rounded <= 0L ? 1L : rounded);
		}
		return s;
	}
	public static String formatLimitString( float value, float threshold )
	{	// one decimal place below the threshold, otherwise a whole number of at least one
		String s;
		// Same rule as formatTimesString, with the switch at 0.51.
		if (threshold < 0.51)
		{	s = new DecimalFormat("0.0").format(value);
		}
		else
		{	long rounded = Math.round(value);
			s = Long.toString(rounded <= 0L ? 1L : rounded);
		}
		return s;
	}
	/**
	 * Returns the integrator result after the last row, not a sum kept here. Times in the "time"
	 * column are milliseconds and are divided to seconds. The cursor is left past its last row.
	 */
	public static float getDose( @Nullable Cursor cursor )
	{	// integrate the dose rates in the cursor, returns -1 when there are no rows
		float dose = -1.0f;
		if (cursor != null && cursor.getCount() > 0)
		{	cursor.moveToFirst();
			DoseIntegrator integrator = new DoseIntegrator(TimeUnit.HOURS.toSeconds(1L));
			while (!cursor.isAfterLast())
			{	long timeSeconds = cursor.getLong(cursor.getColumnIndex("time")) / 1000L;
				dose = integrator.addDoseRate(cursor.getFloat(cursor.getColumnIndex("result_msv_hr")), timeSeconds);
				cursor.moveToNext();
			}
		}
		return dose;
	}
	public static String formatDose( Context context, float doseMsv, RadiationUnit units )
	{	// format an accumulated dose with units that suit its size
		StringBuilder sb = new StringBuilder();
		// One decimal at most. Zero and negative doses are shown in mSv.
		DecimalFormat decimalFormat = new DecimalFormat("#.#");
		float doseValue;
		String doseUnits;
		if (units == RadiationUnit.RADS)
		{	if (DoseUnit.MILLISIEVERTS.toMilliRads(doseMsv) >= 1000.0f)
			{	doseValue = DoseUnit.MILLISIEVERTS.toRads(doseMsv);
				doseUnits = DoseUnit.RADS.toString(context);
			}
			else
			{	doseValue = DoseUnit.MILLISIEVERTS.toMilliRads(doseMsv);
				doseUnits = DoseUnit.MILLIRADS.toString(context);
			}
		}
		else if (doseMsv >= 1000.0f)
		{	doseValue = DoseUnit.MILLISIEVERTS.toSieverts(doseMsv);
			doseUnits = DoseUnit.SIEVERTS.toString(context);
		}
		else if (doseMsv >= 0.2)
		{	doseValue = DoseUnit.MILLISIEVERTS.toMilliSieverts(doseMsv);
			doseUnits = DoseUnit.MILLISIEVERTS.toString(context);
		}
		else if (doseMsv > 0.0)
		{	doseValue = DoseUnit.MILLISIEVERTS.toMicroSieverts(doseMsv);
			doseUnits = DoseUnit.MICROSIEVERTS.toString(context);
		}
		else
		{	doseValue = DoseUnit.MILLISIEVERTS.toMilliSieverts(doseMsv);
			doseUnits = DoseUnit.MILLISIEVERTS.toString(context);
		}
		return sb.append(decimalFormat.format(doseValue)).append(" ").append(doseUnits).toString();
	}
	/**
	 * An empty list gives an empty string. Pairs keep their list order.
	 */
	public static String getPostDataString( @NonNull List<Pair<String, String>> params ) throws UnsupportedEncodingException
	{	// build URL-encoded post data as key=value pairs joined by &
		StringBuilder result = new StringBuilder();
		boolean first = true;
		for (Pair<String, String> pair : params)
		{	if (first)
			{	first = false;
			}
			else
			{	result.append("&");
			}
			result.append(URLEncoder.encode(pair.first, "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(pair.second, "UTF-8"));
		}
		return result.toString();
	}
	public static void Log( String string )
	{	// logging disabled
	}
	public static void LogDetailed( String klass, String func, String string )
	{	// logging disabled
	}
	public static void LogException( String msg, Exception e )
    {	// logging disabled
    }
	public static void LogExtended( @NonNull String string )
	{	// logging disabled
	}
	public static void LogThreading()
	{	// logging disabled
	}
	public static String toString( Object o )
	{	if (o != null)
		{	return o.toString();
		}
		return "[NULL]";
	}
	public static String getUnixTimeString()
	{	// return the current UTC time from the computer's clock.
		long seconds = System.currentTimeMillis() / 1000L;
		return Long.toString(seconds);
	}
	public static int getUnixTime( String t )
	{	// return the UTC time from the ISO time string, or -1 if it cannot be parsed.
		try
		{	return (int) (FormatterIso.parseDateTime(t).getMillis() / 1000);
		}
		catch (Exception ignored)
		{
		}
		return -1;
	}
    public static String unixTimeToDate( long unixTime )
    {   // Given a unix time, return the textual date equivalent in GMT-4.
        // The input is in seconds. The zone is a fixed GMT-4 offset with no daylight saving,
        // whatever the device zone.
        Date time = new Date(unixTime * 1000);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT-4"));
        return format.format(time);
    }
    public static List<Pair<String, String>> packagePayload( Context context, String payload ) throws Exception
    {
        LogExtended(payload);
        // Gzip compress
        ByteArrayOutputStream bos = new ByteArrayOutputStream(payload.length());
        GZIPOutputStream gzos = new GZIPOutputStream(bos);
        byte[] rawFrame = payload.getBytes("UTF-8");
        gzos.write(rawFrame);
        gzos.close();
        byte[] compFrame = bos.toByteArray();
        bos.close();
        // Generate random AES key and IV.
        SecureRandom rand = new SecureRandom();
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        kgen.init(256, rand);
        SecretKey aesKey = kgen.generateKey();
        byte[] keyBytes = aesKey.getEncoded();
        byte[] ivBytes = new byte[16];
        rand.nextBytes(ivBytes);
        // Get the data router public key.
        InputStream keyStream = context.getResources().openRawResource(R.raw.pub_prod_router);
        DataInputStream dis = new DataInputStream(keyStream);
        byte[] keyFile = new byte[keyStream.available()];
        dis.readFully(keyFile);
        dis.close();
        // Decode and use the public key to encrypt the key and iv strings.
        X509EncodedKeySpec x509 = new X509EncodedKeySpec(keyFile);
        KeyFactory kf = KeyFactory.getInstance("RSA");
        PublicKey pubKey = kf.generatePublic(x509);
        Cipher keyCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding"); // RSA
        keyCipher.init(Cipher.ENCRYPT_MODE, pubKey);
        // The 32-byte AES key and the 16-byte IV are RSA-encrypted separately. Each doFinal resets
        // keyCipher, so it can be reused for the second call.
        String encryptedKey = Base64.encodeToString(keyCipher.doFinal(keyBytes), Base64.DEFAULT);
        String encryptedIV = Base64.encodeToString(keyCipher.doFinal(ivBytes), Base64.DEFAULT);
        // AES encrypt the payload.
        IvParameterSpec ivParams = new IvParameterSpec(ivBytes);
        Cipher sessionCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        sessionCipher.init(Cipher.ENCRYPT_MODE, aesKey, ivParams);
        byte[] cipherText = sessionCipher.doFinal(compFrame);
        // Base64.DEFAULT inserts line breaks; getPostDataString URL-encodes them along with the
        // rest.
        String encryptedPayload = Base64.encodeToString(cipherText, Base64.DEFAULT);
        // Build the post data with five components.
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(Pair.create("payload", encryptedPayload));
        params.add(Pair.create("version", "1"));
        params.add(Pair.create("key", encryptedKey));
        params.add(Pair.create("iv", encryptedIV));
        // The check is the MD5 of the UTF-8 payload before compression, so it can only be compared
        // after full decryption and gunzip.
        params.add(Pair.create("check", MD5(payload)));
        return params;
    }
    public static void LogStack()
	{	// print a stack trace to the log
		StackTraceElement[] ste = Thread.currentThread().getStackTrace();
		for (StackTraceElement s : ste)
		{	Log.d(DEBUG_NAME, s.toString());
		}
	}
    private static String MD5( String text ) throws Exception
    {   // hex MD5 digest of the UTF-8 text
        try
        {   MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte digestByte : digest)
            {
                // Setting bit 8 forces three hex digits, so substring(1, 3) always gives two
                // lowercase digits. For example, 0x0A becomes "10a" and then "0a".
                sb.append(Integer.toHexString((digestByte & 0xFF) | 0x100).substring(1, 3));
            }
            return sb.toString();
        }
        catch (NoSuchAlgorithmException ignored)
        {   // MD5 unavailable
        }
        return null;
    }
    @SuppressLint("HardwareIds")
    public static String getDeviceId( Context context )
    {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
    // A/B testing: picks a test group from the device id
    private static String getDeviceTestingId( Context context, String[] groups )
    {
        LogDetailed("Utilities", "getDeviceTestingId", "entered");
        if (groups != null && groups.length > 0)
        {   // Filter on the last 16 bits of the device ID.
            int testGroup = 0;
            try
            {   // Get last 16 bits of the Android ID as an integer
                String androidID = getDeviceId(context);
                String tail = androidID.substring(androidID.length() - 4);
                long asHex = Long.parseLong(tail, 16);
                asHex++;
                LogDetailed("Utilities", "getDeviceTestingId", Long.toString(asHex));
                testGroup = (int) (asHex % groups.length);
            }
            catch (Exception e)
            {
                Utilities.LogException("getDeviceTestingId", e);
            }
            return groups[testGroup];
        }
        return null;
    }
    public static String AnnualUnitToString(Context context, AnnualUnit units)
	{
		String result = null;
		if (context != null)
		{
			// Units with no case here, or a null context, give null. A null units value throws
			// when switched on.
			switch (units)
			{
				case SECONDS:
					result = context.getString(R.string.seconds);
					break;
				case MINUTES:
					result = context.getString(R.string.minutes);
					break;
				case HOURS:
					result = context.getString(R.string.hours);
					break;
				case DAYS:
					result = context.getString(R.string.days);
					break;
				case WEEKS:
					result = context.getString(R.string.weeks);
					break;
				case MONTHS:
					result = context.getString(R.string.months);
					break;
				case YEARS:
					result = context.getString(R.string.years);
					break;
			}
		}
		return result;
	}
}
