// Bridge to the recorder's Java object window.qNative.
(function () {
	function call(method, arg) {
		try {
			window.qNative[method](arg);
		} catch (ex) {
			console.log('qNative.' + method + ': ' + ex);
		}
	}
	window.mxNative = {
		// before-action screenshot; ctrlType 1 makes Java wait 700 ms first
		startTouchAction: function (ctrlType) { call('startTouchAction', ctrlType); },
		// one user action, as the JSON MXWebViewAutomator.recordWebString reads
		sendData: function (data) { call('sendData', JSON.stringify(data)); },
		// loads assets/<name>.js into the page
		sendTarget: function (name) { call('sendTarget', name); },
		log: function (message) { call('log', String(message)); }
	};
})();
