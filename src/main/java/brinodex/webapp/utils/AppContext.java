package brinodex.webapp.utils;

import org.springframework.context.ApplicationContext;

/**
 * Static holder of the Spring application context, filled by {@link AppContextProvider},
 * so that code outside Spring can reach the beans.
 */
public class AppContext {
	/**
	 * Null until set; each set replaces the previous context for the whole class loader.
	 */
	private static ApplicationContext ctx;

	public static void setApplicationContext(ApplicationContext applicationContext) {
		ctx = applicationContext;
	}

	public static ApplicationContext getApplicationContext() {
		return ctx;
	}
}
