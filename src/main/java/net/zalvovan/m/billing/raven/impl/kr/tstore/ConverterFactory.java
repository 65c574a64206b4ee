package net.zalvovan.m.billing.raven.impl.kr.tstore;

/**
 * Gives the {@link Converter} used for T-Store requests and answers.
 */
public class ConverterFactory {

	private static final Converter converter = new GsonConverter();

	public static Converter getConverter() {
		return converter;
	}
}
