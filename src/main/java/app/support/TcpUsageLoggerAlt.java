package app.support;

import com.pixplicity.dinolib.app.DataUsageService;

/**
 * Charges a TCP payload plus 40 header bytes to the package. For example, 100 payload bytes record
 * 140.
 */
final class TcpUsageLoggerAlt implements DataUsageService.UsageCallback {

    final TcpClient client;

    final String packageName;

    final int length;

    TcpUsageLoggerAlt(TcpClient client, String packageName, int length) {
        this.client = client;
        this.packageName = packageName;
        this.length = length;
    }

    @Override
    public void onReady(DataUsageService service) {
        // 20 bytes each for IP and TCP overhead
        service.recordUsage(packageName, 20 + 20 + length);
    }
}
