/*
 * Builds a SQL selection that matches any of three package columns against a list of package
 * names, along with the matching argument list. It uses them to delete rows of the data provider's
 * filter and pending tables. The marks and the arguments are built separately, so they only line
 * up when buildSelectionArgs is called with 3, one copy per group of marks.
 */
package app.support;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.pixplicity.dinolib.app.PackageNames;
import com.pixplicity.dinolib.db.DataProvider;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Selections over the three package columns of the pending and filter rows, and removal of the
 * rows of given packages.
 */
public final class ProviderOperator {

    private final ContentResolver resolver;

    private ProviderOperator(Context context) {
        resolver = context.getContentResolver();
    }

    public static ProviderOperator getInstance(Context context) {
        // Each call makes a new instance over the context's resolver; nothing is cached.
        return new ProviderOperator(context);
    }

    /**
     * "(c1 IN (?,?) OR c2 IN (?,?) OR c3 IN (?,?))", to be bound with buildSelectionArgs(3, names).
     */
    public static String buildSelection(String column1, String column2, String column3, PackageNames names) {
        // One ? per name, so two names give "(?,?)"; the same group follows all three columns.
        String marks = "(" + TextUtils.join(",", Collections.nCopies(names.names.length, "?")) + ")";
        return "(" + column1 + " IN " + marks + " OR " + column2 + " IN " + marks + " OR " + column3 + " IN " + marks + ")";
    }

    /**
     * The package names, repeated once per column.
     */
    public static ArrayList<String> buildSelectionArgs(int columns, PackageNames names) {
        ArrayList<String> args = new ArrayList<>();
        for (int i = 0; i < columns; i++) {
            // The names are added once per column, in column order, so each IN list binds its own
            // copy: with names a and b and three columns, the arguments are a, b, a, b, a, b.
            Collections.addAll(args, names.names);
        }
        return args;
    }

    public static String[] toArray(ArrayList<String> list) {
        return list.toArray(new String[0]);
    }

    /**
     * Deletes the filter rules and the pending entries of the packages.
     */
    public void deletePackages(PackageNames names) {
        String selection = buildSelection("pkgName", "pkg2Name", "pkg3Name", names);
        String[] args = toArray(buildSelectionArgs(3, names));
        // The same selection and arguments are applied to both tables, so both must have the
        // pkgName, pkg2Name and pkg3Name columns.
        resolver.delete(Uri.parse("content://" + DataProvider.AUTHORITY + "/filter"), selection, args);
        resolver.delete(Uri.parse("content://" + DataProvider.AUTHORITY + "/pending"), selection, args);
    }
}
