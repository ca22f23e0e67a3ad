/*
 * Pairs a report file with its own copy of custom key/value data and can delete the file, logging
 * the path first.
 */
package app.support;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

final class ReportFile {
  
  final File file;
  final Map<String, String> customData;
  
  public ReportFile(final File file) {
    this(file, Collections.<String, String> emptyMap());
  }
  
  public ReportFile(final File file, final Map<String, String> customData) {
    this.file = file;
    this.customData = new HashMap<String, String>(customData);
    
    // A missing file also has length 0; the defaults overwrite caller keys with the same name.
    if (file.length() == 0) {
      this.customData.putAll(ReportDefaults.EMPTY_REPORT_DATA);
    }
  }
  
  public boolean deleteReport() {
    CrashReporting.getInstance().getLogger().debug("Crashlytics", "Removing report at " + file.getPath());
    return file.delete();
  }
}
