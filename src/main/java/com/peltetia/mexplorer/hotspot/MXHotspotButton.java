/*
 * Models one hotspot toolbar button as a type, a display state and a theme attribute id. The
 * constructor derives the attribute from the type and starts every button in the normal state.
 * Callers read and change the public fields directly.
 */
package com.peltetia.mexplorer.hotspot;

import com.peltetia.mexplorer.R;

public class MXHotspotButton {
	
	public enum MXHotspotButtonState {
		MXHotspotButtonStateNormal, MXHotspotButtonStateDisable,MXHotspotButtonStateHighlight
	};
	
	public enum MXHotspotButtonType{
		MXHotspotButtonTypeNew,
		MXHotspotButtonTypeStop,
		MXHotspotButtonTypeCapture,
		MXHotspotButtonTypeEdit,
		MXHotspotButtonTypeComplete,
		MXHotspotButtonTypeInfo,
		MXHotspotButtonTypeMore,
		MXHotspotButtonTypeNotLogin,
		MXHotspotButtonTypeContinue, 
		MXHotspotButtonTypeDisable, 
		MXHotspotButtonTypeCompleteAudio,
		MXHotspotButtonTypeClose
	}

	public MXHotspotButtonType type;
	
	public MXHotspotButtonState state;
	
	/**
	 * Holds an R.attr identifier picked in the constructor from the button type, not a drawable
	 * resource id.
	 */
	public int attributeId;
	
	public MXHotspotButton(MXHotspotButtonType buttonType){
		this.type =buttonType;
		
		state = MXHotspotButtonState.MXHotspotButtonStateNormal;
		
		// Complete and CompleteAudio share the same attribute. Disable assigns none, so its
		// attributeId keeps the int default of 0.
		switch (buttonType) {
			case MXHotspotButtonTypeNew:
				attributeId = R.attr.mx_btn_record;
				break;
			case MXHotspotButtonTypeStop:
				attributeId = R.attr.mx_btn_stop;
				break;
			case MXHotspotButtonTypeCapture:
				attributeId = R.attr.mx_btn_capture;
				break;
			case MXHotspotButtonTypeEdit:
				attributeId = R.attr.mx_btn_edit;
				break;
			case MXHotspotButtonTypeComplete:
				attributeId = R.attr.mx_btn_hotspot_complete;
				break;
			case MXHotspotButtonTypeInfo:
				attributeId = R.attr.mx_btn_info;
				break;
			case MXHotspotButtonTypeMore:
				attributeId = R.attr.mx_btn_more;
				break;
			case MXHotspotButtonTypeNotLogin:
				attributeId = R.attr.mx_btn_login;
				break;
			case MXHotspotButtonTypeContinue:
				attributeId = R.attr.mx_btn_continue;
				break;
			case MXHotspotButtonTypeDisable:
				break;
			case MXHotspotButtonTypeCompleteAudio:
				attributeId = R.attr.mx_btn_hotspot_complete;
				break;
			case MXHotspotButtonTypeClose:
				attributeId = R.attr.mx_btn_close;
				break;
		}
	}
}
