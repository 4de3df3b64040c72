<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://jakarta.apache.org/struts/tags-html" prefix="html" %>
<%@ taglib uri="http://jakarta.apache.org/struts/tags-bean" prefix="bean" %>
<%@ taglib uri="http://jakarta.apache.org/struts/tags-logic" prefix="logic" %>
<% boolean admin = ((vkc.db.entities.VKCUser) session.getAttribute("bean.user")).hasAdminPrivileges(); %>
<html><head><title><bean:message key="admin.editUser"/></title></head>
<body>
<h1><bean:message key="admin.editUser"/>: <bean:write name="editUserForm" property="username"/></h1>
<div class="errors"><html:errors/></div>
<html:form action="/editUser" method="post">
<html:hidden property="userId"/><html:hidden property="redirectPath"/>
<logic:equal name="editUserForm" property="locked" value="true">
<p><bean:message key="admin.locked"/> <html:submit property="action.unlock.profile"><bean:message key="admin.unlock"/></html:submit></p>
</logic:equal>
<table>
<tr><td><bean:message key="user.username"/></td><td><html:text property="username"/></td></tr>
<tr><td><bean:message key="user.title"/></td><td><html:text property="title"/></td></tr>
<tr><td><bean:message key="user.firstname"/></td><td><html:text property="firstname"/></td></tr>
<tr><td><bean:message key="user.lastname"/></td><td><html:text property="lastname"/></td></tr>
<tr><td><bean:message key="user.email"/></td><td><html:text property="email"/></td></tr>
<tr><td><bean:message key="user.company"/></td><td><html:text property="company"/></td></tr>
<tr><td><bean:message key="user.department"/></td><td><html:text property="department"/></td></tr>
<tr><td><bean:message key="user.street"/></td><td><html:text property="street"/></td></tr>
<tr><td><bean:message key="user.zip"/></td><td><html:text property="zip"/></td></tr>
<tr><td><bean:message key="user.city"/></td><td><html:text property="city"/></td></tr>
<tr><td><bean:message key="user.phone"/></td><td><html:text property="phone"/></td></tr>
<tr><td><bean:message key="user.mobile"/></td><td><html:text property="mobile"/></td></tr>
<tr><td><bean:message key="user.fax"/></td><td><html:text property="fax"/></td></tr>
<tr><td><bean:message key="user.homepageURL"/></td><td><html:text property="homepageURL"/></td></tr>
<tr><td><bean:message key="user.contactURL"/></td><td><html:text property="contactURL"/></td></tr>
<tr><td><bean:message key="user.showEmail"/></td><td><html:checkbox property="showEmail"/></td></tr>
<tr><td><bean:message key="user.enableHtmlNotification"/></td><td><html:checkbox property="enableHtmlNotification"/></td></tr>
<tr><td><bean:message key="user.accountValid"/></td><td><html:checkbox property="accountValid"/></td></tr>
<tr><td><bean:message key="user.validFrom"/></td><td><html:text property="validFrom"/></td></tr>
<tr><td><bean:message key="user.validUntil"/></td><td><html:text property="validUntil"/></td></tr>
<tr><td><bean:message key="user.language"/></td><td><html:select property="selectedLanguageId"><html:optionsCollection property="languageLabels" value="languageId" label="shortName"/></html:select></td></tr>
<tr><td><bean:message key="user.showTree"/></td><td><html:select property="showTree"><html:option value="1"><bean:message key="yes"/></html:option><html:option value="0"><bean:message key="no"/></html:option></html:select></td></tr>
<tr><td><bean:message key="user.allowManageSystemViewType"/></td><td><html:checkbox property="allowManageSystemViewType"/></td></tr>
<tr><td><bean:message key="user.systemViewTypeId"/></td><td><html:text property="selectedSystemViewTypeId"/></td></tr>
<tr><td><bean:message key="user.homeCategoryId"/></td><td><html:text property="selectedCategoryId"/></td></tr>
<% if (admin) { %>
<tr><td><bean:message key="user.adminPrivileges"/></td><td><html:checkbox property="adminPrivileges"/></td></tr>
<tr><td><bean:message key="user.manageOwnGroups"/></td><td><html:checkbox property="manageOwnGroups"/></td></tr>
<tr><td><bean:message key="user.manageOwnProxies"/></td><td><html:checkbox property="manageOwnProxies"/></td></tr>
<tr><td><bean:message key="user.manageOwnUsers"/></td><td><html:checkbox property="manageOwnUsers"/></td></tr>
<tr><td><bean:message key="user.manageOwnUsersSystemViews"/></td><td><html:checkbox property="manageOwnUsersSystemViews"/></td></tr>
<tr><td><bean:message key="user.manageVirtualDocumentQueries"/></td><td><html:checkbox property="manageVirtualDocumentQueries"/></td></tr>
<tr><td><bean:message key="user.sessionTimeout"/></td><td><html:select property="selectedSessionTimeout"><html:option value="15">15</html:option><html:option value="30">30</html:option><html:option value="60">60</html:option><html:option value="120">120</html:option><html:option value="480">480</html:option></html:select></td></tr>
<tr><td><bean:message key="user.quota"/></td><td><html:select property="selectedQuota"><html:option value="null"><bean:message key="user.quota.none"/></html:option><html:option value="100">100</html:option><html:option value="1000">1000</html:option><html:option value="10000">10000</html:option></html:select></td></tr>
<% } %>
</table>

