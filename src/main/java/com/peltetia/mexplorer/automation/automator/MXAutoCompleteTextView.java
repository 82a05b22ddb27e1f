/*
 * Records search-box typing for the recorder by wrapping a SearchView's query listener in a proxy.
 * installDefaultListeners calls chainListenerFor, which finds the listener field by reflection on
 * the component's class or one of its superclasses. It then puts in a proxy whose handler gets
 * this automator and the old listener. When the query text becomes non-empty, onQueryTextChange
 * reports a focus change and stores the view in static fields that all instances share.
 */
package com.peltetia.mexplorer.automation.automator;

import android.util.Log;
import android.view.View;

import com.actionbarsherlock.widget.SearchView;
import com.peltetia.mexplorer.automation.MXRecorderManager;
import com.peltetia.mexplorer.util.MXLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class MXAutoCompleteTextView extends MXViewAutomator implements SearchView.OnQueryTextListener
{
	private static Class<?> componentClass = SearchView.class;

	/**
	 * Static and shared by every instance; set to true when any search view gets non-empty text,
	 * and never cleared in this class.
	 */
	public static boolean isFocusOnSearchView = false;
	
	/**
	 * Holds the last view whose query became non-empty, set together with isFocusOnSearchView.
	 */
	public static View focusedSearchView = null;

	static
	{
		MXLog.Log(MXLog.LogType.Automator, "Initializing EditTextAutomator");
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		Log.d("automator", "Query: " + query);

		return true;
	}

	@Override
	public boolean onQueryTextChange(String query) {
		Log.d("automator", "Query: " + query);
		// Null or empty text, as when the box is cleared, records nothing and leaves the static
		// focus fields as they were.
		if(query != null && !query.isEmpty())
		{
			MXRecorderManager.sharedInstance().onFocusChange(getView());
			focusedSearchView = getView();
			isFocusOnSearchView = true;
		}
		return true;
	}

	@Override
	public String getComponentType()
	{
		return "edit box";
	}

	@Override
	public Class<?> getComponentClass()
	{
		return componentClass;
	}
	
	public SearchView getSearchView()
	{
		return (SearchView) getComponent();
	}

	@Override
	public boolean installDefaultListeners()
	{
		// The override below finds the listener by field name, so no setter name is passed.
		chainListenerFor(SearchView.OnQueryTextListener.class, null);
		return true;
	}
	
	@Override
	protected void chainListenerFor( Class<?> listenerClass, String setterName )
	{
		// manually instrument a Android SDK listener
		
		Class<?> klass = getComponent().getClass();
		String listenerField = "mOnQueryChangeListener";
		Object existingListener = null;
		Field listenerFieldRef = null;
		Object target = getComponent();
		
		boolean foundField = false;
		// Walks up from the component's runtime class. Each pass tries the field directly, then
		// through a getListenerInfo holder, and any failure in either moves klass to its
		// superclass. Running past Object throws IllegalStateException.
		while ( !foundField )
		{
			try
			{
				try
				{
					// access the field
					listenerFieldRef = klass.getDeclaredField( listenerField );
					listenerFieldRef.setAccessible( true );
					existingListener = listenerFieldRef.get( target );
				}
				catch ( NoSuchFieldException e )
				{
					// fall back to the field on the listener info holder
					Method getListenerInfoMethod = klass.getDeclaredMethod( "getListenerInfo" );
					getListenerInfoMethod.setAccessible( true );
					target = getListenerInfoMethod.invoke( target );
					klass = target.getClass();
					listenerFieldRef = klass.getDeclaredField( listenerField );
					listenerFieldRef.setAccessible( true );
					existingListener = listenerFieldRef.get( target );
				}
				foundField = true;
			}
			catch ( Exception e )
			{
				klass = klass.getSuperclass();
				// if we tried all the super classes and reached Object class
				if( klass == null ) {
					throw new IllegalStateException( "Unable to find field " + listenerField + " in any superclass of " + target.getClass().getName() );
				}
			}
		}
		
		// instrument the listener
		if ( !( existingListener instanceof Proxy ) || !( Proxy.getInvocationHandler( existingListener ) instanceof MXBaseAutomator.MXInvocationHandler ) ){
			// The proxy implements only listenerClass and hands each call to a handler built from
			// this automator and the previous listener, which may be null.
			Object proxy = Proxy.newProxyInstance( listenerClass.getClassLoader(), new Class[] { listenerClass }, new MXBaseAutomator.MXInvocationHandler( this, existingListener ) );
			try {
				listenerFieldRef.set( target, proxy );
			} catch (Exception e) {		
			 throw new IllegalStateException ("Unable to assign field " +
			listenerFieldRef.getName() + ": " + e.getMessage());
		}
		}
	}		
}
