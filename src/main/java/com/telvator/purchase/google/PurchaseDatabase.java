/*
 * Stores billing results in a SQLite file with two tables: orders keyed by order id, and, per
 * product, the count of owned items. updatePurchase writes one order, then recomputes that
 * product's count from the history rows in the purchased state instead of incrementing it. The
 * constructor opens the database for writing through the inner helper, which creates both tables
 * on first use.
 */
package com.telvator.purchase.google;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telvator.bfglib.bfgPurchaseConsts.PurchaseState;

/**
 * Keeps the purchase history (one row per order) and the purchased items
 * (one row per product id, with the quantity owned).
 */
public class PurchaseDatabase {
	private static final String DATABASE_NAME = "purchase.db";
	private static final int DATABASE_VERSION = 1;

	private static final String PURCHASE_HISTORY_TABLE_NAME = "history";
	private static final String HISTORY_ORDER_ID_COL = "_id";
	private static final String HISTORY_STATE_COL = "state";
	private static final String HISTORY_PRODUCT_ID_COL = "productId";
	private static final String HISTORY_PURCHASE_TIME_COL = "purchaseTime";
	private static final String HISTORY_DEVELOPER_PAYLOAD_COL = "developerPayload";

	private static final String PURCHASED_ITEMS_TABLE_NAME = "purchased";
	private static final String PURCHASED_PRODUCT_ID_COL = "_id";
	private static final String PURCHASED_QUANTITY_COL = "quantity";

	private static final String[] PURCHASED_COLUMNS = {
		PURCHASED_PRODUCT_ID_COL, PURCHASED_QUANTITY_COL
	};

	private SQLiteDatabase mDb;
	private DatabaseHelper mDatabaseHelper;

	public PurchaseDatabase(Context context) {
		mDatabaseHelper = new DatabaseHelper(context);
		mDb = mDatabaseHelper.getWritableDatabase();
	}

	public void close() {
		// Closing the helper also closes mDb, so no method may be called on this instance
		// afterwards.
		mDatabaseHelper.close();
	}

	/** All purchased items: "_id" is the product id, "quantity" how many are owned. */
	public Cursor queryAllPurchasedItems() {
		return mDb.query(PURCHASED_ITEMS_TABLE_NAME, PURCHASED_COLUMNS, null, null, null, null, null);
	}

	/**
	 * Records an order and recounts how many of its product are owned.
	 * @return the quantity of the product now owned
	 */
	public synchronized int updatePurchase(String orderId, String productId, PurchaseState purchaseState,
			long purchaseTime, String developerPayload) {
		ContentValues values = new ContentValues();
		values.put(HISTORY_ORDER_ID_COL, orderId);
		values.put(HISTORY_PRODUCT_ID_COL, productId);
		// The state is stored as its enum ordinal, so reordering PurchaseState would change the
		// meaning of rows already on disk.
		values.put(HISTORY_STATE_COL, purchaseState.ordinal());
		values.put(HISTORY_PURCHASE_TIME_COL, purchaseTime);
		values.put(HISTORY_DEVELOPER_PAYLOAD_COL, developerPayload);
		// replace acts as insert-or-replace on the order id key: a later message for the same
		// order, such as a refund, overwrites its state instead of adding a row.
		mDb.replace(PURCHASE_HISTORY_TABLE_NAME, null, values);

		// Counts this product's orders now in the purchased state; the ordinal is bound as text,
		// and the INTEGER column's affinity makes SQLite compare it as a number.
		Cursor cursor = mDb.query(PURCHASE_HISTORY_TABLE_NAME, new String[] { HISTORY_ORDER_ID_COL },
				HISTORY_PRODUCT_ID_COL + "=? AND " + HISTORY_STATE_COL + "=?",
				new String[] { productId, Integer.toString(PurchaseState.PURCHASED.ordinal()) },
				null, null, null);
		int quantity;
		try {
			quantity = cursor.getCount();
		} finally {
			cursor.close();
		}

		// Example: two purchased orders give quantity 2; if one is later refunded, the recount
		// gives 1, and when none remain the product's row is deleted rather than kept at zero.
		if (quantity == 0) {
			mDb.delete(PURCHASED_ITEMS_TABLE_NAME, PURCHASED_PRODUCT_ID_COL + "=?", new String[] { productId });
		} else {
			ContentValues item = new ContentValues();
			item.put(PURCHASED_PRODUCT_ID_COL, productId);
			item.put(PURCHASED_QUANTITY_COL, quantity);
			mDb.replace(PURCHASED_ITEMS_TABLE_NAME, null, item);
		}
		return quantity;
	}

	private class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + PURCHASE_HISTORY_TABLE_NAME + "(" +
					HISTORY_ORDER_ID_COL + " TEXT PRIMARY KEY, " +
					HISTORY_STATE_COL + " INTEGER, " +
					HISTORY_PRODUCT_ID_COL + " TEXT, " +
					HISTORY_DEVELOPER_PAYLOAD_COL + " TEXT, " +
					HISTORY_PURCHASE_TIME_COL + " INTEGER)");
			db.execSQL("CREATE TABLE " + PURCHASED_ITEMS_TABLE_NAME + "(" +
					PURCHASED_PRODUCT_ID_COL + " TEXT PRIMARY KEY, " +
					PURCHASED_QUANTITY_COL + " INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
