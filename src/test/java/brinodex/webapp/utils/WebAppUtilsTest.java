/*
 * Tests WebAppUtils against small web.xml descriptors written into a temporary directory. Every
 * descriptor declares the same three filters: one with class ShopFilter and two sharing class
 * EncodingFilter. That lets one file cover a unique, a missing and a duplicated filter-class
 * lookup. Only the contextConfigLocation value varies, and it selects the Spring beans file that
 * getApplicationContext is expected to load.
 */
package brinodex.webapp.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class WebAppUtilsTest {
	/**
	 * The field is not static, so JUnit injects a new directory for each test method.
	 */
	@TempDir
	File dir;

	/**
	 * Files.write with no options creates or truncates the file and returns its path as a string.
	 */
	private String write(String name, String content) throws Exception {
		File file = new File(dir, name);
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	/**
	 * The descriptor is always named web.xml, so a second call in one test replaces the first. The
	 * value is inserted into the XML without escaping.
	 */
	private String webXml(String contextConfigLocation) throws Exception {
		return write("web.xml", "<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\">"
				+ "<context-param><param-name>contextConfigLocation</param-name>"
				+ "<param-value>" + contextConfigLocation + "</param-value></context-param>"
				+ "<filter><filter-name>shop</filter-name><filter-class>a.ShopFilter</filter-class></filter>"
				+ "<filter><filter-name>enc1</filter-name><filter-class>a.EncodingFilter</filter-class></filter>"
				+ "<filter><filter-name>enc2</filter-name><filter-class>a.EncodingFilter</filter-class></filter>"
				+ "</web-app>");
	}

	@Test
	public void descriptorExists() throws Exception {
		assertTrue(WebAppUtils.descriptorExists(webXml("beans.xml")));
		// A missing file is expected to give false rather than an exception.
		assertFalse(WebAppUtils.descriptorExists(new File(dir, "missing.xml").getPath()));
	}

	@Test
	public void applicationNameIsTheFilterNameOfExactlyOneFilter() throws Exception {
		String descriptor = webXml("beans.xml");
		assertEquals("shop", WebAppUtils.getApplicationName(descriptor, "a.ShopFilter"));
		assertThrows(Exception.class, () -> WebAppUtils.getApplicationName(descriptor, "a.NoFilter"));
		// Two filters share this class, so a duplicate must fail rather than return the first
		// match.
		assertThrows(Exception.class, () -> WebAppUtils.getApplicationName(descriptor, "a.EncodingFilter"));
	}

	@Test
	public void applicationContextIsBuiltAndHandedToAppContext() throws Exception {
		// The AppContextProvider bean is what is expected to make AppContext hold the built
		// context, as asserted below.
		String beans = write("beans.xml", "<beans xmlns=\"http://www.springframework.org/schema/beans\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.springframework.org/schema/beans"
				+ " http://www.springframework.org/schema/beans/spring-beans.xsd\">"
				+ "<bean class=\"brinodex.webapp.utils.AppContextProvider\"/>"
				+ "<bean id=\"names\" class=\"java.util.ArrayList\"/></beans>");
		// The file: prefix makes the location an explicit filesystem path, and try-with-resources
		// closes the context afterwards.
		try (FileSystemXmlApplicationContext ctx = WebAppUtils.getApplicationContext(webXml("file:" + beans))) {
			assertTrue(ctx.getBean("names") instanceof java.util.ArrayList);
			assertSame(ctx, AppContext.getApplicationContext());
		}
	}

	@Test
	public void applicationContextFailsWhenBeansFileIsMissing() throws Exception {
		String descriptor = webXml("file:" + new File(dir, "missing.xml").getPath());
		Exception e = assertThrows(Exception.class, () -> WebAppUtils.getApplicationContext(descriptor));
		// The message prefix is matched exactly, so changing that text in WebAppUtils breaks this
		// test.
		assertTrue(e.getMessage().startsWith("An error occurred trying to build configuration. Reason: "));
	}
}
