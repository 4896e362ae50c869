/*
 * Declares two edit callbacks: one taking text, one taking a number.
 */
package kha.prog.minid;

public interface Editor
{
	void edit(String s);
	void edit(int i);
	
}
