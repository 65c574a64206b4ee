package net.zalvovan.m.billing.raven.network;

import android.content.Context;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.zalvovan.m.billing.raven.network.callback.OnConsumeCallback;
import net.zalvovan.m.billing.raven.network.callback.OnInitializeCallback;
import net.zalvovan.m.billing.raven.network.callback.OnSkuListCallback;
import net.zalvovan.m.billing.raven.network.callback.OnSkuVerCallback;
import net.zalvovan.m.billing.raven.network.callback.OnVerifyCallback;
import net.zalvovan.m.billing.raven.network.data.User;
import net.zalvovan.m.billing.raven.network.request.ConsumeRequest;
import net.zalvovan.m.billing.raven.network.request.InitializeRequest;
import net.zalvovan.m.billing.raven.network.request.SkuListRequest;
import net.zalvovan.m.billing.raven.network.request.SkuVerRequest;
import net.zalvovan.m.billing.raven.network.request.VerifyRequest;

/**
 * Entry point for billing requests. Every request shares one bounded pool, so calls return at once
 * and results arrive on callbacks.
 */
public class Network {

	/**
	 * Thread 관련 변수
	 */
	private ArrayBlockingQueue<Runnable> queue = null;
	private ThreadPoolExecutor threadPool = null;

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public Network(Context context) {
		
		// Capacity 16 bounds how many sends can wait. With up to 8 running, a 25th pending task is
		// rejected by the executor's default policy.
		queue = new ArrayBlockingQueue<Runnable>(16);
		
		// Two core threads. Threads above core are added only once the queue is full and are
		// reclaimed after 10 idle seconds.
		threadPool = new ThreadPoolExecutor(2, 8, 10, TimeUnit.SECONDS, queue);
	}
	
	/**
	 * Sku Version Request
	 * 
	 * @param url Sku Version Url
	 * @param gameCd Game Client Code
	 * @param callback 
	 * @return boolean
	 */
	public boolean sendSkuVersion(String url, String gameCd, OnSkuVerCallback callback) {
		
		// False means nothing was built or sent. True means only that the request was handed to
		// the pool, not that the server answered.
		if(callback == null){
			return false;
		}
		
		SkuVerRequest skuVerReq = new SkuVerRequest(url, callback);
		skuVerReq.setParameters(gameCd);
		skuVerReq.send(threadPool);
		
		return true;
	}

	/**
	 * SKU Lists Request
	 * 
	 * @param url SKU List Url
	 * @param json SKU 정보
	 * @param callback 
	 * @return boolean 
	 */
	public boolean sendSkuList(String url, String json, OnSkuListCallback callback) {
		
		if(callback == null){
			return false;
		}
		
		SkuListRequest skuListReq = new SkuListRequest(url, callback);
		skuListReq.setParameters(json);
		skuListReq.send(threadPool);
		
		return true;
	}
	
	/**
	 * 초기화 요청
	 * 
	 * @param url 초기화 url
	 * @param user DB 회원정보
	 * @param itemId 아이템 아이디
	 * @param callback 콜백
	 * @return boolean 초기화 요청 성공 여부
	 */
	public boolean sendInitialize(String url, User user, String itemId, OnInitializeCallback callback) {
		
		if(callback == null){
			return false;
		}
		
		InitializeRequest initializeReq = new InitializeRequest(url, callback);
		initializeReq.setParameters(user, itemId);
		initializeReq.send(threadPool);
		
		return true;
	}

	/**
	 * 인증 요청
	 * 
	 * @param url Verify URL
	 * @param storeType 마켓 타입
	 * @param applicationId 애플리케이션 아이디
	 * @param user 회원 정보
	 * @param sData 통신 데이터
	 * @param callback 콜백 callback
	 * @return boolean 인증 요청 성공 여부
	 */
	public boolean sendVerify(String url, String storeType, String applicationId, User user, 
			String sData, OnVerifyCallback callback) {
		
		if(callback == null){
			return false;
		}
		
		VerifyRequest verifyReq = new VerifyRequest(url, callback);
		verifyReq.setParameters(user, storeType, applicationId, sData); 
		verifyReq.send(threadPool);
		
		return true;
	
	}

	/**
	 * 소비 요청
	 * 
	 * @param url 소비 url
	 * @param user 회원정보
	 * @param consumeList 소비 리스트
	 * @param callback 결제 통보 callback
	 * @return 유저의 소비 요청에 대한 성공 여부
	 */
	public boolean sendConsume(String url, User user, long[] consumeList, 
			OnConsumeCallback callback) {

		// The same null check as the other sends keeps a worker thread from later calling a null
		// callback.
		if(callback == null){
			return false;
		}
		
		ConsumeRequest consumeReq = new ConsumeRequest(url, callback);
		consumeReq.setParameters(user, consumeList);
		consumeReq.send(threadPool);
		
		return true;
	}
}
