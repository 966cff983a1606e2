<%@ page contentType="text/html;charset=UTF-8" %>
<%-- SupportAdminServlet's support page (GET /supportadmin): one form per action that the servlet serves (POST /support/...),
     with the parameters it reads; pwd is the support admin's own password. --%>
<html><head><title>Support</title></head><body>
<% String[][] actions = {
  {"/support/email/fetch", "email"},
  {"/support/email/update", "email,pwd,type,prim"},
  {"/support/domain/delete", "domain,pwd"},
  {"/support/securityqa", "type,email,pwd"},
  {"/support/orgpolicy/fetch", "zoid"},
  {"/support/orgpolicy/update", "pwd,zoid,key,value,type"},
  {"/support/digest", "email"},
  {"/support/screenname/fetch", "email"},
  {"/support/screenname/update", "pwd,type,id,code,zaid,zuid"},
  {"/support/defserviceorg/fetch", "email,type"},
  {"/support/defserviceorg/set", "pwd,type,zsoid,zuid"},
  {"/support/externalusers/fetch", "zaaid"},
  {"/support/externalusers/update", "pwd,zaaid,zuid"},
  {"/support/orgdetails/fetch", "zoid"},
  {"/support/orgdetails/update", "pwd,email,zoid"},
  {"/support/group/delete", "pwd,id,type,email"},
  {"/support/pendinguser/delete", "pwd,zoid,email"},
  {"/support/appaccount/fetch", "zaaid"},
  {"/support/appaccount/delete", "pwd,zaaid,zaid"},
  {"/support/appaccount/status", "pwd,zaaid,status"},
  {"/support/appaccountservice/fetch", "zaaid,subtype"},
  {"/support/appaccountservice/status", "pwd,zaaid,subtype,status"},
  {"/support/appaccountservice/roles", "zaaid,subtype"},
  {"/support/accountmember/update", "pwd,zaaid,subtype,json"},
  {"/support/accountmember/add", "pwd,subtype,zaaid"},
  {"/support/accountmember/delete", "pwd,subtype,zaaid"},
  {"/support/accountattribute/fetch", "zaaid,attribute"},
  {"/support/accountattribute/update", "pwd,zaaid,attribute,value"},
  {"/support/appaccountlicense/fetch", "zaaid,subtype,attribute"},
  {"/support/appaccountlicense/update", "pwd,zaaid,subtype,attribute,value"},
  {"/support/clear/invitation", "pwd,zoid,email"},
  {"/support/clear/invitationDetails", "pwd,zoid,email,appInvid"},
  {"/support/serviceorg/fetch", "type,zsoid"},
  {"/support/serviceorg/update", "pwd,type,zsoid,orgname"},
  {"/support/serviceorgsubservice/fetch", "type,zsoid,subtype"},
  {"/support/serviceorgsubservice/update", "pwd,type,zsoid,subtype,status,zuid"},
  {"/support/serviceorgmember/add", "pwd,type,zsoid"},
  {"/support/serviceorgmember/update", "pwd,type,zsoid,json"},
  {"/support/serviceorgmember/delete", "pwd,type,zsoid"},
  {"/support/serviceorg/childorg", "type"},
  {"/support/appaccountowner/update", "pwd,zaaid,subtype,zuid,role"},
  {"/support/app/roles", "type"},
  {"/support/orgrole", "pwd,zuid,role"},
  {"/support/userdevice/edit", "pwd,zuid,id,opt,restrict"},
};
for(String[] action : actions) { %>
<form method="post" action="<%= request.getContextPath() + action[0] %>"><%= action[0] %>
<% for(String name : action[1].split(",")) { %> <%= name %> <input name="<%= name %>"<%= "pwd".equals(name) ? " type=\"password\"" : "" %>><% } %>
<input type="submit" value="Send"></form>
<% } %>
</body></html>
