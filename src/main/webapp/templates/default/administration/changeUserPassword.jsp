<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://jakarta.apache.org/struts/tags-html" prefix="html" %>
<%@ taglib uri="http://jakarta.apache.org/struts/tags-bean" prefix="bean" %>
<%@ taglib uri="http://jakarta.apache.org/struts/tags-logic" prefix="logic" %>
<html><head><title><bean:message key="admin.changePassword"/></title></head>
<body>
<h1><bean:message key="admin.changePassword"/>: <bean:write name="changeUserPasswordForm" property="userInfo.username"/></h1>
<div class="errors"><html:errors/></div>
<logic:equal name="changeUserPasswordForm" property="passwordChanged" value="true"><p><bean:message key="admin.passwordChanged"/></p></logic:equal>
<html:form action="/changeUserPassword" method="post">
<html:hidden property="userId"/><html:hidden property="redirectPath"/>
<bean:message key="admin.newPassword"/>: <html:password property="newpassword" redisplay="false"/>
<html:submit property="action.change.password"><bean:message key="admin.changePassword"/></html:submit>
<html:submit property="action.random.password"><bean:message key="admin.randomPassword"/></html:submit>
<html:submit property="action.back"><bean:message key="admin.back"/></html:submit>
</html:form>
</body></html>