<h2><a name="groups"></a><bean:message key="user.groups"/></h2>
<html:select property="selectedRemoveGroupIds" multiple="true" size="5"><html:optionsCollection property="groups" value="groupId" label="name"/></html:select>
<html:submit property="action.remove.groupsFromUser"><bean:message key="admin.remove"/></html:submit>
<html:select property="selectedAddGroupIds" multiple="true" size="5"><html:optionsCollection property="availableGroups" value="groupId" label="name"/></html:select>
<html:submit property="action.add.groupsToUser"><bean:message key="admin.add"/></html:submit>

<h2><a name="proxys"></a><bean:message key="user.proxies"/></h2>
<html:select property="selectedRemoveProxyUserIds" multiple="true" size="5"><html:optionsCollection property="proxyUserInfos" value="userId" label="fullName"/></html:select>
<html:submit property="action.proxy.remove.select.changed"><bean:message key="admin.show"/></html:submit>
<html:submit property="action.remove.proxyUserFromUser"><bean:message key="admin.remove"/></html:submit>
<html:select property="selectedAddProxyUserIds" multiple="true" size="5"><html:optionsCollection property="availableProxyUsers" value="userId" label="fullName"/></html:select>
<html:submit property="action.add.proxyUserToUser"><bean:message key="admin.add"/></html:submit>
<logic:present name="editUserForm" property="currentProxyUserId"><p>
<bean:message key="user.proxyDescription"/> <html:text property="proxyDescription"/>
<bean:message key="user.validFrom"/> <html:text property="proxyValidFrom" size="10"/>
<bean:message key="user.validUntil"/> <html:text property="proxyValidUntil" size="10"/></p>
</logic:present>

<h2><a name="dynaattributes"></a><bean:message key="user.attributes"/></h2>
<p><bean:message key="user.attribute"/></p>
<logic:iterate id="dynaAttributes" name="editUserForm" property="dynaAttributes" indexId="i">
<html:radio property="selectedIndex" value="<%= String.valueOf(i) %>"/>
<html:text name="dynaAttributes" property="name" indexed="true"/> <html:text name="dynaAttributes" property="value" indexed="true"/>
<html:text name="dynaAttributes" property="autorization" indexed="true" size="2"/><br>
</logic:iterate>
<html:submit property="action.add.dynaattribute"><bean:message key="admin.add"/></html:submit>
<input type="image" name="action.delete.dynaattribute" alt="<bean:message key="admin.remove"/>">

<p><html:submit property="action.save.profile"><bean:message key="admin.save"/></html:submit>
<html:submit property="action.change.password"><bean:message key="admin.changePassword"/></html:submit>
<% if (admin) { %><html:submit property="action.copy.adminrights"><bean:message key="admin.copyAdminRights"/></html:submit>
<html:submit property="action.change.publisher"><bean:message key="admin.changePublisher"/></html:submit><% } %>
<html:submit property="action.back"><bean:message key="admin.back"/></html:submit></p>
</html:form>
</body></html>
