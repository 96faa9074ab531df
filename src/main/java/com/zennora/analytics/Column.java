package com.zennora.analytics;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime because columns are found by reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
	/**
	 * Column name; it is lower-cased when read, so "UserId" and "userid" name the same column.
	 */
	public String value();

	/**
	 * if true,this column is primary key <br>
	 * Warning: only one primary key in one database table.
	 */
	public boolean primaryKey() default false;

	/**
	 * if true,this column auto increments <br>
	 */
	public boolean autoIncrement() default false;

	/**
	 * if true,this column should be unique(it can't have same value).<br>
	 * Warning: one or more columns in a database table can be unique.
	 */
	public boolean unique() default false;

	/**
	 * if true,this column should be not null. <br>
	 * Warning: one or more columns in a database table can be not null.
	 */
	public boolean notNull() default false;
}
