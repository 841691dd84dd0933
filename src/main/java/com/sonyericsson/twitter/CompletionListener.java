/*
 * Reacts to the end of an action: on success it signs the canvas owner out, and it always restores
 * the current panel.
 */
package com.sonyericsson.twitter;

import unnamed.ActionListener;

final class CompletionListener implements ActionListener {
	
	private final TwitterCanvas owner;
	
	CompletionListener( TwitterCanvas owner ) {
		this.owner = owner;
	}

	public final void actionPerformed( boolean pActionPassed ) {
		if ( pActionPassed ) {
			owner.signOut();
		}
		owner.restoreCurrentPanel();
	}
}
