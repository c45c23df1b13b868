package com.mivorio.dev128364.app129234;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Base ContentProvider that runs each insert, update and delete in its own SQLite transaction and
 * sends change notifications only after that transaction ends. Subclasses supply the helper and
 * the *Internal methods, and they record URIs to notify through addPendingNotification. applyBatch
 * wraps every operation in one transaction and sets a thread-local flag. While the flag is set,
 * the public insert, update and delete calls made by each operation skip their own transaction and
 * notification, which are handled in applyBatch's finally block.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

    /**
     * Kept per thread, so a batch on one binder thread does not change how calls on other threads
     * behave; an unset value counts as false.
     */
    private final ThreadLocal<Boolean> batchMode = new ThreadLocal<Boolean>();
    SQLiteOpenHelper dbHelper;
    /**
     * Reassigned from the helper on each entry point; subclasses use it inside the *Internal
     * methods.
     */
    protected SQLiteDatabase database;
    /**
     * Created in onCreate, so addPendingNotification and notifyPendingChanges must run only after
     * onCreate.
     */
    private Set<Uri> pendingNotifications;

    public abstract SQLiteOpenHelper createDbHelper(Context context);
    
    public abstract int deleteInternal(Uri uri, String selection, String[] selectionArgs);

    private boolean isBatchMode() {
        return batchMode.get() != null && batchMode.get();
    }
    
    public abstract Uri insertInternal(Uri uri, ContentValues values);
    
    /**
     * Locked because provider calls can arrive on several threads at once; since this is a set, a
     * URI added twice is notified only once.
     */
    protected final void addPendingNotification(Uri uri) {
        synchronized (pendingNotifications) {
            pendingNotifications.add(uri);
        }
    }
    
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        database = dbHelper.getWritableDatabase();
        database.beginTransaction();
        try {
            batchMode.set(true);
            int ypCount = 0;
            int opCount = 0;
            int size = operations.size();
            ContentProviderResult[] results = new ContentProviderResult[size];
            for (int i = 0; i < size; i++) {
                // Counts the operations since the start or since the last yield-allowed one. The
                // 500th such operation throws, which rolls back the open transaction. For example,
                // indexes 0 to 498 pass and index 499 throws unless a yield came between them.
                if (++opCount >= 500) {
                    throw new OperationApplicationException("Too many content provider operations between yield points. " +
                            "The maximum number of operations per yield point is 500", ypCount);
                }
                ContentProviderOperation operation = operations.get(i);
                operation.getUri();
                // The yield flag on the first operation is ignored. A yield that succeeds commits
                // the work done so far and opens a new transaction, so a later failure rolls back
                // only the operations after it.
                if (i > 0 && operation.isYieldAllowed()) {
                    opCount = 0;
                    if (database.yieldIfContendedSafely(4000L)) {
                        ypCount++;
                    }
                }
                // Earlier results are passed along so an operation can refer back to them. apply
                // calls this provider's own methods, which see the batch flag and join this
                // transaction.
                results[i] = operation.apply(this, results, i);
            }
            database.setTransactionSuccessful();
            return results;
        } finally {
            // The flag is cleared before the transaction ends. Pending notifications are sent and
            // cleared whether the batch committed or rolled back.
            batchMode.set(false);
            database.endTransaction();
            notifyPendingChanges();
        }
    }    
    
    @Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		// Returns the length of the array, not a count of rows that insertInternal actually added;
		// an empty array gives 0 and an empty transaction.
		int numValues = values.length;
        database = dbHelper.getWritableDatabase();
        database.beginTransaction();
        try {
            for (int i = 0; i < numValues; i++) {
                insertInternal(uri, values[i]);
                // Yields after every row, so another thread waiting on the database can see the
                // insert committed in parts.
                database.yieldIfContendedSafely();
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        // This sits outside the finally block, so if an insert throws, its notifications stay
        // pending until the next successful call sends them.
        notifyPendingChanges();
        return numValues;		
	}

	private void notifyPendingChanges() {

		Set<Uri> changedUris;

        // Copies and clears the set under the lock, then notifies outside it, so observers never
        // run while the lock is held.
        synchronized (pendingNotifications) {
            changedUris = new HashSet<Uri>(pendingNotifications);
            pendingNotifications.clear();
        }
        
        ContentResolver resolver = getContext().getContentResolver();
        
        for (Uri uri : changedUris) {
            resolver.notifyChange(uri, null, false);
        }		
	}

	@Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int result;
        // Outside a batch, the call gets its own transaction and notifies right away. Inside a
        // batch it joins applyBatch's transaction and leaves notification to that method.
        if (!isBatchMode()) {
            database = dbHelper.getWritableDatabase();
            database.beginTransaction();
            try {
                result = deleteInternal(uri, selection, selectionArgs);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            notifyPendingChanges();
        } else {
            result = deleteInternal(uri, selection, selectionArgs);
        }
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri result;
    	if (!isBatchMode()) {
            database = dbHelper.getWritableDatabase();
            database.beginTransaction();
            try {
                result = insertInternal(uri, values);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            notifyPendingChanges();
        } else {
            result = insertInternal(uri, values);
        }
        return result;
    }

    @Override
    public boolean onCreate() {
        // Only the helper is created here; each entry point later opens the writable database
        // through it.
        dbHelper = createDbHelper(getContext());
        pendingNotifications = new HashSet<Uri>();
        return true;
    }
    
    public abstract int updateInternal(Uri uri, ContentValues values, String selection, String[] selectionArgs);

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int result;
        if (!isBatchMode()) {
            database = dbHelper.getWritableDatabase();
            database.beginTransaction();
            try {
                result = updateInternal(uri, values, selection, selectionArgs);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            notifyPendingChanges();
        } else {
            result = updateInternal(uri, values, selection, selectionArgs);
        }
        return result;
    }

}
