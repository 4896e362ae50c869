/*
 * Callback from appsAdapter rows to the activity that owns the list.
 */
package kha.prog.mikrotik;

public interface pd{
	void edit(int position);
	void edit(String name);
}
