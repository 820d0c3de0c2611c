/*
 * com.mellalio.jslib.Ajax.Util: plain requests back to the server.
 */
var com = com || {};
com.mellalio = com.mellalio || {};
com.mellalio.jslib = com.mellalio.jslib || {};
com.mellalio.jslib.Ajax = com.mellalio.jslib.Ajax || {};
com.mellalio.jslib.Ajax.Util = com.mellalio.jslib.Ajax.Util || {};

/* Send a GET to strURL, wait for its answer and return the XMLHttpRequest. */
com.mellalio.jslib.Ajax.Util.doSynchronousAjax = function (strURL)
{
	var xhr = new XMLHttpRequest();
	xhr.open('GET', strURL, false);
	xhr.send(null);
	return xhr;
};

com.mellalio.jslib.Ajax.Util.m_intReloadCount = 0;

/* Return a "&name=value" parameter that differs at each call, so that the
 * browser asks the server again instead of using its cache. */
com.mellalio.jslib.Ajax.Util.getForceReloadParam = function ()
{
	com.mellalio.jslib.Ajax.Util.m_intReloadCount++;
	return '&forceReload=' + new Date().getTime()
		+ '_' + com.mellalio.jslib.Ajax.Util.m_intReloadCount;
};
