// Describes page elements the way the recorder names views.
(function () {
	var CONTROLS = /^(A|BUTTON|INPUT|SELECT|TEXTAREA|LABEL)$/;
	document.mxPlatform = {
		isTextInput: function (el) {
			return el.tagName === 'TEXTAREA' || (el.tagName === 'INPUT' &&
				/^(text|search|email|url|tel|password|number|)$/.test((el.getAttribute('type') || '').toLowerCase()));
		},
		// the control a tap belongs to: the nearest link, button, field or clickable ancestor
		target: function (el) {
			for (var e = el; e && e.tagName; e = e.parentNode) {
				if (CONTROLS.test(e.tagName) || e.onclick || e.getAttribute('role') === 'button') {
					return e;
				}
			}
			return el;
		},
		typeOf: function (el) {
			var type = (el.getAttribute('type') || '').toLowerCase();
			if (this.isTextInput(el)) return 'edit box';
			if (el.tagName === 'A') return 'link';
			if (el.tagName === 'SELECT') return 'combo box';
			if (type === 'checkbox') return 'check box';
			if (type === 'radio') return 'radio button';
			if (el.tagName === 'BUTTON' || el.tagName === 'INPUT' || el.getAttribute('role') === 'button') return 'button';
			return el.tagName.toLowerCase();
		},
		nameOf: function (el) {
			return el.getAttribute('aria-label') || el.getAttribute('placeholder') || el.getAttribute('name') || el.id || el.getAttribute('title') || '';
		},
		valueOf: function (el) {
			if (el.tagName === 'INPUT' || el.tagName === 'TEXTAREA' || el.tagName === 'SELECT') return el.value;
			return (el.textContent || '').replace(/\s+/g, ' ').trim().substring(0, 100);
		},
		// {action, type, name, value, x, y, width, height}: x, y in CSS pixels of the viewport
		describe: function (action, el, x, y) {
			if (x === undefined) {
				var rect = el.getBoundingClientRect();
				x = rect.left + rect.width / 2;
				y = rect.top + rect.height / 2;
			}
			return { action: action, type: this.typeOf(el), name: this.nameOf(el), value: this.valueOf(el),
				x: x, y: y, width: window.innerWidth, height: window.innerHeight };
		}
	};
})();
