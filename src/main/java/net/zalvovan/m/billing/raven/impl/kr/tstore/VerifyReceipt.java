package net.zalvovan.m.billing.raven.impl.kr.tstore;

/**
 * T-Store's answer to a receipt verification, read by
 * {@link Converter#fromJson2VerifyReceipt(String)}. No caller reads its content yet, so it keeps
 * none of the answer's fields.
 */
public class VerifyReceipt {
}
