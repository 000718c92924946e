/*
 * Declares four constants: DIRECT, LOOPTWO, SUCCESSOR and COUNT, nothing more.
 */
package brisaLix;

public enum WfRType {
	DIRECT, LOOPTWO, SUCCESSOR, COUNT
}
