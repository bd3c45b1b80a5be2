package com.lorviro.udt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MonitorUDT {

	public final static Logger logger;

	static {
		logger = LoggerFactory.getLogger(MonitorUDT.class.getName());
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
