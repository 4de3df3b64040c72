<%@ page contentType="text/html; charset=UTF-8" import="java.util.Iterator,org.apache.struts.util.ResponseUtils,vkc.db.entities.VKCSysParameter,vkc.administration.form.SystemParametersForm" %>
<%@ taglib uri="http://jakarta.apache.org/struts/tags-html" prefix="html" %>
<%@ taglib uri="http://jakarta.apache.org/struts/tags-bean" prefix="bean" %>
<% SystemParametersForm form = (SystemParametersForm) session.getAttribute("systemParametersForm");
   String action = request.getContextPath() + "/systemParameters.do"; %>
<html><head><title><bean:message key="sysparam.title"/></title></head>
<body>
<h1><bean:message key="sysparam.title"/></h1>
<% if (SystemParametersForm.VIEW_MODE_FILE.equals(form.getViewMode())) {
     VKCSysParameter file = form.findParam(form.getSelectedParamterId()); %>
<h2><%= ResponseUtils.filter(file.getValuestring()) %></h2>
<pre class="file"><bean:write name="fileContent" scope="request"/></pre>
<p><a href="<%= action %>"><bean:message key="sysparam.back"/></a></p>
<% } else { %>
<form action="<%= action %>" method="post">
<select name="selectedContext">
<% for (Iterator it = form.getContextNames().iterator(); it.hasNext();) {
     String name = (String) it.next();
     if (!form.getShowContextName(name)) continue; %>
<option value="<%= name %>"<%= name.equals(form.getSelectedContext()) ? " selected" : "" %>><bean:message key="<%= form.getContextNameKey(name) %>"/></option>
<% } %>
</select>
<input type="submit" name="action.select" value="<bean:message key="sysparam.select"/>">
</form>
<% if (form.getSelectedContext().length() > 0) { %>
<form action="<%= action %>" method="post">
<input type="hidden" name="selectedContext" value="<%= ResponseUtils.filter(form.getSelectedContext()) %>">
<table>
<% int i = 0;
   for (Iterator it = form.getSelectedContextParameters().iterator(); it.hasNext();) {
     VKCSysParameter p = (VKCSysParameter) it.next();
     String value = p.getValuestring() == null ? "" : ResponseUtils.filter(p.getValuestring()); %>
<tr><td><%= p.getName() %></td><td>
<% if (p.isReadOnly()) { %><span class="readonly"><%= value %></span><% } else { %>
<input type="hidden" name="parameter[<%= i %>].name" value="<%= p.getName() %>">
<input type="<%= form.getPasswordParameter(p.getName()) ? "password" : "text" %>" name="parameter[<%= i++ %>].valuestring" value="<%= value %>">
<% } %>
<% if (form.getFileParameter(p.getName())) { %><a href="<%= action %>?action.show.file=1&amp;selectedParamterId=<%= p.getSysParameterId() %>"><bean:message key="sysparam.show.file"/></a><% } %>
<html:errors property="<%= p.getName() %>"/>
</td></tr>
<% } %>
</table>
<% if (form.isSelectedContextEditable()) { %><input type="submit" name="action.save" value="<bean:message key="sysparam.save"/>"><% } %>
</form>
<% } } %>
<p><a href="<%= request.getContextPath() %>/start.do">Start</a></p>
</body></html>
