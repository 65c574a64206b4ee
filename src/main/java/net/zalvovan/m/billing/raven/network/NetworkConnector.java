package net.zalvovan.m.billing.raven.network;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Set;

import net.zalvovan.m.billing.raven.helper.HttpConnector;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Http Connector Class
 *
 * 재정의한 함수:
 *  execute(String)
 */
public class NetworkConnector extends HttpConnector {

    /** HTTP REQUEST Object Handler */
    protected HttpUriRequest request = null;

    /**
     * @param url HTTP Communication Url
     */
    public NetworkConnector(String url) {
        super(url);
    }

    /**
     * @param url HTTP Communication Url
     * @param method HTTP Connection Method
     */
    public NetworkConnector(String url, String method) {
        super(url, method);
    }

    /**
     * @param url HTTP Communication Url
     * @param method HTTP Connection Method
     * @param encoding Url Encoding Type
     */
    public NetworkConnector(String url, String method, String encoding) {
        super(url, method, encoding);
    }

    /**
     * @param e NetworkEnvironment
     */
    public NetworkConnector(NetworkEnvironment e) {
        // The environment's timeouts replace any defaults the superclass constructor set. execute
        // reads them when it builds each client.
        super(e.url, e.method, e.encoding);
        setSoTimeout(e.soTimeout);
        setconnectionTimeout(e.connectionTimeout);
    }

    /**
     * 실제 HTTP 전송 처리가 발생한다.
     *
     * 사용자가 설정한 파라미터를 그대로 전송한다.
     *
     * @param param HTTP 파라미터 (Body)
     * @return String 응답 값, POST가 아니면 null
     */
    public String execute(String param) throws Exception {
        // A fresh client per call means nothing is shared between concurrent pool threads. Each
        // client gets its own timeout params.
        DefaultHttpClient client = new DefaultHttpClient();
        //타임 아웃 설정
        HttpParams httpParam = client.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParam, connectionTimeout);
        HttpConnectionParams.setSoTimeout(httpParam, soTimeout);

        //서버로 요청
        String resultDoc = null;
        // Only an exact, case-sensitive "POST" sends anything. Any other method returns null
        // without contacting the server, and a null method throws here.
        if (method.equals("POST")) {
            request = makeHttpPostRequest(param);

            // BasicResponseHandler throws for non-2xx statuses. Callers then see an exception
            // rather than an error body.
            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            //응답 처리
            try {
                resultDoc = client.execute(request, responseHandler);
            } finally {
                // The client is this call's own, so its connections are released with it.
                client.getConnectionManager().shutdown();
            }
        }

        return resultDoc;
    }

    /**
     * HTTP POST Request를 반환하는 함수
     *
     *  사용자가 설정한 Header와 Body를 HTTP POST Request에 설정하고 반환한다.
     *
     * @param param 서버에 전송할 postdata 스트링형으로 받음
     * @return HttpPost 설정이 완료된 POST Request
     */
    protected HttpPost makeHttpPostRequest(String param) throws UnsupportedEncodingException {
        HttpPost post = new HttpPost(url);
        //Header값 설정
        Set<String> headerKeySet = headers.keySet();
        // Each value in a key's list is added as its own header line.
        for (String key : headerKeySet) {
            List<String> values = headers.get(key);
            for (String v : values) {
                post.addHeader(key, v);
            }
        }

        // The body goes out as the given string in the connector's encoding. It must already be
        // form-encoded to match the Content-Type header set by NetworkThread.
        post.setEntity(new StringEntity(param, encoding));
        return post;
    }
}
