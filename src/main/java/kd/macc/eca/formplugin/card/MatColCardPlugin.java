/*
 * Material allocation card that fills the "matcount" and "matamount" labels and makes both
 * clickable.
 */
package kd.macc.eca.formplugin.card;

import java.util.EventObject;

public class MatColCardPlugin extends GardHomePlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		this.setValue("matcount");
		this.setValue("matamount");
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("matcount");
		this.addClickListeners("matamount");
	}
}
