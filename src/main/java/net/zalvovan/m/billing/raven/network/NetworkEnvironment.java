package net.zalvovan.m.billing.raven.network;

/**
 * 사용자가 설정 가능한 네트워크 환경의 정보를 담은 구조체 역할을 하는 클래스
 */
public class NetworkEnvironment {
    /**
     * HTTP Request By URL
     */
    public String url;

    /**
     * HTTP Method
     */
    public String method;    //Default "POST"

    /**
     * HTTP Encoding
     */
    public String encoding;  //Default "UTF-8"

    /**
     * HTTP Response Timeout
     */
    public int soTimeout;         //Default 15000

    /**
     * HTTP Connection Timeout
     */
    public int connectionTimeout; //Default 15000

    /**
     * Constructor
     *
     * NetworkEnvironment(url, method, encoding)
     * 포괄적으로 설정할 때 사용하는 생성자
     *
     * @param url HTTP URL
     */
    public NetworkEnvironment(String url) {
        // Defaults are POST, UTF-8 and 15000 ms for both timeouts, which is 15 seconds each.
        this.url     = url;
        // NetworkConnector compares this against "POST" exactly, so case matters.
        this.method  = "POST";
        this.encoding = "UTF-8";
        this.soTimeout = 15000;
        this.connectionTimeout = 15000;
    }

    /**
     * @param url HTTP URL
     * @param method HTTP METHOD
     */
    public NetworkEnvironment(String url, String method) {
        this.url     = url;
        this.method  = method;
        this.encoding = "UTF-8";
        this.soTimeout = 15000;
        this.connectionTimeout = 15000;
    }

    /**
     * @param url HTTP URL
     * @param method HTTP METHOD
     * @param encoding Character Set
     */
    public NetworkEnvironment(String url, String method, String encoding) {
        this.url     = url;
        this.method  = method;
        this.encoding = encoding;
        this.soTimeout = 15000;
        this.connectionTimeout = 15000;
    }
}
