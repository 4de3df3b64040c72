<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,org.apache.struts.util.ResponseUtils,vkc.db.entities.*,vkc.view.bean.*,vkc.messenger.form.EditMessengerForm" %>
<%@ taglib uri="http://jakarta.apache.org/struts/tags-html" prefix="html" %>
<%@ taglib uri="http://jakarta.apache.org/struts/tags-bean" prefix="bean" %>
<%! String f(Object o) { return o == null ? "" : ResponseUtils.filter(o.toString()); }
    String checked(Integer[] ids, Integer id) { return Arrays.asList(ids).contains(id) ? " checked" : ""; } %>
<% EditMessengerForm form = (EditMessengerForm) request.getAttribute("editMessengerForm");
   VKCUser user = form.getUser();
   boolean queryMode = EditMessengerForm.EDITMODE_SEARCHQUERY.equals(form.getEditMode()); %>
<html><head><title><bean:message key="messenger.title"/></title></head>
<body>
<h1><bean:message key="messenger.title"/></h1>
<div class="errors"><html:errors/></div>
<form action="<%= request.getContextPath() %>/editMessenger.do" method="post">
<input type="hidden" name="uniqueId" value="<%= form.getUniqueId() %>">
<input type="hidden" name="selectedId" value="">
<div<%= queryMode ? " style=\"display:none\"" : "" %>>
<h2><bean:message key="messenger.categories"/></h2>
<table>
<% for (Iterator it = user.getRegisteredCategories().values().iterator(); it.hasNext();) {
     RegisteredCategory c = (RegisteredCategory) it.next();
     Integer id = c.getCategoryId(); %>
<tr><td><input type="checkbox" name="selectedCategoryIds" value="<%= id %>"<%= checked(form.getSelectedCategoryIds(), id) %>> <%= f(c.getName()) %></td>
<td><input type="checkbox" name="selectedSubDirIds" value="<%= id %>"<%= checked(form.getSelectedSubDirIds(), id) %>> <bean:message key="messenger.subdirs"/></td>
<td><bean:message key="messenger.subject"/> <input type="text" name="dynaValue(categorySubjectId_<%= id %>)" value="<%= f(form.getDynaValue("categorySubjectId_" + id)) %>"></td></tr>
<% } %>
</table>
<h2><bean:message key="messenger.documents"/></h2>
<table>
<% for (Iterator it = user.getRegisteredDocuments().values().iterator(); it.hasNext();) {
     RegisteredDocument d = (RegisteredDocument) it.next();
     Integer id = d.getDocumentId(); %>
<tr><td><input type="checkbox" name="selectedDocumentIds" value="<%= id %>"<%= checked(form.getSelectedDocumentIds(), id) %>> <%= f(d.getName()) %></td>
<td><bean:message key="messenger.threshold"/> <input type="text" size="3" name="dynaValue(thresholdId_<%= id %>)" value="<%= f(form.getDynaValue("thresholdId_" + id)) %>"></td>
<td><bean:message key="messenger.subject"/> <input type="text" name="dynaValue(documentSubjectId_<%= id %>)" value="<%= f(form.getDynaValue("documentSubjectId_" + id)) %>"></td></tr>
<% } %>
</table>
<h2><bean:message key="messenger.queries"/></h2>
<table>
<% for (Iterator it = form.getRegisteredQueries().iterator(); it.hasNext();) {
     VKCSearchQuery q = (VKCSearchQuery) it.next();
     Integer id = q.getQueryId(); %>
<tr><td><input type="hidden" name="queryIds" value="<%= id %>"><input type="hidden" name="dynaValue(queryId_<%= id %>)" value="<%= f(q.getQuery()) %>">
<input type="checkbox" name="selectedQueryIds" value="<%= id %>"<%= checked(form.getSelectedQueryIds(), id) %>>
<%= f(q.getSearchForText()) %> <%= f(q.getSearchForCreationDateFrom()) %> - <%= f(q.getSearchForCreationDateUntil()) %> <%= f(q.getSelectedCategoryId()) %></td>
<td><bean:message key="messenger.subject"/> <input type="text" name="dynaValue(querySubjectId_<%= id %>)" value="<%= f(form.getDynaValue("querySubjectId_" + id)) %>"></td>
<td><input type="submit" name="action.edit.searchquery" value="<bean:message key="messenger.query.edit"/>" onclick="this.form.selectedId.value='<%= id %>'"></td></tr>
<% } %>
</table>
<input type="submit" name="action.create.searchquery" value="<bean:message key="messenger.query.create"/>">
<h2><bean:message key="messenger.keywords"/></h2>
<textarea name="keywordsString" rows="6" cols="40"><%= f(form.getKeywordsString()) %></textarea>
<p><input type="checkbox" name="messagingEnabled"<%= form.isMessagingEnabled() ? " checked" : "" %>> <bean:message key="messenger.enabled"/>,
<bean:message key="messenger.period"/> <select name="selectedMessagingTimePeriod">
<% String[] periods = {"0", "60", "1440", "10080"};
   for (int i = 0; i < periods.length; i++) { %>
<option value="<%= periods[i] %>"<%= periods[i].equals(form.getSelectedMessagingTimePeriod()) ? " selected" : "" %>><bean:message key='<%= "messenger.period." + periods[i] %>'/></option>
<% } %>
</select></p>
<input type="submit" name="action.save.messenger" value="<bean:message key="messenger.save"/>">
</div>
<% if (queryMode) {
     VKCSearchQuery q = form.getQuery(); %>
<h2><bean:message key="messenger.query.title"/></h2>
<input type="hidden" name="query.queryId" value="<%= q.getQueryId() %>">
<input type="hidden" name="query.selectedCategoryId" value="<%= f(q.getSelectedCategoryId()) %>">
<table>
<tr><td><bean:message key="vkc.messenger.query.text"/></td><td><input type="text" name="query.searchForText" value="<%= f(q.getSearchForText()) %>"></td></tr>
<tr><td><bean:message key="vkc.messenger.query.creationDate"/></td><td><input type="text" name="query.searchForCreationDateFrom" value="<%= f(q.getSearchForCreationDateFrom()) %>">
 - <input type="text" name="query.searchForCreationDateUntil" value="<%= f(q.getSearchForCreationDateUntil()) %>"> <bean:message key="license.date.hint"/></td></tr>
<tr><td><bean:message key="vkc.messenger.query.doctype"/></td><td><input type="text" name="query.selectedResultLimitation" value="<%= f(q.getSelectedResultLimitation()) %>"></td></tr>
<tr><td><bean:message key="vkc.messenger.query.category"/></td><td><%= f(q.getSelectedCategoryId()) %>
 <input type="text" name="selectedCategoryId" value="<%= f(q.getSelectedCategoryId()) %>">
 <input type="submit" name="action.change.category" value="<bean:message key="messenger.query.category.change"/>"></td></tr>
</table>
<input type="submit" name="action.save.searchquery" value="<bean:message key="messenger.query.save"/>">
<input type="submit" name="action.back.searchquery" value="<bean:message key="messenger.query.back"/>">
<% } %>
</form>
<p><a href="<%= request.getContextPath() %>/start.do">Start</a></p>
</body></html>
