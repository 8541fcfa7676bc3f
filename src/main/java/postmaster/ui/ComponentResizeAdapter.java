package postmaster.ui;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * A simple ComponentAdapter whose <code>componentResized</code>
 * method just calls owner.onResized().
 */
class ComponentResizeAdapter extends ComponentAdapter {
	private final TabbedDialog owner;

	ComponentResizeAdapter (TabbedDialog owner) {
		this.owner = owner;
	}

	public void componentResized (ComponentEvent e) {
        owner.onResized(e); 
	}
}
