package net.zalvovan.m.billing.raven.network.data;

/**
 * 사용자 정보
 *
 */
public class User {
	/** 서비스계정 */
	public long token;
	/** 계정번호 */
	public long accountSeq;
	/** 결제 계정번호 */
	public String billingAccount;
	/** 전화번호 */
	public String userPhoneNumber;
	
	/**
	 * 생성자<br>
	 *<br>
	 *	token <br>
	 *	other field values may be set later (with setter)<br>
	 *<br>
	 * @param token
	 */
	public User(long token) {
		// accountSeq starts at 0. billingAccount and userPhoneNumber stay null until their setters
		// run, and request bodies send them as they are.
		this.token = token;
		this.accountSeq = 0;		
	}
	
	/**
	 * 생성자
	 * @param user
	 */
	public User(User user) {
		// Only token and accountSeq are copied, so the copy's billingAccount and userPhoneNumber
		// are null.
		this.token = user.token;
		this.accountSeq = user.accountSeq;
	}
	
	/**
	 * 생성자
	 * @param token			서비스계정
	 * @param accountSeq	계정번호
	 */
	public User(long token, long accountSeq) {
		this.token = token;
		this.accountSeq = accountSeq;
	}
	
	/**
	 * 생성자
	 * @param token				서비스계정
	 * @param accountSeq		계정번호
	 * @param userPhoneNumber	전화번호
	 */
	public User(long token, long accountSeq, String userPhoneNumber) {
		this.token = token;
		this.accountSeq = accountSeq;
		this.userPhoneNumber = userPhoneNumber;
	}

	/**
	 * 생성자
	 * @param token				서비스계정
	 * @param accountSeq		계정번호
	 * @param billingAccount	결제 계정번호
	 * @param userPhoneNumber	전화번호
	 */
	public User(long token, long accountSeq, String billingAccount, String userPhoneNumber) {
		this.token = token;
		this.accountSeq = accountSeq;
		this.billingAccount = billingAccount;
		this.userPhoneNumber = userPhoneNumber;
	}
	
	/**
	 * 결제 계정번호 설정
	 * @param billingAccount
	 */
	public void setBillingAccount(String billingAccount) {
		this.billingAccount = billingAccount;
	}
	
	/**
	 * 전화번호 설정
	 * @param userPhoneNumber
	 */
	public void setUserPhoneNumber(String userPhoneNumber) {
		this.userPhoneNumber = userPhoneNumber;
	}
}
