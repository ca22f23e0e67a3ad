/*
 * Orders File objects by name in ascending order using case-sensitive String.compareTo; an
 * argument that is not a File throws ClassCastException.
 */
package app.support;

import java.io.File;
import java.util.Comparator;

final class FileNameComparator implements Comparator{
	@Override
	public final int compare(Object first, Object second)
    {
			File firstFile = (File)first;
            File secondFile = (File)second;
            
            return firstFile.getName().compareTo(secondFile.getName());
	}
}
