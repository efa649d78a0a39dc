package com.alteno.gammapix;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Simple contract for our record storage provider.
 */

public class RecordsProviderContract implements BaseColumns {
	/**
	 * The scheme part for this provider's URI.
	 */
	public static final String SCHEME = "content";

	/**
	 * Path parts for the URI for this table.
	 */
	public static final String TABLE_NAME = "records";

	/**
	 * Path for the exported data table
	 */
	public static final String EXPORT_NAME = "exported";

	/**
	 * Authority part for this provider.
	 */
	private static final String AUTHORITY = "com.alteno.gammapixsim.provider";

	/**
	 * URI for this table.
	 */
	public static final Uri CONTENT_URI = Uri.parse(SCHEME + "://" + AUTHORITY + "/" + TABLE_NAME);

	/**
	 * URI for exported records
	 */
	public static final Uri EXPORT_URI = Uri.parse(SCHEME + "://" + AUTHORITY + "/" + EXPORT_NAME);

	/**
	 * URI prefix for content IDs.
	 */
	public static final Uri CONTENT_ID_URI_BASE = Uri.parse(CONTENT_URI + "/");

	/**
	 * MIME type for a directory of items.
	 */
	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + AUTHORITY + "." + TABLE_NAME;

	/**
	 * MIME type for a single item.
	 */
	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + AUTHORITY + "." + TABLE_NAME;

	/**
	 * Key for date/time field
	 */
	public static final String COLUMN_NAME_TIME = "time";

	/**
	 * Key for location field
	 */
	public static final String COLUMN_NAME_LOCATION = "location";

	/**
	 * Key for location description field
	 */
	public static final String COLUMN_NAME_LOCATION_DESCRIPTION = "location_description";

	/**
	 * Result in (m)Sv/hr field key
	 */
	public static final String COLUMN_NAME_RESULT_MSVPHR = "result_msv_hr";

	/**
	 * Presented result field key
	 */
	public static final String COLUMN_NAME_RESULT_PRESENTED = "result_presented";

	/**
	 * Key for camera index field
	 */
	public static final String COLUMN_NAME_CAMERA_INDEX = "camera_index";

	/**
	 * Key for front facing hint field
	 */
	public static final String COLUMN_NAME_FRONT_FACING = "front_facing";

	/**
	 * Key for 'successful' field
	 */
	public static final String COLUMN_NAME_SUCCESSFUL = "successful";

	/**
	 * Key for 'calibrated' field
	 */
	public static final String COLUMN_NAME_CALIBRATED = "calibrated";

	/**
	 * Key for reading type field
	 */
	public static final String COLUMN_NAME_TYPE = "reading_type";

	/**
	 * Key for raw data field
	 */
	public static final String COLUMN_NAME_DATA = "data";

	/**
	 * Key for uploaded field
	 */
	public static final String COLUMN_NAME_UPLOADED = "uploaded";

	/**
	 * Default constructor.  Not terribly useful, please see the public static constants.
	 */
	private RecordsProviderContract() {
	}
}
