package com.peltetia.mexplorer.automation.automator;

import android.view.View;

import com.peltetia.mexplorer.util.MXLog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * An automator watches one component of the host app. Listeners it needs are replaced by a
 * proxy that runs the automator first and then the host's own listener.
 */
public abstract class MXBaseAutomator {

	private WeakReference<Object> _component;

	public Object getComponent() {
		return _component != null ? _component.get() : null;
	}

	public void setComponent(Object component) {
		_component = new WeakReference<Object>(component);
	}

	public abstract Class<?> getComponentClass();

	public abstract String getComponentType();

	public abstract boolean installDefaultListeners();

	/**
	 * Reads the listener currently set for listenerClass: a View keeps them in its ListenerInfo
	 * as "m" + the interface name (mOnTouchListener, mOnFocusChangeListener).
	 */
	protected Object getListener(Class<?> listenerClass) throws Exception {
		Method getListenerInfo = View.class.getDeclaredMethod("getListenerInfo");
		getListenerInfo.setAccessible(true);
		Object info = getListenerInfo.invoke(getComponent());
		return readField(info.getClass(), info, "m" + listenerClass.getSimpleName());
	}

	protected static Object readField(Class<?> declaringClass, Object target, String name) throws Exception {
		Field field = declaringClass.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	/**
	 * Puts a proxy in place of the component's listener through its setter. The listener is left
	 * alone if it is already our proxy, or if it cannot be read (the host's must not be lost).
	 */
	protected void chainListenerFor(Class<?> listenerClass, String setterName) {
		Object component = getComponent();
		try {
			Object existing = getListener(listenerClass);
			if (existing instanceof Proxy && Proxy.getInvocationHandler(existing) instanceof MXInvocationHandler) {
				return;
			}
			Object proxy = Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class[] { listenerClass }, new MXInvocationHandler(this, existing));
			component.getClass().getMethod(setterName, listenerClass).invoke(component, proxy);
		} catch (Exception e) {
			MXLog.Log(MXLog.LogType.Automator, "Could not chain " + listenerClass.getName() + " of " + component + ": " + e);
		}
	}

	/**
	 * Runs the automator's method of the same signature, then the original listener, whose
	 * result is returned ("not handled" when there is none).
	 */
	static class MXInvocationHandler implements InvocationHandler {

		private final MXBaseAutomator _automator;
		private final Object _originalListener;

		MXInvocationHandler(MXBaseAutomator automator, Object originalListener) {
			_automator = automator;
			_originalListener = originalListener;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			if (method.getDeclaringClass() == Object.class) {
				if (method.getName().equals("equals")) {
					return proxy == args[0];
				} else if (method.getName().equals("hashCode")) {
					return System.identityHashCode(proxy);
				}
				return "MXProxy(" + _originalListener + ")";
			}
			try {
				method.invoke(_automator, args);
			} catch (Exception e) {
				MXLog.Log(MXLog.LogType.Automator, "Automator failed in " + method.getName() + ": " + (e instanceof InvocationTargetException ? e.getCause() : e));
			}
			if (_originalListener != null) {
				try {
					return method.invoke(_originalListener, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
			return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
		}
	}
}
