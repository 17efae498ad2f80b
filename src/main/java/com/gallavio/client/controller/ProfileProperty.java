/*
 * Holds one immutable profile field: which property it is, its value, its display label and
 * whether it can be edited. The Property enum gives each field a default state, a sensitive flag
 * and an icon.
 */
package com.gallavio.client.controller;

public class ProfileProperty {
	private final Property property;
	private final String value;
	private final String label;
	/**
	 * Editability comes from this state, which is passed in separately from the property's default
	 * state.
	 */
	private final State state;

	public ProfileProperty(Property property, String value, String label, State state) {
		this.property = property;
		this.value = value;
		this.label = label;
		this.state = state;
	}

	public String getValue() {
		return value;
	}

	public Property getProperty() {
		return property;
	}

	public String getLabel() {
		return label;
	}

	public boolean isEditable() {
		// False for UNEDITABLE and for a null state.
		return state == State.EDITABLE;
	}

	public enum PropertyIcon {
		NO_ICON, FIRST_LAST_NAME, PHONE, EMAIL
	}

	public enum State {
		EDITABLE, UNEDITABLE
	}

	public enum Property {
		/**
		 * USERID is the only property uneditable by default; PHONENUMBER and EMAIL are the only
		 * sensitive ones.
		 */
		USERID(State.UNEDITABLE, false, PropertyIcon.NO_ICON),
		FIRSTNAME(State.EDITABLE,false, PropertyIcon.FIRST_LAST_NAME ),
		LASTNAME(State.EDITABLE, false, PropertyIcon.FIRST_LAST_NAME ),
		PHONENUMBER(State.EDITABLE, true, PropertyIcon.PHONE ),
		EMAIL(State.EDITABLE, true, PropertyIcon.EMAIL );
		
		private final State state;
		private final boolean sensitive;
		private final PropertyIcon icon;

		Property(State state, boolean sensitive, PropertyIcon icon) {
			this.state = state;
			this.sensitive = sensitive;
			this.icon = icon;
		}

		public State getDefaultState() {
			return state;
		}

		public PropertyIcon getIcon() {
			return icon;
		}

		public boolean isSensitive() {
			return sensitive;
		}
	}
}
