// Records taps and typing: document.mxCapture.registerEvents() installs the listeners.
(function () {
	if (document.mxCapture) return;
	var pending = null; // text field typed into and not reported yet

	function flush() {
		if (pending) {
			var el = pending;
			pending = null;
			window.mxNative.sendData(document.mxPlatform.describe('enter_text', el));
		}
	}

	document.mxCapture = {
		registerEvents: function () {
			if (!document.mxPlatform) {
				window.mxNative.sendTarget('PlatformUtility');
			}
			if (this.registered) return;
			this.registered = true;
			document.addEventListener('touchstart', function () {
				window.mxNative.startTouchAction(0);
			}, true);
			// a field's typing is reported when it loses focus, before a tap elsewhere
			document.addEventListener('change', function (e) {
				if (e.target === pending) flush();
			}, true);
			document.addEventListener('input', function (e) {
				if (document.mxPlatform.isTextInput(e.target)) pending = e.target;
			}, true);
			document.addEventListener('click', function (e) {
				var el = document.mxPlatform.target(e.target);
				if (el !== pending) flush();
				var hasPoint = e.clientX || e.clientY;
				window.mxNative.sendData(document.mxPlatform.describe('tap', el, hasPoint ? e.clientX : undefined, hasPoint ? e.clientY : undefined));
			}, true);
			window.mxNative.log('mxCapture registered on ' + location.href);
		},
		onStopRecording: function () {
			flush();
		}
	};
})();
