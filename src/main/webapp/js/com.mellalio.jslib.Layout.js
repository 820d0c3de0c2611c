/*
 * com.mellalio.jslib.Layout: measures of the window that a page lays itself
 * out in.
 */
var com = com || {};
com.mellalio = com.mellalio || {};
com.mellalio.jslib = com.mellalio.jslib || {};
com.mellalio.jslib.Layout = com.mellalio.jslib.Layout || {};

/* Return the inner width of a window, in pixels. */
com.mellalio.jslib.Layout.getInnerWindowWidth = function (win)
{
	return win.innerWidth
		|| win.document.documentElement.clientWidth
		|| win.document.body.clientWidth;
};

/* Return the inner height of a window, in pixels. */
com.mellalio.jslib.Layout.getInnerWindowHeight = function (win)
{
	return win.innerHeight
		|| win.document.documentElement.clientHeight
		|| win.document.body.clientHeight;
};
