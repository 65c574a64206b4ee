package net.zalvovan.m.billing.raven.network;

/** Network Callback Listener Interface */
public interface NetworkCallback
{
    /**
     * 네트워크 및 SDK 진행 상태 확인
     *
     * @param resultCode 결과값
     * @param resultMessage 서버에서 온 메시지
     */
	public void onReceive(int resultCode, String resultMessage);
}
