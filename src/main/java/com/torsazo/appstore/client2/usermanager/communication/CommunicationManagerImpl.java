/*
 * Sends a Transaction's request XML as an HTTP POST and passes the parsed XML reply back to it.
 * communicate serializes the DOM from getInput to UTF-8 bytes and posts them to getUri. On a 2xx
 * status it parses the body into a new Document and hands that to setOutput. Each call builds its
 * own HttpClient and shuts it down in finally, so calls share only the singleton. Failures surface
 * as CommunicationException with code 1 for a non-2xx status, 2 for parsing or setOutput, and -1
 * for anything else.
 */
package com.torsazo.appstore.client2.usermanager.communication;

import android.util.Log;

import com.torsazo.appstore.client2.usermanager.communication.commands.Transaction;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public final class CommunicationManagerImpl implements CommunicationManager {

	private static final String TAG = "CommunicationManagerImpl";

    private static final String USER_AGENT = "TorsazoClient/1.0";
    /**
     * Connect timeout in milliseconds (20 s); SO_TIMEOUT below caps each wait for socket data at
     * 60 s.
     */
    private static final int CONNECTION_TIMEOUT = 20000;
    private static final int SO_TIMEOUT = 60000;
    private static final int HTTP_PORT = 80;
    private static final int HTTPS_PORT = 443;
    private static final int SOCKET_BUFFER_SIZE = 8192;



    /**
     * Holder idiom: INSTANCE is created when this nested class is first loaded, on the first
     * getInstance call, and JVM class initialization runs that creation once even under concurrent
     * callers.
     */
    private static class CommunicationManagerHolder {
        public static final CommunicationManager INSTANCE = new CommunicationManagerImpl();
    }

    private CommunicationManagerImpl() {
    }

    public static CommunicationManager getInstance() {
        return CommunicationManagerHolder.INSTANCE;
    }

    /**
     * Builds a fresh client for one exchange with HTTP/1.1, the timeouts above and an 8 KB socket
     * buffer. Redirects are disabled, so a 3xx reply reaches communicate as a non-2xx status and
     * fails with code 1.
     */
    private HttpClient createHttpClient() {
        final HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setUserAgent(params, USER_AGENT);
        // Stale checks are skipped because each client gets a brand-new connection manager, so
        // there is no pooled connection to check.
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);
        HttpConnectionParams.setSocketBufferSize(params, SOCKET_BUFFER_SIZE);
        HttpClientParams.setRedirecting(params, false);
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), HTTP_PORT));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), HTTPS_PORT));

		// One connection is enough, since each client sends a single POST and is then shut down.
		ClientConnectionManager cm = new SingleClientConnManager(params, schemeRegistry);

        // Allows up to 3 retries after I/O failures; false forbids a retry once the request has
        // been fully sent.
        final HttpClient client = new DefaultHttpClient(cm, params);
        ((DefaultHttpClient) client).setHttpRequestRetryHandler(
                new DefaultHttpRequestRetryHandler(3, false));
        return client;
    }

	public void communicate(Transaction transaction)
			throws CommunicationException {
		// Declared outside try so that finally can reach it; it stays null only when
		// createHttpClient itself throws.
		HttpClient client = null;
		try {
			client = createHttpClient();
			HttpPost httpPost = new HttpPost(transaction.getUri());
			Log.d(TAG, "url:" + transaction.getUri());

			// Serializes the request DOM as XML 1.0 in UTF-8 with no indentation; those bytes
			// become the POST body.
			TransformerFactory transFactory = TransformerFactory.newInstance();
			final Transformer transformer = transFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.VERSION, "1.0");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.INDENT, "no");

			final Document inputDocument = transaction.getInput();

			final Source inputSource = new DOMSource(inputDocument);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			final Result result = new StreamResult(stream);
			transformer.transform(inputSource, result);
			final HttpEntity requestEntity = new ByteArrayEntity(
					stream.toByteArray());
			// only the size is logged, the body carries credentials
			Log.e(TAG, "*******send:" + requestEntity.getContentLength() + " bytes");
			Log.e("dev",
					"请求--->>" + requestEntity.getContentLength() + " bytes");

			httpPost.setEntity(requestEntity);

			final HttpContext ctx = new BasicHttpContext();

			final HttpResponse resp = client.execute(httpPost, ctx);
			final int status = resp.getStatusLine().getStatusCode();
			Log.v(TAG, new StringBuilder("communicate(), statusCode=").append(
					status).toString());

			// Only 200 to 299 counts as success; for example, 302 or 500 throws code 1 without the
			// body being read.
			if (status < 200 || status >= 300) {
				throw new CommunicationException(1,
						new StringBuilder("exception occured when sending input, failure status code: ").append(status).toString());
			} else {
				try {
					String entityBody = EntityUtils.toString(resp.getEntity());
					// only the size is logged, the body carries the session token
					Log.v(TAG,
							new StringBuilder("communicate(), entityBody length=")
									.append(entityBody.length()).toString());
					Log.e("dev", "返回--->>" + entityBody.length());

					final DocumentBuilderFactory domFactory = DocumentBuilderFactory
							.newInstance();
					// reject DTDs in the response where the parser supports it
					try {
						// A parser lacking this feature throws ParserConfigurationException, which
						// is swallowed so that parsing proceeds with the factory defaults.
						domFactory.setFeature(
								"http://apache.org/xml/features/disallow-doctype-decl", true);
					} catch (ParserConfigurationException ignored) {
					}
					domFactory.setExpandEntityReferences(false);
					final DocumentBuilder builder = domFactory
							.newDocumentBuilder();
					final Document outputDocument = builder
							.parse(new InputSource(new StringReader(entityBody)));
					// Exceptions from setOutput, such as a CLIENT_ID mismatch or a non-numeric
					// RESULT_STATUS, are caught below and reported as code 2, the same as
					// malformed XML.
					transaction.setOutput(outputDocument);

				} catch (Exception e) {
					e.printStackTrace();
					throw new CommunicationException(2,
							"exception occured when parsing output.");
				}
			}

		} catch (CommunicationException ex) {
			// Rethrown unchanged so the generic handler below does not replace codes 1 and 2 with
			// -1.
			throw ex;
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e("dev", "Exception e--->>" + ex.toString());

			// Covers serialization, getInput, network and timeout failures alike; the cause is
			// printed and logged but not attached.
			throw new CommunicationException(-1,
					"exception occured during communication.");
		} finally {
			// Shutting down the connection manager releases the connection on every path, success
			// or failure.
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
		}

	}

}
