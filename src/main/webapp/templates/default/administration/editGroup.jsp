<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://jakarta.apache.org/struts/tags-html" prefix="html" %>
<%@ taglib uri="http://jakarta.apache.org/struts/tags-bean" prefix="bean" %>
<%@ taglib uri="http://jakarta.apache.org/struts/tags-logic" prefix="logic" %>
<% boolean admin = ((vkc.db.entities.VKCUser) session.getAttribute("bean.user")).hasAdminPrivileges(); %>
<html><head><title><bean:message key="admin.editGroup"/></title></head>
<body>
<h1><bean:message key="admin.editGroup"/>: <bean:write name="editGroupForm" property="groupname"/></h1>
<div class="errors"><html:errors/></div>
<html:form action="/editGroup" method="post">
<html:hidden property="groupId"/><html:hidden property="redirectPath"/>
<table>
<tr><td><bean:message key="group.name"/></td><td><html:text property="groupname"/></td></tr>
<tr><td><bean:message key="group.description"/></td><td><html:text property="description"/></td></tr>
<tr><td><bean:message key="user.accountValid"/></td><td><html:checkbox property="accountValid"/></td></tr>
<tr><td><bean:message key="user.validFrom"/></td><td><html:text property="validFrom"/></td></tr>
<tr><td><bean:message key="user.validUntil"/></td><td><html:text property="validUntil"/></td></tr>
<% if (admin) { %>
<tr><td><bean:message key="user.adminPrivileges"/></td><td><html:checkbox property="adminPrivileges"/></td></tr>
<% } %>
</table>
<h2><bean:message key="group.members"/></h2>
<html:select property="selectedRemoveUserIds" multiple="true" size="5"><html:optionsCollection property="members" value="userId" label="fullName"/></html:select>
<html:submit property="action.remove.usersFromGroup"><bean:message key="admin.remove"/></html:submit>
<html:select property="selectedAddUserIds" multiple="true" size="5"><html:optionsCollection property="availableUsers" value="userId" label="fullName"/></html:select>
<html:submit property="action.add.usersToGroup"><bean:message key="admin.add"/></html:submit>
<p><html:submit property="action.save.group"><bean:message key="admin.save"/></html:submit>
<html:submit property="action.back"><bean:message key="admin.back"/></html:submit></p>
</html:form>
</body></html>
