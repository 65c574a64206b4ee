/*
 * Result codes for billing outcomes: OK is zero, and the errors are grouped by their upper hex
 * digits, 0x10xxx through 0x16xxx. Implementations report success, a message and the code.
 */
package net.zalvovan.m.billing.raven;

public interface Result {
	
	int OK	 							= 0x00;
	
	int UNKNOWN				        	= 0x10001;
	int SERVICE					   		= 0x10002;
	int INVALID_STATE					= 0x10003;
	
	int TIMEOUT				        	= 0x11001;
	int EXCEPTION_OCCURE           		= 0x11002;
	int USER_CANCELED					= 0x11003;
	
	int MAINTENANCE              		= 0x12001;
	
	int INVALID_TOKEN					= 0x13001;
	int PERMISSION				        = 0x13002;
	
	int NOT_SUPPORTED               	= 0x14001;
	
	int INVALID_PARAM					= 0x15001;
	
	int MARKET_ERROR               		= 0x16001;
	int PURCHASE_CANCELD 				= 0x16002;
	
	boolean isSuccess();
	String getMessage();
	int getResponse();
}
