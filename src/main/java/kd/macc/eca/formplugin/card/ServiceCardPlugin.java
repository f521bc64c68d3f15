/*
 * Service project card that fills the "servicerun" and "servicenum" labels and adds no click
 * listeners of its own.
 */
package kd.macc.eca.formplugin.card;

import java.util.EventObject;

public class ServiceCardPlugin extends GardHomePlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		this.setValue("servicerun");
		this.setValue("servicenum");
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}
}
