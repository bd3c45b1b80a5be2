package com.lorviro.udt;

import eg.b_2;
import eg.c_2;

public final class MonitorUDT {

	public final static b_2 logger;

	static {
		logger = c_2.c(MonitorUDT.class.getName());
	}

	@Override
	public final String toString() {
		final StringBuilder text = new StringBuilder(1024);
		text.append("\n\t");
		throw null;
	}

	public MonitorUDT() {
		throw null;
	}

}
