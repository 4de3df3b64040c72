<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,vkc.db.entities.VKCLicense,vkc.db.serializer.VKCLanguageSerializer,vkc.administration.form.LicenseForm" %>
<%@ page import="org.apache.struts.util.ResponseUtils" %>
<%@ taglib uri="http://jakarta.apache.org/struts/tags-html" prefix="html" %>
<%@ taglib uri="http://jakarta.apache.org/struts/tags-bean" prefix="bean" %>
<%! String day(java.util.Date d) { return d == null ? "" : new java.text.SimpleDateFormat("yyyy-MM-dd").format(d); } %>
<% LicenseForm form = (LicenseForm) request.getAttribute("licenseForm"); %>
<html><head><title><bean:message key="license.title"/></title></head>
<body>
<h1><bean:message key="license.title"/></h1>
<p><a href="<%= request.getContextPath() %>/licenseList.do"><bean:message key="license.list.title"/></a>
 | <a href="<%= request.getContextPath() %>/start.do">Start</a></p>
<html:form action="/license" method="post">
<input type="hidden" name="selectedId" value="-1">
<input type="hidden" name="selectedLanguageId" value="-1">
<% for (int i = 0; i < form.getSelectedIds().length; i++) { %><input type="hidden" name="selectedIds" value="<%= form.getSelectedIds()[i] %>"><% } %>
<% for (int i = 0; i < form.getSelectedLanguages().length; i++) { %><input type="hidden" name="selectedLanguages" value="<%= form.getSelectedLanguages()[i] %>"><% } %>
<% for (Iterator it = form.getLicenses().iterator(); it.hasNext();) {
     VKCLicense lic = (VKCLicense) it.next();
     Integer id = lic.getLicenseId();
     boolean shown = form.getShowLicenses(id.intValue()); %>
<h2><a name="<%= id %>"></a><bean:message key="license.id"/> <%= id %><% if (lic.isActive()) { %> (<bean:message key="license.active"/>)<% } %>
<input type="submit" name="action.<%= shown ? "hide" : "show" %>.license" value="<bean:message key='<%= shown ? "license.hide" : "license.show" %>'/>" onclick="this.form.selectedId.value='<%= id %>'"></h2>
<%   if (!shown) continue; %>
<p><bean:message key="license.creator"/>: <%= ResponseUtils.filter(form.getCreator(String.valueOf(lic.getCreatorId()))) %>,
<bean:message key="license.created"/>: <%= day(lic.getCreated()) %>,
<bean:message key="license.validfrom"/>: <%= day(lic.getValidFrom()) %>,
<bean:message key="license.validuntil"/>: <%= day(lic.getValidUntil()) %></p>
<ul>
<%   for (Iterator texts = lic.getTexts().entrySet().iterator(); texts.hasNext();) {
       Map.Entry entry = (Map.Entry) texts.next();
       Integer languageId = (Integer) entry.getKey();
       boolean langShown = form.getShowLanguage(languageId.intValue()); %>
<li><bean:message key="<%= VKCLanguageSerializer.getLanguage(languageId).getName_key() %>"/>
<input type="submit" name="action.<%= langShown ? "hide" : "show" %>.language" value="<bean:message key='<%= langShown ? "license.hide" : "license.show" %>'/>" onclick="this.form.selectedLanguageId.value='<%= languageId %>'">
<% if (langShown) { %><div class="license"><%= ResponseUtils.filter((String) entry.getValue()) %></div><% } %></li>
<%   } %>
</ul>
<% } %>
</html:form>
</body></html>
