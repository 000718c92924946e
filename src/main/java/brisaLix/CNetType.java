/*
 * Declares two constants, PRED and SUCC, with no other behavior.
 */
package brisaLix;

public enum CNetType {
	PRED, SUCC
}
