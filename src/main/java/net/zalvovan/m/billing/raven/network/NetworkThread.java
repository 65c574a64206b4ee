package net.zalvovan.m.billing.raven.network;

import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.client.ResponseHandler;
import org.apache.http.impl.client.BasicResponseHandler;

/**
 * 서버와의 통신을 위해 생성하는 Thread Class
 */
public class NetworkThread {
    /** HttpConnector Class Inheritance */
    private NetworkConnector connector = null;

    /** Callback Object */
    private NetworkCallback callback = null;

    /** Thread Group Object */
    private ThreadPoolExecutor threadPool = null;

    /**
     * Constructor
     *
     * @param environment Thread가 실행할 서버통신 요청을 위한 환경 설정값
     *                    (HTTP Method, HTTP Timeout 등)
     * @param threadPool 해당 스레드를 포함할 스레드 그룹
     * @param callback 스레드 CallBack Object
     */
    public NetworkThread(NetworkEnvironment environment, ThreadPoolExecutor threadPool, final NetworkCallback callback) {
        // One connector per instance. Its headers persist across start calls on the same instance.
        connector = new NetworkConnector(environment);
        this.threadPool = threadPool;
        this.callback = callback;
    }

    /**
     * 스레드 시작 함수 - 본 스레드는 서버와의 network 통신을 위해 생성된다.
     *
     * 설정한 파라미터를 서버에 전송한다.
     * 응답을 받으면,
     * NetworkCallback의 onReceive(int, String) 함수를 호출한다.
     *
     * @param param 전송할 포스트 데이터 해당 값을 string으로 전환해야함
     */
    public void start(final String param) {
        // This overload needs a non-null pool. Only the Map overload falls back to a plain thread.
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    connector.addHeader("Accept", IAPConsts.HEADER_ACCEPT);
                    connector.addHeader("Content-Type", IAPConsts.HEADER_CONTENT_TYPE);

                    String responseData= connector.execute(param);

                    // Code 0 marks transport success. The message is the raw response body and
                    // still needs its RESULTCODE checked.
                    callback.onReceive(0, responseData);
                } catch (Exception e) {
                    e.printStackTrace();

                    // Any failure, including a non-2xx status, is reported as 4113 with a null
                    // message. The callback runs on the pool thread, not the UI thread.
                    callback.onReceive(4113, null);
                }
            }
        });
    }

    /**
     * 스레드 시작 함수 - 본 스레드는 서버와의 network 통신을 위해 생성된다.
     *
     * 설정한 파라미터를 서버에 전송한다.
     * 응답을 받으면,
     * NetworkCallback의 onReceive(int, String) 함수를 호출한다.
     * 스레드 그룹이 없으면 별도 스레드에서 실행한다.
     *
     */
    public void start(final Map<String, String> params) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                int err = 0;
                String responseData = null;

                try {
                    connector.addHeader("Accept", IAPConsts.HEADER_ACCEPT);
                    connector.addHeader("Content-Type", IAPConsts.HEADER_CONTENT_TYPE);

                    ResponseHandler<String> responseHandler = new BasicResponseHandler();

                    System.out.println("params: " + params.size());

                    System.out.println("params: " + params.keySet());

                    responseData= connector.execute(params, responseHandler);


                } catch (Exception e) {
                    err = 4113;
                    e.printStackTrace();
                }

                // Called exactly once per run, with 0 and the body or 4113 and null.
                callback.onReceive(err, responseData);
            }
        };

        // Without a pool, each call starts its own unbounded thread.
        if (threadPool == null) {
            Thread thread = new Thread(task);
            thread.start();
        }else{
            threadPool.execute(task);
        }
    }
}
