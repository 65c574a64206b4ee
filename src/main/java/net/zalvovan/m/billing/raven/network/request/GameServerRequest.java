package net.zalvovan.m.billing.raven.network.request;

import java.util.concurrent.ThreadPoolExecutor;

/**
 *	게임서버 전송 요청 
 *
 */
public abstract class GameServerRequest {

	/** 요청 URL */
	protected String url;
	/** 요청 데이터 */
	protected String content;
	/** 응답 데이터 */
	protected String response;
	
	/** 결과 코드 */
	protected int resCode;
	
	/**
	 * 생성자
	 */
	protected GameServerRequest() {
		// -1 means no reply has been parsed yet.
		resCode = -1;
	}
	
	/**
	 * 요청 콜백 호출
	 */
	protected abstract void requestFinished();
	
	/**
	 * 요청 전송
	 * @param threadPool 쓰레드 풀
	 * @return	처리 여부
	 */
	public abstract boolean send(ThreadPoolExecutor threadPool);
}
