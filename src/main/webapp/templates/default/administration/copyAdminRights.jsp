<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://jakarta.apache.org/struts/tags-html" prefix="html" %>
<%@ taglib uri="http://jakarta.apache.org/struts/tags-bean" prefix="bean" %>
<%@ taglib uri="http://jakarta.apache.org/struts/tags-logic" prefix="logic" %>
<html><head><title><bean:message key="admin.copyAdminRights"/></title></head>
<body>
<h1><bean:message key="admin.copyAdminRights"/></h1>
<html:messages id="msg" message="true"><p class="info"><bean:write name="msg"/></p></html:messages>
<html:form action="/copyAdminRights" method="post">
<html:hidden property="userId"/><html:hidden property="redirectPath"/>
<bean:message key="admin.copyTo" arg0="${copyAdminRightsForm.userInfo.fullName}"/>
<html:select property="selectedUserId"><html:optionsCollection property="userInfos" value="userId" label="fullName"/></html:select>
<html:submit property="action.copy.adminrights"><bean:message key="admin.copyAdminRights"/></html:submit>
<html:submit property="action.back"><bean:message key="admin.back"/></html:submit>
</html:form>
</body></html>
