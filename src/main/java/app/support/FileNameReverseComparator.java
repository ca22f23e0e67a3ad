/*
 * Orders File objects by name in descending order by swapping the operands of String.compareTo,
 * the reverse of FileNameComparator.
 */
package app.support;

import java.io.File;
import java.util.Comparator;

final class FileNameReverseComparator implements Comparator {
    
        @Override
        public final int compare(Object first, Object second)
        {
			File firstFile = (File)first;
			File secondFile = (File)second;
            return secondFile.getName().compareTo(firstFile.getName());
        }
}
