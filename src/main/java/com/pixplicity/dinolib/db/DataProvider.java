/*
 * Serves the app's SQLite tables (pending, filter, app, daily_log, apps, tariff, purchased) to
 * content resolvers, choosing the table by matching the URI against the patterns registered in
 * onCreate. onCreate must run before any other method, because it sets AUTHORITY, dbHelper and
 * uriMatcher, which every call uses. insert, update and delete map the URI to a table name and
 * notify both the URI and GroupRecord.CONTENT_URI. query either runs a SQLiteQueryBuilder query
 * with per-URI grouping and selection, or builds the combined and global-filter cursors in their
 * own branches. call handles one named method that removes data of uninstalled packages.
 */
package com.pixplicity.dinolib.db;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;

import com.pixplicity.dinolib.app.DinoApplication;
import com.pixplicity.dinolib.app.PackageNames;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import app.support.AppEntry;
import app.support.AppMapper;
import app.support.AppRecord;
import app.support.DatabaseHelper;
import app.support.FilteredCursor;
import app.support.GroupRecord;
import app.support.ProviderOperator;
import app.support.ResourceIds;

public class DataProvider extends ContentProvider {

	/**
	 * Static and assigned only in onCreate from a string resource, so it stays null until the
	 * provider has been created.
	 */
	public static String AUTHORITY;

	/**
	 * Every query, insert, update, delete and call goes through this helper; it is created once in
	 * onCreate.
	 */
	private DatabaseHelper dbHelper;

	// used for uriMatcher
	private static final int PENDING = 1;
	private static final int PENDING_ID = 2;
	private static final int PENDING_GROUP = 3;
	private static final int PENDING_GROUP_PKGS = 4;
	private static final int PENDING_PKGS = 5;
	/**
	 * Codes are grouped by tens per table prefix; UriMatcher only needs them distinct, not
	 * ordered.
	 */
	private static final int FILTER = 10;
	private static final int FILTER_ID = 11;
	private static final int FILTER_NO_OBSERVER = 12;
	private static final int FILTER_GLOBAL = 13;
	private static final int APP_ALL = 20;
	private static final int APP_LIST = 21;
	private static final int APP_ITEM = 30;
	private static final int DAILY_LOG = 40;
	private static final int DAILY_LOG_DAILY = 41;
	private static final int DAILY_LOG_BY_DATE = 42;
	private static final int DAILY_LOG_APPS_SUMMARY = 43;
	private static final int TARIFF = 60;
	private static final int TARIFF_UNIT = 61;
	private static final int APPS = 50;
	private static final int APPS_MONTHLY = 51;
	private static final int APPS_PERIOD = 52;
	private static final int APPS_BLOCK = 53;
	private static final int PURCHASED = 62;

	/**
	 * Aggregate aliases that buildProjectionMap merges into the PENDING_GROUP_PKGS projection; for
	 * example, asking for groupCount yields the SQL "COUNT(*) AS groupCount".
	 */
	private static final HashMap<String, String> projectionMap;
	static {
		projectionMap = new HashMap<String, String>();
		projectionMap.put("groupCount", "COUNT(*) AS groupCount");
		projectionMap.put("createdDateMax", "MAX(createdData) AS createdDateMax");
	}

	/**
	 * Built with NO_MATCH, so an unregistered URI matches -1 and lands in the default branch of
	 * every switch.
	 */
	private UriMatcher uriMatcher;

