<%-- The sign-in, sign-up and TFA scripts (signinScript, registerScript, tfaverifyScript): the values the action set. --%><%@ page contentType="text/javascript;charset=UTF-8" %><%@ taglib prefix="s" uri="/struts-tags" %>
var signInConfig = <s:property value="#signInConfig" escapeHtml="false" default="null"/>;
var signUpConfig = <s:property value="#signUpConfig" escapeHtml="false" default="null"/>;
var tfaConfig = <s:property value="#tfaConfig" escapeHtml="false" default="null"/>;
var zaConstants = <s:property value="#zaConstants" escapeHtml="false" default="null"/>;
var i18n = <s:property value="#i18nArray" escapeHtml="false" default="null"/>;
var cssURLs = "<s:property value="#cssURLs" escapeJavaScript="true" escapeHtml="false"/>";
var jsURLs = "<s:property value="#jsURLs" escapeJavaScript="true" escapeHtml="false"/>";
