<%@ page contentType="application/xml;charset=UTF-8" import="com.renvalor.framework.servlet.SAMLFilter" %><%= SAMLFilter.getSAMLSettings(request).getSPMetadata() %>
