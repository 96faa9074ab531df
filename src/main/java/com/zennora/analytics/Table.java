package com.zennora.analytics;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** marks a class that is stored in a database table */
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
	/** name of table */
	public String value();
}
