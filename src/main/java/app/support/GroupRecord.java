/*
 * Turns the current row of a cursor into an immutable group record: group name, leader package and
 * app name, install value, package list, and two parallel sets of a policy number with allow and
 * deny flags. The constructor reads whatever row the cursor is positioned on, so callers move the
 * cursor first and build one record per row. Column positions are resolved by name on the first
 * construction only and kept in static fields, so every cursor passed in afterwards must have the
 * same column layout.
 */
package app.support;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.pixplicity.dinolib.db.DataProvider;

public final class GroupRecord implements BaseColumns {

  public static final Uri CONTENT_URI = Uri.parse("content://"+ DataProvider.AUTHORITY +
      "/combined");

  /**
   * A value of -1 marks the indices as unresolved; only this field is tested, and the others stay
   * 0 until the first constructor call fills them all.
   */
  private static int groupNameColumn = -1;
  private static int leaderPkgNameColumn;
  private static int installColumn;
  private static int leaderAppNameColumn;
  private static int hasAllow0Column;
  private static int hasAllow1Column;
  private static int hasDeny0Column;
  private static int hasDeny1Column;
  private static int policy0Column;
  private static int policy1Column;
  private static int pkgListColumn;

  public final String groupName;
  public final String leaderPkgName;
  public final int install;
  public final String leaderAppName;
  public final String pkgList;
  public final int policy0;
  public final boolean hasAllow0;
  public final boolean hasDeny0;
  public final int policy1;
  public final boolean hasAllow1;
  public final boolean hasDeny1;

  /**
   * getColumnIndexOrThrow throws IllegalArgumentException if a named column is missing, but only
   * on the first call; later calls use the cached positions as they are.
   */
  public GroupRecord(Context context, Cursor result) {
    // Column indices are looked up once and shared by all records
    if (groupNameColumn < 0) {
      groupNameColumn = result.getColumnIndexOrThrow("groupName");
      leaderPkgNameColumn = result.getColumnIndexOrThrow("leaderPkgName");
      installColumn = result.getColumnIndexOrThrow("install");
      leaderAppNameColumn = result.getColumnIndexOrThrow("leaderAppName");
      // The package list comes from the column named sqrIn.
      pkgListColumn = result.getColumnIndexOrThrow("sqrIn");
      hasAllow0Column = result.getColumnIndexOrThrow("hasAllow0");
      hasDeny0Column = result.getColumnIndexOrThrow("hasDeny0");
      policy0Column = result.getColumnIndexOrThrow("policy0");
      hasAllow1Column = result.getColumnIndexOrThrow("hasAllow1");
      hasDeny1Column = result.getColumnIndexOrThrow("hasDeny1");
      policy1Column = result.getColumnIndexOrThrow("policy1");
    }

    groupName = result.getString(groupNameColumn);
    leaderPkgName = result.getString(leaderPkgNameColumn);
    install = result.getInt(installColumn);
    leaderAppName = result.getString(leaderAppNameColumn);
    policy0 = result.getInt(policy0Column);
    // Flags are stored as integers; any nonzero value, e.g. 2, reads as true.
    hasAllow0 = result.getInt(hasAllow0Column) != 0;
    hasDeny0 = result.getInt(hasDeny0Column) != 0;
    policy1 = result.getInt(policy1Column);
    hasAllow1 = result.getInt(hasAllow1Column) != 0;
    hasDeny1 = result.getInt(hasDeny1Column) != 0;
    pkgList = result.getString(pkgListColumn);
  }

  @Override
  public String toString() {
    return "groupName: "+ groupName +
        ", install: "+ install +
        ", leaderAppName: "+ leaderAppName +
        ", leaderPkgName: "+ leaderPkgName +
        ", pkgList: "+ pkgList +
        ", policy0: "+ policy0 +
        ", policy1: "+ policy1 +
        ", hasAllow0: "+ hasAllow0 +
        ", hasAllow1: "+ hasAllow1 +
        ", hasDeny0: "+ hasDeny0 +
        ", hasDeny1: "+ hasDeny1;
  }
}
