/*
 * Serializable holder of five strings. All of them are set by the constructor and each is exposed
 * through a getter and a setter. Nothing in the class reads, checks or defaults them, so null
 * values pass through unchanged.
 */
package kd.macc.eca.report.cost;

import java.io.Serializable;

public class AddColsSumParam implements Serializable {
	
	/**
	 * A fixed serialVersionUID keeps serialized instances readable when the class is recompiled
	 * with compatible changes.
	 */
	private static final long serialVersionUID = -6782953940564130595L;
	
	private String qtyName;
	private String amtName;
	private String behavior;
	private String bizType;
	private String idName;
	
	/**
	 * Arguments are taken in the order quantity, amount, behavior, business type, id.
	 */
	public AddColsSumParam(String qtyName, String amtName,String behavior, String bizType, String idName) {
		this.qtyName = qtyName;
		this.amtName = amtName;
		this.behavior = behavior;
		this.bizType = bizType;
		this.idName = idName;
	}

	public String getQtyName() {
		return qtyName;
	}

	public void setQtyName(String qtyName) {
		this.qtyName = qtyName;
	}

	public String getAmtName() {
		return amtName;
	}

	public void setAmtName(String amtName) {
		this.amtName = amtName;
	}

	public String getBehavior() {
		return behavior;
	}

	public void setBehavior(String behavior) {
		this.behavior = behavior;
	}

	public String getBizType() {
		return bizType;
	}

	public void setBizType(String bizType) {
		this.bizType = bizType;
	}

	public String getIdName() {
		return idName;
	}

	public void setIdName(String idName) {
		this.idName = idName;
	}

}
