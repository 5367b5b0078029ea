// Placeholder game script (stored as js/game.js): shows the URL parameters that the app hands the page.
window.onload = function () {
	var params = window.NativeMethod ? NativeMethod.getUrlParams() : location.search.substring(1);
	document.getElementById("params").textContent = params;
	document.getElementById("svr").textContent = "pf " + SVR.pf;
	if (window.NativeMethod) {
		NativeMethod.jsToLog("page loaded: " + params);
	}
};
