package com.ixverix.database;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import com.ixverix.bean.State;

import java.util.ArrayList;

/**
 * Reads and writes the list of states, each with a name, a code and a ship-to flag.
 */
public class StateDBUtils {

  /**
   * This method is used as a utility method to insert the given states into
   * the database in one batch.
   * 
   * @param context
   *          The context of the activity that calls the method. This is
   *          required to get access to the "ContentProvider" in the
   *          application.
   * @param stateList
   *          list of states to save in the database
   */
  public static void saveStates(Context context, ArrayList<State> stateList) throws RemoteException,
      OperationApplicationException {
    ArrayList<ContentProviderOperation> stateListOperation = new ArrayList<ContentProviderOperation>();
    // All inserts go into one applyBatch call. An empty list produces an empty batch.
    for (State state : stateList) {
      ContentProviderOperation.Builder builder = ContentProviderOperation
          .newInsert(IxverixContract.IxverixState.CONTENT_URI);
      builder.withValue("state", state.getStateName());
      builder.withValue("code", state.getStateCode());
      // The boolean is stored as 1 or 0, and the readers below treat only 1 as shippable.
      if (state.isShipToState()) {
        builder.withValue("is_ship_state", 1);
      } else {
        builder.withValue("is_ship_state", 0);
      }

      stateListOperation.add(builder.build());
    }
    context.getContentResolver().applyBatch("com.ixverix.spirited_gourmet.content", stateListOperation);
  }

  /**
   * Returns the state name for the given state code, an empty string for a
   * null code, or null if no single matching state is found.
   */
  public static String getStateName(Context ctx, String stateCode) {
    // A null code yields an empty string rather than null.
    if (stateCode == null) {
      return "";
    }
    String stateName = null;
    Cursor c = ctx.getContentResolver().query(IxverixContract.IxverixState.CONTENT_URI, null,
        "code = ?", new String[] {
          stateCode
        }, null);
    if (c != null) {
      // Zero matches or more than one match both leave the result null.
      if (c.getCount() == 1) {
        c.moveToFirst();
        stateName = c.getString(c.getColumnIndex("state"));
      }
      c.close();
    }
    return stateName;
  }

  /**
   * This is just a utility method to delete all the states which are previously
   * saved
   * 
   * @param context
   *          The context of the activity that calls the method. This is
   *          required to get access to the "ContentProvider" in the
   *          application.
   */
  public static void deleteAllStates(Context context) {
    context.getContentResolver().delete(IxverixContract.IxverixState.CONTENT_URI, null, null);
  }

  /**
   * This is just a utility method to check whether the specific state is
   * shippable or not
   * 
   * @param context
   *          The context of the activity that calls the method. This is
   *          required to get access to the "ContentProvider" in the
   *          application.
   * @param stateName
   *          State name to check state is in database or not
   * @param stateCode
   *          State Code to check state is in database or not
   */
  public static boolean checkIsShippableState(Context context, String stateName, String stateCode) {
    boolean isShippable = false;
    // If either argument is null, the query is skipped and the result is false.
    if (stateName != null && stateCode != null) {
      Cursor cursor = context.getContentResolver().query(IxverixContract.IxverixState.CONTENT_URI, null,
          "state = ? AND code = ?", new String[] {
              stateName, stateCode
          }, null);
      try {
        if (cursor != null) {
          if (cursor.getCount() >= 0) {
            cursor.moveToFirst();
            int i = cursor.getInt(cursor.getColumnIndex("is_ship_state"));
            if (i == 1) {
              isShippable = true;
            } else {
              isShippable = false;
            }
          }
        }
      } catch (Exception e) {

      } finally {
        if (cursor != null && !cursor.isClosed()) {
          cursor.close();
        }
      }
    }
    return isShippable;
  }

  /**
   * This is just an utility method to get all the states from the data base,
   * sorted by name. It returns null if the states could not be read.
   * 
   * @param context
   *          The context of the activity that calls the method. This is
   *          required to get access to the "ContentProvider" in the
   *          application.
   */
  public static ArrayList<State> getAllStates(Context context) {
    // The "state" sort order returns the states ordered by name.
    Cursor cursor = context.getContentResolver().query(IxverixContract.IxverixState.CONTENT_URI, null,
        null, null, "state");
    ArrayList<State> stateList = null;
    try {
      if (cursor != null) {
        if (cursor.getCount() >= 0) {
          stateList = new ArrayList<State>();
          // The flag is passed on as the text "true" or "false", not as a boolean.
          String isShippableState = "false";
          for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            int isShippable = cursor.getInt(cursor.getColumnIndex("is_ship_state"));
            if (isShippable == 1) {
              isShippableState = "true";
            } else {
              isShippableState = "false";
            }
            State state = new State(cursor.getString(cursor.getColumnIndex("state")),
                cursor.getString(cursor.getColumnIndex("code")),
                isShippableState);
            stateList.add(state);
          }
        }
      }
    } catch (Exception e) {
      // A failure while reading returns null rather than a partial list.
      stateList = null;
    } finally {
      if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
    }
    return stateList;
  }

}
