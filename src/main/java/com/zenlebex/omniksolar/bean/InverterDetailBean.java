/*
 * Holds one inverter's detailed reading, identified by sn, with every value, the fault values,
 * errorMsg and timeReceived included, kept as a String, so callers parse numbers themselves;
 * unlike Inverter it is not Serializable.
 */
package com.zenlebex.omniksolar.bean;

public class InverterDetailBean {

	public String sn;
	public String temperature;
	public String Vpv1;
	public String Vpv2;
	public String Ipv1;
	public String Ipv2;
	public String Iac_R;
	public String Iac_S;
	public String Iac_T;
	public String Vac_R;
	public String Vac_S;
	public String Vac_T;
	public String Fac;
	public String Pac_R;
	public String Pac_S;
	public String Pac_T;
	public String E_Today;
	public String E_Total;
	public String h_Total;
	public String mode;
	public String GVFaultValue;
	public String GFFaultValue;
	public String GZFaultValue;
	public String TmpFaultValue;
	public String PVFaultValue;
	public String GFCIFaultValue;
	public String errorMsg;
	public String timeReceived;
}
