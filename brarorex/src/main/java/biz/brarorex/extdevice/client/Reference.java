/*
 * Mutable holder for one object; its field is volatile, so writes are visible across threads.
 */
package biz.brarorex.extdevice.client;

public class Reference {
	public volatile Object value;
}
