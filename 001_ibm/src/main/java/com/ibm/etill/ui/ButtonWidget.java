/*
 * Renders a list of actions as HTML submit buttons and skips null entries. Each button is named
 * with the action ID after "sb_" when isSafe is true, or after "b_" otherwise, and a default
 * action also writes a hidden _defaultButton field.
 */
package com.ibm.etill.ui;

import com.ibm.etill.ui.pspl.Action;

import java.util.Enumeration;
import java.util.Vector;

public class ButtonWidget extends HtmlWidget {

	private Vector actions;

	public ButtonWidget(Handler handler, Vector actions) {
		super(handler);
		this.actions = actions;
	}

	public String toHtml() {
		StringBuffer sb = new StringBuffer();
		Enumeration e = actions.elements();
		while (e.hasMoreElements()) {
			Action action = (Action) e.nextElement();
			if (action != null) {
				sb.append(action.getHtmlComment());
				String buttonName = (action.isSafe()) ? "sb_" : "b_";
				buttonName += action.getActionID();
				sb.append(getSubmitButton(buttonName, action.getName()));
				if (action.isDefault()) {
					sb.append(getHiddenField("_defaultButton", action.getActionID()));
				}
			}
		}
		return sb.toString();
	}
}
