<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://jakarta.apache.org/struts/tags-bean" prefix="bean" %>
<html><head><title><bean:message key="start.title"/></title></head>
<body>
<h1><bean:message key="vkc.title"/></h1>
<p><bean:message key="start.welcome" arg0="${sessionScope['bean.user'].user}"/></p>
<ul>
<li><a href="<%= request.getContextPath() %>/license.do"><bean:message key="license.title"/></a></li>
<li><a href="<%= request.getContextPath() %>/licenseList.do"><bean:message key="license.list.title"/></a></li>
<li><a href="<%= request.getContextPath() %>/systemParameters.do"><bean:message key="start.sysparam"/></a></li>
<li><form action="editUser.do"><bean:message key="admin.editUser"/>: <bean:message key="admin.id"/> <input name="userId" size="4"> <input type="submit" value="<bean:message key="admin.editUser"/>"></form></li>
<li><form action="editGroup.do"><bean:message key="admin.editGroup"/>: <bean:message key="admin.id"/> <input name="groupId" size="4"> <input type="submit" value="<bean:message key="admin.editGroup"/>"></form></li>
<li><a href="<%= request.getContextPath() %>/editMessenger.do?initialize=1"><bean:message key="start.messenger"/></a></li>
<li><a href="<%= request.getContextPath() %>/exportMaintenance.do"><bean:message key="vkc.administration.systemmaintenance"/></a></li>
</ul>
</body></html>
