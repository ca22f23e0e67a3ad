/*
 * Accepts files whose name fully matches FileNamePatterns.NAME_PATTERN, ignoring the directory.
 */
package app.support;

import java.io.File;
import java.io.FilenameFilter;

final class PatternFilenameFilter implements FilenameFilter {
   @Override
   public final boolean accept(File dir, String filename) {
      return FileNamePatterns.NAME_PATTERN.matcher(filename).matches();
   }
}
