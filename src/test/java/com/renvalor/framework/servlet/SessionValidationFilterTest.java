package com.renvalor.framework.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.http.HttpServlet;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The filters web.xml maps on a report page, in its order, after LCFilter (the licence check). */
class SessionValidationFilterTest {

	@Test
	void reportPageWithoutSessionGetsTheErrorPage() throws Exception {
		String page = "/diamondgc-report.jsp";
		Element xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("src/main/webapp/WEB-INF/web.xml")).getDocumentElement();
		Map<String, String> classes = new HashMap<>();
		NodeList filters = xml.getElementsByTagName("filter");
		// The first pass maps each filter-name to its filter-class; if a name repeats, the last
		// class wins.
		for (int i = 0; i < filters.getLength(); i++) {
			Element filter = (Element) filters.item(i);
			classes.put(text(filter, "filter-name"), text(filter, "filter-class"));
		}
		List<Filter> chain = new ArrayList<>();
		NodeList mappings = xml.getElementsByTagName("filter-mapping");
		for (int i = 0; i < mappings.getLength(); i++) {
			Element mapping = (Element) mappings.item(i);
			String name = text(mapping, "filter-name");
			// patterns is the element's whole text content, so the check is a substring test over
			// every child, not an exact url-pattern match.
			String patterns = mapping.getTextContent();
			if (!"LCFilter".equals(name) && (patterns.contains("/*") || patterns.contains(page))) {
				// Each filter is made with its no-argument constructor, and init is never called
				// on it.
				chain.add((Filter) Class.forName(classes.get(name)).getDeclaredConstructor().newInstance());
			}
		}
		MockHttpServletRequest request = new MockHttpServletRequest("GET", page);
		request.setServletPath(page);
		MockHttpServletResponse response = new MockHttpServletResponse();
		// An empty HttpServlet ends the chain; if every filter let the request through, no forward
		// is recorded and the assertion fails.
		new MockFilterChain(new HttpServlet() {}, chain.toArray(new Filter[0])).doFilter(request, response);
		assertEquals("/error.jsp", response.getForwardedUrl());
	}

	private static String text(Element parent, String tag) {
		// Takes the first matching descendant and trims its text; a missing tag gives a null item
		// and a NullPointerException.
		return parent.getElementsByTagName(tag).item(0).getTextContent().trim();
	}
}
