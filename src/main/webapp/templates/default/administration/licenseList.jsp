<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,vkc.db.entities.*,vkc.db.serializer.VKCUserSerializer,vkc.administration.form.LicenseListForm" %>
<%@ page import="org.apache.struts.util.ResponseUtils" %>
<%@ taglib uri="http://jakarta.apache.org/struts/tags-html" prefix="html" %>
<%@ taglib uri="http://jakarta.apache.org/struts/tags-bean" prefix="bean" %>
<%! String day(java.util.Date d) { return d == null ? "" : new java.text.SimpleDateFormat("yyyy-MM-dd").format(d); } %>
<% LicenseListForm form = (LicenseListForm) request.getAttribute("licenseListForm"); %>
<html><head><title><bean:message key="license.list.title"/></title></head>
<body>
<h1><bean:message key="license.list.title"/></h1>
<p><a href="<%= request.getContextPath() %>/newLicense.do"><bean:message key="license.new"/></a>
 | <a href="<%= request.getContextPath() %>/start.do">Start</a></p>
<html:form action="/licenseList" method="post">
<input type="hidden" name="selectedId" value="-1">
<input type="hidden" name="selectedLanguageId" value="-1">
<% for (int i = 0; i < form.getShowLicenses().length; i++) { %><input type="hidden" name="showLicenses" value="<%= form.getShowLicenses()[i] %>"><% } %>
<table border="1">
<tr><th></th><th><bean:message key="license.id"/></th><th><bean:message key="license.creator"/></th><th><bean:message key="license.created"/></th>
<th><bean:message key="license.validfrom"/></th><th><bean:message key="license.validuntil"/></th><th><bean:message key="license.active"/></th><th></th></tr>
<% for (Iterator it = form.getLicenses().iterator(); it.hasNext();) {
     VKCLicense lic = (VKCLicense) it.next();
     Integer id = lic.getLicenseId();
     boolean shown = form.getShowLicense(id.intValue());
     VKCUser creator = VKCUserSerializer.retrieveUser(lic.getCreatorId()); %>
<tr><td><input type="checkbox" name="selectedIds" value="<%= id %>" <%= Arrays.asList(form.getSelectedIds()).contains(id) ? "checked" : "" %>></td>
<td><a name="<%= id %>"></a><%= id %></td><td><%= creator == null ? "" : ResponseUtils.filter(creator.getFullName()) %></td>
<td><%= day(lic.getCreated()) %></td><td><%= day(lic.getValidFrom()) %></td><td><%= day(lic.getValidUntil()) %></td><td><%= lic.isActive() ? "x" : "" %></td>
<td><input type="submit" name="action.<%= shown ? "hide" : "show" %>.license" value="<bean:message key='<%= shown ? "license.hide" : "license.show" %>'/>" onclick="this.form.selectedId.value='<%= id %>'"></td></tr>
<%   for (Iterator langs = form.getLanguages().iterator(); langs.hasNext();) {
       VKCLanguage lang = (VKCLanguage) langs.next();
       String text = (String) lic.getTexts().get(lang.getLanguageId());
       if (text == null) continue;
       String key = id + "_" + lang.getLanguageId();
       boolean langShown = form.getShowLicenseLanguage(key);
       if (langShown) { %><input type="hidden" name="dynaValue(<%= key %>)" value="true"><% }
       if (!shown) continue; %>
<tr><td></td><td colspan="6"><a name="<%= key %>"></a><bean:message key="<%= lang.getName_key() %>"/>
<% if (langShown) { %><div class="license"><%= ResponseUtils.filter(text) %></div><% } %></td>
<td><input type="submit" name="action.<%= langShown ? "hide" : "show" %>.license.language" value="<bean:message key='<%= langShown ? "license.hide" : "license.show" %>'/>"
 onclick="this.form.selectedId.value='<%= id %>'; this.form.selectedLanguageId.value='<%= lang.getLanguageId() %>'"></td></tr>
<%   }
   } %>
</table>
<html:submit property="action.activate.license"><bean:message key="license.activate"/></html:submit>
<html:submit property="action.delete.licenses"><bean:message key="license.delete"/></html:submit>
</html:form>
</body></html>
