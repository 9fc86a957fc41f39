/*
 * Holds one run's error state: a flag set to 1 once an exception is saved, that exception, a
 * payload string quoted in error messages, and a ptype mode that decides whether failed method
 * calls abort.
 */
package com.alralia.dsl;

public class ExceptionErrorUI {
	int erFlag;
	Exception saveExc;
	String payload;
	int ptype;

	

	public ExceptionErrorUI() {
		erFlag = 0;
		saveExc = new Exception();
		payload = "";
		ptype = 0;
	}
	
	/**
	 * Copies each field by reference, so both holders share the same saved exception.
	 */
	public ExceptionErrorUI(ExceptionErrorUI erOb) {
		this.erFlag = erOb.erFlag;
		this.saveExc = erOb.getSaveExc();
		this.payload = erOb.getPayload();
		this.ptype = erOb.getptype();
	}

	
	public String getPayload() {
		return payload;
	}

	public void setPayload(String payload) {
		this.payload = payload;
	}

	public int getErFlag() {
		return erFlag;
	}

	public void setErFlag(int flag) {
		this.erFlag = flag;
	}

	public Exception getSaveExc() {
		return saveExc;
	}

	public void setSaveExc(Exception saveExc) {
		this.saveExc = saveExc;
	}
	
	public void setptype(int flag) {
		this.ptype = flag;
	}

	public int getptype() {
		return ptype;
	}

}
