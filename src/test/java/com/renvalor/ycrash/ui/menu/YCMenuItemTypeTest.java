package com.renvalor.ycrash.ui.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.common.entity.User;
import com.renvalor.entity.MenuItem;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/** The menus of a signed-in user and of a visitor. */
class YCMenuItemTypeTest {

	static List<String> texts(List<MenuItem> items) {
		return items.stream().map(item -> item.getType().uiText()).collect(Collectors.toList());
	}

	@Test
	void aSignedInUserGetsTheDashboardAndTheAccountMenu() {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/yc-dashboard-calendar.jsp");
		request.setServletPath("/yc-dashboard-calendar.jsp");
		request.getSession().setAttribute("user", new User());
		List<MenuItem> menu = YCMenuItemType.buildMenu(request);
		assertEquals(List.of("Dashboard", "Resources", "Training", "My Account"), texts(menu));
		assertEquals("yc-dashboard-calendar.jsp", menu.get(0).getTargetURL());
		MenuItem account = menu.get(3);
		assertTrue(account.getType().profileMenu());
		assertEquals(List.of("My Profile", "My Teams", "App Settings", "Logout"), texts(account.getSubMenu()));
		assertEquals("yc-my-team.jsp", account.getSubMenu().get(1).getTargetURL());

		MockHttpServletRequest visitor = new MockHttpServletRequest("GET", "/yc-dashboard-calendar.jsp");
		visitor.setServletPath("/yc-dashboard-calendar.jsp");
		List<String> visitorMenu = texts(YCMenuItemType.buildMenu(visitor));
		assertEquals(List.of("Cool Tools", "Resources", "Training", "Pricing"), visitorMenu);
		assertFalse(visitorMenu.contains("My Account"));
	}
}
