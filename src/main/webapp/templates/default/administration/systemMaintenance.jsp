<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://jakarta.apache.org/struts/tags-html" prefix="html" %>
<%@ taglib uri="http://jakarta.apache.org/struts/tags-bean" prefix="bean" %>
<%@ taglib uri="http://jakarta.apache.org/struts/tags-logic" prefix="logic" %>
<% org.apache.struts.action.ActionMapping mapping = (org.apache.struts.action.ActionMapping) request.getAttribute(org.apache.struts.Globals.MAPPING_KEY);
   vkc.administration.form.SystemMaintenanceForm maintenanceForm = (vkc.administration.form.SystemMaintenanceForm) pageContext.findAttribute(mapping.getAttribute()); %>
<html><head><title><bean:message key="vkc.administration.systemmaintenance"/></title></head>
<body>
<h1><bean:message key="vkc.administration.systemmaintenance"/></h1>
<p><a href="exportMaintenance.do"><bean:message key="vkc.administration.systemmaintenance.export"/></a> |
<a href="importMaintenance.do"><bean:message key="vkc.administration.systemmaintenance.import"/></a></p>
<div class="errors"><html:errors/></div>
<logic:present name="succeeded" scope="request"><p class="info"><bean:write name="succeeded" scope="request"/></p></logic:present>
<% if ("EXPORT".equals(maintenanceForm.getSelectedContext())) { %>
<html:form action="/exportMaintenance" method="post">
<table>
<tr><td><bean:message key="vkc.administration.systemmaintenance.category"/></td><td><html:text property="categoryId" size="6"/></td></tr>
<tr><td><bean:message key="vkc.administration.systemmaintenance.export.recursive"/></td><td><html:checkbox property="recursive"/></td></tr>
<tr><td><bean:message key="vkc.administration.systemmaintenance.export.versions"/></td><td><html:checkbox property="includeVersion"/></td></tr>
<tr><td><bean:message key="vkc.administration.systemmaintenance.export.virtual"/></td><td><html:checkbox property="virtualDocuments"/></td></tr>
</table>
<html:submit property="action.export"><bean:message key="vkc.administration.systemmaintenance.export"/></html:submit>
</html:form>
<logic:notEmpty name="exportMaintenanceForm" property="exportFilePath">
<p class="exportfile"><bean:message key="vkc.administration.systemmaintenance.export.file"/>
<bean:write name="exportMaintenanceForm" property="exportFilePath"/> (<bean:write name="exportMaintenanceForm" property="fileSize"/>)</p>
</logic:notEmpty>
<% } else { %>
<html:form action="/importMaintenance" method="post" enctype="multipart/form-data">
<% if (((vkc.administration.form.ImportMaintenanceForm) maintenanceForm).getStep() == 2) { %>
<html:hidden property="step"/><html:hidden property="categoryId"/>
<p><bean:message key="vkc.administration.systemmaintenance.import.conflicts"/></p>
<table>
<logic:iterate id="name" name="importMaintenanceForm" property="userConflictNames" indexId="i">
<tr><td><bean:message key="vkc.administration.systemmaintenance.import.user"/> <bean:write name="name" property="label"/></td>
<td><input type="hidden" name="userName[<%= i %>].label" value="<bean:write name="name" property="label"/>">
<input type="text" name="userName[<%= i %>].value" value="<bean:write name="name" property="value"/>"></td></tr>
</logic:iterate>
<logic:iterate id="name" name="importMaintenanceForm" property="groupConflictNames" indexId="i">
<tr><td><bean:message key="vkc.administration.systemmaintenance.import.group"/> <bean:write name="name" property="label"/></td>
<td><input type="hidden" name="groupName[<%= i %>].label" value="<bean:write name="name" property="label"/>">
<input type="text" name="groupName[<%= i %>].value" value="<bean:write name="name" property="value"/>"></td></tr>
</logic:iterate>
</table>
<% } else { %>
<input type="hidden" name="step" value="1">
<table>
<tr><td><bean:message key="vkc.administration.systemmaintenance.import.file"/></td><td><html:file property="importFile"/></td></tr>
<tr><td><bean:message key="vkc.administration.systemmaintenance.import.target"/></td>
<td><input type="text" name="categoryId" size="6" value="<bean:write name="importMaintenanceForm" property="categoryId"/>">
<bean:write name="importMaintenanceForm" property="categoryPath"/></td></tr>
<tr><td><bean:message key="vkc.administration.systemmaintenance.import.selfNameGen"/></td><td><html:checkbox property="selfNameGen"/></td></tr>
</table>
<% } %>
<html:submit property="action.import"><bean:message key="vkc.administration.systemmaintenance.import"/></html:submit>
</html:form>
<% } %>
</body></html>
