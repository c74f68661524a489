/*
 * Fetches a URL with an HTTP GET through Apache DefaultHttpClient and returns the body as text.
 * downloadText runs the request and passes the entity stream to readStreamToString, which builds
 * the string line by line. Its finally block then closes the stream and shuts down the client's
 * connection manager, so every call builds and releases its own client.
 */
package unnamed;

import android.content.Context;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MultipartHttpClient {

    private HttpURLConnection connection = null;
    private DataOutputStream outputStream = null;
    private InputStream inputStream = null;


    private String lineEnd = "\r\n";
    private String boundary = "*****";
    private int responseCode = 0;
    private String queryString = "";

    private String twoHyphens = "--";

    private Context context;

    public MultipartHttpClient(Context context) {
        this.context = context;
    }

    /**
     * Returns the response body as text, or "" when the request throws or the response has no
     * entity. Exceptions are swallowed. HTTP error statuses still return their body.
     */
    public String downloadText(String url) {
        // A fresh client per call, shut down in the finally block, means no connection outlives a
        // single download.
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(url);
        String text = "";
        InputStream inputStream = null;
        try {

            HttpResponse httpResponse = httpClient.execute(httpGet);
            HttpEntity httpEntity = httpResponse.getEntity();


            if (httpEntity != null) {


                // Reading raw response body
                inputStream = httpEntity.getContent();


                text = readStreamToString(inputStream);
            }

        } catch (Exception e) {
        } finally {

            try {
                // readStreamToString has normally closed this stream already, and any exception
                // from closing it again is ignored.
                if (inputStream != null)
                    inputStream.close();

            } catch (Exception squish) {
            }
            // Runs on success and on failure, releasing the client's connections before the text
            // (possibly "") is returned.
            httpClient.getConnectionManager().shutdown();

        }
        return text;
    }

    private String readStreamToString(InputStream inputStream) {
        // InputStreamReader uses the platform default charset, not any encoding declared by the
        // response.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder stringBuilder = new StringBuilder();

        String line;
        try {
            while ((line = reader.readLine()) != null) {
                // readLine drops line terminators and each line gets '\n' re-appended, so "a\r\nb"
                // becomes "a\nb\n", and a non-empty result always ends with a newline.
                stringBuilder.append(line).append('\n');
            }
        } catch (IOException e) {
            // A read failure keeps the lines read so far, so a partial body is returned as if
            // complete.
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return stringBuilder.toString();
    }
}
