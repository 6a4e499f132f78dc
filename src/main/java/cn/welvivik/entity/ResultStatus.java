/*
 * Holds the constant 1001 named SUCCESS; the private constructor blocks instantiation.
 */
package cn.welvivik.entity;

public final class ResultStatus {

	public final static int SUCCESS = 1001;

	private ResultStatus() {
	}

}
