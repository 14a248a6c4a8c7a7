<%@ page contentType="text/html;charset=UTF-8" import="com.renvalor.entity.MenuItem,com.renvalor.ycrash.ui.menu.YCMenuItemType" %>
<ul class="menu">
<% for (MenuItem item : YCMenuItemType.buildMenu(request)) { %>
<li id="<%= item.getType().menuId() %>"><% if (item.getTargetURL() != null) { %><a href="<%= item.getTargetURL() %>" <%= item.getNewTab() %> <%= item.getCssClass() %>><%= item.getType().uiText() %></a><% } else { %><span><%= item.getType().uiText() %></span><% } %>
<% if (item.getSubMenu() != null) { %><ul class="sub-menu">
<% for (MenuItem sub : item.getSubMenu()) { %><li><a href="<%= sub.getTargetURL() %>" <%= sub.getNewTab() %>><%= sub.getType().uiText() %></a></li>
<% } %></ul><% } %>
</li>
<% } %>
</ul>