	@Override
	public boolean onCreate() {
		Context context = getContext();
		// Must be set before the addURI calls, since each pattern is registered under this
		// authority.
		AUTHORITY = context.getString(ResourceIds.StringResIds.provider_authority);

		dbHelper = new DatabaseHelper(context);

		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, "pending", PENDING);
		// "#" only matches an all-digit segment, so "pending/grouped" and "pending/groupedByPkg1"
		// still reach their own literal patterns.
		uriMatcher.addURI(AUTHORITY, "pending/#", PENDING_ID);
		uriMatcher.addURI(AUTHORITY, "pending/grouped", PENDING_GROUP);
		uriMatcher.addURI(AUTHORITY, "pending/groupedByPkg1",
				PENDING_GROUP_PKGS);
		// The final segment is a comma-separated list of package names that query parses with
		// PackageNames.fromCsv.
		uriMatcher.addURI(AUTHORITY, "pending/pkgs/*", PENDING_PKGS);
		uriMatcher.addURI(AUTHORITY, "filter", FILTER);
		uriMatcher.addURI(AUTHORITY, "filter/#", FILTER_ID);
		uriMatcher.addURI(AUTHORITY, "filter/noObserver", FILTER_NO_OBSERVER);
		uriMatcher.addURI(AUTHORITY, "filter/global", FILTER_GLOBAL);
		uriMatcher.addURI(AUTHORITY, "combined", APP_ALL);
		// The final segment is passed unchanged to AppMapper.query.
		uriMatcher.addURI(AUTHORITY, "combined/*", APP_LIST);
		uriMatcher.addURI(AUTHORITY, "app", APP_ITEM);
		uriMatcher.addURI(AUTHORITY, "daily_log", DAILY_LOG);
		uriMatcher.addURI(AUTHORITY, "daily_log/daily",DAILY_LOG_DAILY);
		uriMatcher.addURI(AUTHORITY, "daily_log/fromDate", DAILY_LOG_BY_DATE);
		uriMatcher.addURI(AUTHORITY, "daily_log/appsFromDate",
				DAILY_LOG_APPS_SUMMARY);
		uriMatcher.addURI(AUTHORITY, "tariff", TARIFF);
		uriMatcher.addURI(AUTHORITY, "tariff/unit", TARIFF_UNIT);
		uriMatcher.addURI(AUTHORITY, "apps", APPS);
		uriMatcher.addURI(AUTHORITY, "apps/monthly", APPS_MONTHLY);
		uriMatcher.addURI(AUTHORITY, "apps/period", APPS_PERIOD);
		uriMatcher.addURI(AUTHORITY, "apps/block", APPS_BLOCK);
		uriMatcher.addURI(AUTHORITY, "purchased", PURCHASED);

		return true;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db;
		int count;

