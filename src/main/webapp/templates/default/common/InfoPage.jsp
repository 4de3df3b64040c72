<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://jakarta.apache.org/struts/tags-bean" prefix="bean" %>
<%@ taglib uri="http://jakarta.apache.org/struts/tags-logic" prefix="logic" %>
<html><head><title><bean:message key="vkc.title"/></title></head>
<body>
<p class="info">
<logic:present name="vkcinfo" scope="request"><bean:message name="vkcinfo" scope="request"/></logic:present>
<logic:present name="infokey" scope="request"><bean:message name="infokey" scope="request"/></logic:present>
</p>
<p><a href="<%= request.getContextPath() %>/start.do">Start</a></p>
</body></html>
