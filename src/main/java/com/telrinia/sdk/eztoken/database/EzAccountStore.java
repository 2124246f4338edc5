/*
 * Stores account records in a local SQLite table through EzAccountsOpenHelper, with add, look-up,
 * list, update and delete by uid. Each public method is synchronized. It checks its arguments,
 * lazily builds the shared helper, then submits the SQL work as a Callable to a shared thread pool
 * and blocks on the Future, so the caller gets a synchronous result while the work runs on a
 * worker thread. Write tasks open the writable database into the static database field, call a
 * private row helper and close the helper afterwards; read tasks get a readable database inside
 * queryAccounts. Row helpers report failure as -1, which the public methods turn into null or
 * false.
 */
package com.telrinia.sdk.eztoken.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.telrinia.sdk.eztoken.EzTokenSDK;
import com.telrinia.sdk.eztoken.exception.EzException;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class EzAccountStore
{
	
  /**
   * Captured from the first getInstance call only and used solely to build the open helper.
   */
  private Context context;
  private static EzAccountStore instance;

  /**
   * Assigned by each task just before its SQL runs; the private row helpers read this field
   * instead of taking a database parameter, so they may only be called from a task that has just
   * set it.
   */
  private static SQLiteDatabase database;
  /**
   * Created once by ensureHelper and shared by every task; each public method calls ensureHelper
   * before submitting, because the tasks dereference it.
   */
  private static volatile EzAccountsOpenHelper dbHelper;

  
  /**
   * Built together with the first instance in getInstance and reused by every later call.
   */
  private static ThreadPoolExecutor executor;
  /**
   * Holds the message of the last SQLException caught by insertRow; it is added to the EzException
   * text when submission yields no Future.
   */
  private String lastError;

private EzAccountStore(Context context)
  {
    this.context = context;
  }

/**
 * Returns the single store, creating it and the thread pool on the first call; a context passed on
 * later calls is ignored.
 */
public static EzAccountStore getInstance(Context context)
  {
    synchronized (EzAccountStore.class)
    {
      if (instance == null)
      {
        synchronized (EzAccountStore.class)
        {
          instance = new EzAccountStore(context);
          // The pool is sized from the core count: with 4 processors the core size is 5 and the
          // maximum is 9; because the queue is unbounded, tasks beyond the core threads wait in
          // the queue rather than starting extra threads.
          int cpus = Runtime.getRuntime().availableProcessors();
          executor = new ThreadPoolExecutor(cpus + 1, cpus * 2 + 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
          // Lets even core threads end after one idle second, so the pool holds no threads between
          // calls.
          executor.allowCoreThreadTimeOut(true);
        }
      }
    }

    return instance;
  }

  private synchronized void ensureHelper()
  {
    if (dbHelper == null)
    {
      dbHelper = new EzAccountsOpenHelper(context);
    }

  }

/**
 * Stores ezAccount in the device column under uID, together with serialNo and gID, and returns uID
 * on success or null when the insert failed; any null argument throws EzException before the
 * database is touched.
 */
public synchronized String addEzAccount(final String ezAccount, final String serialNo, final String uID, final String gID) throws EzException
  {
    if (ezAccount == null)
      throw new EzException(
          "addEzAccount null ezAccount argument");
    if (serialNo == null)
      throw new EzException(
          "addEzAccount null serialNo argument");
   if (uID == null)
  	throw new EzException(
  	      "addEzAccount null uID argument");
  if (gID == null)
  	throw new EzException(
  	      "addEzAccount null gID argument");
    
    ensureHelper();

    Callable<String> task = new Callable<String>()
    {
      public String call() throws Exception
      {
        database = dbHelper.getWritableDatabase();

        long rowId = insertRow(serialNo, uID, gID, ezAccount);
        // Closing the helper after each write releases the database; the next task opens it again.
        dbHelper.close();
        // Example: a second add with an uID that already exists breaks the primary key, insertRow
        // returns -1 and the caller receives null.
        if (rowId != -1)
          return uID;
        return null;
      }
    };

    Future<String> loggedIn = executor.submit(task);

    if (loggedIn == null)
      throw new EzException("Exception saving EzAccount " + lastError);

	try
	{
		// Blocks the calling thread until the worker finishes; because the method is synchronized,
		// concurrent callers wait here one at a time.
		return loggedIn.get();
	} catch (ExecutionException e)
	{
		e.printStackTrace();
		// An exception thrown inside call() arrives wrapped in ExecutionException, and its message
		// is carried into the EzException.
		throw new EzException("Exception saving EzAccount: " + e.getMessage());
	} catch (InterruptedException e)
	{
		throw new EzException("Exception saving EzAccount: " + e.getMessage());
	}
  }
  
  /**
   * Inserts one row into the database opened by the calling task and returns the new row ID, or -1
   * after storing the SQLException message in lastError.
   */
  private long insertRow(String sn, String uid, String gid, String device)
  {
	  ContentValues cv = new ContentValues();
	  cv.put(EzAccountsOpenHelper.CUSTOMER_SERIAL, sn);
	  cv.put(EzAccountsOpenHelper.CUSTOMER_UID, uid);
	  cv.put(EzAccountsOpenHelper.CUSTOMER_GID, gid);
	  cv.put(EzAccountsOpenHelper.CUSTOMER_DEVICE, device);
	  // The current epoch milliseconds are concatenated into decimal text because the dateCreated
	  // column is TEXT.
	  cv.put(EzAccountsOpenHelper.TOKEN_DATE_CREATED, ""+System.currentTimeMillis());
	  try
	  {
	    Long rowId = database.insertOrThrow(EzAccountsOpenHelper.TABLE_NAME, null, cv);
	    EzTokenSDK.log(">> inserted " + rowId + ", for "+device);
	    EzTokenSDK.log(">> inserted ezAccount len "+device.length());
	    return rowId ;
	  } catch (SQLException e)
	  {
		lastError = e.getMessage();
	    return -1;
	  }
  }
  
   
  
  /**
   * Returns the device value stored for uID, or null when the row count is not exactly one, the
   * column is missing or the stored value is null; a null uID throws.
   */
  public synchronized String getDevice(final String uID) throws EzException
  {
    if (uID == null)
      throw new EzException(
          "addEzAccount null uID argument");
    
    ensureHelper();

    Callable<String> task = new Callable<String>()
    {
    	@Override
    	public String call() throws Exception
    	{
    		Cursor cursor = queryAccounts(false, uID);
			System.out.println(">>> read cursor count "+cursor.getCount());
	    	// Only a single match is read; any other count, including zero, falls through to a
	    	// null result.
	    	if(cursor.getCount() == 1)
	    	{
	    		//Retrieve the one and only ezAccount
	    		while(cursor.moveToNext())
	    		{
		    		int columnIndex = cursor.getColumnIndex(EzAccountsOpenHelper.CUSTOMER_DEVICE);
		        	 
		            if(columnIndex != -1)
		            {		        	    
		        	    String ezAccount = cursor.getString(columnIndex);
		        	    
		        	    if(ezAccount == null)
		        	    {
		        	    	cursor.close();
		        	    	return null;
		        	    }
		        	    
		        	    // The cursor is closed on every return path before the method leaves.
		        	    cursor.close();
		        	    System.out.println(">> read ezAccount len "+ezAccount.length());
		        		return ezAccount;
		            }
		            else
		            {
		            	cursor.close();
		            	return null;
		            }
        		
        		}
		            
	    	}
	    	else if(cursor.getCount() == 0)
	    	{
	    		cursor.close();
	    		return null;
	    	}
	    	
	    	 cursor.close();
	    	 return null;
    	}
    };
    
    
    Future<String> read = executor.submit(task);

    if (read == null)
      throw new EzException("Exception loading EzAccount(s): " + lastError);

	try
	{
		return read.get();
	} catch (ExecutionException e)
	{
		e.printStackTrace();
		throw new EzException("Exception loading EzAccount(s): " + e.getMessage());
	} catch (InterruptedException e)
	{
		throw new EzException("Exception loading EzAccount(s): " + e.getMessage());
	}
	
    
  }
  
  
  /**
   * Returns every stored uid in ascending dateCreated order, or null rather than an empty list
   * when the table has no rows.
   */
  public synchronized ArrayList<String> getAllUids() throws EzException
  {
    ensureHelper();

    Callable<ArrayList<String>> task = new Callable<ArrayList<String>>()
    {
    	@Override
    	public ArrayList<String> call() throws Exception
    	{
    		// true selects the uid-only projection, with no WHERE clause and the creation-order
    		// sort.
    		Cursor cursor = queryAccounts(true, null);
			EzTokenSDK.log(">> getAllUids cursor count "+cursor.getCount());
	    	if(cursor.getCount() > 0)
	    	{
	    		ArrayList<String> uids = new ArrayList<String>();
	    		
	    		//Collect every stored uid
	    		while(cursor.moveToNext())
	    		{
		    		int columnIndex = cursor.getColumnIndex(EzAccountsOpenHelper.CUSTOMER_UID);
		        	 
		            // The index is the same for every row, so if the column were not found, no uid
		            // would be added and an empty list would be returned.
		            if(columnIndex != -1)
		            {		        	    
		        	    String uid = cursor.getString(columnIndex);
		        	    EzTokenSDK.log(">> got uid "+uid+", for columnIndex "+columnIndex);
		        	    uids.add(uid);
             		
        		    }
        		}
	    		
        		cursor.close();
        		EzTokenSDK.log(">> obtained uids ["+uids+"]");
        		return uids;
	    	}
	    	else
	    	{
	    		EzTokenSDK.log(">> cursor count for uids is 0");
	    		cursor.close();
	    		return null;
	    	}
    	}
    };

    Future<ArrayList<String>> read = executor.submit(task);

    if (read == null)
    {
    	EzTokenSDK.log("Exception loading EzAccount(s): " + lastError);
      throw new EzException("Exception loading EzAccount(s): " + lastError);
    }

	try
	{
    	// get() is called twice here; the second call returns the same completed result without
    	// running the task again.
    	EzTokenSDK.log(">> getAllUids "+read.get());
		return read.get();
	} catch (ExecutionException e)
	{
		e.printStackTrace();
		EzTokenSDK.log("Exception loading EzAccount(s): " + e.getMessage());
		throw new EzException("Exception loading EzAccount(s): " + e.getMessage());
	} catch (InterruptedException e)
	{
		EzTokenSDK.log("Exception loading EzAccount(s): " + e.getMessage());
		throw new EzException("Exception loading EzAccount(s): " + e.getMessage());
	}
  }
  
  
  
  
  /**
   * Replaces the device value for uID and returns true only when exactly one row changed, false
   * when none or several matched.
   */
  public synchronized boolean updateEzAccount(final String uID,  final String ezAccount) throws EzException
  {
    if (ezAccount == null)
      throw new EzException(
          "addEzAccount null ezAccount argument");
    
   if (uID == null)
  	throw new EzException(
  	      "addEzAccount null uID argument");
  
    ensureHelper();

    Callable<Boolean> task = new Callable<Boolean>()
    {
      public Boolean call() throws Exception
      {
        database = dbHelper.getWritableDatabase();

        // updateDevice maps any row count other than one to -1.
        long rowId = updateDevice(uID, ezAccount);
        dbHelper.close();
        if (rowId != -1)
          return true;
        return false;
      }
    };

    Future<Boolean> loggedIn = executor.submit(task);

    if (loggedIn == null)
      throw new EzException("Exception updating EzAccount " + lastError);

	try
	{
		return loggedIn.get();
	} catch (ExecutionException e)
	{
		e.printStackTrace();
		throw new EzException("Exception updating EzAccount: " + e.getMessage());
	} catch (InterruptedException e)
	{
		throw new EzException("Exception updating EzAccount: " + e.getMessage());
	}
  }
  
  
  
  /**
   * Removes the row for uID and returns true only when exactly one row was deleted; for example,
   * an unknown uid deletes 0 rows and yields false.
   */
  public synchronized boolean deleteEzAccount(final String uID) throws EzException
  {
   if (uID == null)
  	throw new EzException(
  	      "addEzAccount null uID argument");
   
    ensureHelper();
    
    EzTokenSDK.log(">> deleteEzAccount received uid arg ["+uID+"]");

    Callable<Boolean> task = new Callable<Boolean>()
    {
      public Boolean call() throws Exception
      {
        database = dbHelper.getWritableDatabase();

        long rowId = deleteRow(uID);
        dbHelper.close();
        if (rowId != -1)
          return true;
        return false;
      }
    };

    Future<Boolean> loggedIn = executor.submit(task);

    if (loggedIn == null)
      throw new EzException("Exception deleting EzAccount " + lastError);

	try
	{
		return loggedIn.get();
	} catch (ExecutionException e)
	{
		e.printStackTrace();
		throw new EzException("Exception deleting EzAccount: " + e.getMessage());
	} catch (InterruptedException e)
	{
		throw new EzException("Exception deleting EzAccount: " + e.getMessage());
	}
  }
  
  
  
  /**
   * Empties the table and returns true whenever the delete completes, including on an already
   * empty table, because a row count is never -1.
   */
  public synchronized boolean deleteAllEzAccounts() throws EzException
  {
    ensureHelper();

    Callable<Boolean> task = new Callable<Boolean>()
    {
      public Boolean deleteAll() throws Exception
      {
        database = dbHelper.getWritableDatabase();

        long rowId = deleteAllRows();
        dbHelper.close();
        if (rowId != -1)
          return true;
        return false;
      }

	@Override
	public Boolean call() throws Exception
	{
		// call() only delegates to deleteAll(), which does the work on the worker thread.
		return deleteAll();
	}
    };

    Future<Boolean> loggedIn = executor.submit(task);

    if (loggedIn == null)
      throw new EzException("Exception deleting all EzAccounts " + lastError);

	try
	{
		return loggedIn.get();
	} catch (ExecutionException e)
	{
		e.printStackTrace();
		throw new EzException("Exception deleting EzAccount: " + e.getMessage());
	} catch (InterruptedException e)
	{
		throw new EzException("Exception deleting EzAccount: " + e.getMessage());
	}
  }
  
  /**
   * Matches with LIKE and uID as the pattern, so ASCII case is ignored and % or _ in uID act as
   * wildcards; exactly one updated row maps to 0 and any other count to -1.
   */
  private long updateDevice(String uID, String ezAccount)
  {
	  ContentValues cv = new ContentValues();
	  cv.put(EzAccountsOpenHelper.CUSTOMER_DEVICE, ezAccount);
	  String clause =  EzAccountsOpenHelper.CUSTOMER_UID+ " LIKE ?";
	  String[] wargs = {uID};
	  int updatedRows = database.update(EzAccountsOpenHelper.TABLE_NAME, cv, clause, wargs);
	  return updatedRows == 1 ? 0 : -1;
  }
  
  /**
   * Uses the same LIKE matching as updateDevice; one deleted row gives 0, while 0 or several give
   * -1.
   */
  private long deleteRow(String uID)
  {
	  EzTokenSDK.log(">> doDelete received uid arg ["+uID+"]");
	  String clause =  EzAccountsOpenHelper.CUSTOMER_UID + " LIKE ?";
	  String[] wargs = {uID};
	  int deletedRows = database.delete(EzAccountsOpenHelper.TABLE_NAME, clause, wargs);
	  EzTokenSDK.log(">> doDelete deletedRows ["+deletedRows+"]");
	  return deletedRows == 1 ? 0 : -1;
  }
  
  private int deleteAllRows()
  {
	  // A WHERE clause of "1" matches every row and makes delete return the number of rows
	  // removed.
	  int deleted = database.delete(EzAccountsOpenHelper.TABLE_NAME, "1", null);
	  System.out.println(">> row deleted ? "+deleted);
	  return deleted;
	  
  }
  

  
  /**
   * Opens a readable database into the shared field and queries one of two shapes: with getUids
   * true, the uid column of every row sorted by dateCreated ascending, with uID ignored; otherwise
   * all five data columns of the row whose uid equals uID. The caller must close the returned
   * cursor.
   */
  private Cursor queryAccounts(boolean getUids, String uID)
  {
	  database = dbHelper.getReadableDatabase();
	  
	  // Built in both modes but passed only when a single uid is sought.
	  String[] uidArg = {uID};
	  String[] columns = getUids ? new String[]{"uid"} :new String[]{"sn","uid", "gid", "device", "dateCreated"};
	  String selection = getUids ? null: "uid = ?";
	  String sortOrder_GetAllUid = getUids ? "dateCreated ASC" : null;
	  
	  // Either all uids in ascending creation order, or the full record for one uid
	  return   database.query(
			  		EzAccountsOpenHelper.TABLE_NAME, // The table to query 
			  		columns,                         // The columns to return
			  		selection,                       // The sql where clause
			  		
			  		// The values for the WHERE clause: null when reading all uids, else the uid
			  		getUids ? null : uidArg,         
			  		
			  		null,                            // don't group the rows
					null,                            // don't filter by row groups
					sortOrder_GetAllUid          // null if single uid, else, ascending order
					   );
	  
  }

  

 
}