		String tableName;
		// Only pending, filter, daily_log, apps, tariff and purchased accept deletes; every other
		// code, including APP_LIST, PENDING_PKGS and FILTER_NO_OBSERVER through default, throws.
		switch (uriMatcher.match(uri)) {
		case PENDING:
			tableName = "pending";
			break;
		case PENDING_ID:
			throw new IllegalArgumentException("Unknown URI " + uri);
		case PENDING_GROUP:
			throw new IllegalArgumentException("Unknown URI " + uri);
		case PENDING_GROUP_PKGS:
			throw new IllegalArgumentException("Unknown URI " + uri);
		case FILTER:
			tableName = "filter";
			break;
		case FILTER_ID:
			throw new IllegalArgumentException("Unknown URI " + uri);
		case FILTER_GLOBAL:
			throw new IllegalArgumentException("Unknown URI " + uri);
		case APP_ALL:
			throw new IllegalArgumentException("Unknown URI " + uri);
		case APP_ITEM:
			throw new IllegalArgumentException("Unknown URI " + uri);
		case DAILY_LOG:
			tableName = "daily_log";
			// With both where and whereArgs null the table is dropped and recreated instead of
			// deleted row by row; this returns 0 whatever was removed and sends no change
			// notification. If only one of them is null, the normal delete below runs.
			if (where == null && whereArgs == null) {
				db = dbHelper.getWritableDatabase();
				db.execSQL("DROP TABLE IF EXISTS daily_log");
				db.execSQL("CREATE TABLE daily_log(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, packet TEXT, current_transfer INTEGER, day TEXT, is_abroad INTEGER, UNIQUE (packet, day, is_abroad) ON CONFLICT REPLACE);");
				count = 0;
				return count;
			}
			break;
		case DAILY_LOG_DAILY:
			throw new IllegalArgumentException("Unknown URI " + uri);
		case DAILY_LOG_BY_DATE:
			throw new IllegalArgumentException("Unknown URI " + uri);
		case DAILY_LOG_APPS_SUMMARY:
			throw new IllegalArgumentException("Unknown URI " + uri);
		case APPS:
			tableName = "apps";
			break;
		case APPS_MONTHLY:
			throw new IllegalArgumentException("Unknown URI " + uri);
		case APPS_PERIOD:
			throw new IllegalArgumentException("Unknown URI " + uri);
		case APPS_BLOCK:
			throw new IllegalArgumentException("Unknown URI " + uri);
		case TARIFF:
			tableName = "tariff";
			break;
		case TARIFF_UNIT:
			throw new IllegalArgumentException("Unknown URI " + uri);
		case PURCHASED:
			tableName = "purchased";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// A null where clause makes SQLiteDatabase.delete remove every row and return how many it
		// removed.
		db = dbHelper.getWritableDatabase();
		count = db.delete(tableName, where, whereArgs);
		// Notifies even when count is 0, unlike update, which notifies only when rows changed.
		getContext().getContentResolver().notifyChange(uri, null);
		getContext().getContentResolver().notifyChange(
				GroupRecord.CONTENT_URI, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		// Kept in a variable because the second switch below picks the conflict strategy from the
		// same code.
		int uriCode = uriMatcher.match(uri);
		String tableName;
		// APP_ITEM is insertable here although delete rejects it; DAILY_LOG and DAILY_LOG_DAILY
		// both write to daily_log.
		switch (uriCode) {
		case PENDING:
			tableName = "pending";
			break;
		case PENDING_ID:
			throw new IllegalArgumentException("Unknown URI " + uri);
		case PENDING_GROUP:
			throw new IllegalArgumentException("Unknown URI " + uri);
		case PENDING_GROUP_PKGS:
			throw new IllegalArgumentException("Unknown URI " + uri);
		case FILTER:
			tableName = "filter";
			break;
		case FILTER_ID:
			throw new IllegalArgumentException("Unknown URI " + uri);
		case FILTER_GLOBAL:
			throw new IllegalArgumentException("Unknown URI " + uri);
		case APP_ALL:
			throw new IllegalArgumentException("Unknown URI " + uri);
		case APP_ITEM:
			tableName = "app";
			break;
		case DAILY_LOG:
		case DAILY_LOG_DAILY:
			tableName = "daily_log";
			break;
		case DAILY_LOG_BY_DATE:
			throw new IllegalArgumentException("Unknown URI " + uri);
		case DAILY_LOG_APPS_SUMMARY:
			throw new IllegalArgumentException("Unknown URI " + uri);
		case APPS:
			tableName = "apps";
			break;
		case APPS_MONTHLY:
			throw new IllegalArgumentException("Unknown URI " + uri);
		case APPS_PERIOD:
			throw new IllegalArgumentException("Unknown URI " + uri);
		case APPS_BLOCK:
			throw new IllegalArgumentException("Unknown URI " + uri);
		case TARIFF:
			tableName = "tariff";
			break;
		case TARIFF_UNIT:
			throw new IllegalArgumentException("Unknown URI " + uri);
		case PURCHASED:
			tableName = "purchased";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		long rowId;
		switch (uriCode) {
		// CONFLICT_REPLACE removes any existing row that clashes on a unique constraint and
		// inserts the new one, whatever conflict clause the table declares.
		case DAILY_LOG_DAILY:
			rowId = db.insertWithOnConflict(tableName, null, initialValues,
					SQLiteDatabase.CONFLICT_REPLACE);
			break;
		default:
			rowId = db.insert(tableName, null, initialValues);
		}
		// The new row id is appended to the request URI, for example .../pending with id 42 gives
		// .../pending/42; db.insert returns -1 on failure, which gives .../-1.
		Uri newUri = Uri.withAppendedPath(uri, String.valueOf(rowId));

		// Sent whether or not the insert produced a row.
		getContext().getContentResolver().notifyChange(uri, null);
		getContext().getContentResolver().notifyChange(
				GroupRecord.CONTENT_URI, null);

		return newUri;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		int uriCode = uriMatcher.match(uri);
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		boolean notifyChangesToUri = true;
		String groupBy = null;
		Cursor cursor;

		PackageManager pm;

		switch (uriCode) {
		// Built from AppMapper rather than SQL; the row whose leaderPkgName is this app's own
		// package is hidden by FilteredCursor. leaderPkgName must be non-null.
		case APP_ALL:
			pm = getContext().getPackageManager();
			AppMapper mapper1 = new AppMapper();
			mapper1.setPackageManager(pm);
			mapper1.setContext(getContext());
			mapper1.setDatabaseHelper(dbHelper);
			cursor = mapper1.queryAll(false);
			ArrayList<Integer> removeIds = new ArrayList<Integer>();
			while (cursor.moveToNext()) {
				int position = cursor.getPosition();
				String group = cursor.getString(cursor
						.getColumnIndexOrThrow("leaderPkgName"));
				if (group.equals(DinoApplication.getInstance().getPackageName())) {
					removeIds.add(position);
				}
			}
			cursor = new FilteredCursor(cursor, removeIds);
			// These AppMapper-based cursors return here directly and skip the notifyChangesToUri
			// handling at the end.
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			return cursor;
		// Same filtering as APP_ALL, but rows come from AppMapper.query with the last path
		// segment; for .../combined/foo that argument is "foo".
		case APP_LIST:
			pm = getContext().getPackageManager();
			AppMapper mapper2 = new AppMapper();
			mapper2.setPackageManager(pm);
			mapper2.setContext(getContext());
			mapper2.setDatabaseHelper(dbHelper);

			cursor = mapper2.query(uri.getLastPathSegment());
			removeIds = new ArrayList<Integer>();
			while (cursor.moveToNext()) {
				int position = cursor.getPosition();
				String group = cursor.getString(cursor
						.getColumnIndexOrThrow("leaderPkgName"));
				if (group.equals(DinoApplication.getInstance().getPackageName())) {
					removeIds.add(position);
				}
			}
			cursor = new FilteredCursor(cursor, removeIds);
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			return cursor;

		// Runs two queries on the filter table for rows whose pkgName is '*': priority -10 and
		// priority 10. A caller selection is ANDed onto both, e.g. "x=?" gives
		// "(priority=-10)AND(pkgName='*')AND(x=?)", and selectionArgs go to both queries because
		// each query carries the selection once.
		case FILTER_GLOBAL:
			SQLiteQueryBuilder globalQb = new SQLiteQueryBuilder();

			StringBuilder OR_BLOCK_SELECTION = new StringBuilder();
			StringBuilder OR_ALLOW_SELECTION = new StringBuilder();
			OR_BLOCK_SELECTION.append("(").append("priority")
					.append("=").append("-10").append(")");
			OR_BLOCK_SELECTION.append("AND")
					.append("(").append("pkgName").append("='*')");
			OR_ALLOW_SELECTION.append("(").append("priority")
					.append("=").append("10").append(")");
			OR_ALLOW_SELECTION.append("AND")
					.append("(").append("pkgName").append("='*')");

			if (selection != null) {
				OR_BLOCK_SELECTION.append("AND").append("(").append(selection)
						.append(")");
				OR_ALLOW_SELECTION.append("AND").append("(").append(selection)
						.append(")");
			}

			globalQb.setTables("filter");
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			Cursor o_block_cursor = globalQb.query(db, projection,
					OR_BLOCK_SELECTION.toString(),
					selectionArgs, null, null, sortOrder);
			Cursor o_allow_cursor = globalQb.query(db, projection,
					OR_ALLOW_SELECTION.toString(),
					selectionArgs, null, null, sortOrder);

			// Block rows come first, so with block_count 2 and allow_count 3 merged positions 0 to
			// 1 are block rows and 2 to 4 are allow rows; the two counts travel in the cursor's
			// extras.
			Cursor[] merge_cursor = new Cursor[2];
			merge_cursor[0] = o_block_cursor;
			merge_cursor[1] = o_allow_cursor;

			int block_count = o_block_cursor != null ? o_block_cursor.getCount() : 0;
			int allow_count = o_allow_cursor != null ? o_allow_cursor.getCount() : 0;
			cursor = new ExtrasMergeCursor(merge_cursor,
					block_count, allow_count);
			o_block_cursor.setNotificationUri(getContext().getContentResolver(), uri);
			return cursor;

		case PENDING_ID:
			throw new IllegalArgumentException("Unknown URI " + uri);
		// Groups by pkgName and installs a projection map: a builder with a map rejects any
		// requested column it cannot map, so buildProjectionMap gives each requested column an
		// entry, identity unless it is a known alias.
		case PENDING_GROUP_PKGS:
			qb.setTables("pending");
			groupBy = "pkgName";
			qb.setProjectionMap(buildProjectionMap(projectionMap, projection));
			break;
		// One row per appName; when the caller gives no order, groups are sorted newest first by
		// their highest _id.
		case PENDING_GROUP:
			qb.setTables("pending");
			groupBy = "appName";
			if (sortOrder == null) {
				sortOrder = "MAX(_id) DESC";
			}
			break;
		case PENDING:
			qb.setTables("pending");
			break;
		// The package selection is built first and its arguments are placed ahead of the caller's
		// selectionArgs, matching the order of placeholders in "(packages) AND (selection)".
		case PENDING_PKGS: {
			PackageNames packages = PackageNames.fromCsv(uri.getLastPathSegment());
			StringBuilder sb = new StringBuilder();
			sb.append(ProviderOperator.buildSelection(
					"pkgName", "pkg2Name", "pkg3Name",
					packages));
			ArrayList<String> subArgs = ProviderOperator.buildSelectionArgs(3, packages);
			if (selection != null) {
				// The parentheses keep whatever operators the package selection contains from
				// combining with the caller's selection.
				sb.insert(0, "(");
				sb.append(") AND (");
				sb.append(selection);
				sb.append(")");
			}
			// Caller arguments are appended even when selection is null.
			if (selectionArgs != null) {
				Collections.addAll(subArgs, selectionArgs);
			}
			selection = sb.toString();
			selectionArgs = ProviderOperator.toArray(subArgs);
			qb.setTables("pending");
			break;
		}
		// Falls through to FILTER on purpose: same table, but no notification URI is set on the
		// cursor.
		case FILTER_NO_OBSERVER:
			notifyChangesToUri = false;
		case FILTER:
			qb.setTables("filter");
			break;
		case FILTER_ID:
			throw new IllegalArgumentException("Unknown URI " + uri);
		case APP_ITEM:
			qb.setTables("app");
			break;
		// DAILY_LOG_BY_DATE is registered in onCreate but not listed here, so querying it reaches
		// default and throws.
		case DAILY_LOG:
		case DAILY_LOG_DAILY:
		case DAILY_LOG_APPS_SUMMARY:
			qb.setTables("daily_log");
			break;
		case APPS:
		case APPS_MONTHLY:
		case APPS_PERIOD:
		case APPS_BLOCK:
			qb.setTables("apps");
			break;
		case TARIFF:
		case TARIFF_UNIT:
			qb.setTables("tariff");
			break;
		case PURCHASED:
			qb.setTables("purchased");
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Reads also use the writable database.
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		cursor = qb.query(db, projection, selection, selectionArgs,
				groupBy, null, sortOrder);

		// Only a non-null cursor can take a notification URI, and FILTER_NO_OBSERVER skips it.
		if (cursor != null) {
			if (notifyChangesToUri) {
				// Tell the cursor to listen to the uri it is watching
				cursor.setNotificationUri(getContext().getContentResolver(), uri);
			}
		}

		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String whereClause,
			String[] whereArgs) {
		SQLiteDatabase db;
		int count;
		String tableName;

		// PURCHASED and the URIs not listed cannot be updated.
		switch (uriMatcher.match(uri)) {
		case PENDING:
			tableName = "pending";
			break;
		case PENDING_ID:
			throw new IllegalArgumentException("Unknown URI " + uri);
		case PENDING_GROUP:
			throw new IllegalArgumentException("Unknown URI " + uri);
		case PENDING_GROUP_PKGS:
			throw new IllegalArgumentException("Unknown URI " + uri);
		case FILTER:
			tableName = "filter";
			break;
		case FILTER_ID:
			throw new IllegalArgumentException("Unknown URI " + uri);
		case FILTER_GLOBAL:
			throw new IllegalArgumentException("Unknown URI " + uri);
		case APP_ALL:
			throw new IllegalArgumentException("Unknown URI " + uri);
		case APP_LIST:
			throw new IllegalArgumentException("Unknown URI " + uri);
		case APP_ITEM:
			tableName = "app";
			break;
		case DAILY_LOG:
		case DAILY_LOG_DAILY:
			tableName = "daily_log";
			break;
		case DAILY_LOG_BY_DATE:
			throw new IllegalArgumentException("Unknown URI " + uri);
		case DAILY_LOG_APPS_SUMMARY:
			throw new IllegalArgumentException("Unknown URI " + uri);
		case APPS:
		case APPS_MONTHLY:
		case APPS_PERIOD:
		case APPS_BLOCK:
			tableName = "apps";
			break;
		case TARIFF:
		case TARIFF_UNIT:
			tableName = "tariff";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		db = dbHelper.getWritableDatabase();
		count = db.update(tableName, values, whereClause, whereArgs);
		// Notifies only when at least one row changed, so an update that matches nothing wakes no
		// observers.
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
			getContext().getContentResolver().notifyChange(
					GroupRecord.CONTENT_URI, null);
		}

		return count;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		// Any method name other than deleteUninstalled does nothing here before reaching
		// super.call, which runs in both cases.
		if ("deleteUninstalled".equals(method)) {
			PackageManager pm = getContext().getPackageManager();
			AppMapper mapper = new AppMapper();
			mapper.setPackageManager(pm);
			mapper.setContext(getContext());
			mapper.setDatabaseHelper(dbHelper);
			ArrayList<String> apps = new ArrayList<String>();
			for (AppEntry installedApp : mapper.apps) {
				// Collects every package name of each mapper entry that AppMapper reports as not
				// installed; installedPkgs below therefore holds uninstalled packages.
				if (!AppMapper.isInstalled(installedApp)) {
					Collections.addAll(apps, installedApp.getPackages().names);
				}
			}
			String[] installedPkgs = new String[apps.size()];
			apps.toArray(installedPkgs);
			PackageNames packages = PackageNames.of(installedPkgs);
			ProviderOperator providerOperator = ProviderOperator.getInstance(getContext());
			providerOperator.deletePackages(packages);
			ContentResolver cr = getContext().getContentResolver();
			// Both the group and app URIs are notified because deleting packages through
			// ProviderOperator bypasses delete and its notifications.
			cr.notifyChange(GroupRecord.CONTENT_URI, null);
			cr.notifyChange(AppRecord.CONTENT_URI, null);
		}
		return super.call(method, arg, extras);
	}

	@SuppressWarnings("unchecked")
	private static HashMap<String, String> buildProjectionMap(
			@SuppressWarnings("rawtypes") HashMap projectionMap,
			String[] projection) {
		HashMap<String, String> result = new HashMap<String, String>();
		if (projection != null) {
			for (String column : projection) {
				if (column != null) {
					String mapping = (String) projectionMap.get(column);
					if (mapping != null) {
						result.put(column, mapping);
					} else {
						result.put(column, column);
					}
				}
			}
		}
		// With a null projection the result holds only the two aliases, and the builder then
		// selects every value of the map.
		for (Object key : projectionMap.keySet()) {
			if (!result.containsKey(key)) {
				result.put((String) key, (String) projectionMap.get(key));
			}
		}
		return result;
	}

}
