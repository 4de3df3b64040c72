<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://jakarta.apache.org/struts/tags-html" prefix="html" %>
<%@ taglib uri="http://jakarta.apache.org/struts/tags-bean" prefix="bean" %>
<html><head><title><bean:message key="login.title"/></title></head>
<body>
<h1><bean:message key="login.title"/></h1>
<div class="errors"><html:errors/></div>
<html:form action="/login" method="post">
  <bean:message key="login.username"/>: <html:text property="username"/><br>
  <bean:message key="login.password"/>: <html:password property="password" redisplay="false"/><br>
  <html:submit><bean:message key="login.submit"/></html:submit>
</html:form>
</body></html>
