/*
 * Wraps a device transaction as a Spring Security authority with the fixed name PAPERCUT_TXN, so
 * code that holds the authorities can get the transaction back through getTxn.
 */
package biz.brarorex.samsung;

import org.springframework.security.GrantedAuthority;

public class TxnGrantedAuthority implements GrantedAuthority {

	private final DeviceSession.TxnWrapper _txn;

	public TxnGrantedAuthority(DeviceSession.TxnWrapper txn) {
		_txn = txn;
	}

	public DeviceSession.TxnWrapper getTxn() {
		return _txn;
	}

	/**
	 * Returns 0 only for another instance whose transaction is equal to this one, and 1 for
	 * everything else, including null; it never returns a negative value.
	 */
	public int compareTo(Object other) {
		if (other == null || (!(other instanceof TxnGrantedAuthority)) || !((TxnGrantedAuthority) other)._txn.equals(_txn)) {
			return 1;
		}
		return 0;
	}

	public String getAuthority() {
		return "PAPERCUT_TXN";
	}

	@Override
	public String toString() {
		return "TxnGrantedAuthority[txn=" + _txn + "]";
	}

}
