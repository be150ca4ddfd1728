/*
 * Collects long key values and renders them as a SQL condition that joins runs of consecutive
 * values into ranges. insert only adds to a sorted, duplicate-free set. toString rebuilds the
 * scope list from that set through calc before formatting, so the list always reflects every value
 * inserted so far.
 */
package com.taobao.txc.parser.algorithm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * 不考虑线程安全的问题
 */
public class IntKeyScopeMerge {
	/**
	 * Sorted and free of duplicates, so calc sees each value once in ascending order.
	 */
	private TreeSet<Long> values = new TreeSet<Long>();
	private List<Scope> scopeList = new ArrayList<Scope>();

	public String column;

	public IntKeyScopeMerge(String column) {
		this.column = column;
	}

	public class Scope {
		public long min;
		public long max;

		public Scope(long min, long max) {
			this.min = min;
			this.max = max;
		}

		public String toString() {
			return String.format("[min:%d, max:%d]", min, max);
		}
	}

	public void insert(long value) {
		values.add(value);
	}

	//sort merge扫描
	private void calc() {
		scopeList.clear();
		Iterator<Long> it = values.iterator();
		while (it.hasNext()) {
			long v = it.next();
			Scope scope = getLastScopeIfPresent(v);
			// Only the first value hits this branch, because getLastScopeIfPresent has just
			// created a scope ending at it.
			if (scope.max == v) {
				continue;
			} else if (scope.max + 1 == v) {
				scope.max = scope.max + 1;
			} else {
				scope = new Scope(v, v);
				scopeList.add(scope);
			}
		}
	}

	public Scope getLastScopeIfPresent(long v) {
		if (scopeList.size() == 0) {
			Scope scope = new Scope(v, v);
			scopeList.add(scope);
			return scope;
		} else {
			return scopeList.get(scopeList.size() - 1);
		}
	}

	/**
	 * Scopes are joined with OR; a single-value scope becomes an equality and a longer one becomes
	 * a closed range. Example for column ID with 3,4,5,9: "(ID >= 3 AND ID <= 5) OR ID = 9". With
	 * no values it returns an empty string.
	 */
	public String toString() {
		calc();

		StringBuilder stringBuilder = new StringBuilder();
		boolean orFlag = false;
		for (int i = 0; i < scopeList.size(); i++) {
			Scope scope = scopeList.get(i);
			if (orFlag) {
				stringBuilder.append(" OR ");
			} else {
				orFlag = true;
			}

			if (scope.min == scope.max) {
				stringBuilder.append(column).append(" = ").append(scope.min);
			} else {
				stringBuilder.append('(');
				stringBuilder.append(column).append(" >= ").append(scope.min);
				stringBuilder.append(" AND ");
				stringBuilder.append(column).append(" <= ").append(scope.max);
				stringBuilder.append(')');
			}
		}
		return stringBuilder.toString();
	}
}
