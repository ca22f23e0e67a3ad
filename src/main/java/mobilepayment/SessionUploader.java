/*
 * Statistics.endSession builds this task and starts it on a new thread. The saved file and the
 * request body share one format, a gzip-compressed JSON array of session objects. A body kept
 * after a failed upload is therefore read back by Statistics.loadSessions on the next run and sent
 * again together with the newer session.
 */
package mobilepayment;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

import payment.lib.HttpTask;
import payment.lib.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Merges the finished session with any saved ones and uploads them all in one request. The merged
 * data is kept on disk when there is no network, the request fails with an I/O error or the server
 * answers other than 200.
 */
final class SessionUploader implements Runnable
{
    /**
     * This is the directory that holds the saved session file; endSession passes the app's cache
     * directory.
     */
    final File dataDir;
    /**
     * This is the finished session object. Statistics has already cleared its own reference, so
     * later events do not go into it.
     */
    final JSONObject session;
    final Context context;

    SessionUploader(File dataDir, JSONObject session, Context context)
    {
        this.dataDir = dataDir;
        this.session = session;
        this.context = context;
    }

    @Override
    public final void run()
    {
        // This is checked once, up front. It decides both whether old sessions are loaded and
        // whether the file is deleted after a successful upload.
        final boolean dataExists = new File(dataDir, Statistics.sessionFileName).exists();
        final byte[] body;
        try
        {
            JSONArray ds;
            if (dataExists)
                ds = Statistics.loadSessions(new File(dataDir, Statistics.sessionFileName));
            else
                ds = new JSONArray();
            // The new session goes at the end of the array. A saved file that cannot be read or
            // parsed yields an empty array, so only the new session is sent, and the unreadable
            // data is replaced if the upload then fails.
            ds.put(ds.length(), session);
            body = Statistics.compress(ds.toString());
        }
        catch (JSONException e)
        {
            // A failure here drops the session: nothing is sent and the saved file is left
            // unchanged.
            Logger.log.error("Statistics: Exception while creating final JSON");
            return;
        }
        catch (IOException e)
        {
            Logger.log.error("Statistics: Exception while compressing final JSON");
            return;
        }

        if (Statistics.isNetworkAvailable(context))
        {
            Logger.log.debug("network available, prepare sending");
            // prepare HTTP client
            HttpParams httpParams = new BasicHttpParams();
            HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
            HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
            HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
            // Connecting gives up after 10 s and waiting for data after 5 s. Either timeout
            // surfaces as an IOException, so the body is saved for later.
            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
            HttpConnectionParams.setSoTimeout(httpParams, 5000);
            HttpClientParams.setRedirecting(httpParams, true);
            final DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

            // prepare Uri
            Uri.Builder uriBuilder = HttpTask.createUriBuilder("https://stats.example/");
            uriBuilder.appendPath("api");
            uriBuilder.appendPath("v1");
            uriBuilder.appendPath("in-app");
            uriBuilder.appendPath("android.json");
            // The path segments are appended in order under the base address to form the single
            // upload endpoint.
            final String uri = uriBuilder.build().toString();
            Logger.log.debug("sending wutlar session to " + uri);

            final HttpPost httpPost = new HttpPost(uri);
            httpPost.addHeader("Content-Type", "application/json");
            // The header matches the body, which Statistics.compress has already gzip-compressed.
            httpPost.addHeader("Content-Encoding", "gzip");
            httpPost.setEntity(new ByteArrayEntity(body));

            try
            {
                final HttpResponse response = httpClient.execute(httpPost);
                final int statusCode = response.getStatusLine().getStatusCode();
                // Any code other than 200, including other 2xx codes, counts as failure and leads
                // to saveToDisk.
                if (statusCode == HttpStatus.SC_OK)
                {
                    Logger.log.debug("Data sent");
                    // Nothing is deleted when no file existed before this run. A deletion failure
                    // is only logged, so the same sessions would be sent again next time.
                    if (dataExists)
                        if (!new File(dataDir, Statistics.sessionFileName).delete())
                            Logger.log.error("Statistics: could not delete data on disk");
                }
                else
                    Statistics.saveToDisk(body, dataDir);
            }
            catch (final IOException e)
            {
                Statistics.saveToDisk(body, dataDir);
            }
            finally
            {
                // A new client is created for each upload, so its connections are shut down here
                // whatever the outcome.
                httpClient.getConnectionManager().shutdown();
            }
        }
        else
        {
            Statistics.saveToDisk(body, dataDir);
        }
    }

}
