/*
 * Orders File objects by lastModified, oldest first; missing files report 0 and so sort first.
 */
package app.support;

import java.io.File;
import java.util.Comparator;

    final class FileAgeComparator implements Comparator {
        public final int compare(Object a, Object b) {
            File f1 = (File) a;
            File f2 = (File) b;
            return Long.compare(f1.lastModified(), f2.lastModified());
        }
    }
