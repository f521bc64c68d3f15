/*
 * Work-hours card that fills the "workcount" and "workamount" labels and makes both clickable.
 */
package kd.macc.eca.formplugin.card;

import java.util.EventObject;

public class WorkHoursCardPlugin extends GardHomePlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		this.setValue("workcount");
		this.setValue("workamount");
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("workcount");
		this.addClickListeners("workamount");
	}
}
