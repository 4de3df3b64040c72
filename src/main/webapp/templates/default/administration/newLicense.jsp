<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,vkc.db.entities.VKCLanguage,vkc.administration.form.NewLicenseForm" %>
<%@ page import="org.apache.struts.util.ResponseUtils" %>
<%@ taglib uri="http://jakarta.apache.org/struts/tags-html" prefix="html" %>
<%@ taglib uri="http://jakarta.apache.org/struts/tags-bean" prefix="bean" %>
<% NewLicenseForm form = (NewLicenseForm) request.getAttribute("newLicenseForm"); %>
<html><head><title><bean:message key="license.new.title"/></title></head>
<body>
<h1><bean:message key="license.new.title"/></h1>
<html:form action="/newLicense" method="post">
<input type="hidden" name="selectedId" value="-1">
<% for (int i = 0; i < form.getSelectedIds().length; i++) { %><input type="hidden" name="selectedIds" value="<%= form.getSelectedIds()[i] %>"><% } %>
<% for (Iterator it = form.getLanguages().iterator(); it.hasNext();) {
     VKCLanguage lang = (VKCLanguage) it.next();
     Integer id = lang.getLanguageId();
     String name = "dynaValue(languageId_" + id + ")";
     String text = (String) form.getDynaValue("languageId_" + id);
     text = text == null ? "" : ResponseUtils.filter(text);
     boolean shown = Arrays.asList(form.getSelectedIds()).contains(id); %>
<h2><a name="<%= id %>"></a><bean:message key="<%= lang.getName_key() %>"/>
<input type="submit" name="action.<%= shown ? "hide" : "show" %>.license" value="<bean:message key='<%= shown ? "license.hide" : "license.show" %>'/>" onclick="this.form.selectedId.value='<%= id %>'"></h2>
<% if (shown) { %><textarea name="<%= name %>" rows="10" cols="80"><%= text %></textarea>
<% } else { %><input type="hidden" name="<%= name %>" value="<%= text %>"><% } %>
<% } %>
<p><bean:message key="license.validfrom"/>: <html:text property="validFrom"/>
<bean:message key="license.validuntil"/>: <html:text property="validUntil"/> <bean:message key="license.date.hint"/></p>
<html:submit property="action.save.license"><bean:message key="license.save"/></html:submit>
<html:submit property="action.back"><bean:message key="license.back"/></html:submit>
</html:form>
</body></html>
