<%-- The "setup" view of setup.sws: the message of the last save, the settings form, the log link. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<html>
<head><title>Setup</title></head>
<body>
<p>${settings.message}</p>
<form method="post" action="setup.sws">
Device name: <input type="text" name="f_deviceName" value="${settings.deviceName}"><br>
Server hostname: <input type="text" name="f_serverHostname" value="${settings.serverHostname}"><br>
Server port: <input type="text" name="f_serverPort" value="${settings.serverPort}"><br>
Server HTTP port: <input type="text" name="f_serverPortHttp" value="${settings.serverPortHttp}"><br>
Locale override: <input type="text" name="f_localeOverride" value="${settings.localeOverride}"><br>
Debug mode: <input type="text" name="f_debugMode" value="${settings.debugMode}"><br>
Syslog server: <input type="text" name="f_syslogServer" value="${settings.syslogServer}"><br>
<input type="submit" value="Save">
</form>
<a href="downloadLog.sws">Download log</a>
</body>
</html>
